// Stand-in for the outside services library: a result status.
package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.provider.Settings;

public class Status {

    /** Status codes used by the settings check. */
    public static final int SUCCESS = 0;
    public static final int RESOLUTION_REQUIRED = 6;

    private final int code;

    public Status(int code) {
        this.code = code;
    }

    /** getStatusCode. */
    public int g() {
        return code;
    }

    /** startResolutionForResult: opens the platform's location settings screen. */
    public void a(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        activity.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), requestCode);
    }
}
