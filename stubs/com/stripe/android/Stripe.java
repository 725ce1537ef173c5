// Stand-in for the outside card payment library: token creation, which always declines the card.
package com.stripe.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;

public class Stripe {

    public Stripe(Context context, String publishableKey) {
    }

    /** The callback hears onError ("card declined") on the main thread; no token is ever made. */
    public void createToken(Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onError(new Exception("Your card was declined.")));
    }
}
