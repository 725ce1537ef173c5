// Stand-in for the support library's ViewPager: a FrameLayout that holds every page of its adapter and shows the current one.
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

    /** OnPageChangeListener. */
    public interface f {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private final List<f> listeners = new ArrayList<>();
    private PagerAdapter adapter;
    private Object[] items = new Object[0];
    private int current;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Starts at page 0; the pages are made once the pager is attached (fragment pages arrive with their transaction). */
    public void setAdapter(final PagerAdapter adapter) {
        this.adapter = adapter;
        items = new Object[0];
        current = 0;
        if (adapter != null) post(new Runnable() {
            @Override
            public void run() {
                if (ViewPager.this.adapter == adapter) populate();
            }
        });
    }

    public PagerAdapter getAdapter() {
        return adapter;
    }

    private void populate() {
        Object[] made = new Object[adapter.getCount()];
        // Every page is made at once, unlike the real ViewPager, which keeps only the pages within
        // its offscreen limit.
        for (int i = 0; i < made.length; i++) made[i] = adapter.instantiateItem(this, i);
        adapter.finishUpdate(this);
        items = made;
        showCurrent();
    }

    public int getCurrentItem() {
        return current;
    }

    public void setCurrentItem(int item) {
        setCurrentItem(item, true);
    }

    /**
     * The smoothScroll argument is ignored and only onPageSelected is ever called, while the real
     * ViewPager animates the change and also reports onPageScrolled and onPageScrollStateChanged.
     */
    public void setCurrentItem(int item, boolean smoothScroll) {
        if (adapter == null || adapter.getCount() <= 0) return;
        item = Math.max(0, Math.min(item, adapter.getCount() - 1));
        if (item == current) return;
        current = item;
        showCurrent();
        for (f listener : new ArrayList<>(listeners)) listener.onPageSelected(item);
    }

    public void addOnPageChangeListener(f listener) {
        listeners.add(listener);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        showCurrent();
    }

    private void showCurrent() {
        Object page = current < items.length ? items[current] : null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setVisibility(page != null && adapter.isViewFromObject(child, page) ? VISIBLE : GONE);
        }
    }
}
