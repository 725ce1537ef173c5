// Stand-in for the support library's SwipeRefreshLayout: a FrameLayout that keeps a refreshing flag and tells its listener of a pull.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SwipeRefreshLayout extends FrameLayout {

    /** OnRefreshListener. */
    public interface b {
        void onRefresh();
    }

    /** OnRefreshListener (the code names it twice). */
    public interface b_2 extends b {
    }

    private b listener;
    private boolean refreshing;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorSchemeResources(int... colorResIds) {
    }

    public void setColorSchemeColors(int... colors) {
    }

    public void setOnRefreshListener(b listener) {
        this.listener = listener;
    }

    /** Shows or hides the spinner; never calls the listener. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** What a user's pull does: the spinner shows and the listener is told. For tests. */
    public void simulatePull() {
        refreshing = true;
        if (listener != null) listener.onRefresh();
    }
}
