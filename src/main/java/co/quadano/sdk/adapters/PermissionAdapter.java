/*
 * Feeds a list widget from a list of permission entries, one row each with title, description and
 * a status label. Rows whose entry reports its status as set get the localized on text in green.
 */
package co.quadano.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.pojo.PermissionObject;

import java.util.ArrayList;

public class PermissionAdapter extends BaseAdapter {

    Context mContext;
    /**
     * This empty list is replaced by the constructor argument, so the adapter shows and reads back
     * exactly the caller's list.
     */
    ArrayList<PermissionObject> permissionList = new ArrayList<>();
    LayoutInflater inflater;

    public PermissionAdapter(Context context, ArrayList<PermissionObject> objects) {
        this.mContext = context;
        this.permissionList = objects;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return permissionList.size();
    }

    @Override
    public PermissionObject getItem(int position) {
        return permissionList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();
        // Inflating against the parent with attachToRoot false keeps the parent's layout params
        // while the list attaches the row itself; a new row per call means no status styling
        // carries over from a recycled view.
        View rowView = inflater.inflate(R.layout.permission_row, parent, false);

        holder.tvTitle = (TextView) rowView.findViewById(R.id.tv_title);
        holder.tvDescription = (TextView) rowView.findViewById(R.id.tv_description);
        holder.tvStatus = (TextView) rowView.findViewById(R.id.tv_status);

        holder.tvTitle.setText(getItem(position).getTitle());
        holder.tvDescription.setText(getItem(position).getDescription());
        if (getItem(position).isStatus()) {
            holder.tvStatus.setText(mContext.getResources().getString(R.string.on));
            holder.tvStatus.setTextColor(mContext.getResources().getColor(R.color.green));
        }

        return rowView;
    }

    class ViewHolder {
        public TextView tvTitle;
        public TextView tvDescription;
        public TextView tvStatus;
    }
}
