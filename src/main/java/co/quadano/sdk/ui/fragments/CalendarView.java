/*
 * Custom LinearLayout that shows a grid of day numbers 1 to 31, outlines one chosen number and
 * passes taps on to a listener. All three constructors call initControl, which inflates
 * control_calendar into this view, reads the optional dateFormat attribute, finds the grid,
 * attaches the click listener and fills the grid with no day selected. Callers redraw with a
 * highlighted day through updateCalendar(date) and receive taps through setEventHandler.
 */
package co.quadano.sdk.ui.fragments;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.quadano.sdk.R;

import java.util.ArrayList;
import java.util.Calendar;

public class CalendarView extends LinearLayout {

    private Calendar currentDate = Calendar.getInstance();
    private GridView grid;
    /**
     * The grid always holds exactly this many cells, numbered 1 through 31.
     */
    private static final int DAYS_COUNT = 31;
    /**
     * Fallback used when the layout XML supplies no dateFormat attribute.
     */
    private static final String DATE_FORMAT = "MMM yyyy";
    private String dateFormat;
    /**
     * Stays null until setEventHandler is called; while it is null, taps are ignored.
     */
    private EventHandler eventHandler = null;

    public interface EventHandler{
        /**
         * Receives the tapped cell's day number, from 1 to 31.
         */
        void onItemClick(int date);
    }

    public void setEventHandler(EventHandler eventHandler){
        this.eventHandler = eventHandler;
    }

    public CalendarView(Context context) {
        super(context);

        initControl(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initControl(context, attrs);
    }

    public CalendarView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initControl(context, attrs);
    }

    private void initControl(Context context, AttributeSet attrs)
    {
        LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.
                LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.control_calendar, this);

        loadDateFormat(attrs);
        assignUiElements();
        assignClickHandlers();

        updateCalendar();
    }

    /**
     * With null attrs, as from the one-argument constructor, no attribute is found and the default
     * format applies. The TypedArray is recycled in finally, so it is released even if reading
     * throws.
     */
    private void loadDateFormat(AttributeSet attrs) {
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.CalendarView);

        try {
            dateFormat = ta.getString(R.styleable.CalendarView_dateFormat);
            if (dateFormat == null)
                dateFormat = DATE_FORMAT;
        } finally {
            ta.recycle();
        }
    }

    private void assignUiElements() {
        // Must run before assignClickHandlers and updateCalendar, because both use grid.
        grid = (GridView)findViewById(R.id.calendar_grid);
    }

    private void assignClickHandlers() {
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(eventHandler == null)
                    return;
                // The adapter's item is an Integer, and the cast unboxes it to the day number.
                eventHandler.onItemClick((int)parent.getItemAtPosition(position));
            }
        });
    }

    public void updateCalendar() {
        // 0 matches no cell, since cells start at 1, so no day is outlined.
        updateCalendar(0);
    }

    /**
     * Rebuilds the whole grid with a fresh 1 to 31 list and a new adapter on every call. The date
     * argument is the day to outline; for example, updateCalendar(15) outlines the cell showing
     * 15.
     */
    public void updateCalendar(int date) {
        ArrayList<Integer> cells = new ArrayList<Integer>();

        for (int i = 1; i < DAYS_COUNT+1; i++) {
            cells.add(i);
        }

        // update grid
        grid.setAdapter(new CalendarAdapter(getContext(), cells, date));
    }

    /**
     * Adapter
     */
    private class CalendarAdapter extends ArrayAdapter<Integer>
    {
        // day to highlight
        private int selectedDate;
        private LayoutInflater inflater;
        public CalendarAdapter(Context context, ArrayList<Integer> days, int selectedDate) {
            super(context, R.layout.control_calendar_day, days);
            this.selectedDate=selectedDate;
            this.inflater=LayoutInflater.from(context);
        }

        /**
         * A recycled view keeps whatever style it had, so the background, typeface and colours are
         * reset before the selected cell is styled; otherwise a previously outlined cell would
         * stay outlined. The root of control_calendar_day must be a TextView, or the casts throw
         * ClassCastException.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // day in question
            int date = getItem(position);

            if (view == null)
                view = inflater.inflate(R.layout.control_calendar_day, parent, false);
            // reset style and set text
            view.setBackgroundResource(0);
            ((TextView) view).setTypeface(null, Typeface.NORMAL);
            ((TextView) view).setTextColor(Color.BLACK);
            ((TextView)view).setText(String.valueOf("" + date));

            // default colors
            view.setBackgroundColor(getResources().getColor(R.color.white));
            ((TextView)view).setTextColor(getResources().getColor(R.color.grey));

            // Only the cell equal to the number given to updateCalendar gets the red-border
            // drawable, which replaces the white background set above.
            if(date ==selectedDate){
                view.setBackgroundResource(R.drawable.rectangle_boarder_red);
            }

            return view;
        }
    }
}
