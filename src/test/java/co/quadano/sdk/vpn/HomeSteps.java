package co.quadano.sdk.vpn;

import static co.quadano.Harness.idle;
import static co.quadano.Harness.isScreen;
import static co.quadano.Harness.shown;
import static co.quadano.Harness.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.widget.TextView;

import com.d.a.p;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.strongswan.android.logic.VpnStateService;

import java.util.LinkedHashMap;
import java.util.Map;

import co.quadano.Harness;
import co.quadano.sdk.R;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.ui.fragments.AlertDialog;
import co.quadano.sdk.ui.fragments.BillDialog;
import co.quadano.sdk.ui.fragments.UI;
import co.quadano.shellnetapplication.MainActivity;

/**
 * Steps of the home-screen tests: a device signed up through the app (password, Install VPN, the
 * VPN consent) and the system's part: started services run, the state service bound.
 */
final class HomeSteps {

    MainActivity activity;
    private ActivityController<MainActivity> screen;
    final ServiceController<VpnStateService> state;
    private final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();

    HomeSteps(String phone) {
        Snackbar.lastShown = null;
        AlertDialog.alertDialog = null;
        BillDialog.billDialog = null;
        screen = Harness.launch();
        activity = screen.get();
        state = Robolectric.buildService(VpnStateService.class).create();
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(activity, VpnStateService.class), state.get().onBind(null));
        Harness.signUp(activity, phone);
        waitFor(15000, () -> isScreen(shown(activity), UI.class) && HomeVpn.homeVpnApp != null
                && text(R.id.cost_per_mb_value).equals("$ 5.0"));
        // NetworkTask keeps the device id in a static, which outlives the preferences of an earlier
        // test: written back here as the first request of a new process writes it
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("unique_id", NetworkTask.getUniqueID()).commit();
        services();
    }

    /** Opens the app again with the intent, closing its screen if open (the services keep running). */
    void reopen(Intent intent) {
        HomeVpn old = home();
        if (screen != null) {
            close();
        }
        screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = screen.get();
        waitFor(() -> HomeVpn.homeVpnApp != old && isScreen(shown(activity), UI.class) && home().getView() != null);
        services();
    }

    /** The user leaves the app: its screen goes away. */
    void close() {
        screen.pause().stop().destroy();
        screen = null;
    }

    HomeVpn home() {
        return HomeVpn.homeVpnApp;
    }

    /** Answers the system's consent screen (the VPN dialog, request 0) that the app opened. */
    void consent(int result) {
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        waitFor(() -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            request[0] = next != null && next.requestCode == 0 ? next : null;
            return request[0] != null;
        });
        shadowOf(activity).receiveResult(request[0].intent, result, null);
        idle();
    }

    /** Waits for the app to start a service (the VPN, once its request is answered), then runs it. */
    void vpn() {
        waitFor(15000, () -> shadowOf(activity.getApplication()).peekNextStartedService() != null);
        services();
    }

    /** Runs the services the app started, as the system does: created once, then each command. */
    @SuppressWarnings("unchecked")
    void services() {
        idle();
        for (Intent intent; (intent = shadowOf(activity.getApplication()).getNextStartedService()) != null; ) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                ServiceController<? extends Service> service = running.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create();
                    running.put(type, service);
                }
                service.withIntent(intent).startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** Stops the services (the next test gets a new process, as far as their statics go). */
    void finish() {
        for (ServiceController<? extends Service> service : running.values()) {
            service.destroy();
        }
        state.destroy();
    }

    /** Adds a card the way the app's card screen does once the card service gave a token. */
    void addCard() {
        final String[] done = new String[1];
        NetworkTask task = new NetworkTask(activity, new p().a("stripeCardToken", "tok_4242").a(), false, 2);
        task.setCallbackListener((result, error) -> done[0] = String.valueOf(result));
        task.execute("me/cards");
        waitFor(() -> done[0] != null);
    }

    /** Waits for the status request in flight (its spinner shows meanwhile). */
    void settled() {
        waitFor(() -> home().getView() != null && !home().getView().findViewById(R.id.progress_home).isShown());
    }

    /** A text of the home screen, null while its view is away. */
    String text(int id) {
        View view = home().getView();
        return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The message of the last snackbar shown, or null. */
    static String snack() {
        return Snackbar.lastShown == null ? null
                : Harness.find(Snackbar.lastShown.c(), TextView.class, null).getText().toString();
    }

    /** The app's confirmation dialog, once it shows. */
    static View dialog() {
        waitFor(() -> AlertDialog.alertDialog != null && AlertDialog.alertDialog.getDialog() != null
                && AlertDialog.alertDialog.getDialog().isShowing());
        return AlertDialog.alertDialog.getDialog().getWindow().getDecorView();
    }

    /** Presses the yes button of the app's confirmation dialog. */
    static void confirm() {
        dialog().findViewById(R.id.alert_yes).performClick();
        idle();
    }
}
