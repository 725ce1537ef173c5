package com.cysato.android.icons;

import android.graphics.drawable.Drawable;

/**
 * Status when an operator is online: a green dot.
 */
public final class OnlineIcon {
    private OnlineIcon() {
    }

    public static Drawable getDrawable() {
        return SolidIcon.dot(0xFF4CAF50);
    }
}
