package co.quadano.sdk.network;

import co.quadano.sdk.utils.ServerError;

// Interface used for remote callback
public interface CallBackListener {
    /**
     * When NetworkTask calls this, error is null unless the request failed. Result is also null
     * when no request ran.
     */
    public void callback(String result, ServerError error);
}
