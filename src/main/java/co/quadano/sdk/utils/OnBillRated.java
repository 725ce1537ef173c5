package co.quadano.sdk.utils;

/**
 * Called after a session rating was sent, so the history can reload.
 */
public interface OnBillRated {
    void onRated();
}
