package co.quadano.sdk.vpn;

import android.content.Context;

import org.strongswan.android.logic.VpnStateService;

/**
 * The VPN operations DataMonitorServiceVpnDataBased offers to the screens through
 * ShareGApplication.
 */
public interface VpnOperationHelper {
    /**
     * Stores the session and context, then replays the current VPN state to the listeners.
     */
    void operate(SessionVpnDataBased session, Context context);

    /**
     * Opens the session on the server, then starts the VPN.
     */
    void startVPN();

    void stopVPN();

    /**
     * The last known VPN state, or null before the first state change.
     */
    VpnStateService.State getState();

    void updateState();

    /**
     * Stops on the server a session that is stored as not stopped.
     */
    void sessionStop();
}
