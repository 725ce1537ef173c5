package com.cysato.android.chat;

import com.cysato.android.icons.AudioIcon;

/**
 * Image bytes of the audio-message row icon in CysatoChatView: the same placeholder as AudioIcon.
 */
public final class IconBytes {
    public static final byte[] bytes = AudioIcon.data;

    private IconBytes() {
    }
}
