package co.quadano.sdk.ui.components;

import co.quadano.sdk.pojo.Session;
import co.quadano.sdk.vpn.SessionVpn;
import co.quadano.sdk.vpn.SessionVpnDataBased;

/**
 * Starts a new session with the settings of a history row, when none is running.
 */
public interface HistoryStartAgainListener {
    void onStart(SessionVpnDataBased session);

    void onStart(Session session);

    void onStart(SessionVpn session);
}
