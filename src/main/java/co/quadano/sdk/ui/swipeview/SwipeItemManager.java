/*
 * Tracks which adapter positions have an open SwipeLayout. bind links each row's layout to this
 * manager and to its position, then opens or closes it from the saved set. SwipeLayout.open and
 * close report back through opened and closed, which keep that set current. Layouts are held as
 * weak keys, so rows the list drops fall out of the map.
 */
package co.quadano.sdk.ui.swipeview;

import android.view.View;

import com.daimajia.swipe.util.Attributes;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the open rows of a RecyclerSwipeAdapter by position, so a rebound row shows its state, and
 * in Single mode closes the other rows when one opens.
 */
public class SwipeItemManager {

    Attributes.Mode mode = Attributes.Mode.Multiple;
    private final RecyclerSwipeAdapter<?> adapter;
    private final Map<SwipeLayout, Integer> positions = new WeakHashMap<>();
    private final Set<Integer> openPositions = new HashSet<>();

    SwipeItemManager(RecyclerSwipeAdapter<?> adapter) {
        this.adapter = adapter;
    }

    public void bind(View itemView, int position) {
        int id = adapter.getSwipeLayoutResourceId(position);
        SwipeLayout layout = id == 0 ? null : (SwipeLayout) itemView.findViewById(id);
        if (layout == null) {
            return;
        }
        positions.put(layout, position);
        layout.manager = this;
        // Restoring the row through open or close calls back into opened or closed, so the set
        // keeps the same position.
        if (openPositions.contains(position)) {
            layout.open();
        } else {
            layout.close();
        }
    }

    void opened(SwipeLayout layout) {
        if (mode == Attributes.Mode.Single) {
            for (SwipeLayout other : new ArrayList<>(positions.keySet())) {
                if (other != layout) {
                    other.close();
                }
            }
            // Each other.close() has already removed its own position through closed. Clearing
            // also drops the positions of rows that are no longer bound.
            openPositions.clear();
        }
        openPositions.add(positions.get(layout));
    }

    void closed(SwipeLayout layout) {
        openPositions.remove(positions.get(layout));
    }
}
