package co.quadano.sdk.ui.components;

/**
 * Told when the server reports that the data plan is used up.
 */
public interface PlanBuyListener {
    void onPlanExpired();
}
