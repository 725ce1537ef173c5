package co.quadano.sdk.InAppPurchase.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from the purchase JSON the billing service returns.
 */
public class Purchase {
    private final String token;

    /**
     * Throws JSONException when the purchase data is not a JSON object.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        token = new JSONObject(jsonPurchaseInfo).optString("purchaseToken");
    }

    public String getToken() {
        return token;
    }
}
