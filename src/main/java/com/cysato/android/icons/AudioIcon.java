package com.cysato.android.icons;

/**
 * Audio message row: indigo. A placeholder square.
 */
public final class AudioIcon {
    public static final byte[] data = SolidIcon.png(0xFF3F51B5);

    private AudioIcon() {
    }
}
