package co.quadano.sdk.adapters;

import android.support.v4.c.ae;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.pojo.PromoResponse;
import co.quadano.sdk.ui.swipeview.RecyclerSwipeAdapter;

import java.text.DecimalFormat;

/**
 * Shows promo titles. The start button stores the tapped PromoResponse in the application object,
 * then calls e() on its child fragment manager.
 */
public class PromoAdapter extends RecyclerSwipeAdapter<PromoAdapter.SimpleViewHolder> {
    private static final String TAG = PromoAdapter.class.getSimpleName();
    private final ae activity;
    private PromoResponse[] mDataset;
    private final DecimalFormat decimalFormat;

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    public static class SimpleViewHolder extends RecyclerView.x {
        private final TextView txtPromoCode;
        private final TextView txtStart;


        public SimpleViewHolder(View view) {
            super(view);
            txtPromoCode = (TextView) view.findViewById(R.id.txt_Promo_code);
            txtStart = (TextView) view.findViewById(R.id.tv_start);
        }
    }

    // Provide a suitable constructor (depends on the kind of dataset)
    public PromoAdapter(ae activity, PromoResponse[] myDataset) {
        this.mDataset = myDataset;
        // The pattern #.## keeps at most two fraction digits and drops trailing zeros. For
        // example, 3.14159 formats as "3.14" and 2.0 as "2".
        decimalFormat = new DecimalFormat("#.##");
        this.activity = activity;
    }

    // Create new views (invoked by the layout manager)
    @Override
    public PromoAdapter.SimpleViewHolder onCreateViewHolder(ViewGroup parent,
                                                                    int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.promo_item, parent, false);
        return new PromoAdapter.SimpleViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final SimpleViewHolder viewHolder, final int position) {
        // Get element from your dataset at this position and replace the contents of the view
        // with that element
        viewHolder.txtPromoCode.setText(mDataset[position].getTitle());
        // The stored PromoResponse is the array element itself, not a copy, unlike the new Offer
        // built in OffersPopularAdapter.
        viewHolder.txtStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ShareGApplication) activity.getApplication()).setSelectedPromo(mDataset[position]);

                ((ShareGApplication) activity.getApplication()).getChildFragmentManager().e();
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        // A null array throws NullPointerException here.
        return mDataset.length;
    }

    /**
     * Every row returns the same id, since all rows inflate promo_item.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.sl_history;
    }

    /**
     * Wraps a bare TextView that is both the item view and its only content.
     */
    public static class ViewHolder extends RecyclerView.x {
        // each data item is just a string in this case
        public TextView mTextView;

        public ViewHolder(TextView v) {
            super(v);
            mTextView = v;
        }
    }
}
