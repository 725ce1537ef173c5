/*
 * Builds the notification settings list. Row 0 is an expandable carrier group with four switches,
 * and every other row has one main switch. Each switch change enables the save button and writes
 * the new value straight into the settings object held by Notification.Singleton, so row positions
 * must match the order of those settings. slide_down and slide_up animate the carrier details open
 * and closed, and they share the animation field with the collapse listener.
 */
package co.quadano.sdk.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.pojo.NotificationItems;
import co.quadano.sdk.ui.fragments.Notification;

import java.util.ArrayList;

public class NotificationAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater inflater;
    Animation animation;
    /**
     * The constructor replaces this with the caller's list, which the adapter reads but does not
     * copy.
     */
    ArrayList<NotificationItems> notificationList = new ArrayList<NotificationItems>();

    public NotificationAdapter(Context mContext, ArrayList<NotificationItems> notificationList) {
        this.mContext = mContext;
        this.notificationList = notificationList;
        inflater = LayoutInflater.from(mContext);
        // This is only the initial value; slide_down and slide_up each replace it with a newly
        // loaded animation.
        animation = AnimationUtils.loadAnimation(mContext,R.anim.slide_down);
    }

    @Override
    public int getCount() {
        return notificationList.size();
    }

    @Override
    public NotificationItems getItem(int pos) {
        return notificationList.get(pos);
    }

    @Override
    public long getItemId(int pos) {
        // Ids are list positions, so they shift if the list changes.
        return pos;
    }

    @Override
    public View getView(final int pos, View arg1, ViewGroup arg2) {
        // A new row and holder are built on every call and arg1 is not reused, so each set of
        // listeners captures only this row's views and position.
        final ViewHolder holder = new ViewHolder();

        arg1 = inflater.inflate(R.layout.notification_row,arg2, false);

        holder.listItem = (LinearLayout)arg1.findViewById(R.id.ll_list_item);
        holder.listDetails = (LinearLayout)arg1.findViewById(R.id.ll_list_detailed);
        holder.tvTitle = (TextView) arg1.findViewById(R.id.tv_title);
        holder.ivArrow = (ImageView) arg1.findViewById(R.id.iv_arrow);
        holder.sMain = (Switch) arg1.findViewById(R.id.smain);
        holder.sForAnyKindOfActivity = (Switch) arg1.findViewById(R.id.s_foranykindofactivity);
        holder.sPlanLimitReached = (Switch) arg1.findViewById(R.id.s_planlimitreached);
        holder.s90PlanLimitReached = (Switch) arg1.findViewById(R.id.s_90planlimitreached);
        holder.sLotsOfData = (Switch) arg1.findViewById(R.id.s_lotsofdata);


        holder.tvTitle.setText(getItem(pos).getTitle());
        if (pos == 0) {
            // Carrier states map by index: 0 any kind of activity, 1 plan limit, 2 the 90 plan
            // limit, 3 lots of data. Extra entries are ignored, and missing ones leave their
            // switch as the layout set it.
            for (int i = 0; i < getItem(pos).getCarrierItemsStatus().size(); i++) {
                if (i == 0){
                    holder.sForAnyKindOfActivity.setChecked(getItem(pos).getCarrierItemsStatus().get(i));
                }else if (i == 1){
                    holder.sPlanLimitReached.setChecked(getItem(pos).getCarrierItemsStatus().get(i));
                }else if (i == 2){
                    holder.s90PlanLimitReached.setChecked(getItem(pos).getCarrierItemsStatus().get(i));
                }else if (i == 3){
                    holder.sLotsOfData.setChecked(getItem(pos).getCarrierItemsStatus().get(i));
                }
            }
        } else {
            // Other rows show the main switch in place of the arrow, so only row 0 expands.
            holder.sMain.setVisibility(View.VISIBLE);
            holder.ivArrow.setVisibility(View.GONE);
            holder.sMain.setChecked(getItem(pos).isStatus());
        }

        holder.listItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks on any other row do nothing.
                if (pos == 0) {
                    if (holder.listDetails.isShown()) {
                        holder.ivArrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.rightarrow_icon));
                        // slide_up replaces the animation field before the listener is attached,
                        // so the listener lands on the collapse animation just started and hides
                        // the details when it ends.
                        slide_up(mContext, holder.listDetails);
                        animation.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation a) {
                            }

                            @Override
                            public void onAnimationEnd(Animation a) {
                                holder.listDetails.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation a) {
                            }
                        });
                    } else {
                        // The details view is made visible before the slide starts, and the arrow
                        // is switched to point down.
                        holder.listDetails.setVisibility(View.VISIBLE);
                        holder.ivArrow.setImageDrawable(mContext.getResources().getDrawable(R.drawable.down_arrow_icon));
                        slide_down(mContext, holder.listDetails);
                    }

                }
            }
        });

        // Checked states are set above, before any listener exists, so filling the row neither
        // enables save nor writes values back.
        holder.sMain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Any change enables save. Positions 1 to 5 map to new offers, referral joins,
                // session ends, card charged and sound; any other position only enables save.
                Notification.Singleton.tvSave.setEnabled(true);
                if (pos == 1){
                    Notification.Singleton.settingsResponse.getNotification().setForNewOffers(b);
                }else if (pos == 2){
                    Notification.Singleton.settingsResponse.getNotification().setWhenRefrralJoins(b);
                }else if (pos == 3){
                    Notification.Singleton.settingsResponse.getNotification().setWhenSessionEnds(b);
                }else if (pos == 4){
                    Notification.Singleton.settingsResponse.getNotification().setWhenCardCharged(b);
                }else if (pos == 5){
                    Notification.Singleton.settingsResponse.getNotification().setSound(b);
                }
            }
        });

        // Each carrier switch writes to the carrier object inside the same notification settings.
        holder.sForAnyKindOfActivity.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Notification.Singleton.tvSave.setEnabled(true);
                Notification.Singleton.settingsResponse.getNotification().getCarrier().setAnyKindOfActivity(b);
            }
        });

        holder.sPlanLimitReached.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Notification.Singleton.tvSave.setEnabled(true);
                Notification.Singleton.settingsResponse.getNotification().getCarrier().setPlanLimitReached(b);
            }
        });

        holder.s90PlanLimitReached.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Notification.Singleton.tvSave.setEnabled(true);
                Notification.Singleton.settingsResponse.getNotification().getCarrier().setPlan90Reached(b);
            }
        });

        holder.sLotsOfData.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                Notification.Singleton.tvSave.setEnabled(true);
                Notification.Singleton.settingsResponse.getNotification().getCarrier().setLotsOfDataLeft(b);
            }
        });

        return arg1;
    }

    class ViewHolder {
        public TextView tvTitle;
        public LinearLayout listDetails;
        public LinearLayout listItem;
        public ImageView ivArrow;
        public Switch sMain;
        public Switch sForAnyKindOfActivity;
        public Switch sPlanLimitReached;
        public Switch s90PlanLimitReached;
        public Switch sLotsOfData;
    }

    /**
     * Loads a new slide_down animation into the shared field, resets it, clears any animation
     * running on v and starts it there; a null v is skipped.
     */
    public void slide_down(Context ctx, View v){

        animation = AnimationUtils.loadAnimation(ctx,R.anim.slide_down);
        if(animation != null){
            animation.reset();
            if(v != null){
                v.clearAnimation();
                v.startAnimation(animation);
            }
        }
    }

    /**
     * Works like slide_down with the slide_up animation; the collapse listener in getView relies
     * on this call replacing the field first.
     */
    public void slide_up(Context ctx, View v){

        animation = AnimationUtils.loadAnimation(ctx,R.anim.slide_up);
        if(animation != null){
            animation.reset();
            if(v != null){
                v.clearAnimation();
                v.startAnimation(animation);
            }
        }
    }
}
