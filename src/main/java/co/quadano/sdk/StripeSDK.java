package co.quadano.sdk;

import android.content.Context;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;

/**
 * Turns a card into a payment token through Stripe. The token's id is then sent to the server.
 */
public class StripeSDK {
    private final Stripe stripe;

    /**
     * The app holds no publishable key, so none is given.
     */
    public StripeSDK(Context context) {
        stripe = new Stripe(context, null);
    }

    /**
     * The callback hears onSuccess with the token, or onError.
     */
    public void addCard(Card card, TokenCallback callback) {
        stripe.createToken(card, callback);
    }
}
