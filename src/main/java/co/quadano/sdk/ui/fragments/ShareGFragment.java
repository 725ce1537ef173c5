/*
 * Declares a public subclass of ad with a no-argument constructor and public showAlert and load
 * methods.
 */
package co.quadano.sdk.ui.fragments;

import android.support.v4.c.ad;

public class ShareGFragment extends ad {
    public ShareGFragment() {
        // Required empty public constructor
    }

    public void showAlert() {

    }

    public void load() {

    }
}
