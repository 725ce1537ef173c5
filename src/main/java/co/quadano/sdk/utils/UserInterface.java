package co.quadano.sdk.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.support.v4.c.ai_2;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import co.quadano.sdk.R;
import co.quadano.sdk.ui.fragments.AlertDialog;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers for elapsed-time text, API date strings, rounding, and dialogs, toasts and
 * snackbars. At most one snackbar and one progress dialog are tracked, in the static fields below.
 */
public class UserInterface {

    private final static String TAG = UserInterface.class.getSimpleName();
    /**
     * The last snackbar shown, so dismissSnack can reach it. Each showSnack call replaces it.
     */
    private static Snackbar snack;
    /**
     * The one tracked progress dialog. Each showProgress call replaces it.
     */
    private static ProgressDialog pg;


    /**
     * Converts the time elapsed since the given milliseconds time
     * into a human readable text (years, months, days, hours or minutes)
     * */
    public static String convertToHumanReadable(long time) {
        Calendar sysTime = Calendar.getInstance();
        Calendar endTime = Calendar.getInstance();
        endTime.setTimeInMillis(time);

        long diff = sysTime.getTimeInMillis()-endTime.getTimeInMillis();
        String text=null;
        // Thresholds use strict >, so exactly 24 hours falls through and reads "24 hours", not "1
        // day".
        if(diff>(1000L*60*60*24*365)){ //millisecond in a year

            // The long division truncates before Math.round sees it, so every count is floored.
            // For example, 47 hours gives 169,200,000 / 86,400,000 = 1, which reads "1 day".
            int noOfYears = Math.round(diff/(1000L*60*60*24*365));
            // The Chinese texts use a bare unit suffix with no plural form.
            if(Constants.isChines)
                text = noOfYears+"年";
            else
                text = noOfYears+((noOfYears==1)?" year":" years");
        }else if(diff>(1000L*60*60*24*365/12)){
            //average month length
            int noOfMonths = Math.round(diff/(1000L*60*60*24*365/12));
            if(Constants.isChines)
                text = noOfMonths+"月";
            else
                text = noOfMonths+((noOfMonths==1)?" month":" months");
        }else if(diff>(1000L*60*60*24)){  //a day in milli-second

            int noOfDays = Math.round(diff/(1000L*60*60*24));
            if(Constants.isChines)
              text = noOfDays+"天";
            else
              text = noOfDays+((noOfDays==1)?" day":" days");
        }else if(diff>(1000L*60*60)){   //an hour in milli-second

            int noOfHours = Math.round(diff/(1000L*60*60));
            if(Constants.isChines)
                text = noOfHours+"小时";
            else
                text = noOfHours+((noOfHours==1)?" hour":" hours");
        }else{
            // A time in the future gives a negative diff and ends here with a negative minute
            // count. Anything under one minute gives 0.
            int minutes = Math.round(diff/(1000L*60));
            if(Constants.isChines)
                text = minutes+"分钟";
            else
                text = minutes+((minutes==1)?" minute":" minutes");
        }
        return text;
    }

    /**
     * Same buckets and rounding as the one-argument form, but measured as time minus endpoint
     * instead of now minus time.
     */
    public  static String convertToHumanReadable(long time,long endpoint){
        // human readable text of the span between endpoint and time
        Calendar sysTime1 = Calendar.getInstance();
        sysTime1.setTimeInMillis(time);
        Calendar endTime1 = Calendar.getInstance();
        endTime1.setTimeInMillis(endpoint);

        long diff = sysTime1.getTimeInMillis()-endTime1.getTimeInMillis();
        String text=null;
        if(diff>(1000L*60*60*24*365)){ //millisecond in a year

            int noOfYears = Math.round(diff/(1000L*60*60*24*365));
            if(Constants.isChines)
                text = noOfYears+"年";
            else
                text = noOfYears+((noOfYears==1)?" year":" years");
        }else if(diff>(1000L*60*60*24*365/12)){
            //average month length
            int noOfMonths = Math.round(diff/(1000L*60*60*24*365/12));
            if(Constants.isChines)
                text = noOfMonths+"月";
            else
                text = noOfMonths+((noOfMonths==1)?" month":" months");
        }else if(diff>(1000L*60*60*24)){  //a day in milli-second

            int noOfDays = Math.round(diff/(1000L*60*60*24));
            if(Constants.isChines)
                text = noOfDays+"天";
            else
                text = noOfDays+((noOfDays==1)?" day":" days");
        }else if(diff>(1000L*60*60)){   //an hour in milli-second

            int noOfHours = Math.round(diff/(1000L*60*60));
            if(Constants.isChines)
                text = noOfHours+"小时";
            else
                text = noOfHours+((noOfHours==1)?" hour":" hours");
        }else{
            int minutes = Math.round(diff/(1000L*60));
            if(Constants.isChines)
                text = minutes+"分钟";
            else
                text = minutes+((minutes==1)?" minute":" minutes");
        }
        return text;
    }

    /**
     * Does nothing if no snackbar has been shown yet.
     */
    public static void dismissSnack(){
        if(snack!=null)
            snack.e();
    }

    public static String getDateString(String date){
        String parsedDate = "";
        if(date!=null){
            // The quoted 'Z' is matched as a literal, so the timestamp is read in the device's
            // default time zone. Only the output pattern follows the default locale.
            SimpleDateFormat dateParser   = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",Locale.ENGLISH);
            SimpleDateFormat dateFormat = new SimpleDateFormat("MMM yyyy");
            try {
                parsedDate = dateFormat.format(dateParser.parse(date));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // Returns "" for null or unparseable input.
        return parsedDate;
    }

    /**
     * Get number of days from today given a date
     * @param expiryDate
     * @return  number of days from today if success
     *          -1 if unsuccessful
     */
    public static int getNoOfDaysFromToday(final String expiryDate){
        int noOfDays = -1;
        // Only ParseException is caught, and it leaves the result at -1.
        SimpleDateFormat dateParser     = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            Date targetDate = dateParser.parse(expiryDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(targetDate);
            Calendar today = Calendar.getInstance();
            // Division truncates toward zero, so a target 36 hours ahead gives 1, and anything
            // within 24 hours either side gives 0.
            noOfDays = (int)((calendar.getTimeInMillis()-today.getTimeInMillis())/(1000*60*60*24));

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return noOfDays;
    }

    /**
     * Get the pixel dimension of given density pixel
     * @param activity  Current application activity context
     * @param dp        Density-independent pixel
     * @return  Number of pixels
     */
    public static int getPixelsFromDensity(Activity activity, int dp){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Rounds up. At density 2.75, 13dp is 35.75, which becomes 36 pixels.
        int pixels = (int) Math.ceil(displayMetrics.density * dp);
        return pixels;
    }


    /**
     * Hide the keyboard
     */
    public static void hideKeyboard(Context context,View view){
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with a forced request on screen.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * pg is never cleared, so the isShowing check is what prevents cancelling a dialog twice.
     * Exceptions are swallowed so callers can call this unconditionally.
     */
    public static void hideProgress(){
        try {
            if(pg!=null&&pg.isShowing())
                pg.cancel();
        }catch (Exception e){

        }
    }

    /**
     * Use to enable the action overflow menu to be shown
     * even when hardware menu is available
     * @param context
     */
    public static void makeActionOverflowMenuShown(Context context){
        // Sets ViewConfiguration's private sHasPermanentMenuKey to false, so the action bar shows
        // its overflow menu even on devices with a menu key. If the field cannot be found or
        // written, the exception is swallowed and nothing changes.
        try {
            ViewConfiguration config = ViewConfiguration.get(context);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Parse an API date string and output it as "MMM dd"
     * @param txtDate   Input date string
     * @return  Output date string properly formatted
     */
    public static String parseDate(String txtDate){
        String newDate = "";
        SimpleDateFormat dateParser     = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd");
        try {
            newDate = dateFormat.format(dateParser.parse(txtDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Returns "" when the text does not match the API pattern.
        return newDate;
    }

    public static String parseDateWithYear(String txtDate){
        String newDate = "";
        SimpleDateFormat dateParser     = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd, yyyy");
        try {
            newDate = dateFormat.format(dateParser.parse(txtDate));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return newDate;
    }


    /**
     * Despite the name, only the date part is kept, as yyyy-MM-dd.
     */
    public static String parseTime(String txtTime){
        String newDate = "";
        SimpleDateFormat timeParser     = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            newDate = dateFormat.format(timeParser.parse(txtTime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return newDate;
    }

    public static String parseTimeInPast(String txtTime){
        String newDate = "";
        SimpleDateFormat dateParser     = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        dateParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            // The result is elapsed-time text from convertToHumanReadable, or "" if parsing fails.
            newDate = UserInterface.convertToHumanReadable(dateParser.parse(txtTime).getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return newDate;
    }

    /**
     * Round a double value to given number of decimal places
     * @param value
     * @param places
     * @return  Round double value
     */
    public static double round(double value, int places) {
        double rounded = 0d;
        try {
            if (places < 0) throw new IllegalArgumentException();

            // new BigDecimal(double) takes the exact binary value. So 1.005, stored slightly below
            // 1.005, rounds to 1.0 at two places, not 1.01.
            BigDecimal decimal = new BigDecimal(value).setScale(places, RoundingMode.HALF_UP);
            if(decimal!=null)
                rounded = decimal.doubleValue();
        }catch (Exception e){
            // Negative places, or a NaN or infinite value (which BigDecimal rejects), end here and
            // return 0.
            e.printStackTrace();
        }
        return rounded;
    }

    /**
     * Display a custom alert dialog fragment
     * @param fragmentManager
     * @param positiveText
     * @param negativeText
     * @param listener
     */
    public static void showCustomAlert(ai_2 fragmentManager,
                                       String title, String msg, String positiveText, String negativeText,
                                       View.OnClickListener listener){
        AlertDialog.getInstance(title,msg,positiveText,negativeText,false,listener).show(fragmentManager, "alert");
    }

    /**
     * Display alert with only an OK button
     * @param context   Current application context
     * @param msg   Alert message
     */
    public static void showOKAlert(Context context,String msg,boolean cancelable,DialogInterface.OnClickListener listener){
        if(context!=null) {

            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(context);
            // A null context shows nothing. The title and button text come from string resources.
            alert.setTitle(context.getResources().getString(R.string.info));
            alert.setMessage(msg);

            alert.setPositiveButton(context.getResources().getString(R.string.ok),listener);
            alert.setCancelable(cancelable);

            android.app.AlertDialog alertDialog = alert.create();
            alertDialog.show();
        }
    }

    /**
     * Display alert dialog with an OK and cancel button
     * @param context   The current context
     * @param msg       The message to send to user
     * @param okListener        Activity implementing this should perform action if ok selected
     * @param cancelListener    Actiity implementing this should perform action is cancel selected
     */
    public static void showOkCancelAlert(Context context,String title, String msg,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnClickListener cancelListener) {
        if(context!=null){
            android.app.AlertDialog.Builder alert = new android.app.AlertDialog.Builder(context);
            alert.setTitle(title);
            alert.setMessage(msg);

            // Button labels are chosen by Constants.isChines rather than from resources.
            if(Constants.isChines)
            alert.setPositiveButton("好",okListener);
            else
            alert.setPositiveButton("OK",okListener);

            if(Constants.isChines)
                alert.setNegativeButton("取消",cancelListener);
            else
                alert.setNegativeButton("Cancel",cancelListener);

            android.app.AlertDialog alertDialog = alert.create();
            alertDialog.show();
            //Center the title horizontally.
            int titleId  = context.getResources().
                    getIdentifier("alertTitle", "id", "android");
            // The title view exists only after show(), so the lookup must follow it. The platform
            // id may not resolve, hence the null check.
            TextView title1 = (TextView) alertDialog.findViewById(titleId);
            if (title1 != null)
                title1.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

    public static void showProgress(Context context){
        // Hides any earlier dialog first, so pg always refers to the visible one.
        hideProgress();
        try {
            if (context != null) {

                // The three-argument overload creates a dialog that cannot be cancelled. The
                // English branch passes cancelable true, so back dismisses it.
                if(Constants.isChines)
                    pg = ProgressDialog.show(context, "", "加载...");
                    else
                    pg = ProgressDialog.show(context, "", "Loading...", true, true);
            }
        }catch (Exception e){

        }
    }

    public static void showProgress(Context context,String msg){
        // Like the one-argument form, this hides an existing dialog first, but it does not check
        // for a null context.
        hideProgress();
        pg = ProgressDialog.show(context, "", msg, true, true);
    }

    /**
     * Show a snack with an action
     * @param msg
     * @param isShownForEver
     * @param view
     * @param actionName
     * @param listener
     */
    public static void showSnack(String msg,boolean isShownForEver, View view,String actionName,
                                 View.OnClickListener listener){

        // With a null view nothing is shown and snack keeps its previous value.
        if(view!=null) {
            // duration -2 is indefinite, 0 is long
            snack = Snackbar.a(view, msg, isShownForEver ? -2 : 0)
                    .a(actionName, listener);
            snack.c().setBackgroundColor(Color.BLACK);
            // A failed lookup or cast of the text view is ignored, and only the background set
            // above applies.
            try {
                ((TextView) snack.c().findViewById(R.id.snackbar_text)).setBackgroundColor(Color.BLACK);
            }catch (Exception e){
            }
            snack.f(Color.WHITE);
            snack.d();
        }

    }

    /**
     * Display a native Toast with msg string
     * @param context Current context
     * @param msg   String to display
     */
    public static void showToast(Context context,String msg){

        // A null context shows nothing.
        if(context!=null) {

            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();

        }
    }

}
