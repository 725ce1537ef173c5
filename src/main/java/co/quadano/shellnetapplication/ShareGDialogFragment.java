/*
 * Shows ShareG inside a dialog window sized from popup_width and popup_height. onCreate sets
 * ShareGApplication.isSDK, which MainActivity checks to show its icon and to route activity
 * results. onCreateView stores this fragment's child manager on the application, which
 * MainActivity also uses for back presses, then places ShareG in shareg_sdk_container. It passes 1
 * when the "history" argument is true and 2 otherwise, and a missing arguments bundle counts as
 * false.
 */
package co.quadano.shellnetapplication;

import android.os.Bundle;
import android.support.annotation.aa;
import android.support.v4.c.ac;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.ui.ShareG;

public class ShareGDialogFragment extends ac {
    private boolean history = false;

    @Override
    public void onCreate(@aa Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ShareGApplication.isSDK = true;
    }

    @aa
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //For making view without Title Header
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
        int height = getResources().getDimensionPixelSize(R.dimen.popup_height);
        getDialog().getWindow().setLayout(width, height);
        View rootView = inflater.inflate(R.layout.sdk_container, null);
        history = getArguments() != null && getArguments().getBoolean("history", false);
        ((ShareGApplication) getActivity().getApplication()).setChildFragmentManager(getChildFragmentManager());
        getChildFragmentManager().a().b(R.id.shareg_sdk_container, ShareG.getInstance(!history ? 2 : 1)).h();

        return rootView;
    }


}
