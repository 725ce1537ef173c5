/*
 * Startup setup for the app process. After the base class initialises, it makes two calls on
 * b.a.a.a.d_2. It then builds two PendingIntents that open MainActivity with the "notification"
 * extra set, one with "history" false and one with it true, and hands them to the
 * ShareGApplication setters. Last, it starts an asynchronous chain on com.firebase.a.a_2 whose
 * completion listener works with the FirebaseAuth object and attaches a second listener; the
 * results are only written to the log.
 */
package co.quadano.shellnetapplication;

import android.app.PendingIntent;
import android.content.Intent;
import android.support.annotation.z;
import android.util.Log;

import co.quadano.sdk.ShareGApplication;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.r;
import com.google.firebase.auth.s;

public class Application extends ShareGApplication {

    @Override
    public void onCreate() {
        super.onCreate();

        b.a.a.a.d_2.a(this, new com.b.a.a.b_2());
        b.a.a.a.d_2.a(this, new com.b.a.b_2());
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("notification", true);
        notificationIntent.putExtra("history", false);
        // Request code 0 here and 11 below keep the two PendingIntents apart, since PendingIntent
        // matching ignores extras; FLAG_UPDATE_CURRENT makes a later call with the same code
        // update the stored extras rather than keep the old ones.
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        setPendingIntent(notificationPendingIntent);

        notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.putExtra("history", true);
        notificationIntent.putExtra("notification", true);
        PendingIntent notificationPendingIntentHistory = PendingIntent.getActivity(this, 11, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        setPendingIntentHistory(notificationPendingIntentHistory);

        com.firebase.a.a_2.a()
                .a(true)
                .a(new com.google.android.gms.f.b_2<Void>() {

                    @Override
                    public void onComplete(@z
                                                   com.google.android.gms.f.g<Void> gsTask) {
                        // The nested listener is attached only when b() on the finished task holds
                        // and auth.a() gives a non-null value.
                        if (gsTask.b()) {
                            FirebaseAuth auth= FirebaseAuth.getInstance();
                            r user = auth.a();

                            if (user != null) {

                                user.d(true)
                                        .a(new com.google.android.gms.f.b_2<s>() {
                                            @Override
                                            public void onComplete(@z
                                                                           com.google.android.gms.f.g<s> mgsTask) {

                                                if (mgsTask.b()) {
                                                    String idToken = mgsTask.c().a();

                                                    // the token itself is a credential and is not logged
                                                    Log.d("TokenFB", "token received: " + (idToken != null) + " f");
                                                }
                                            }
                                        });

                                user.c(true);

                                // Only whether each value is non-null is logged, never the value
                                // itself.
                                Log.d("MyApp",	"Digits id preserved:" + (user.b() != null)	);
                                Log.d("MyApp",	"Digits Phone number preserved: " +	(user.f() != null)	);

                            }
                        }


                    }

                });



    }
}
