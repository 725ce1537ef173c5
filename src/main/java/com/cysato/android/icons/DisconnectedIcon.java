package com.cysato.android.icons;

/**
 * Status when not connected: grey. A placeholder square.
 */
public final class DisconnectedIcon {
    public static final byte[] data = SolidIcon.png(0xFF9E9E9E);

    private DisconnectedIcon() {
    }
}
