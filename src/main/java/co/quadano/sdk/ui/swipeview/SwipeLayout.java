package co.quadano.sdk.ui.swipeview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Row whose last child (the surface) covers its first child (the bottom view, placed at the right
 * edge). A horizontal drag slides the surface left to uncover the bottom view; released past half
 * way it stays open, otherwise it closes.
 */
public class SwipeLayout extends FrameLayout {

    /**
     * LayDown: the bottom view stays in place while the surface slides off it.
     */
    public enum ShowMode {LayDown}

    SwipeItemManager manager;
    private final int touchSlop;
    private float downX;
    private boolean dragging;
    private boolean open;

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setShowMode(ShowMode mode) {
    }

    public View getSurfaceView() {
        return getChildAt(getChildCount() - 1);
    }

    private int openOffset() {
        return -getChildAt(0).getWidth();
    }

    public void open() {
        getSurfaceView().setTranslationX(openOffset());
        open = true;
        if (manager != null) {
            manager.opened(this);
        }
    }

    public void close() {
        getSurfaceView().setTranslationX(0);
        open = false;
        if (manager != null) {
            manager.closed(this);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            dragging = false;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = (open ? openOffset() : 0) + event.getX() - downX;
        x = Math.max(openOffset(), Math.min(0, x));
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                getSurfaceView().setTranslationX(x);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (x < openOffset() / 2f) {
                    open();
                } else {
                    close();
                }
                break;
        }
        return true;
    }
}
