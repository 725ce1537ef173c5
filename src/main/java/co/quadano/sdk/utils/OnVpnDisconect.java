package co.quadano.sdk.utils;

/**
 * Called when the server asks, over the notification socket, to end the VPN session.
 */
public interface OnVpnDisconect {
    void onStopVpn();
}
