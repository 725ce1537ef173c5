// Stand-in for the support library's ActivityCompat: permission checks and requests through the platform.
package android.support.v4.c;

import android.app.Activity;
import android.content.Context;
import android.os.Process;

public class d_2 {

    /** checkSelfPermission */
    public static int b(Context context, String permission) {
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }

    /** requestPermissions */
    public static void a(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
