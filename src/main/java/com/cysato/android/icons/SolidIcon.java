package com.cysato.android.icons;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

import java.io.ByteArrayOutputStream;

/**
 * Placeholder art: every icon of the SDK is one solid colour, drawn in code at 24 dp.
 */
public final class SolidIcon {
    private SolidIcon() {
    }

    private static int size() {
        return Math.round(24 * Resources.getSystem().getDisplayMetrics().density);
    }

    /** PNG bytes of a square filled with one colour (ARGB). */
    public static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(size(), size(), Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        b.recycle();
        return out.toByteArray();
    }

    /** A round dot of one colour (ARGB). */
    public static Drawable dot(int color) {
        ShapeDrawable d = new ShapeDrawable(new OvalShape());
        d.getPaint().setColor(color);
        d.setIntrinsicWidth(size());
        d.setIntrinsicHeight(size());
        return d;
    }
}
