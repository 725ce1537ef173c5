package co.quadano.sdk.ui.components;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Circular dial of the time page: the data dial with its own step count and listener type.
 */
public class ShareGSeekArcTime extends ShareGSeekArc {

    /**
     * Number of steps, shared by every time dial and set apart from the data dial's.
     */
    public static int mMax = 100;

    public interface onSeekArcProgress {
        void onChanged(ShareGSeekArcTime seekArc, int percentage, boolean fromUser);
    }

    private onSeekArcProgress onSeekArcProgress;

    public ShareGSeekArcTime(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnSeekArcProgress(onSeekArcProgress listener) {
        onSeekArcProgress = listener;
    }

    @Override
    protected int getMax() {
        return mMax;
    }

    @Override
    protected void notifyProgress(int progress, boolean fromUser) {
        if (onSeekArcProgress != null) {
            onSeekArcProgress.onChanged(this, progress, fromUser);
        }
    }
}
