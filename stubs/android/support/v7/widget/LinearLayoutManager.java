// Stand-in for the support library's LinearLayoutManager: rows go one under another, as RecyclerView lays them out.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }
}
