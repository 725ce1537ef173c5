/*
 * Supplies the fragments of a pager with a data-based session page and a time-based one, ordered
 * by the SESSION_FIRST preference. The page count comes from the constructor, and each getItem
 * call builds a new fragment.
 */
package co.quadano.sdk.adapters;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.c.ad;
import android.support.v4.c.ai_2;
import android.support.v4.c.am;
import android.util.Log;

import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.vpn.DataBasedFragment;
import co.quadano.sdk.vpn.SessionVpnDataBased;
import co.quadano.sdk.vpn.TimeBasedFragment;

public class HomeSliderAdapter extends am {

    private final int count;
    public SharedPreferences prefs;
    SessionVpnDataBased thisSession;
    public HomeSliderAdapter(ai_2 fm, int pageCount, Activity activity,SessionVpnDataBased thisSession) {
        super(fm);
        this.count = pageCount;
        this.thisSession = thisSession;

        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public ad getItem(int position) {
        Log.d("NotifiyDataSetChnaged","sgdf"+prefs.getInt(Constants.SESSION_COUNT, 2)+" df "+thisSession.getSessionId()+" f"+thisSession.getSessionType());
        // With SESSION_COUNT 1, position 0 gets the first type and any other position gets the
        // other. Otherwise only positions 0 and 1 are mapped, and other positions fall through to
        // null. Missing preferences default to count 2 and an empty first type, which puts
        // time-based first.
        if (prefs.getInt(Constants.SESSION_COUNT, 2) == 1) {
            if (prefs.getString(Constants.SESSION_FIRST,"").equals("data")) {
                if (position == 0) {
                    return new DataBasedFragment();
                } else
                    return new TimeBasedFragment();
            } else {
                if (position == 0) {
                    return new TimeBasedFragment();
                } else
                    return new DataBasedFragment();
            }
        }
        else {
            if (prefs.getString(Constants.SESSION_FIRST,"").equals("data")) {
                if (position == 0) {
                    return new DataBasedFragment();
                } else if (position == 1) {
                    return new TimeBasedFragment();
                }
            } else {
                if (position == 0) {
                    return new TimeBasedFragment();
                } else if (position == 1) {
                    return new DataBasedFragment();
                }
            }
        }
        return null;
    }

}
