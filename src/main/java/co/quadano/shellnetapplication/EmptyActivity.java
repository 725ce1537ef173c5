/*
 * An Activity with no layout or behavior beyond its base class.
 */
package co.quadano.shellnetapplication;

import android.app.Activity;

public class EmptyActivity extends Activity{


    public EmptyActivity() {
        super();

    }


}
