package com.cysato.android.websocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * RFC 6455 frame coding: masked client frames out, server frames in. Also decodes the Base64
 * body of a "binary" chat message.
 */
public final class FrameCodec {
    private FrameCodec() {
    }

    /**
     * The bytes a binary chat message carries as Base64 text. A null body gives null.
     */
    public static byte[] decode(String s) {
        if (s == null) return null;
        return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
    }

    /**
     * One final (FIN) frame, masked with the 4-byte key as a client frame must be. Lengths take
     * the 7, 16 or 64 bit form.
     */
    static byte[] encode(int opcode, byte[] payload, byte[] mask) {
        int len = payload.length;
        int lengthBytes = (len < 126) ? 0 : ((len <= 0xFFFF) ? 2 : 8);
        byte[] frame = new byte[2 + lengthBytes + 4 + len];
        frame[0] = (byte) (0x80 | opcode);
        if (len < 126) {
            frame[1] = (byte) (0x80 | len);
        } else if (len <= 0xFFFF) {
            frame[1] = (byte) (0x80 | 126);
        } else {
            frame[1] = (byte) (0x80 | 127);
        }
        for (int i = 0; i < lengthBytes; i++) {
            frame[2 + i] = (byte) (((long) len) >>> (8 * (lengthBytes - 1 - i)));
        }
        int p = 2 + lengthBytes;
        System.arraycopy(mask, 0, frame, p, 4);
        p += 4;
        for (int i = 0; i < len; i++) {
            frame[p + i] = (byte) (payload[i] ^ mask[i & 3]);
        }
        return frame;
    }

    /**
     * Reads one frame. A masked frame is unmasked, so a server that masks is read as well.
     */
    static WebSocketFrame read(InputStream is) throws IOException {
        DataInputStream in = new DataInputStream(is);
        int b0 = in.readUnsignedByte();
        int b1 = in.readUnsignedByte();
        long len = b1 & 0x7F;
        if (len == 126) {
            len = in.readUnsignedShort();
        } else if (len == 127) {
            len = in.readLong();
        }
        if ((len < 0) || (len > Integer.MAX_VALUE)) {
            throw new IOException("frame too long: " + len);
        }
        byte[] mask = null;
        if ((b1 & 0x80) != 0) {
            mask = new byte[4];
            in.readFully(mask);
        }
        byte[] payload = new byte[(int) len];
        in.readFully(payload);
        if (mask != null) {
            for (int i = 0; i < payload.length; i++) {
                payload[i] ^= mask[i & 3];
            }
        }
        return new WebSocketFrame(b0 & 0x0F, (b0 & 0x80) != 0, payload);
    }
}
