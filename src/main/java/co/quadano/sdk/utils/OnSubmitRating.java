package co.quadano.sdk.utils;

/**
 * Called by the bill screen when the user submits a rating for a session.
 */
public interface OnSubmitRating {
    void onSubmit(float rating, String comment, String sessionId);
}
