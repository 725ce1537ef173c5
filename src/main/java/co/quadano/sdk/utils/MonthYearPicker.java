package co.quadano.sdk.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;

/**
 * A dialog with a month wheel and a year wheel, for a card's expiry date. Years run from the
 * given year to 20 years later.
 */
public class MonthYearPicker {
    private final Activity activity;
    private final NumberPicker monthPicker;
    private final NumberPicker yearPicker;
    private AlertDialog dialog;

    public MonthYearPicker(Activity activity) {
        this.activity = activity;
        monthPicker = new NumberPicker(activity);
        yearPicker = new NumberPicker(activity);
    }

    /**
     * month is 0-based. Either listener may be null.
     */
    public void build(int month, int year, DialogInterface.OnClickListener positiveListener,
                      DialogInterface.OnClickListener negativeListener) {
        monthPicker.setMinValue(0);
        monthPicker.setMaxValue(11);
        monthPicker.setDisplayedValues(new DateFormatSymbols().getShortMonths());
        monthPicker.setValue(month);
        yearPicker.setMinValue(year);
        yearPicker.setMaxValue(year + 20);
        yearPicker.setValue(year);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(monthPicker);
        layout.addView(yearPicker);
        dialog = new AlertDialog.Builder(activity)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, negativeListener)
                .create();
    }

    public void show() {
        dialog.show();
    }

    /**
     * 0 for January.
     */
    public int getSelectedMonth() {
        return monthPicker.getValue();
    }

    public int getSelectedYear() {
        return yearPicker.getValue();
    }
}
