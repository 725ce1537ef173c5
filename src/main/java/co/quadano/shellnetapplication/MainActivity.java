/*
 * Hosts the ShareG screens and reacts to launches from notifications. onCreate sets the layout and
 * the language flag, runs handleIntent on the launch Intent and builds one broadcast receiver;
 * onNewIntent runs handleIntent again for Intents that carry a "notification" extra. handleIntent
 * sets HomeVpn.notificationClicked and ShareGApplication.historyFlag from the extras, then either
 * shows the ShareG icon, whose click opens ShareGDialogFragment, or puts ShareG into
 * main_container. Back presses and activity results go through the child fragment manager that
 * ShareGDialogFragment stores on the application, or through main_container.
 */
package co.quadano.shellnetapplication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.z;
import android.support.v4.c.ad;
import android.support.v4.d.r;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.ui.ShareG;
import co.quadano.sdk.ui.fragments.BuyCredit;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.vpn.HomeVpn;

import com.b.a.a.n;
import com.b.a.a.v;

import java.util.Locale;

public class MainActivity
        extends android.support.v7.app.f {


    private ImageView shareGIcon;
    private boolean historyMode;
    private BroadcastReceiver registrationReceiver;

    Intent launchIntent;

    private String tag = MainActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The title feature has to be requested before content is set, which is why this call
        // precedes both super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        launchIntent = getIntent();

        shareGIcon = (ImageView) findViewById(R.id.icon_shareg);
        String lang = Locale.getDefault().getDisplayLanguage();

        // getDisplayLanguage names the language in the default locale's own language, so a Chinese
        // default locale gives text containing 中文 and sets the flag.
        if (lang.contains("中文")) {
            Constants.isChines = true;
        } else {
            Constants.isChines = false;
        }

        handleIntent(launchIntent);

        // Receives the local broadcasts for registration and push messages
        registrationReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                // checking for type intent filter
                if (intent.getAction().equals(AppConstants.ACTION_REGISTRATION_COMPLETE)) {
                    // subscribe to `global` topic to receive app wide notifications

                    com.google.firebase.messaging.a_2.a().a(AppConstants.TOPIC_GLOBAL);

                    // MyFirebaseInstanceIDService saves the new regId before sending this
                    // broadcast, so the stored value read here is the current one.
                    logRegistrationId();

                } else if (intent.getAction().equals(AppConstants.ACTION_PUSH_NOTIFICATION)) {
                    // new push notification is received
                    String message = intent.getStringExtra("message");

                    // The message comes from MyFirebaseMessagingService.handleNotificationBody,
                    // which sends this action with a "message" extra.
                    Toast.makeText(getApplicationContext(), "Push notification: " + message,
                            Toast.LENGTH_LONG).show();
                }
            }
        };

        // Logs whatever regId is currently stored, which is null until MyFirebaseInstanceIDService
        // first saves one.
        logRegistrationId();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @z String[] permissions,
                                           @z int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // Fetches reg id from shared preferences
    // and logs it
    private void logRegistrationId() {
        // Mode 0 is private mode; the file name and the "regId" key must match what
        // MyFirebaseInstanceIDService writes.
        SharedPreferences pref = getApplicationContext().getSharedPreferences(
                AppConstants.PREFS_NAME, 0);
        String regId = pref.getString("regId", null);

        Log.e(tag, "Firebase reg id: " + regId);
    }

    private void handleIntent(Intent intent) {


        // HomeVpn.notificationClicked becomes true when "message", checked first, or else "body"
        // contains "ended", and false when there are no extras or neither key is present. If the
        // key is present but lacks "ended", the flag keeps its previous value. Example: extras
        // {message: "Session ended"} give true, while {body: "hello"} leave it unchanged.
        Bundle extras = intent.getExtras();

        if (extras != null) {
            if (extras.containsKey("message")) {

                String message = extras.getString("message");

                if (message.contains("ended")) {
                    HomeVpn.notificationClicked = true;
                }
            } else if (extras.containsKey("body")) {

                String message = extras.getString("body");
                if (message.contains("ended")) {
                    HomeVpn.notificationClicked = true;
                }
            } else {
                HomeVpn.notificationClicked = false;
            }

            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                Log.d("INTNETEXtras", String.format("%s %s (%s)", key,
                        value.toString(), value.getClass().getName()));
            }
        } else {
            HomeVpn.notificationClicked = false;
        }


        com.b.a.a.b_2.c().a(new v()
                .a("Digits")
                .a(true)
        );

        // A missing "history" extra means false; the value is shared through
        // ShareGApplication.historyFlag and read by the icon's click listener through the
        // historyMode field.
        historyMode = intent.getBooleanExtra("history", false);
        ShareGApplication.historyFlag = historyMode;

        shareGIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putBoolean("history", historyMode);
                ShareGDialogFragment sDialog = new ShareGDialogFragment();
                sDialog.setArguments(bundle);
                sDialog.show(j(), null);
            }
        });


        //isSDK flag reinitalize after clicking on shareg icon which show sdk as dialogFragment
        if (ShareGApplication.isSDK) {
            // ShareGDialogFragment.onCreate sets isSDK to true; in that mode the icon is shown
            // instead of ShareG being placed in main_container.
            shareGIcon.setVisibility(View.VISIBLE);
        } else {
            // ShareG.getInstance gets 0 in history mode and 1 otherwise, whereas the dialog passes
            // 1 and 2.
            j().a().b(R.id.main_container, ShareG.getInstance(historyMode ? 0 : 1)).h();
        }


    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("onActivityResult", requestCode + " " + resultCode);


        // in-app purchase result
        if (requestCode == 1001) {

            // A request 1001 result other than RESULT_OK is dropped without reaching any fragment.
            if (resultCode == RESULT_OK) {
                BuyCredit.onActivityResultInAppPurchase(requestCode, resultCode, data);

            }


        } else {
            ad f;
            // The result goes to the fragment in whichever container is live for the current mode:
            // in SDK mode the screen in ShareG's container, inside the dialog. If that container is
            // empty, the result is dropped.
            if (!ShareGApplication.isSDK) {
                f = j().a(R.id.main_container);
            } else {
                f = ((ShareGApplication) getApplication()).getChildFragmentManager().a(R.id.shareg_main_container);
            }


            if (f != null) {
                f.onActivityResult(requestCode, resultCode, data);
            }

        }


    }


    public void trackVideoPlayed() {


        Log.d("OnKeyMetrix", "ffddf");
        com.b.a.a.b_2.c().a(new n("Video Played")
                .a("Category", "Comedy")
                .a("Length", 350)
        );


    }

    @Override
    public void onBackPressed() {

        // When f() on the stored child manager returns more than zero, e() is called on it instead
        // of finishing; with no manager stored, or with f() at zero, the activity finishes.
        if (((ShareGApplication) getApplication()).getChildFragmentManager() != null) {
            if (((ShareGApplication) getApplication()).getChildFragmentManager().f() > 0) {
                ((ShareGApplication) getApplication()).getChildFragmentManager().e();
            } else {
                finish();
            }

        } else {
            finish();
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Only Intents with a "notification" extra are handled here; both PendingIntents built in
        // Application carry it, as does the one NotificationHelper.showSmallNotification builds
        // for "ended" messages.
        if (intent.hasExtra("notification")) {
            handleIntent(intent);
        }

    }


    @Override
    protected void onResume() {
        // The same receiver, built in onCreate, is registered for both actions, which is why its
        // onReceive branches on getAction.
        super.onResume();

        // register registration complete receiver
        r.a(this).a(registrationReceiver,
                new IntentFilter(AppConstants.ACTION_REGISTRATION_COMPLETE));

        // register new push message receiver
        // by doing this, the activity will be notified each time a new message
        // arrives
        r.a(this).a(registrationReceiver,
                new IntentFilter(AppConstants.ACTION_PUSH_NOTIFICATION));

        // clear the notification area when the app is opened

        NotificationHelper.cancelAllNotifications(getApplicationContext());
    }

    @Override
    protected void onPause() {
        r.a(this).a(registrationReceiver);
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

}
