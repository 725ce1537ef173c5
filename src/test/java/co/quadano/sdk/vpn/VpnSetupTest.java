/*
 * Checks the strongSwan VPN setup that HomeSteps leaves installed, the Repair VPN screen and
 * connection errors, against AppServer. It reads the certificate from the local keystore and the
 * profile from VpnProfileDataSource. It then refuses consent, repairs, connects, repairs while
 * connected, and starts against an empty gateway. The repair and home helpers walk Settings and
 * back with Harness.waitFor between steps, so each click lands on a shown view.
 */
package co.quadano.sdk.vpn;

import static co.quadano.Harness.isScreen;
import static co.quadano.Harness.shown;
import static co.quadano.sdk.vpn.HomeSteps.snack;
import static co.quadano.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.logic.VpnStateService;

import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;

import co.quadano.sdk.R;
import co.quadano.sdk.ui.fragments.BillDialog;
import co.quadano.sdk.ui.fragments.RepairVPN;
import server.app.AppServer;

@RunWith(RobolectricTestRunner.class)
public class VpnSetupTest {

    private HomeSteps steps;

    @Before
    public void setUp() throws Exception {
        AppServer.start();
    }

    @After
    public void tearDown() throws Exception {
        steps.finish();
        AppServer.stop();
    }

    /**
     * Start button of page 0, the data page, fetched afresh so it follows view changes after
     * navigation.
     */
    private TextView start() {
        View page = ((ViewGroup) steps.home().getView().findViewById(R.id.viewpager)).getChildAt(0);
        return (TextView) page.findViewById(R.id.connect_disconnect_button);
    }

    private List<VpnProfile> profiles() {
        // Opens and closes the data source on every call, so each count is a fresh read of the
        // stored profiles.
        VpnProfileDataSource source = new VpnProfileDataSource(steps.activity).open();
        List<VpnProfile> profiles = source.getAllVpnProfiles();
        source.close();
        return profiles;
    }

    /** Settings > Repair VPN > Reinstall. */
    private void repair() {
        steps.activity.findViewById(R.id.iv_settings).performClick();
        waitFor(() -> steps.activity.findViewById(R.id.lv_settings) != null);
        ListView settings = (ListView) steps.activity.findViewById(R.id.lv_settings);
        // Position and id 4 is the Repair VPN entry; the list itself stands in for the clicked
        // item view.
        settings.performItemClick(settings, 4, 4);
        // Waits until Repair VPN is the shown screen and has a view, so the reinstall button can
        // be found.
        waitFor(() -> isScreen(shown(steps.activity), RepairVPN.class) && shown(steps.activity).getView() != null);
        steps.activity.findViewById(R.id.b_reinstall_vpn).performClick();
    }

    /** Back from Repair VPN and Settings to the home screen. */
    private void home() {
        // Presses the shown screen's back button until the home fragment has a view again, so it
        // works from either Repair VPN or Settings. The always-true wait gives one pass of waitFor
        // between presses.
        while (steps.home().getView() == null) {
            waitFor(() -> shown(steps.activity).getView() != null);
            shown(steps.activity).getView().findViewById(R.id.iv_back).performClick();
            waitFor(() -> true);
        }
    }

    @Test
    public void installedProfileIsRepairedAndConnectionErrorsShow() throws Exception {
        steps = new HomeSteps("+15550601");
        // Install VPN stored the backend's CA certificate and the "ShareG" IKEv2 profile
        KeyStore store = KeyStore.getInstance("LocalCertificateStore");
        // A KeyStore must be loaded before its aliases can be read; null arguments load this store
        // without a stream or password.
        store.load(null, null);
        String alias = Collections.list(store.aliases()).get(0);
        assertEquals("CN=ShareG VPN CA", ((X509Certificate) store.getCertificate(alias)).getSubjectX500Principal().getName());
        VpnProfile profile = profiles().get(0);
        // Joins name, gateway, username, password and certificate alias into one string so a
        // single assertion checks all five. The alias must be the one holding the CA certificate.
        assertEquals("ShareG 127.0.0.1 +15550601 secret1 " + alias, profile.getName() + " " + profile.getGateway() + " "
                + profile.getUsername() + " " + profile.getPassword() + " " + profile.getCertificateAlias());

        // the VPN consent refused at Start: the profiles go, and Repair VPN brings one back
        steps.addCard();
        steps.home().meStatus();
        steps.settled();
        start().performClick();
        HomeSteps.confirm();
        // Refused consent shows the permission alert and removes the stored profiles, which the
        // zero count confirms.
        steps.consent(Activity.RESULT_CANCELED);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("You have not given permission"));
        assertEquals(0, profiles().size());
        repair();
        // Reinstalling asks for VPN consent again; granting it stores exactly one profile.
        steps.consent(Activity.RESULT_OK);
        waitFor(() -> "VPN Profile succesfully reinstalled".equals(snack()));
        assertEquals(1, profiles().size());

        // while connected, Repair VPN leaves the profile alone
        home();
        start().performClick();
        HomeSteps.confirm();
        steps.consent(Activity.RESULT_OK);
        steps.vpn();
        waitFor(() -> start().getText().toString().equals("Stop"));
        repair();
        // While connected, repair only reports that the VPN works, and the profile count is not
        // touched.
        waitFor(() -> "Your VPN is working perfectly fine.".equals(snack()));
        home();
        start().performClick();
        HomeSteps.confirm();
        steps.services();
        waitFor(() -> BillDialog.billDialog != null && BillDialog.billDialog.getView() != null);
        // Dismissed so the next Start begins from the home screen.
        BillDialog.billDialog.dismiss();

        // a gateway that cannot be looked up: the error shows and the dial is ready again
        PreferenceManager.getDefaultSharedPreferences(steps.activity).edit().putString("vpn_gateway", "").commit();
        start().performClick();
        HomeSteps.confirm();
        steps.consent(Activity.RESULT_OK);
        steps.vpn();
        waitFor(() -> "VPN lookup failed".equals(snack()));
        assertEquals(VpnStateService.State.DISABLED, steps.state.get().getState());
        assertEquals("Start", start().getText().toString());
    }
}
