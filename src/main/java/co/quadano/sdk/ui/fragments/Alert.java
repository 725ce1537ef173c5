/*
 * Supplies a screen that only inflates the shareg_alert layout. getInstance returns a new
 * mInstance on every call, with no arguments, state or listeners attached.
 */
package co.quadano.sdk.ui.fragments;

import android.os.Bundle;
import android.support.annotation.aa;
import android.support.v4.c.ad;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.quadano.sdk.R;

public class Alert {
    private Alert() {
    }

    private final String TAG = "ShareG Data Plan";

    public static ad getInstance() {
        return Singleton.mInstance.getInstance();
    }

    private static class Singleton {

        public final static class mInstance extends ad {
            private final String TAG = "ShareG Data Plan UserInterface";

            private static final mInstance getInstance() {
                mInstance instance = new mInstance();
                return instance;
            }

            @Override
            public void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
            }

            @aa
            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

                // The view is returned exactly as inflated, so any text or actions come from the
                // layout itself.
                View root = inflater.inflate(R.layout.shareg_alert, container, false);
                return root;
            }
        }
    }
}
