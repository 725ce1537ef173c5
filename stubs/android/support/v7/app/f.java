// Stand-in for the support library's AppCompatActivity: a FragmentActivity whose l() is its action bar.
package android.support.v7.app;

import android.app.ActionBar;

public class f extends android.support.v4.c.ae {

    public a l() {
        ActionBar bar = getActionBar();
        return bar == null ? null : new a(bar);
    }
}
