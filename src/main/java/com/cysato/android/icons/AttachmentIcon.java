package com.cysato.android.icons;

/**
 * Attachment (send a picture or voice message) button: blue grey. A placeholder square.
 */
public final class AttachmentIcon {
    public static final byte[] data = SolidIcon.png(0xFF607D8B);

    private AttachmentIcon() {
    }
}
