package co.quadano.sdk.vpn;

import co.quadano.sdk.pojo.StopResponse;
import co.quadano.sdk.utils.ServerError;

/**
 * Callbacks for VPN state changes
 * to give granular UI feedback
 */
public interface OnShareGStateChanged {
    void onConnecting();
    void onConnected(SessionVpnDataBased thisSessionVpn);
    void onDisconnecting();
    /**
     * Receives the server's stop response together with the session that ended.
     */
    void onDisconnected(SessionVpnDataBased thisSessionVpn, StopResponse resonseSessionVpn);
    void onDisabled();
    void onError(ServerError error);
    void updateUI(SessionVpnDataBased thisSessionVpn);
}
