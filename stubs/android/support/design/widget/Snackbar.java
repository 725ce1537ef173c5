// Stand-in for the design library's Snackbar: a bar with a message and an action, shown at the bottom of the nearest FrameLayout.
package android.support.design.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Unlike the design library's Snackbar, show here neither queues nor dismisses a bar already on
 * screen, so several can be visible at once. The public static lastShown has no library
 * counterpart.
 */
public class Snackbar {
    /** The last snackbar shown, for tests. */
    public static Snackbar lastShown;

    private final ViewGroup parent;
    private final int duration;
    private final LinearLayout bar;
    private final TextView text;
    private final Button action;

    private Snackbar(ViewGroup parent, CharSequence message, int duration) {
        Context context = parent.getContext();
        this.parent = parent;
        this.duration = duration;
        bar = new LinearLayout(context);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        text = new TextView(context);
        int textId = context.getResources().getIdentifier("snackbar_text", "id", context.getPackageName());
        if (textId != 0) text.setId(textId);
        text.setText(message);
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        action = new Button(context);
        action.setVisibility(View.GONE);
        bar.addView(action);
    }

    /** make: duration -2 = indefinite, -1 = short, 0 = long, more = milliseconds. */
    public static Snackbar a(View view, CharSequence text, int duration) {
        ViewGroup parent = null;
        // Only FrameLayouts are taken, stopping at the content frame, while the library's make
        // also stops at the first CoordinatorLayout it meets.
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v instanceof FrameLayout) {
                parent = (FrameLayout) v;
                if (((View) v).getId() == android.R.id.content) break;
            }
        }
        if (parent == null) throw new IllegalArgumentException("No suitable parent found from the given view.");
        return new Snackbar(parent, text, duration);
    }

    /** setAction: an empty text or no listener hides the action. */
    public Snackbar a(CharSequence text, final View.OnClickListener listener) {
        if (TextUtils.isEmpty(text) || listener == null) {
            action.setVisibility(View.GONE);
            action.setOnClickListener(null);
        } else {
            action.setVisibility(View.VISIBLE);
            action.setText(text);
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onClick(v);
                    e();
                }
            });
        }
        return this;
    }

    /** getView */
    public View c() {
        return bar;
    }

    /** setActionTextColor */
    public Snackbar f(int color) {
        action.setTextColor(color);
        return this;
    }

    /** show */
    public void d() {
        if (bar.getParent() == null) {
            parent.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }
        lastShown = this;
        if (duration != -2) bar.postDelayed(new Runnable() {
            @Override
            public void run() {
                e();
            }
        }, duration > 0 ? duration : duration == 0 ? 2750 : 1500);
    }

    /** dismiss */
    public void e() {
        ViewParent shownIn = bar.getParent();
        if (shownIn != null) ((ViewGroup) shownIn).removeView(bar);
    }
}
