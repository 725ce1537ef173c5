package co.quadano.sdk.adapters;

import android.support.v4.c.ae;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.pojo.Recommendation;
import co.quadano.sdk.ui.swipeview.RecyclerSwipeAdapter;

import java.util.ArrayList;

/**
 * Uses the same row layout as OffersPopularAdapter, but reads Recommendation items, shows only
 * name and price, and binds no start button.
 */
public class OffersTrendingAdapter extends RecyclerSwipeAdapter<OffersTrendingAdapter.SimpleViewHolder> {
    private static final String TAG = OffersTrendingAdapter.class.getSimpleName();
    private ArrayList<Recommendation> mDataset;
    private final ae activity;

    public Recommendation getItem(int position){
        return mDataset.get(position);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class SimpleViewHolder extends RecyclerView.x {
        private final TextView offerName;
        private final TextView offerPrice;
        private final TextView offerCost;

        public SimpleViewHolder(View view) {
            super(view);
            offerName = (TextView) view.findViewById(R.id.textview_plan_name);
            offerPrice = (TextView) view.findViewById(R.id.textView_plan_validity);
            offerCost = (TextView) view.findViewById(R.id.textview_plan_cost);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public OffersTrendingAdapter(ae activity, ArrayList<Recommendation> myDataset) {
        // The caller's list is kept, not copied, so changes made on either side show up here.
        // getItemCount reads its size on each call.
        this.mDataset = myDataset;
        this.activity =activity;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public OffersTrendingAdapter.SimpleViewHolder onCreateViewHolder(ViewGroup parent,
                                                                int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offers_row, parent, false);
        return new OffersTrendingAdapter.SimpleViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final OffersTrendingAdapter.SimpleViewHolder holder, final int position) {
        holder.offerName.setText(mDataset.get(position).getEventName());
        holder.offerCost.setText("$"+mDataset.get(position).getUnitPrice());

        // Set to GONE on every bind, so the validity field takes no space in this list even in a
        // recycled holder.
        holder.offerPrice.setVisibility(View.GONE);
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Returns 0 for every row, while PromoAdapter returns R.id.sl_history.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return 0;
    }

    public void removeItem(int position) {
        mDataset.remove(position);
    }


}
