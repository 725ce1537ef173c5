package com.cysato.android.icons;

import android.graphics.drawable.Drawable;

/**
 * Status when no operator is online: an amber dot.
 */
public final class OfflineIcon {
    private OfflineIcon() {
    }

    public static Drawable getDrawable() {
        return SolidIcon.dot(0xFFFFC107);
    }
}
