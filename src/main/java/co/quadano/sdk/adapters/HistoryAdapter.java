/*
 * Shows past sessions from an array of HistoryResponse in a RecyclerView whose rows are swipe
 * layouts. onCreateViewHolder inflates a row and SimpleViewHolder caches its views.
 * onBindViewHolder fills in usage against the limit (data or time), the price, the start date and
 * the elapsed time, and wires two actions per row. Tapping the row surface copies the record into
 * a StopResponse and opens a BillDialog. Tapping the start view builds a new session from the
 * record, moves the application's pager to page 2 and hands the session to its history-start
 * callback. removeItem swaps in a shorter array and rebinds every row.
 */
package co.quadano.sdk.adapters;

import android.os.Bundle;
import android.support.v4.c.ae;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.quadano.sdk.R;
import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.pojo.Charge;
import co.quadano.sdk.pojo.HistoryResponse;
import co.quadano.sdk.pojo.Session;
import co.quadano.sdk.pojo.StopResponse;
import co.quadano.sdk.ui.fragments.BillDialog;
import co.quadano.sdk.ui.swipeview.RecyclerSwipeAdapter;
import co.quadano.sdk.ui.swipeview.SwipeLayout;
import co.quadano.sdk.utils.Constants;
import co.quadano.sdk.utils.UserInterface;
import co.quadano.sdk.vpn.SessionVpnDataBased;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Swipe behaviour comes from RecyclerSwipeAdapter; this class supplies the rows, the swipe layout
 * id and a bind step that ends by passing each row to the inherited item manager.
 */
public class HistoryAdapter  extends RecyclerSwipeAdapter<HistoryAdapter.SimpleViewHolder> {
    /**
     * Used for string resources and to reach the ShareGApplication that holds the pager, the start
     * callback and the fragment manager used for the bill dialog.
     */
    private final android.support.v4.c.ae activity;
    /**
     * The #.## pattern prints at most two fraction digits and drops trailing zeros, so 1.5 prints
     * as 1.5 and 2.0 as 2; only the time-based labels use it.
     */
    private final DecimalFormat decimalFormat;

    public static class ViewHolder extends RecyclerView.x {
        public TextView mTextView;
        public ViewHolder(TextView v) {
            super(v);
            mTextView = v;
        }
    }

    /**
     * Holds the row views, looked up once per inflated row so that binding does not search the
     * view tree again.
     */
    public static class SimpleViewHolder extends RecyclerView.x {
        private final TextView mbsPurchased;
        private final TextView days;
        private final TextView date;
        private final TextView price;
        private final CardView cardView;
        private final SwipeLayout swipeLayout;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            mbsPurchased = (TextView) itemView.findViewById(R.id.textview_mbs_purchased);
            days = (TextView) itemView.findViewById(R.id.textView_days);
            date = (TextView) itemView.findViewById(R.id.textView_date);
            price = (TextView) itemView.findViewById(R.id.textView_price);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            // This is the same id that getSwipeLayoutResourceId reports to the swipe adapter.
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.sl_history);
        }
    }

    /**
     * Keeps the given array itself; the adapter never edits it in place, and removeItem replaces
     * the reference instead.
     */
    public HistoryAdapter(ae activity, HistoryResponse[] myDataset) {

        mDataset = 	myDataset;
        decimalFormat = new DecimalFormat(
                "#.##");
        this.activity = activity;
    }


    /**
     * Read for every count and binding, so a replacement by removeItem is seen on the next
     * refresh.
     */
    private HistoryResponse[] mDataset;



    // Converts a UTC timestamp into a human readable elapsed time; empty on parse failure
    private String getTime(String inputDate) {
        final SimpleDateFormat dateFormat;
        String timeDifference = "";
        // The pattern expects millisecond precision and a literal Z. Because the Z is quoted it is
        // not parsed as a zone, so the next line is what makes the text read as UTC.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
        try {

            Date convertedDate = dateFormat.parse(inputDate);
            Calendar cal = Calendar.getInstance();
            cal.setTime(convertedDate);
            TimeZone tz = TimeZone.getDefault();
            // Changing the calendar's zone leaves its instant unchanged, so getTimeInMillis below
            // returns the same millis as convertedDate.
            cal.setTimeZone(tz);

            // The caller appends the ago suffix to this text.
            timeDifference = UserInterface.convertToHumanReadable(cal.getTimeInMillis());

        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeDifference;
    }
    /**
     * There is no bounds check: an index outside 0..length-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public HistoryResponse getItem(int position) {
        return mDataset[position];
    }

    @Override
    public int getItemCount() {
        return mDataset.length;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.sl_history;
    }

    @Override
    public void onBindViewHolder(SimpleViewHolder viewHolder, final int position) {
        // This is set on every bind, so a recycled row always gets this mode.
        viewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);


        // A non-null data limit marks a data row; otherwise the row shows time used against the
        // time limit.
        if (mDataset[position].getDataLimit() != null) {

            String wbConsumedStr = "";
            // Bytes are divided by 1.048576E06 to get the figure labelled MB. Above 1000, that
            // figure is divided by 1000, rounded to two places and labelled GB, so 1500 shows as
            // about 1.5 GB. Exactly 1000 stays in MB.
            if (mDataset[position].getTotalDataConsumed() / 1.048576E06 > 1000) {
                wbConsumedStr = UserInterface.round(
                        ((mDataset[position].getTotalDataConsumed() / 1.048576E06) / 1000),
                        2)
                        + (" GB");
            } else {
                wbConsumedStr = UserInterface.round(
                        mDataset[position].getTotalDataConsumed() / 1.048576E06,
                        2)
                        + " MB";
            }
            String limitStr = "";

            // The limit follows the same MB/GB rule as the consumed amount.
            if (mDataset[position].getDataLimit() / 1.048576E06 > 1000) {
                limitStr = UserInterface.round(
                        (mDataset[position].getDataLimit() / 1.048576E06 / 1000),
                        2)
                        + " GB";
            } else {
                limitStr = UserInterface.round(mDataset[position].getDataLimit() / 1.048576E06, 2) + " MB";
            }
            // An s is appended after each unit, so the English text reads like 2 MBs consumed of
            // 1.5 GBs limit.
            if (Constants.isChines) {
                viewHolder.mbsPurchased.setText(
                        " 已从" + limitStr + "s 中购买 "
                                + wbConsumedStr + "s 限额\n");

            } else {
                viewHolder.mbsPurchased.setText(wbConsumedStr +
                        "s consumed of " + limitStr + "s limit");
            }


        } else {
            // Used time and the limit are in minutes. Values over 60 are shown as hours through
            // decimalFormat, so 90 becomes 1.5 Hrs, while exactly 60 stays 60 Mins.
            Double time = 0.0;
            // A null total time leaves the used value at 0.
            if (mDataset[position].getTotalSessionTime() != null) {
                time = mDataset[position].getTotalSessionTime() != null ? Double.parseDouble(mDataset[position].getTotalSessionTime()) : 0;
            }
            String x = "";
            Double x1 = time;
            String x2 = "Mins";
            if (x1 > 60) {
                x2 = "Hrs ";
                x = (decimalFormat.format(x1 / 60) + " " + x2);
            } else {
                x = (decimalFormat.format(x1) + " " + x2);
            }

            String y = "";
            // The limit is turned into text and parsed back as a double, whatever its boxed type.
            Double y1 = Double.parseDouble(mDataset[position].getTimeLimit() + "");
            String y2 = "Mins";
            if (y1 > 60) {
                y2 = "Hrs ";
                y = (decimalFormat.format(y1 / 60) + " " + y2);
            } else {
                y = (decimalFormat.format(y1) + " " + y2);
            }
            viewHolder.mbsPurchased.setText(x + activity.getResources().
                    getString(R.string.used_of) + y + activity.getResources().
                    getString(R.string.limit));
        }

        // With charges, the price is the first charge's amount plus its service charge, divided by
        // 100; for 250 and 50 that is 3, shown after a dollar sign. Without charges, the session
        // cost divided by 100 is shown. If that is null too, the price text is not set.
        if (!mDataset[position].getCharges().isEmpty()) {
            viewHolder.price.setText("$ " + UserInterface.round((((Charge) mDataset[position].getCharges().get(0)).getAmount().doubleValue() + ((Charge) mDataset[position].getCharges().get(0)).
                    getServiceCharge().doubleValue()) / 100, 2));
        } else if (mDataset[position].getTotalSessionCost() != null) {
            viewHolder.price.setText("$ " + UserInterface.round(((double) mDataset[position].getTotalSessionCost()) / 100, 2));
        }

        // The date label and the elapsed-time label both read the same start timestamp.
        viewHolder.date.setText(UserInterface.parseDateWithYear(mDataset[position].getStartedAt()));

        if (Constants.isChines) {
            viewHolder.days.setText(getTime(mDataset[position].getStartedAt()) + " 前");
        } else {
            viewHolder.days.setText(getTime(mDataset[position].getStartedAt()) + " ago");
        }


        // The listener captures the position bound now; removeItem calls notifyDataSetChanged,
        // which rebinds the rows and so refreshes these captured positions.
        viewHolder.swipeLayout.getSurfaceView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the history record into a StopResponse, which BillDialog receives under
                // the stopResponse key below.
                final StopResponse stopResponse = new StopResponse();
                stopResponse.setId(mDataset[position].getId());
                stopResponse.setCharges(mDataset[position].getCharges());
                stopResponse.setCardDetail(mDataset[position].getCardDetail());
                stopResponse.setUnitPrice(mDataset[position].getUnitPrice());
                stopResponse.setTotalDataConsumed(mDataset[position].getTotalDataConsumed());
                stopResponse.setTotalSessionCost(mDataset[position].getTotalSessionCost());
                stopResponse.setStartedAt(mDataset[position].getStartedAt());
                stopResponse.setStoppedAt(mDataset[position].getStoppedAt());
                stopResponse.setRating(mDataset[position].getRating());


                stopResponse.setRemainingCredits(mDataset[position].getRemainingCredits());

                stopResponse.setSessionType(mDataset[position].getSessionType());
                final BillDialog rec = new BillDialog();
                Bundle args = new Bundle();
                args.putSerializable("stopResponse", stopResponse);
                rec.setArguments(args);
                // The dialog is shown with the fragment manager returned by the application
                // object, not by the activity.
                rec.show(((ShareGApplication) activity.getApplication()).getChildFragmentManager(), "Bill Fragment");
            }
        });
        TextView start = (TextView) viewHolder.swipeLayout.findViewById(R.id.tv_start);
        if (Constants.isChines) {
            start.setText("开始会话");
        } else {
            start.setText("START\nSESSION");
        }
        // Starting again builds a new session from this record; Constants.IS_VPN_APP decides which
        // session class is used and which fields it gets.
        viewHolder.swipeLayout.findViewById(R.id.tv_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Constants.IS_VPN_APP) {
                    final Session newSession = new Session();
                    // The data limit is converted to the same MB figure used in the labels above.
                    newSession.setMaxDataLimit(mDataset[position].getDataLimit() / 1.048576E06);
                    newSession.setCostPerMb(mDataset[position].getUnitPrice());
                    newSession.setSessionType(mDataset[position].getSessionType());
                    // Nothing happens unless the application has a pager. The pager scrolls to
                    // page index 2 before the callback runs, and the callback is skipped when it
                    // is null.
                    if (((ShareGApplication) activity.getApplication()).getUIPager() != null) {
                        ((ShareGApplication) activity.getApplication()).getUIPager().setCurrentItem(2, true);
                        if (((ShareGApplication) activity.getApplication()).getHistoryStartAgin() != null) {
                            ((ShareGApplication) activity.getApplication()).getHistoryStartAgin().onStart(newSession);
                        }
                    }
                } else {
                    final SessionVpnDataBased newSession = new SessionVpnDataBased();

                    // Data sessions get a per-MB price and an MB limit. Any other type puts the
                    // price in costPerMin and the raw time limit into the max data limit field.
                    if (mDataset[position].getSessionType().equals("data")) {
                        newSession.setCostPerMb(mDataset[position].getUnitPrice());
                        newSession.setMaxDataLimit(mDataset[position].getDataLimit() / 1.048576E06);
                    } else {
                        newSession.setCostPerMin(mDataset[position].getUnitPrice());
                        newSession.setMaxDataLimit(mDataset[position].getTimeLimit());
                    }

                    newSession.setSessionType(mDataset[position].getSessionType());
                    if (((ShareGApplication) activity.getApplication()).getUIPager() != null) {
                        ((ShareGApplication) activity.getApplication()).getUIPager().setCurrentItem(2, true);
                        if (((ShareGApplication) activity.getApplication()).getHistoryStartAgin() != null) {
                            ((ShareGApplication) activity.getApplication()).getHistoryStartAgin().onStart(newSession);
                        }
                    }
                }
                // The row closes after either branch, even when no pager was found.
                viewHolder.swipeLayout.close();
            }
        });
        // Passes the row and its position to the inherited mItemManger after all text and
        // listeners are set.
        mItemManger.bind(viewHolder.itemView, position);
    }

    @Override
    public SimpleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without attaching it to the parent, because RecyclerView attaches
        // rows itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.history_item_row, parent, false);
        return new SimpleViewHolder(v);
    }

    private static final String TAG = HistoryAdapter.class.getSimpleName();

    public void removeItem(int position) {
        // The new array is one shorter than the old one. Position must be a valid index; on an
        // empty dataset the negative size throws NegativeArraySizeException before anything
        // changes.
        final HistoryResponse[] temp1 = new HistoryResponse[mDataset.length - 1];
        final List<HistoryResponse> temp = new ArrayList<>();


        temp.addAll(Arrays.asList(mDataset));
        // remove(int) removes by index, not by object, and the later entries shift down by one.
        temp.remove(position);

        // The list now holds exactly temp1.length entries, so toArray fills temp1 in place.
        temp.toArray(temp1);


        mDataset = 	temp1;
        // A full refresh rebinds every row, which updates the positions captured by the click
        // listeners.
        notifyDataSetChanged();
    }
}
