/*
 * Turns incoming push messages into visible output. a() stores the application in a static field,
 * then handles the notification part and the data part independently, so one message can trigger
 * both. The notification body goes to handleNotificationBody, which broadcasts it to MainActivity
 * and plays the ringtone. The data map becomes JSON, and handlePayload builds a MainActivity
 * Intent and posts a tray notification through NotificationHelper, with an image when one is
 * given.
 */
package co.quadano.shellnetapplication;

import android.content.Context;
import android.content.Intent;
import android.support.v4.d.r;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
	private NotificationHelper notificationHelper;

	public static android.app.Application application;

	@Override
	public void a(com.google.firebase.messaging.c_2 remoteMessage) {

		application = getApplication();

		Log.e(TAG, "From: " + remoteMessage.a());

		if (remoteMessage == null)
			return;

		// Check if message contains a notification payload.
		if (remoteMessage.i() != null) {
			Log.e(TAG, "Notification Body: " + remoteMessage.i().d());

			handleNotificationBody(remoteMessage.i().d());
		}

		// Check if message contains a data payload.
		if (remoteMessage.c().size() > 0) {
			Log.e(TAG, "Data Payload: " + remoteMessage.c().toString());

			try {

				JSONObject json = new JSONObject(remoteMessage.c());

				handlePayload(json);

			} catch (Exception e) {
				Log.e(TAG, "ExceptionJSON: " + e.getMessage());
			}
		}
	}

	private void showNotification(Context context, String title, String message, String timeStamp, Intent intent) {
		Log.d("debugFCM", "showNotificationMessage");
		notificationHelper = new NotificationHelper(context);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notificationHelper.showNotification(title, message, timeStamp, intent);

	}

	private void showNotificationWithImage(Context context, String title, String message, String timeStamp, Intent intent, String imageUrl) {
		notificationHelper = new NotificationHelper(context);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		notificationHelper.showNotificationWithImage(title, message, timeStamp, intent, imageUrl);
	}

	private void handlePayload(JSONObject data) {

		Log.e(TAG, "push json: " + data.toString());

		try {
			// Each field falls back to an empty value when absent, so a payload with no keys still
			// reaches the notification step, where NotificationHelper posts nothing for an empty
			// message.
			String title = data.has("title") ? data.getString("title") : "";

			// "%20" sequences are decoded to spaces: body "Trip%20ended" becomes "Trip ended", and
			// because it contains "ended" the small notification later opens MainActivity in
			// history mode.
			String message = data.has("body")? data.getString("body").replace("%20"," ") : "";

			// An empty or missing body falls back to the "%20body" key, decoded the same way.
			if(message.equals(""))
				message = data.has("%20body") ? data.getString("%20body").replace("%20", " ") : "";

			boolean isBackground = data.has("is_background") ? data.getBoolean("is_background") : false;

			String imageUrl = data.has("image") ? data.getString("image") : "";

			String timestamp = data.has("timestamp") ? data.getString("timestamp") : "";

			JSONObject payload = data.has("payload") ? data.getJSONObject("payload") : new JSONObject();



			Log.e(TAG, "title: " + title);
			Log.e(TAG, "message: " + message);
			Log.e(TAG, "isBackground: " + isBackground);
			Log.e(TAG, "payload: " + payload.toString());
			Log.e(TAG, "imageUrl: " + imageUrl);
			Log.e(TAG, "timestamp: " + timestamp);

			// The app name is used as the notification title, not the payload title; isBackground
			// and payload are only logged.
			String appTitle = getApplicationContext().getResources().getString(R.string.app_name);

			// show the notification in notification tray
			Log.d("debugFCM", "app in background");
			Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
			resultIntent.putExtra("message", message);

			// check for image attachment
			if (TextUtils.isEmpty(imageUrl)) {
				showNotification(getApplicationContext(), appTitle, message, timestamp, resultIntent);
			} else {
				// image is present, show notification with image
				showNotificationWithImage(getApplicationContext(), appTitle, message, timestamp, resultIntent, imageUrl);
			}
		} catch (JSONException e) {
			Log.e(TAG, "Json Exception: " + e.getMessage());
		} catch (Exception e) {
			Log.e(TAG, "Exception: " + e.getMessage());
		}

	}

	private void handleNotificationBody(String message) {

		// The broadcast and the sound happen only when isAppInForeground returns true; otherwise
		// nothing is done with the notification body here.
		if (!NotificationHelper.isAppInForeground(getApplicationContext())) {
			// app is in foreground, broadcast the push message
			Intent pushNotification = new Intent(AppConstants.ACTION_PUSH_NOTIFICATION);
			pushNotification.putExtra("message", message);
			r.a(this).a(pushNotification);


			// play notification sound
			NotificationHelper notificationHelper = new NotificationHelper(getApplicationContext());
			notificationHelper.playDefaultRingtone();

		}
	}


}
