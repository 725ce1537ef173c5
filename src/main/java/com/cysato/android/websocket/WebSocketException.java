package com.cysato.android.websocket;

/**
 * A failure to connect, send or close on a {@link WebSocketClient}.
 */
public class WebSocketException extends Exception {
    public WebSocketException(String message) {
        super(message);
    }

    public WebSocketException(String message, Throwable cause) {
        super(message, cause);
    }
}
