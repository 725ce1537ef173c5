/*
 * Receives Google Cloud Messaging callbacks and turns incoming messages into status-bar
 * notifications. The static register, registerWithSender and unregister methods start GCM
 * registration from any Context. When a registration id is already cached, they store it and
 * broadcast ACTION_PUSH_TOKEN at once; otherwise the id arrives later in onRegistered, which
 * stores and broadcasts it the same way. Every instance callback first loads the manifest
 * meta-data configuration if it is not yet loaded. onMessage uses that configuration (text
 * templates, title, icon, target activity and flag names) to build the intent and the notification
 * it shows.
 */
package com.cysato.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * Service that receives Cysato push notifications through Google Cloud
 * Messaging.
 */
public class CysatoPushService extends GCMBaseIntentService {
	private static final String TAG = "CysatoPushService";
	/**
	 * Set at the start of loadManifestConfig and cleared if loading fails, so later callbacks
	 * retry the load until one succeeds.
	 */
	private boolean initialized = false;
	/**
	 * The intent action broadcast when a push token is available.
	 */
	public static final String ACTION_PUSH_TOKEN = "CysatoPushService.PUSH_TOKEN";

	/**
	 * The intent action for push token errors.
	 */
	public static final String ACTION_PUSH_TOKEN_ERROR = "CysatoPushService.PUSH_TOKEN_ERROR";

	/**
	 * Static, so all service instances and the static register methods share one token; only
	 * setPushToken writes it.
	 */
	protected static String pushToken = null;

	/**
	 * These fields are filled by loadManifestConfig from the application info and its meta-data.
	 */
	private String[] senderIds;
	private Class targetClass;
	private String[] intentFlags;
	private String[] notificationFlags;
	/**
	 * Template for the notification text: "{{passthrough}}" shows the pushed message unchanged,
	 * and any "{{count}}" is replaced by the unread count.
	 */
	private String text = null;
	private String singleText;
	/**
	 * One fixed id per loaded configuration, so each new notification replaces the previous one
	 * instead of stacking.
	 */
	private int notificationId;
	private String title;
	private int iconRes;

	/**
	 * Gets the current push token.
	 * 
	 * @return the token (String) that identifies this device for the push
	 *         notification service, or null if the push token is currently
	 *         unknown or push notifications are not available on this handset.
	 */
	public static String getPushToken() {
		return pushToken;
	}

	/**
	 * Turns each configured name into a bit ORed into flags or defaults, and silently ignores
	 * unknown names; with no configured list it uses auto-cancel, sound and lights, plus vibration
	 * when permitted.
	 */
	private void applyNotificationFlags(Notification n) {
		PackageManager pm = getPackageManager();
		if (notificationFlags != null) {
			for (int i = 0, len = notificationFlags.length; i < len; i++) {
				if ("FLAG_AUTO_CANCEL".equals(notificationFlags[i])) {
					n.flags |= Notification.FLAG_AUTO_CANCEL;
				} else if ("FLAG_INSISTENT".equals(notificationFlags[i])) {
					n.flags |= Notification.FLAG_INSISTENT;
				} else if ("FLAG_NO_CLEAR".equals(notificationFlags[i])) {
					n.flags |= Notification.FLAG_NO_CLEAR;
				} else if ("FLAG_FOREGROUND_SERVICE".equals(notificationFlags[i])) {
					n.flags |= Notification.FLAG_FOREGROUND_SERVICE;
				} else if ("FLAG_ONGOING_EVENT".equals(notificationFlags[i])) {
					n.flags |= Notification.FLAG_ONGOING_EVENT;
				} else if ("FLAG_ONLY_ALERT_ONCE".equals(notificationFlags[i])) {
					n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				} else if ("FLAG_SHOW_LIGHTS".equals(notificationFlags[i])) {
					n.flags |= Notification.FLAG_SHOW_LIGHTS;
				} else if ("FLAG_NO_CLEAR".equals(notificationFlags[i])) {
					n.flags |= Notification.FLAG_NO_CLEAR;
				} else if ("DEFAULT_VIBRATE".equals(notificationFlags[i])) {
					// Vibration is requested only when this package holds the VIBRATE permission.
					if (pm.checkPermission(
							"android.permission.VIBRATE", getPackageName()) == PackageManager.PERMISSION_GRANTED) {
						n.defaults |= Notification.DEFAULT_VIBRATE;
					}
				} else if ("DEFAULT_ALL".equals(notificationFlags[i])) {
					n.defaults |= Notification.DEFAULT_ALL;
				} else if ("DEFAULT_SOUND".equals(notificationFlags[i])) {
					n.defaults |= Notification.DEFAULT_SOUND;
				} else if ("DEFAULT_LIGHTS".equals(notificationFlags[i])) {
					n.defaults |= Notification.DEFAULT_LIGHTS;
				}
			}
		} else {
			// Default when the cysato_notification_settings key is absent.
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
			if (pm.checkPermission(
					"android.permission.VIBRATE", getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				n.defaults |= Notification.DEFAULT_VIBRATE;
			}
		}
	}

	private void showNotification(NotificationManager nm, CharSequence text,
			CharSequence title, Intent i) {
		// This first Notification only carries the icon, ticker and time into the builder below;
		// it is then replaced by the built one.
		Notification n = new Notification();
		if(iconRes != 0) {
			n.icon = iconRes;
		}
		n.tickerText = text;
		n.when = System.currentTimeMillis();
		// Every notification from this service uses request code 0 for its pending intent.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_IMMUTABLE);
		// The channel is created on every call, and the current title is used as its name.
		nm.createNotificationChannel(new android.app.NotificationChannel("cysato", title, NotificationManager.IMPORTANCE_DEFAULT));
		// The text is wrapped in a paragraph and parsed as HTML, so markup in a pushed message or
		// template is rendered rather than shown literally.
		n = new Notification.Builder(this, "cysato").setSmallIcon(n.icon).setTicker(n.tickerText).setWhen(n.when).setContentTitle(title)
				.setContentText(Html.fromHtml("<p>" + text + "</p>")).setContentIntent(contentIntent).build();
		// Flags must be applied to the built object, because the builder produces a new
		// Notification and would drop bits set earlier.
		applyNotificationFlags(n);
		nm.notify(notificationId, n);
	}

	/**
	 * Adds one Intent flag per configured name, ignoring unknown names; without a configured list
	 * it uses setFlags, which replaces any flags already on the intent with FLAG_ACTIVITY_NEW_TASK
	 * alone.
	 */
	private void applyIntentFlags(Intent i) {
		if (intentFlags != null) {
			for (int j = 0, len = intentFlags.length; j < len; j++) {
				if ("FLAG_ACTIVITY_CLEAR_TOP".equals(intentFlags[j])) {
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else if ("FLAG_ACTIVITY_SINGLE_TOP".equals(intentFlags[j])) {
					i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				} else if ("FLAG_ACTIVITY_NEW_TASK".equals(intentFlags[j])) {
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				} else if ("FLAG_ACTIVITY_REORDER_TO_FRONT".equals(intentFlags[j])) {
					i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				} else if ("FLAG_ACTIVITY_PREVIOUS_IS_TOP".equals(intentFlags[j])) {
					i.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				} else if ("FLAG_ACTIVITY_NO_HISTORY".equals(intentFlags[j])) {
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				} else if ("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET".equals(intentFlags[j])) {
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				} else if ("FLAG_RECEIVER_REGISTERED_ONLY".equals(intentFlags[j])) {
					i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				}
			}
		} else {
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
	}

	/**
	 * Setter for the push token in use
	 * 
	 * @param token the push token
	 */
	protected static void setPushToken(String token) {
		// The same value is pushed to the core and chat view, so all three hold the same token
		// after this call.
		pushToken = token;
		CysatoCore.setPushToken(pushToken);
		CysatoChatView.setGCMID(pushToken);
	}

	/**
	 * Call this static function to register for push notifications.
	 * 
	 * @param context the context to use
	 * @return true if the current Android system has the libraries required for
	 *         push notifications and registration has been initiated; false
	 *         otherwise
	 */
	public static boolean register(Context context) {
		// GCM needs API level 8 or later; on older systems nothing is registered and false is
		// returned.
		if (Build.VERSION.SDK_INT < 8) {
			Log.v(context.getPackageName() + "/CysatoPushService",
					"This Android version does not support push notifications using Google Cloud Messaging.");
			return false;
		} else {
			// If the device cannot use GCM, checkDevice throws, and that exception reaches the
			// caller instead of a false result.
			GCMRegistrar.checkDevice(context);
			String reg = GCMRegistrar.getRegistrationId(context);
			// An empty id means none is cached, so registration starts and the token is delivered
			// later through onRegistered.
			if (reg.equals("")) {
				try {
					// read the sender ids from the manifest metadata
					ApplicationInfo app = context.getPackageManager()
						.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
					// The meta-data value may be a string resource id (Integer) or a literal; a
					// value such as "123,456" is split into the sender ids "123" and "456".
					Object o = app.metaData.get("cysato_push_sender_ids");
					GCMRegistrar.register(context,
							Integer.class.isInstance(o) ? context.getString((Integer) o)
									.trim().split(",") : o.toString()
									.trim().split(","));
				} catch (Exception nnf) {
					// Any failure, including a missing meta-data bundle or key, is logged and
					// rethrown unchecked, so the caller gets an exception instead of false.
					Log.v(
							TAG,
							"Unable to load push notification sender IDs from AndroidManifest.xml: please make sure the \"push_sender_id\" metadata entry is present.",
							nnf);
					throw new RuntimeException(
							"Unable to load push notification sender IDs from AndroidManifest.xml: please make sure the \"push_sender_id\" metadata entry is present.",
							nnf);
				}
			} else {
				// A cached id is published immediately, in the same way onRegistered does.
				setPushToken(reg);
				// announce the broadcast
				Intent i = new Intent();
				// Restricting the broadcast to this package keeps other apps from receiving the
				// token.
				i.setPackage(context.getPackageName());
				i.setAction(ACTION_PUSH_TOKEN);
				i.putExtra(Intent.EXTRA_TEXT, reg);

				// broadcast the change
				context.sendBroadcast(i);
			}
			// True means only that registration was started or a cached token was published, not
			// that a token exists yet.
			return true;
		}
	}

	/**
	 * Call this static function to unregister for push notifications.
	 * 
	 * @param context the context to use
	 * @return true if the current Android system has the libraries required for
	 *         push notifications; false otherwise
	 */
	public static boolean unregister(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			Log.v(context.getPackageName() + "/CysatoPushService",
					"This Android version does not support push notifications using Google Cloud Messaging.");
			return false;
		} else {
			// The outcome arrives asynchronously through onUnregistered.
			GCMRegistrar.unregister(context);
			return true;
		}
	}

	/**
	 * Application defaults (icon, label) are read first and then overridden by any cysato_*
	 * meta-data keys; any exception resets initialized and is rethrown as a RuntimeException.
	 */
	private void loadManifestConfig(Context context) {
		initialized = true;
		try {
			PackageManager pm = context.getPackageManager();
			ApplicationInfo app = pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = app.metaData;

			iconRes = app.icon;
			// The label resource id doubles as the notification id; when it is 0, a random value
			// between 0 and Integer.MAX_VALUE is used for this load.
			notificationId = app.labelRes;
			if (notificationId == 0) {
				notificationId = (int) Math.rint(Math.random() * Integer.MAX_VALUE);
			}
			title = app.loadLabel(pm).toString();

			// cache the senderIds for later
			Object o = metaData.get("cysato_push_sender_ids");
			// Stays null when the key is absent, and getSenderIds then returns null.
			senderIds = o == null ? null : Integer.class.isInstance(o) ? context.getString((Integer) o).trim().split(",") : o.toString().trim().split(",");

			// Reset before reading, so null reliably means the default flags in applyIntentFlags.
			intentFlags = null;
			if (metaData.containsKey("cysato_notification_intent_flags")) {
				o = metaData.get("cysato_notification_intent_flags");
				intentFlags = Integer.class.isInstance(o) ? context.getString((Integer) o).trim().split(",") : o.toString().trim().split(",");
				// Each entry is trimmed so that a list such as "FLAG_ACTIVITY_CLEAR_TOP,
				// FLAG_ACTIVITY_SINGLE_TOP" matches both names.
				for (int i = 0, len = intentFlags.length; i < len; i++) {
					intentFlags[i] = intentFlags[i].trim();
				}
			}
			notificationFlags = null;
			if (metaData.containsKey("cysato_notification_settings")) {
				o = metaData.get("cysato_notification_settings");
				notificationFlags = Integer.class.isInstance(o) ? context.getString((Integer) o).trim().split(",") : o.toString().trim().split(",");
				for (int i = 0, len = notificationFlags.length; i < len; i++) {
					notificationFlags[i] = notificationFlags[i].trim();
				}
			}
			if (metaData.containsKey("cysato_notification_title")) {
				o = metaData.get("cysato_notification_title");
				// A literal value is trimmed but a string resource is used as is.
				title = Integer.class.isInstance(o) ? context.getString((Integer) o) : o.toString().trim();
			}
			if (metaData.containsKey("cysato_notification_text")) {
				o = metaData.get("cysato_notification_text");
				text = Integer.class.isInstance(o) ? context.getString((Integer) o) : o.toString().trim();
			}
			if (metaData.containsKey("cysato_notification_text_single")) {
				o = metaData.get("cysato_notification_text_single");
				singleText = Integer.class.isInstance(o) ? context.getString((Integer) o) : o.toString().trim();
			}
			if (metaData.containsKey("cysato_notification_icon")) {
				// getInt requires the value to be stored as an integer resource reference.
				iconRes = metaData.getInt("cysato_notification_icon");
			}

			if (metaData.containsKey("cysato_notification_target")) {
				o = metaData.get("cysato_notification_target");
				// A fully qualified class name is expected; a name that cannot be loaded ends in
				// the catch below.
				targetClass = Class.forName(Integer.class.isInstance(o) ? context.getString((Integer) o) : o.toString().trim());
			} else {
				targetClass = SessionRestoreActivity.class;
			}
		} catch (Exception nnf) {
			initialized = false;
			Log.v(TAG, "Exception in CysatoPushService:" + nnf.getMessage(), nnf);
			throw new RuntimeException("Unable to load push notification configuration from AndroidManifest.xml.", nnf);
		}
	}

	/**
	 * Call this static function to register for push notifications with a
	 * static sender id.
	 * 
	 * @param context the context to use
	 * @param sender the sender id to register with
	 * @return true if the current Android system has the libraries required for
	 *         push notifications and registration has been initiated; false
	 *         otherwise
	 */
	public static boolean registerWithSender(Context context, String sender) {
		// Same flow as register, but with a single caller-supplied sender id instead of the
		// manifest list.
		if (Build.VERSION.SDK_INT < 8) {
			Log.v(context.getPackageName() + "/CysatoPushService",
					"This Android version does not support push notifications using Google Cloud Messaging.");
			return false;
		} else {
			GCMRegistrar.checkDevice(context);
			String reg = GCMRegistrar.getRegistrationId(context);
			if (reg.equals("")) {
				GCMRegistrar.register(context, new String[] { sender });
			} else {
				setPushToken(reg);
				// announce the broadcast
				Intent i = new Intent();
				i.setPackage(context.getPackageName());
				i.setAction(ACTION_PUSH_TOKEN);
				i.putExtra(Intent.EXTRA_TEXT, reg);

				// broadcast the change
				context.sendBroadcast(i);
			}
			return true;
		}
	}

	@Override
	public int onStartCommand(Intent i, int j, int startId) {
		// Configuration must be loaded before the base class dispatches the intent to the
		// callbacks.
		if (!initialized) {
			loadManifestConfig(this);
		}
		return super.onStartCommand(i, j, startId);
	}

	/**
	 * Override this method to configure the intent for the matching activity
	 * from your project. This callback is made when this service attempts to
	 * send a notification to the user's notification bar.
	 * 
	 * @param count the number of unread messages
	 * @return an intent object
	 */
	protected Intent getNotificationIntent(int count) {
		// Returning null makes onMessage build its own intent to targetClass with a "count" extra
		// and the configured flags.
		return null;
	}

	@Override
	protected void onDeletedMessages(Context arg0, int arg1) {
		// Only ensures the configuration is loaded; deleted-message notices produce no
		// notification.
		if(!initialized ) loadManifestConfig(arg0);
	}

	@Override
	protected void onMessage(Context arg0, Intent arg1) {
		if(!initialized ) loadManifestConfig(arg0);
		// Messages without both extras are ignored; count arrives as a string and a non-numeric
		// value throws NumberFormatException.
		if (arg1.hasExtra("count") && arg1.hasExtra("message")) {
				String msg = arg1.getStringExtra("message");
				int count = Integer.parseInt(arg1.getStringExtra("count"));
				// A subclass-supplied intent is used as is, without the count extra or the
				// configured flags.
				Intent i = getNotificationIntent(count);
				if(i == null) {
					i = new Intent(arg0, targetClass);
					i.putExtra("count", count);
					applyIntentFlags(i);
				}
				String txt = msg;
				// With text "You have {{count}} messages" and count 3, this gives "You have 3
				// messages"; a null or passthrough template keeps the raw message.
				if(text != null && !"{{passthrough}}".equals(text)) {
					txt = text.replace("{{count}}", String.valueOf(count));
				}
				String ttl = title;
				// For exactly one message, singleText replaces the result unless the template is
				// passthrough.
				if (count == 1 && singleText != null) {
					txt = "{{passthrough}}".equals(text) ? txt : singleText;
				}
				showNotification((NotificationManager) arg0
						.getSystemService(Context.NOTIFICATION_SERVICE), txt, ttl, i);
				// Called only after a notification was shown for a message carrying both extras.
				RemoteConnection.broadcastReconnect(this);
		}
	}

	@Override
	protected void onRegistered(Context context, String regId) {
		if(!initialized ) loadManifestConfig(context);
		// cache the push token
		setPushToken(regId);

		// announce the broadcast
		Intent i = new Intent();
		// The token travels in EXTRA_TEXT, and the broadcast stays within this package.
		i.setPackage(this.getPackageName());
		i.setAction(ACTION_PUSH_TOKEN);
		i.putExtra(Intent.EXTRA_TEXT, regId);

		// broadcast the change
		sendBroadcast(i);

	}
	
	@Override
	protected String[] getSenderIds(Context context) {
		if(!initialized ) loadManifestConfig(context);
		// May be null when the manifest lacks cysato_push_sender_ids.
		return senderIds;
	}

	@Override
	protected void onUnregistered(Context context, String regId) {
		if(!initialized ) loadManifestConfig(context);
		// The token is replaced with the literal "<flush>", not null, and only while GCMRegistrar
		// still reports registration on the server.
		if (GCMRegistrar.isRegisteredOnServer(context)) {

			setPushToken("<flush>");
		}
	}

	@Override
	public void onError(Context context, String errorId) {
		// The error id is ignored; only the configuration load happens here.
		if(!initialized ) loadManifestConfig(context);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		if(!initialized ) loadManifestConfig(context);
		// The base class decides whether the error is retried.
		return super.onRecoverableError(context, errorId);
	}
}
