/*
 * Drives the Buy credit, Payment methods, Promos and Offers screens under Robolectric. Each test
 * signs up its own number through the Harness helpers, then taps views and uses waitFor to poll
 * until AppServer's asynchronous answers have reached the screen. setUp starts AppServer and
 * clears the static Snackbar.lastShown, and tearDown stops the server, so neither server state nor
 * an old snackbar carries into the next test. The private helpers open screens the way a user
 * would (a Settings row, the promo dialog, cards posted over the network) and read rows and texts
 * back. PaidStore is bound as the billing service in the one test that needs a purchase sheet to
 * be requested.
 */
package co.quadano.sdk.ui.fragments;

import static co.quadano.Harness.idle;
import static co.quadano.Harness.isScreen;
import static co.quadano.Harness.shown;
import static co.quadano.Harness.signUp;
import static co.quadano.Harness.startApp;
import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.support.design.widget.Snackbar;
import android.support.v4.c.ad;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.a.a.a.a_2;
import com.d.a.p;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.strongswan.android.logic.VpnStateService;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;

import co.quadano.Harness;
import co.quadano.sdk.InAppPurchase.util.Security;
import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.network.NetworkTask;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.vpn.DataMonitorServiceVpnDataBased;
import co.quadano.shellnetapplication.MainActivity;
import server.app.AppServer;

/** Buy credit, payment methods, promos and offers of a signed-up device, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class CreditPromosOffersTest {

    @Before
    public void setUp() throws Exception {
        AppServer.start();
        // snack() reads this static, so clearing it keeps a message left by an earlier test from
        // ending a wait early.
        Snackbar.lastShown = null;
    }

    @After
    public void tearDown() throws Exception {
        AppServer.stop();
    }

    @Test
    public void buyCreditListsRefreshesAndTheUnpaidStoreSellsNothing() {
        // Settings row 2 opens BuyCredit; HomeShellTest checks the full row order (My account,
        // Share, Buy credit, Promos, Repair VPN, Permission, About).
        MainActivity activity = signUp(startApp(), "+15550701");
        BuyCredit screen = (BuyCredit) settingsRow(activity, 2);
        // The backend offers two plans, so the wait ends once both rows are laid out in the
        // recycler view.
        waitFor(() -> screen.recyclerView.getChildCount() == 2);
        View row = screen.recyclerView.getChildAt(0);
        assertEquals("Credit 5", text(row, R.id.textview_plan_name));
        assertEquals("$5", text(row, R.id.textview_plan_cost));
        assertEquals("5 dollars of session credit", text(row, R.id.txt_description));

        // A pull reloads the list; comparing against the saved row object proves the rows were
        // rebuilt, not merely that the refresh indicator stopped.
        screen.mSwipeRefreshLayout.simulatePull();
        waitFor(() -> !screen.mSwipeRefreshLayout.isRefreshing() && screen.recyclerView.getChildAt(0) != row);

        // Starting the second plan stores its id, with a hyphen, in the static
        // BuyCredit.requestedItem.
        screen.recyclerView.getChildAt(1).findViewById(R.id.tv_start).performClick();
        assertEquals("credit-10", BuyCredit.requestedItem);
        // No billing service is bound in this test, so the progress dialog closes with no
        // purchase-sheet request and no toast.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
        assertNull(ShadowToast.getLatestToast());

        // Back returns to SettingsMe because Settings opened this screen.
        screen.back.performClick();
        idle();
        assertTrue(isScreen(shown(activity), SettingsMe.class));
    }

    @Test
    public void aPaidPurchaseComesBackThroughRequest1001AndTheServerRefusesIt() throws Exception {
        // Registering PaidStore for the binding lets the app's billing calls reach an object that
        // answers, instead of finding no service.
        PaidStore store = new PaidStore();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", "Billing"), store);
        MainActivity activity = signUp(startApp(), "+15550702");
        BuyCredit screen = (BuyCredit) settingsRow(activity, 2);
        waitFor(() -> screen.recyclerView.getChildCount() == 2);
        screen.recyclerView.getChildAt(1).findViewById(R.id.tv_start).performClick();
        // The buy intent returned by PaidStore is launched with request code 1001, and the sku
        // that reached the store is credit_10, with an underscore, unlike the credit-10 id in the
        // previous test.
        waitFor(() -> shadowOf(activity).getLastIntentSenderRequest() != null);
        assertEquals(1001, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        assertEquals("credit_10", store.sold);

        // the purchase sheet's answer, signed by a key that is not the app's
        String data = new JSONObject().put("productId", "credit_10").put("purchaseToken", "token-1")
                .put("developerPayload", store.payload).toString();
        // A fresh RSA pair signs the purchase data, so the signature is valid but belongs to a key
        // other than the app's: verifyPurchase rejects it under the app's key and accepts it under
        // the matching public key, which shows that only the key differs.
        KeyPair other = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(other.getPrivate());
        signer.update(data.getBytes("UTF-8"));
        String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
        assertFalse(Security.verifyPurchase(Constants.base64EncodedGooglePlayKey, data, signature));
        assertTrue(Security.verifyPurchase(Base64.encodeToString(other.getPublic().getEncoded(), Base64.NO_WRAP),
                data, signature));

        // A cancelled sheet result leaves Snackbar.lastShown null.
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        assertNull(Snackbar.lastShown);
        // Response code 0 carries the data and its foreign-key signature; the wait ends only once
        // the app has answered with the 'not verified' toast.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature);
        shadowOf(activity).callOnActivityResult(1001, Activity.RESULT_OK, result);
        waitFor(() -> "The payment was not verified".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void paymentMethodsListsCardsMakesOneDefaultAndAddPaymentOpensBuyCredit() {
        MainActivity activity = signUp(startApp(), "+15550703");
        // Two cards are posted; the first one, ending 4242, is the default, so only its selected
        // mark is visible.
        ListView cards = paymentMethods(activity, "tok_4242", "tok_1881");
        assertEquals("4242", text(row(cards, 0), R.id.tv_card_no));
        assertEquals(View.VISIBLE, row(cards, 0).findViewById(R.id.iv_selected).getVisibility());
        assertEquals(View.GONE, row(cards, 1).findViewById(R.id.iv_selected).getVisibility());

        // Clicking position 1 opens a confirmation; its positive button sends the change, and the
        // wait needs both the snackbar and the moved mark.
        cards.performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> snack("Successfully selected")
                && row(cards, 1).findViewById(R.id.iv_selected).getVisibility() == View.VISIBLE);
        // Exactly one card stays marked: the old default loses its mark.
        assertEquals(View.GONE, row(cards, 0).findViewById(R.id.iv_selected).getVisibility());

        ((View) Harness.find(shown(activity).getView(), TextView.class, "ADD PAYMENT").getParent()).performClick();
        idle();
        assertTrue(shown(activity) instanceof BuyCredit);
        waitFor(() -> ((BuyCredit) shown(activity)).recyclerView.getChildCount() > 0); // its list loads before the app closes
        // Opening BuyCredit from Payment methods leaves this flag on the Registration singleton
        // set.
        assertTrue(Registration.Singleton.addpaymentHeaderflag);
    }

    @Test
    public void paymentMethodsShowTheServersErrors() throws Exception {
        MainActivity activity = signUp(startApp(), "+15550704");
        ListView cards = paymentMethods(activity, "tok_4242", "tok_1881");
        AppServer.stop();
        AppServer.start(); // a server that no longer knows the device

        // The server no longer knows the device, so the default change is refused and the server's
        // 'Unknown token' text reaches the snackbar.
        cards.performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> snack("Unknown token"));

        // Cleared so the next wait passes only on a snackbar raised by the refresh.
        Snackbar.lastShown = null;
        ((SwipeRefreshLayout) shown(activity).getView().findViewById(R.id.refreshView)).simulatePull();
        waitFor(() -> snack("Unknown token"));
        // The snackbar's RETRY action is found by its text inside the snackbar view.
        Harness.find(Snackbar.lastShown.c(), Button.class, "RETRY").performClick();
        // a 401 restarts the routing (Splash), which finds the number unknown to this server
        waitFor(() -> isScreen(shown(activity), Registration.class));
    }

    @Test
    public void promoCodesAreAddedOrRefusedAndAPromoIsPickedForASession() {
        MainActivity activity = signUp(startApp(), "+15550705");
        // Row 3 of Settings opens Promos.
        Promos promos = (Promos) settingsRow(activity, 3);
        Dialog dialog = promoDialog(activity);
        // An empty code is refused on the device: the field gets the error 'Promo code'.
        add(dialog, "");
        assertEquals("Promo code", ((EditText) dialog.findViewById(R.id.edtPromo)).getError().toString());
        // An unknown code gets the server's refusal in a snackbar, and the app stays on the same
        // Promos instance.
        add(dialog, "NOPE");
        waitFor(() -> snack("Invalid promo code"));
        assertTrue(shown(activity) == promos);

        add(promoDialog(activity), "welcome100");
        // The wait advances the main looper's clock by 20 ms on each poll, so delayed posts can
        // run and move the app to MyAccount.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return isScreen(shown(activity), MyAccount.class);
        });

        // Back from MyAccount lands on Settings, where row 3 reopens Promos, now listing the promo
        // that was just added.
        shown(activity).getView().findViewById(R.id.iv_back).performClick();
        idle();
        ListView rows = shown(activity).getView().findViewById(R.id.lv_settings);
        rows.performItemClick(null, 3, 3);
        idle();
        ViewGroup list = shown(activity).getView().findViewById(R.id.recycler_view);
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("100 MB free", text(list.getChildAt(0), R.id.txt_Promo_code));
        // Starting the promo stores it as the application's selected promo and returns home, which
        // again takes advancing the looper clock.
        list.getChildAt(0).findViewById(R.id.tv_start).performClick();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return isScreen(shown(activity), UI.class);
        });
        assertEquals("100 MB free", ((ShareGApplication) activity.getApplication()).getSelectedPromo().getTitle());
    }

    @Test
    public void offersRefreshAndAPickedOfferGoesBackToTheHomeScreen() {
        MainActivity activity = signUp(startApp(), "+15550706");
        ShareGApplication app = (ShareGApplication) activity.getApplication();
        // Robolectric records started services without creating them, so startMonitor creates the
        // data monitor the home screen asked for.
        ServiceController<DataMonitorServiceVpnDataBased> monitor = startMonitor(app);
        // the home screen asks for its status, offers included, each time it comes back
        shown(activity).getView().findViewById(R.id.iv_settings).performClick();
        idle();
        shown(activity).getView().findViewById(R.id.iv_back).performClick();
        // getView can be null while the home screen is being rebuilt, so it is checked before
        // offers_count is read.
        waitFor(() -> shown(activity).getView() != null
                && shown(activity).getView().findViewById(R.id.offers_count).getVisibility() == View.VISIBLE);
        // offer_view opens OffersContainer, whose first page lists a single offer.
        shown(activity).getView().findViewById(R.id.offer_view).performClick();
        idle();
        assertTrue(isScreen(shown(activity), OffersContainer.class));
        View screen = shown(activity).getView();
        ViewPager pager = screen.findViewById(R.id.offers_pager);
        waitFor(() -> rows(pager).getChildCount() == 1);
        View row = rows(pager).getChildAt(0);
        assertEquals("Weekend data", text(row, R.id.textview_plan_name));
        assertEquals("7 days", text(row, R.id.textView_plan_validity));
        assertEquals("$3.5", text(row, R.id.textview_plan_cost));

        // Selecting Popular and pulling to refresh; the wait needs page 1 to be current and to
        // show two rows.
        screen.findViewById(R.id.offers_popular).performClick();
        ((SwipeRefreshLayout) screen.findViewById(R.id.refreshView)).simulatePull();
        waitFor(() -> pager.getCurrentItem() == 1 && rows(pager).getChildCount() == 2);
        // The selected tab's text turns green; clicking Trending moves the pager to page 0 at
        // once.
        int green = activity.getResources().getColor(R.color.green);
        assertEquals(green, ((TextView) screen.findViewById(R.id.offers_popular)).getCurrentTextColor());
        screen.findViewById(R.id.offers_trending).performClick();
        assertEquals(0, pager.getCurrentItem());
        assertEquals(green, ((TextView) screen.findViewById(R.id.offers_trending)).getCurrentTextColor());
        // After the refresh, page 0 lists Night hours in place of the Weekend data shown before.
        waitFor(() -> rows(pager).getChildCount() == 1);
        assertEquals("Night hours", text(rows(pager).getChildAt(0), R.id.textview_plan_name));

        // Back on Popular, Night hours is the second of its two rows.
        screen.findViewById(R.id.offers_popular).performClick();
        assertEquals("Night hours", text(rows(pager).getChildAt(1), R.id.textview_plan_name));
        // Starting that offer returns to UI and stores it in the application, with id
        // offer-time-night and session type time.
        rows(pager).getChildAt(1).findViewById(R.id.tv_start).performClick();
        idle();
        assertTrue(isScreen(shown(activity), UI.class));
        assertEquals("offer-time-night", app.getSelectedOffer().getId());
        assertEquals("time", app.getSelectedOffer().getSessionType());
        // Destroying the monitor keeps the created service from outliving the test.
        monitor.destroy();
    }

    /** Opens Settings from the home screen and taps the row. */
    private static ad settingsRow(MainActivity activity, int row) {
        shown(activity).getView().findViewById(R.id.iv_settings).performClick();
        idle();
        ListView rows = shown(activity).getView().findViewById(R.id.lv_settings);
        // The position and id passed are the same number, so the row order in Settings decides
        // which screen opens; the screen shown after idling is returned.
        rows.performItemClick(null, row, row);
        idle();
        return shown(activity);
    }

    /** Adds the cards as the app's add-card screen does (POST me/cards), then opens Payment methods. */
    private static ListView paymentMethods(MainActivity activity, String... tokens) {
        for (String token : tokens) {
            // A one-slot array lets the callback lambda hand back the result; each POST is awaited
            // before the next starts, so the cards reach the server in the order given.
            String[] added = new String[1];
            NetworkTask task = new NetworkTask(activity, new p().a("stripeCardToken", token).a(), false, 2);
            task.setCallbackListener((result, error) -> added[0] = result);
            task.execute("me/cards");
            waitFor(() -> added[0] != null);
        }
        ((ShareGApplication) activity.getApplication()).getChildFragmentManager().a()
                .b(R.id.shareg_main_container, PaymentMethods.getInstance()).a("").h();
        idle();
        ListView cards = shown(activity).getView().findViewById(R.id.lv_payment_methods);
        // The adapter must hold one item more than the tokens given; with two tokens the wait ends
        // at a count of 3, once both cards have come back.
        waitFor(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == tokens.length + 1);
        return cards;
    }

    /** Opens the add-promo dialog from Promos. */
    private static Dialog promoDialog(MainActivity activity) {
        // Tapping card_view on Promos opens the add dialog, and the latest dialog shown is taken
        // to be it.
        shown(activity).getView().findViewById(R.id.card_view).performClick();
        idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void add(Dialog dialog, String code) {
        ((EditText) dialog.findViewById(R.id.edtPromo)).setText(code);
        dialog.findViewById(R.id.btnAdd).performClick();
    }

    /** The home screen's data monitor, started the way the home screen starts it, bound to the VPN state. */
    private static ServiceController<DataMonitorServiceVpnDataBased> startMonitor(ShareGApplication app) {
        // Started services are drained in order until the data monitor's intent; if it was never
        // started, getNextStartedService returns null and the loop throws.
        Intent started = shadowOf(app).getNextStartedService();
        while (!started.getComponent().getClassName().equals(DataMonitorServiceVpnDataBased.class.getName())) {
            started = shadowOf(app).getNextStartedService();
        }
        // The VPN state service is created and its binder registered for its own intent, so a bind
        // with that intent receives this binder.
        Intent state = new Intent(app, VpnStateService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(state, state.getComponent(),
                Robolectric.buildService(VpnStateService.class, state).create().get().onBind(state));
        // create() runs the monitor's onCreate with the same intent the app started it with.
        return Robolectric.buildService(DataMonitorServiceVpnDataBased.class, started).create();
    }

    /** The offers list of the page on show. */
    private static ViewGroup rows(ViewPager pager) {
        // The first visible child of the pager is taken as the page on show; if none is visible,
        // the pager itself is returned.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getVisibility() == View.VISIBLE) {
                return pager.getChildAt(i).findViewById(R.id.recycler_view);
            }
        }
        return pager;
    }

    private static View row(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of reading a laid-out child, so rows
        // not yet drawn can still be checked.
        return list.getAdapter().getView(position, null, list);
    }

    private static boolean snack(String text) {
        // True only when a snackbar was shown, is still on screen, and the TextView Harness.find
        // returns with no text filter reads exactly the given text.
        return Snackbar.lastShown != null && Snackbar.lastShown.c().isShown()
                && text.equals(Harness.find(Snackbar.lastShown.c(), TextView.class, null).getText().toString());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A billing service that sells: what the store is when a user can pay. */
    private static final class PaidStore extends Binder implements a_2 {
        /**
         * These hold the sku and developer payload of the last buy request; the test builds
         * matching purchase data from them.
         */
        String sold, payload;

        @Override
        public int a(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, String continuationToken) {
            // Three empty lists mean the store reports no purchases already owned.
            Bundle owned = new Bundle();
            owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
            owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
            owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
            return owned;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String type, Bundle skus) {
            // Every requested sku gets a details entry with the same $1.00 price, so an empty
            // ITEM_ID_LIST gives an empty DETAILS_LIST.
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus.getStringArrayList("ITEM_ID_LIST")) {
                details.add("{\"productId\":\"" + sku + "\",\"price\":\"$1.00\"}");
            }
            Bundle reply = new Bundle();
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle a(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            // Records the request, then returns a PendingIntent under BUY_INTENT, which the app
            // launches as the sheet; FLAG_IMMUTABLE is given because newer API levels require a
            // mutability flag.
            sold = sku;
            payload = developerPayload;
            Bundle reply = new Bundle();
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                    new Intent("purchase").putExtra("sku", sku), PendingIntent.FLAG_IMMUTABLE));
            return reply;
        }

        @Override
        public int b(int apiVersion, String packageName, String purchaseToken) {
            return 0;
        }
    }
}
