package com.cysato.android.websocket;

/**
 * Callbacks of a {@link WebSocketClient}. All of them run on the client's reader thread.
 */
public interface WebSocketListener {
    /** The opening handshake was accepted; sends are possible from now on. */
    void onOpen();

    /** A whole text message, reassembled when it arrived in fragments. */
    void onText(WebSocketFrame frame);

    /** Called once per connect attempt: after the connection ends, or when the attempt failed. */
    void onClose();

    /** A ping from the server. The client has already answered it with a pong. */
    void onPing(WebSocketFrame frame);

    void onPong(WebSocketFrame frame);
}
