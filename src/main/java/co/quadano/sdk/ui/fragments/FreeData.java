package co.quadano.sdk.ui.fragments;

import android.support.v4.c.ad;

/**
 * Cannot be instantiated. The free data screen is the share screen: its rows name the networks to
 * share on.
 */
public class FreeData {

    private FreeData() {

    }

    public static ad getInstance() {
        return Share.getInstance();
    }
}
