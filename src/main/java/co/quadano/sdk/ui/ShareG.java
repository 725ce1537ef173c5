package co.quadano.sdk.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.c.ad;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.ui.fragments.Splash;

/**
 * Root screen of the SDK. Every SDK screen is shown in its shareg_main_container, through the
 * child fragment manager it registers with the application.
 */
public class ShareG {

    private ShareG() {

    }

    /**
     * tabIndex is handed on to Splash, which opens the home screen on that page: 0 history, 1 home.
     */
    public static ad getInstance(int tabIndex) {
        ad instance = new Singleton.mInstance();
        Bundle bundle = new Bundle();
        bundle.putInt("tabIndex", tabIndex);
        instance.setArguments(bundle);
        return instance;
    }

    private static class Singleton {
        public static final class mInstance extends ad {

            public mInstance() {
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                View view = inflater.inflate(R.layout.shareg, container, false);

                // Registered here, after a hosting dialog has registered its own manager, so the
                // SDK screens always go through the manager that owns shareg_main_container.
                ((ShareGApplication) getActivity().getApplication()).setChildFragmentManager(getChildFragmentManager());

                // A restored manager brings back its own fragments.
                if (savedInstanceState == null) {
                    int tabIndex = getArguments() != null ? getArguments().getInt("tabIndex", 1) : 1;
                    getChildFragmentManager().a().b(R.id.shareg_main_container, Splash.getInstance(tabIndex)).h();
                }
                return view;
            }

            /**
             * Results of requests started on the activity reach this fragment through the activity;
             * they are handed on to the screen shown in the container.
             */
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                ad f = getChildFragmentManager().a(R.id.shareg_main_container);
                if (f != null) {
                    f.onActivityResult(requestCode, resultCode, data);
                }
            }
        }
    }
}
