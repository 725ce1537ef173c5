package com.cysato.android;

/**
 * The callback names CysatoCore's session listener is written against, joined to the
 * RemoteHost methods RemoteConnection calls. RemoteConnection.CysatoRemoteHost extends it.
 */
public abstract class RemoteHostBridge implements RemoteConnection.RemoteHost {
    /** A repeated rid arrived: reload the stored messages. */
    public abstract void onMessagesChanged();

    /** The socket closed while connected. */
    public abstract void onDisconnected(int code, String reason, boolean toast);

    /** The socket closed before the session was connected. */
    public abstract void onConnectError(int code, String reason, boolean toast);

    /** A message went out on the socket. */
    public abstract void onMessageUpdated(CysatoMessage message);

    /** An operator accepted the chat. */
    public abstract void onAcknowledged(String operator);

    /** The operator pushed a URL that no filter took. */
    public abstract void onOpenUrl(String url);

    /** The server idled the session; it is retried quietly. */
    public abstract void onSilentReconnect();

    public abstract void onServiceUnavailable();

    /** The server answered the session request with "connectionerror". */
    public abstract void onPeerConnectError();

    public abstract String getPermission();

    public abstract String getPeerPermission();

    public abstract void onTypeahead(String text);

    @Override
    public void onRestart() {
        onMessagesChanged();
    }

    @Override
    public void onAlert(int code, String message, boolean requiresConnection) {
        onDisconnected(code, message, requiresConnection);
    }

    @Override
    public void onAlertCleared(int code, String message, boolean requiresConnection) {
        onConnectError(code, message, requiresConnection);
    }

    @Override
    public void onMessageSent(CysatoMessage msg) {
        onMessageUpdated(msg);
    }

    @Override
    public void onAccepted(String operator) {
        onAcknowledged(operator);
    }

    @Override
    public void onUrlOpened(String url) {
        onOpenUrl(url);
    }

    @Override
    public void onIdle() {
        onSilentReconnect();
    }

    @Override
    public void onUnavailable() {
        onServiceUnavailable();
    }

    @Override
    public void onConnectionError() {
        onPeerConnectError();
    }

    /** The token of the peer frame: the permission given for the peer conversation. */
    @Override
    public String getToken() {
        return getPeerPermission();
    }

    @Override
    public void onNotice(String text) {
        onTypeahead(text);
    }

    @Override
    public String getDisplayName() {
        return null;
    }
}
