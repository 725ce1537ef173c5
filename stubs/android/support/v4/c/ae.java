// Stand-in for the support library's FragmentActivity: a platform Activity whose j() is its fragment manager.
package android.support.v4.c;

import android.app.Activity;

public class ae extends Activity {

    public ai_2 j() {
        return ai_2.of(getFragmentManager());
    }
}
