package com.cysato.android.websocket;

import java.nio.charset.Charset;

/**
 * A received message or control frame: its opcode and its unmasked payload.
 */
public class WebSocketFrame {
    static final int OP_CONTINUATION = 0x0;
    static final int OP_TEXT = 0x1;
    static final int OP_BINARY = 0x2;
    static final int OP_CLOSE = 0x8;
    static final int OP_PING = 0x9;
    static final int OP_PONG = 0xA;

    static final Charset UTF8 = Charset.forName("UTF-8");

    final int opcode;
    final boolean fin;
    private final byte[] payload;

    WebSocketFrame(int opcode, boolean fin, byte[] payload) {
        this.opcode = opcode;
        this.fin = fin;
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    /** The payload as UTF-8 text. */
    public String getText() {
        return new String(payload, UTF8);
    }
}
