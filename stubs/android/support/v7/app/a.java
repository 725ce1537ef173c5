// Stand-in for the support library's ActionBar: hands on to the platform ActionBar.
package android.support.v7.app;

import android.app.ActionBar;

public class a {
    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    public void n() {
        bar.hide();
    }
}
