/*
 * Builds and posts tray notifications, plays the default notification sound, checks process
 * importance and clears notifications. Callers wrap a Context in an instance and call
 * showNotification or showNotificationWithImage. Both end in showNotificationWithImage, which
 * builds the tap PendingIntent and picks the big-picture or inbox style depending on whether the
 * image URL is valid and downloads. The big and small forms post under separate ids, so each
 * replaces only an earlier notification of its own form. The static helpers need no instance.
 */
package co.quadano.shellnetapplication;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.c.bc;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NotificationHelper {

    private static String TAG = NotificationHelper.class.getSimpleName();

    private Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Passing null as the image URL selects the small notification and also plays the default
     * ringtone.
     */
    public void showNotification(String title, String message, String timeStamp, Intent intent) {
        Log.d("debugFCM", "showNotificationMessage");
        showNotificationWithImage(title, message, timeStamp, intent, null);
    }

    public void showNotificationWithImage(String title, String message, String timeStamp, Intent intent, String imageUrl) {
        Log.d("debugFCM", "showNotificationMessage" + imageUrl + message);
        // A null or empty message posts nothing and plays no sound.
        if (!TextUtils.isEmpty(message)) {

            //background show single instance of activity
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            final int icon = R.drawable.ic_notification_quadano;

            // Request code 2 with FLAG_CANCEL_CURRENT cancels a matching earlier PendingIntent, so
            // a tap on an older notification no longer fires and the new one carries this call's
            // extras.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            final bc.d_2 builder = new bc.d_2(context);

            Log.d("debugFCM", "11111111" + imageUrl);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(
                    RingtoneManager.TYPE_NOTIFICATION);

            Log.d("debugFCM", "222222222222" + imageUrl);
            // The big form is used only when the URL is non-null, longer than four characters,
            // matches Patterns.WEB_URL and decodes to a bitmap. Any other non-null URL, including
            // an empty one, falls back to the small form without the ringtone that the null branch
            // plays.
            if (imageUrl != null) {
                if (imageUrl != null && imageUrl.length() > 4 && Patterns.WEB_URL.matcher(imageUrl).matches()) {
                    // The download runs on the calling thread and blocks until the image arrives
                    // or fails.
                    Bitmap bitmap = downloadBitmap(imageUrl);

                    if (bitmap != null) {
                        showBigNotification(bitmap, builder, icon, title, message, timeStamp, resultPendingIntent, defaultSoundUri);
                    } else {
                        showSmallNotification(builder, icon, title, message, timeStamp, resultPendingIntent, defaultSoundUri);
                    }
                } else {
                    showSmallNotification(builder, icon, title, message, timeStamp, resultPendingIntent, defaultSoundUri);
                }
            } else {
                Log.d("debugFCM", "showNotificationMessagenullll" + imageUrl);

                showSmallNotification(builder, icon, title, message, timeStamp, resultPendingIntent, defaultSoundUri);
                playDefaultRingtone();
            }
        }
    }

    /**
     * The big-picture summary is the message with HTML markup removed by Html.fromHtml, while the
     * main text only has "%20" turned into spaces.
     */
    private void showBigNotification(Bitmap bitmap, bc.d_2 builder, int icon, String title, String message, String timeStamp, PendingIntent resultPendingIntent, Uri alarmSound) {
        Log.d(TAG, "5555555555");
        bc.b_2 bigPictureStyle = new bc.b_2();
        bigPictureStyle.a(title);
        bigPictureStyle.b(Html.fromHtml(message).toString());
        bigPictureStyle.a(bitmap);
        Notification notification;
        notification = builder.a(icon).e(title)
                .a(0L)
                .e(true)
                .a((CharSequence) title)

                .a(resultPendingIntent)
                .a(bigPictureStyle)
                .a(parseDateTime(timeStamp))
                .a(R.drawable.ic_notification_quadano)
                .b((CharSequence) message.replace("%20", " "))
                .c();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Posting under NOTIFICATION_ID_BIG replaces any notification already shown with that id.
        notificationManager.notify(AppConstants.NOTIFICATION_ID_BIG, notification);
    }

    private void showSmallNotification(bc.d_2 builder, int icon, String title, String message, String timeStamp, PendingIntent resultPendingIntent, Uri alarmSound) {

        Log.d("smallMesage", message);

        bc.h inboxStyle = new bc.h();

        inboxStyle.c(message);

        PendingIntent resultPendingIntentMain = resultPendingIntent;
        // Messages containing "ended" get their own PendingIntent, request code 3, with "history"
        // and "notification" set, so a tap reaches MainActivity's handler in history mode. For
        // example "Session ended" takes this path, while "Hello" keeps the request code 2 intent.
        if (message.contains("ended")) {
            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("history", true);
            intent.putExtra("notification", true);
            intent.putExtra("message", message);
            resultPendingIntentMain =
                    PendingIntent.getActivity(context, 3, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        Notification notification;
        notification = builder.a(icon).e(title)
                .a(0L)
                .e(true)
                .a((CharSequence) title)
                .a(resultPendingIntentMain)
                .a(inboxStyle)
                .a(parseDateTime(timeStamp)) //timestamp
                .a(R.drawable.ic_notification_quadano)
                .b((CharSequence) message.replace("%20", " "))
                .c();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(AppConstants.NOTIFICATION_ID_SMALL, notification);
    }

    /**
     * Downloading push notification image before displaying it in
     * the notification tray
     */
    public Bitmap downloadBitmap(String url) {
        Log.d(TAG, "666666666666");
        Bitmap bitmap;
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            // Any IOException while connecting or reading gives null, and
            // BitmapFactory.decodeStream also returns null for data it cannot decode, so callers
            // must handle null.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            in = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        } finally {
            // The stream and the connection are released in finally whether or not decoding
            // succeeded.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmap;
    }

    // Playing notification sound
    public void playDefaultRingtone() {
        Log.d(TAG, "777777777");
        // Every exception is caught and printed, including the one from a null Ringtone when no
        // default sound exists, so a missing sound never reaches the caller.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(context, notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns false when the app's package is among the foreground processes
     * (or owns the top task), true otherwise.
     */
    public static boolean isAppInForeground(Context context) {
        Log.d(TAG, "888888");
        ActivityManager obj = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        boolean status = true;
        // From API 21 getRunningTasks is deprecated and limited, so newer releases scan running
        // processes with IMPORTANCE_FOREGROUND and their package lists, while older ones compare
        // the package of the top task's activity.
        if (Build.VERSION.SDK_INT > 20) {
            for (ActivityManager.RunningAppProcessInfo out : obj.getRunningAppProcesses()) {
                if (out.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    for (String prcessName : out.pkgList) {
                        if (prcessName.equals(context.getPackageName())) {
                            status = false;
                        }
                    }
                }
            }
        } else {
            List<ActivityManager.RunningTaskInfo> tasks = obj.getRunningTasks(1);
            if (tasks.get(0).topActivity.getPackageName().equals(context.getPackageName())) {
                status = false;
            }
        }

        Log.d(TAG, "9" + status);

        return status;
    }

    /**
     * Extracts date from string date into long
     */
    public static long parseDateTime(String strDate) {
        // Parses in the device's default time zone; text that does not match the pattern, such as
        // the empty string handlePayload uses when no timestamp is sent, gives 0.
        SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long timestamp = 0;
        try {
            Date date = simpleDate.parse(strDate);
            timestamp = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timestamp;
    }

    public static void cancelAllNotifications(Context context) {
        Log.d(TAG, "1000");
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification this app has posted, under both the small and the big id.
        notificationManager.cancelAll();
    }
}
