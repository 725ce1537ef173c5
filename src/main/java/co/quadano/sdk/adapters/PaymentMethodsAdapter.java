/*
 * Feeds a list widget from a fixed array of payment methods, one row per entry, showing the card's
 * last four digits and making a selection icon visible when that entry is marked default.
 * getCount, getItem and getView all index the same array, so valid positions run from 0 to length
 * minus 1.
 */
package co.quadano.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.pojo.PaymentMethodResponse;

public class PaymentMethodsAdapter extends BaseAdapter {

    Context mContext;
    PaymentMethodResponse[] permissionList;
    LayoutInflater inflater;

    public PaymentMethodsAdapter(Context context, PaymentMethodResponse[] objects) {
        this.mContext = context;
        this.permissionList = objects;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return permissionList.length;
    }

    @Override
    public PaymentMethodResponse getItem(int position) {
        return permissionList[position];
    }

    @Override
    public long getItemId(int position) {
        // The array index doubles as the row id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        // A fresh row is inflated on every call and convertView is ignored, so the icon only ever
        // needs to be made visible, never reset.
        View rowView = inflater.inflate(R.layout.payment_method_row, parent, false);

        holder.tvCardNo = (TextView) rowView.findViewById(R.id.tv_card_no);
        holder.tvSelected = (ImageView) rowView.findViewById(R.id.iv_selected);

        holder.tvCardNo.setText(getItem(position).getCardLast4());

        if(getItem(position).getDefault()){
            holder.tvSelected.setVisibility(View.VISIBLE);
        }

        return rowView;
    }

    class ViewHolder {
        public ImageView tvSelected;
        public TextView tvCardNo;
    }
}
