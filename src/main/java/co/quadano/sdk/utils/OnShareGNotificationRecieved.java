package co.quadano.sdk.utils;

/**
 * Called after a payment or rating went through, so the home screen reads its status again.
 */
public interface OnShareGNotificationRecieved {
    void onPaymentSucess();
}
