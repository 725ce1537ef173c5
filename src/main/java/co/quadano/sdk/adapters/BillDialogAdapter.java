/*
 * Adapts a list of session bills to rows built in code, one vertical LinearLayout per bill.
 * getView adds a labelled line for each value the bill has and skips absent ones. A rated bill
 * stops there; an unrated one also gets a rating bar, a comment field and a button, and the button
 * reads both when clicked and passes them with the bill id to whatever OnSubmitRating the
 * application holds at that moment.
 */
package co.quadano.sdk.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import co.quadano.sdk.ShareGApplication;
import co.quadano.sdk.pojo.Charge;
import co.quadano.sdk.pojo.StopResponse;
import co.quadano.sdk.utils.UserInterface;

import java.util.ArrayList;

/**
 * One row per session bill: what was used, when, what it cost and the credits left, then the
 * rating. An unrated bill gets stars, a comment and a submit button that hands the rating to the
 * application's OnSubmitRating.
 */
public class BillDialogAdapter extends BaseAdapter {

    private final Context context;
    /**
     * The list is held, not copied, so changes to it appear once the host refreshes the list.
     */
    private final ArrayList<StopResponse> bills;
    private final ShareGApplication app;

    public BillDialogAdapter(Context context, ArrayList<StopResponse> bills, ShareGApplication app, View parentView) {
        this.context = context;
        this.bills = bills;
        this.app = app;
    }

    @Override
    public int getCount() {
        return bills.size();
    }

    @Override
    public StopResponse getItem(int position) {
        return bills.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private void addLine(LinearLayout row, String label, String value) {
        TextView textView = new TextView(context);
        textView.setText(label + ": " + value);
        row.addView(textView);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Each call builds a fresh row and ignores convertView, so rows are never reused and no
        // state carries over from one position to another.
        final StopResponse bill = bills.get(position);
        LinearLayout row = new LinearLayout(context);
        row.setOrientation(LinearLayout.VERTICAL);
        // 16 dp turned into pixels by the screen density; density 2 gives 32 px on each side.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        row.setPadding(padding, padding, padding, padding);

        addLine(row, "Session", bill.getSessionType());
        // Data in bytes, shown in MB (2^20 bytes); time in minutes.
        if ("data".equals(bill.getSessionType())) {
            // Example: 5242880 bytes / 1048576 = 5 MB, then rounded to two places.
            addLine(row, "Data used", UserInterface.round(bill.getTotalDataConsumed() / 1.048576E06, 2) + " MB");
        } else if (bill.getTotalSessionTime() != null) {
            addLine(row, "Time used", bill.getTotalSessionTime() + " Mins");
        }
        // A start date, remaining credits or comment that is null gets no line at all, rather than
        // an empty one.
        if (bill.getStartedAt() != null) {
            addLine(row, "Started", UserInterface.parseDateWithYear(bill.getStartedAt()));
        }
        // Amounts are in cents: the first charge with its service charge, else the session cost.
        if (bill.getCharges() != null && !bill.getCharges().isEmpty()) {
            // Only the first charge counts. Example: an amount of 250 plus a service charge of 50
            // gives 300 cents, shown as 3 dollars.
            Charge charge = bill.getCharges().get(0);
            addLine(row, "Cost", "$ " + UserInterface.round((charge.getAmount() + charge.getServiceCharge()) / 100, 2));
        } else if (bill.getTotalSessionCost() != null) {
            addLine(row, "Cost", "$ " + UserInterface.round(bill.getTotalSessionCost() / 100, 2));
        }
        if (bill.getRemainingCredits() != null) {
            addLine(row, "Remaining credits", bill.getRemainingCredits());
        }

        // A bill that already carries a rating shows it as text and returns here, before the
        // rating controls are built, so no submit button is offered for it.
        if (bill.getRating() != null) {
            addLine(row, "Your rating", bill.getRating().getRating());
            if (bill.getRating().getComment() != null) {
                addLine(row, "Comment", bill.getRating().getComment());
            }
            return row;
        }

        final RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        // Whole stars only, from 0 to 5.
        ratingBar.setStepSize(1);
        row.addView(ratingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        final EditText comment = new EditText(context);
        comment.setHint("Comment");
        row.addView(comment);
        Button submit = new Button(context);
        submit.setText("Submit");
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is closed first. The listener is looked up at click time, so one
                // set after the row was built still gets the rating; with none set, the click only
                // closes the keyboard.
                UserInterface.hideKeyboard(context, comment);
                if (app.getOnSubmitRating() != null) {
                    app.getOnSubmitRating().onSubmit(ratingBar.getRating(), comment.getText().toString(), bill.getId());
                }
            }
        });
        row.addView(submit);
        return row;
    }
}
