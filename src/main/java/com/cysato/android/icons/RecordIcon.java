package com.cysato.android.icons;

/**
 * Record-a-voice-message option: red. A placeholder square.
 */
public final class RecordIcon {
    public static final byte[] data = SolidIcon.png(0xFFF44336);

    private RecordIcon() {
    }
}
