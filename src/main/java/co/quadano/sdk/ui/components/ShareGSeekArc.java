/*
 * Draws a dial sized to the smaller of its padded width and height, and turns touches into steps.
 * Every progress change, from setProgress or from a touch, goes through updateProgress, which
 * clamps the step, tells the single listener and redraws; onDraw then maps the step back to an
 * angle. Angles are kept in dial degrees (startAngle plus rotation) and shifted to canvas degrees
 * in arcStart, which drawing and touch handling share. The step count comes from getMax, which
 * reads the static mMax unless overridden, so changing mMax changes every dial that does not
 * override it.
 */
package co.quadano.sdk.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.dorravio.resources.ResourceIds;

/**
 * Circular dial of the data page. Progress is a step index from 0 to mMax, drawn as a progress
 * arc over a background arc with a thumb at its end; a touch on the dial moves the thumb there.
 */
public class ShareGSeekArc extends View {

    /**
     * Number of steps, shared by every data dial.
     */
    public static int mMax = 100;

    /**
     * progress is always the clamped step; fromUser is true for touches and false for setProgress.
     */
    public interface onSeekArcProgress {
        void onChanged(ShareGSeekArc seekArc, int progress, boolean fromUser);
    }

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private Drawable thumb;
    /**
     * A step index from 0 to getMax(), not an angle.
     */
    private int progress;
    private int rotation;
    private int startAngle;
    private int sweepAngle;
    private boolean clockwise;
    private onSeekArcProgress onSeekArcProgress;

    public ShareGSeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Attributes set neither in XML nor by the default style fall back to the values given
        // here: a 360 degree sweep, clockwise, and arc and progress strokes 2 and 4 dp wide.
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.SeekArc, ResourceIds.Attr.seekArcStyle, 0);
        thumb = a.getDrawable(ResourceIds.Styleable.SeekArc_thumb);
        if (thumb == null) {
            thumb = getResources().getDrawable(ResourceIds.DrawableRes.seek_arc_control_selector);
        }
        progress = a.getInt(ResourceIds.Styleable.SeekArc_progress, 0);
        rotation = a.getInt(ResourceIds.Styleable.SeekArc_rotation, 0);
        startAngle = a.getInt(ResourceIds.Styleable.SeekArc_startAngle, 0);
        sweepAngle = a.getInt(ResourceIds.Styleable.SeekArc_sweepAngle, 360);
        clockwise = a.getBoolean(ResourceIds.Styleable.SeekArc_clockwise, true);
        // initPaint reads roundEdges from the same TypedArray, so both calls must come before
        // recycle.
        initPaint(arcPaint, a.getColor(ResourceIds.Styleable.SeekArc_arcColor, getResources().getColor(ResourceIds.ColorRes.progress_gray)),
                a.getDimensionPixelSize(ResourceIds.Styleable.SeekArc_arcWidth, (int) (2 * density)), a);
        initPaint(progressPaint, a.getColor(ResourceIds.Styleable.SeekArc_progressColor, getResources().getColor(ResourceIds.ColorRes.progress_gray_dark)),
                a.getDimensionPixelSize(ResourceIds.Styleable.SeekArc_progressWidth, (int) (4 * density)), a);
        a.recycle();
    }

    private static void initPaint(Paint paint, int color, int width, TypedArray a) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setStrokeWidth(width);
        if (a.getBoolean(ResourceIds.Styleable.SeekArc_roundEdges, false)) {
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    /**
     * The step count of this dial; the time dial keeps its own.
     */
    protected int getMax() {
        return mMax;
    }

    protected void notifyProgress(int progress, boolean fromUser) {
        if (onSeekArcProgress != null) {
            onSeekArcProgress.onChanged(this, progress, fromUser);
        }
    }

    public void setOnSeekArcProgress(onSeekArcProgress listener) {
        onSeekArcProgress = listener;
    }

    public void setArcWidth(int width) {
        arcPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setProgressWidth(int width) {
        progressPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setArcProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setArcScrubber(Drawable scrubber) {
        thumb = scrubber;
        invalidate();
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private void updateProgress(int step, boolean fromUser) {
        // Example with 100 steps: 150 becomes 100 and -5 becomes 0. The listener is told even when
        // the value did not change.
        progress = Math.max(0, Math.min(getMax(), step));
        notifyProgress(progress, fromUser);
        invalidate();
    }

    /**
     * Angle of the arc start in canvas degrees (0 = three o'clock, clockwise); 0 degrees of the
     * dial is twelve o'clock.
     */
    private float arcStart() {
        // Example: startAngle 30 and rotation 0 give -60, which is 30 degrees clockwise from
        // twelve o'clock.
        return startAngle + rotation - 90;
    }

    private float radius() {
        int half = Math.max(thumb.getIntrinsicWidth(), thumb.getIntrinsicHeight()) / 2;
        float stroke = Math.max(arcPaint.getStrokeWidth(), progressPaint.getStrokeWidth()) / 2;
        int w = getWidth() - getPaddingLeft() - getPaddingRight();
        int h = getHeight() - getPaddingTop() - getPaddingBottom();
        // The radius is inset by the larger of half the thumb and half the thicker stroke, so both
        // stay inside the padding. Example: a 200 px square with a 40 px thumb and a 4 px stroke
        // gives 100 - 20 = 80.
        return Math.max(0, Math.min(w, h) / 2f - Math.max(half, stroke));
    }

    private float centerX() {
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
    }

    private float centerY() {
        return getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float r = radius();
        float cx = centerX();
        float cy = centerY();
        int direction = clockwise ? 1 : -1;
        // The share of the full sweep. A 300 degree sweep at step 50 of 100 draws 150 degrees; the
        // max check keeps a zero step count from dividing by zero.
        float progressSweep = getMax() > 0 ? sweepAngle * (float) progress / getMax() : 0;
        arcRect.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(arcRect, arcStart(), direction * sweepAngle, false, arcPaint);
        canvas.drawArc(arcRect, arcStart(), direction * progressSweep, false, progressPaint);

        // The thumb is centred on the end of the progress arc, found from the same angle and
        // radius.
        double angle = Math.toRadians(arcStart() + direction * progressSweep);
        int x = (int) (cx + r * Math.cos(angle));
        int y = (int) (cy + r * Math.sin(angle));
        int tw = thumb.getIntrinsicWidth() / 2;
        int th = thumb.getIntrinsicHeight() / 2;
        thumb.setBounds(x - tw, y - th, x + tw, y + th);
        thumb.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // atan2 on screen coordinates, where y grows downward, gives the same
                // clockwise-from-three-o'clock degrees as the canvas, in the range -180 to 180.
                double angle = Math.toDegrees(Math.atan2(event.getY() - centerY(), event.getX() - centerX()));
                // The angle is measured from the arc start in the arc's direction and moved into 0
                // to 360. Example: a start of -90 and a touch straight right of centre (0 degrees)
                // give 90.
                double fromStart = (clockwise ? angle - arcStart() : arcStart() - angle) % 360;
                if (fromStart < 0) {
                    fromStart += 360;
                }
                // Touches beyond the end of an open arc are ignored.
                if (fromStart <= sweepAngle && sweepAngle > 0) {
                    // With a 360 degree sweep and 100 steps, 90 degrees gives round(25.0) = 25.
                    updateProgress((int) Math.round(fromStart / sweepAngle * getMax()), true);
                }
                // A touch is consumed even when it is ignored, so the view keeps getting the rest
                // of the gesture; a disabled dial returns false instead.
                return true;
            default:
                return true;
        }
    }
}
