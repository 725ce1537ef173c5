package co.quadano.sdk.adapters;

import android.os.Bundle;
import android.support.v4.c.ad;
import android.support.v4.c.ai_2;
import android.support.v4.c.am;

import co.quadano.sdk.pojo.Offer;
import co.quadano.sdk.pojo.Recommendation;
import co.quadano.sdk.ui.fragments.OffersContainer;

import java.util.ArrayList;

/**
 * With two pages the first is trending, built from the recommendations; every other page is
 * popular, built from the offers list.
 */
public class OffersPagerAdapter extends am {

    private final int count;
    private final ArrayList<Offer> offers;
    private final ArrayList<Recommendation> recommendations;

    public OffersPagerAdapter(ai_2 fm, int pageCount, ArrayList<Offer> offers, ArrayList<Recommendation> recommendations) {
        super(fm);
        this.count = pageCount;
        this.offers = offers;
        this.recommendations = recommendations;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public ad getItem(int position) {
        Bundle args = new Bundle();
        if (position == 0 && count == 2) {
            args.putSerializable("Recommendations", recommendations);
            return OffersContainer.getTrending(args);
        }
        args.putSerializable("Offers", offers);
        return OffersContainer.getPopular(args);
    }

    /**
     * The trending page has its own id, so the popular page that a one-page adapter left at
     * position 0 is not shown in its place.
     */
    @Override
    public long getItemId(int position) {
        return position == 0 && count == 2 ? -1 : position;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // "TRENDING" is used only for the first page when there are exactly two pages. Every other
        // page is titled "POPULAR".
        if (position == 0 && count == 2) {
            return "TRENDING";
        } else if (position == 1 && count == 2) {
            return "POPULAR";
        } else {
            return "POPULAR";
        }
    }
}
