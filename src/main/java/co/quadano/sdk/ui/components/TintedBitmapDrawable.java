/*
 * A bitmap drawable that multiplies each pixel by a tint colour and uses the tint's alpha as the
 * paint alpha. The filter is built lazily in draw, and setTint clears it so the next draw rebuilds
 * it from the new colour.
 */
package co.quadano.sdk.ui.components;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

public class TintedBitmapDrawable extends BitmapDrawable {

    private int tint;
    private int alpha;

    public TintedBitmapDrawable(Resources res, int bitmap, int tint) {
        super(res, BitmapFactory.decodeResource(res, bitmap));
        this.tint = tint;
        alpha = Color.alpha(tint);
    }

    public TintedBitmapDrawable(Resources res, Bitmap bitmap, int tint) {
        super(res, bitmap);
        this.tint = tint;
        alpha = Color.alpha(tint);
    }

    @Override
    public void draw(Canvas canvas) {
        Paint paint = getPaint();
        if (paint.getColorFilter() == null) {
            // LightingColorFilter(mul, add) multiplies each RGB channel by the tint's channel and
            // adds nothing, so a white pixel becomes the tint's RGB.
            paint.setColorFilter(new LightingColorFilter(tint, 0x000000));
            paint.setAlpha(alpha);
        }
        super.draw(canvas);
    }

    @Override
    public void setTint(int color)
    {
        this.tint = color;
        this.alpha = Color.alpha(color);
        getPaint().setColorFilter(null);
        this.invalidateSelf();
    }
}
