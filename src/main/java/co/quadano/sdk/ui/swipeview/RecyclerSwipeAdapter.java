package co.quadano.sdk.ui.swipeview;

import android.support.v7.widget.RecyclerView;

import com.daimajia.swipe.util.Attributes;

/**
 * List adapter whose rows may hold a SwipeLayout. Subclasses name that layout's id per row (0 for
 * none) and register each bound row with mItemManger.
 */
public abstract class RecyclerSwipeAdapter<VH extends RecyclerView.x> extends RecyclerView.Adapter<VH> {

    protected SwipeItemManager mItemManger = new SwipeItemManager(this);

    public abstract int getSwipeLayoutResourceId(int position);

    /**
     * Single keeps at most one row open; Multiple lets rows open independently.
     */
    public void setMode(Attributes.Mode mode) {
        mItemManger.mode = mode;
    }
}
