package co.quadano.sdk.utils;

/**
 * Told by NetworkStateReceiver when the device goes online (true) or offline (false).
 */
public interface OnNetworkStateChange {
    void onStateChanged(Boolean connected);
}
