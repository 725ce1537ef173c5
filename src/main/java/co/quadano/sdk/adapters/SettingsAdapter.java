/*
 * Feeds a list widget from a list of settings entries, showing each one's title and icon; a title
 * equal to the free data string resource is drawn in green.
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
import co.quadano.sdk.pojo.SettingsObject;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    ArrayList<SettingsObject> settingsObjects;
    /**
     * Shared by all getView calls and overwritten on each, so it only refers to the most recent
     * row.
     */
    ViewHolder holder;
    Context context;


    public SettingsAdapter(Context context, ArrayList<SettingsObject> objects) {
        this.settingsObjects = objects;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return settingsObjects.size();
    }

    @Override
    public SettingsObject getItem(int position) {
        return settingsObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        holder = new ViewHolder();
        // Inflating with a null parent skips the layout params declared on the row's root view.
        View convertView1 = inflater.inflate(R.layout.settings_row, null);

        holder.tvTitle = (TextView) convertView1.findViewById(R.id.tv_title);
        holder.ivIcon = (ImageView) convertView1.findViewById(R.id.iv_icons);

        convertView1.setTag(holder);

        holder = (ViewHolder) convertView1.getTag();
        holder.tvTitle.setText(getItem(position).getTitle());
        // The check reads the text just set on the view, so any entry whose title matches that
        // string turns green, whatever its position.
        if (holder.tvTitle.getText().equals(context.getResources().getString(R.string.free_data))) {
            holder.tvTitle.setTextColor(context.getResources().getColor(R.color.green));
        }
        // getIcon must return a drawable resource id, since it is passed straight to getDrawable.
        holder.ivIcon.setImageDrawable(context.getResources().getDrawable(getItem(position).getIcon()));

        return convertView1;
    }

    class ViewHolder {
        TextView tvTitle;
        public ImageView ivIcon;
    }
}
