package co.quadano.sdk.adapters;

import android.support.v4.c.ae;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.pojo.Offer;
import co.quadano.sdk.ui.swipeview.RecyclerSwipeAdapter;

import java.util.ArrayList;

/**
 * Lists offers in offers_row rows. The start button stores a copy of the tapped offer in the
 * application object, then calls e() on its child fragment manager.
 */
public class OffersPopularAdapter extends RecyclerSwipeAdapter<OffersPopularAdapter.SimpleViewHolder> {
    private static final String TAG = OffersPopularAdapter.class.getSimpleName();
    private final ae activity;
    private ArrayList<Offer> mDataset;

    /**
     * Throws IndexOutOfBoundsException for positions outside 0 to size minus 1.
     */
    public Offer getItem(int position){
        return mDataset.get(position);
    }

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class SimpleViewHolder extends RecyclerView.x {
        private final TextView offerName;
        private final TextView offerPrice;
        private final TextView offerCost;
        TextView tv_start;

        public SimpleViewHolder(View view) {
            super(view);
            offerName = (TextView) view.findViewById(R.id.textview_plan_name);
            offerPrice = (TextView) view.findViewById(R.id.textView_plan_validity);
            offerCost = (TextView) view.findViewById(R.id.textview_plan_cost);
            tv_start = (TextView) view.findViewById(R.id.tv_start);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public OffersPopularAdapter(ae activity, ArrayList<Offer> myDataset) {
        mDataset = myDataset;
        this.activity = activity;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public OffersPopularAdapter.SimpleViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.offers_row, parent, false);
        return new OffersPopularAdapter.SimpleViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final OffersPopularAdapter.SimpleViewHolder viewHolder, final int position) {
        viewHolder.offerName.setText(mDataset.get(position).getEventName());
        viewHolder.offerCost.setText("$" + mDataset.get(position).getUnitPrice());

        // Visibility is set on every bind so a recycled holder never keeps a state from an earlier
        // bind. OffersTrendingAdapter inflates the same layout and hides this field.
        viewHolder.offerPrice.setVisibility(View.VISIBLE);
        viewHolder.offerPrice.setText(mDataset.get(position).getValidity());

        // The listener reads mDataset when clicked, using the position captured when the row was
        // bound.
        viewHolder.tv_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only id, event name, unit price and session type are copied. Validity and any
                // other fields keep the new Offer's defaults.
                Offer selectedOffer = new Offer();
                selectedOffer.setId(mDataset.get(position).getId());
                selectedOffer.setEventName(mDataset.get(position).getEventName());
                selectedOffer.setUnitPrice(mDataset.get(position).getUnitPrice());
                selectedOffer.setSessionType(mDataset.get(position).getSessionType());
                ((ShareGApplication) activity.getApplication()).setSelectedOffer(selectedOffer);
                ((ShareGApplication) activity.getApplication()).getChildFragmentManager().e();
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return 0;
    }

    /**
     * The caller's list is stored without copying, so removing here also shrinks the list the
     * caller holds.
     */
    public void removeItem(int position) {
        mDataset.remove(position);
    }


}
