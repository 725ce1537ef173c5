package com.cysato.android.chat;

import android.graphics.drawable.Drawable;

import com.cysato.android.icons.SolidIcon;

/**
 * Icon of the "Chat" menu item: a placeholder blue dot.
 */
public final class ChatIcons {
    private ChatIcons() {
    }

    public static Drawable getChatIcon() {
        return SolidIcon.dot(0xFF2196F3);
    }
}
