// Stand-in for the support library's DialogFragment: shows the fragment's platform DialogFragment host.
package android.support.v4.c;

import android.app.Dialog;
import android.os.Bundle;

public class ac extends ad {

    public void show(ai_2 manager, String tag) {
        host.show(manager.fm, tag);
    }

    public void dismiss() {
        host.dismiss();
    }

    public Dialog getDialog() {
        return host.getDialog();
    }

    public void setStyle(int style, int theme) {
        host.setStyle(style, theme);
    }

    public int getTheme() {
        return host.getTheme();
    }

    public void setCancelable(boolean cancelable) {
        host.setCancelable(cancelable);
    }

    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return host.defaultDialog(savedInstanceState);
    }
}
