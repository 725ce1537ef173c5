/*
 * Registers the app for Google Cloud Messaging and turns incoming push intents into status-bar
 * notifications. The static methods reuse a token cached in a static field or stored in
 * MessageStore with the app version; otherwise they register on an AsyncTask and announce the
 * result with a broadcast limited to this package. Each push intent reaches onHandleIntent through
 * WakeLockReceiver. On first use it loads the manifest meta-data configuration, then builds the
 * notification text and target intent, posts the notification and releases the wake lock. The
 * notification helpers read the configuration fields that only loadConfiguration fills.
 */
package com.cysato.android;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Google Play services integration
 */
public class PlayPushService extends IntentService {
	/**
	 * Callers prefix this tag with the package name, giving tags of the form
	 * "<package>/ExampleChatPlayPushService".
	 */
	private static final String LOG_TAG = "ExampleChatPlayPushService";
    /**
     * Action of the broadcast sent when a token is available, either cached or newly registered;
     * the token travels in Intent.EXTRA_TEXT.
     */
    public static final String PUSH_TOKEN_ACTION = "CysatoPushService.PUSH_TOKEN";
    /**
     * Action of the broadcast sent when background registration produced no token;
     * Intent.EXTRA_TEXT carries the error text from doInBackground.
     */
    public static final String PUSH_TOKEN_ERROR_ACTION = "CysatoPushService.PUSH_TOKEN_ERROR";

    /**
     * Process-wide token shared by all static methods; once it is non-null, register and
     * registerDefault return true without touching Play services.
     */
    protected static String registrationId = null;

    private String[] senderIds;
    /**
     * Activity class opened when the notification is tapped; SessionRestoreActivity unless the
     * manifest names another class.
     */
    private Class notificationTarget;
    private String title;
    private String[] intentFlags;
    private String[] notificationSettings;
    /**
     * Passed to NotificationManager.notify, so each new push replaces the previous notification
     * from this service instead of adding another.
     */
    private int notificationId;
    private int notificationIcon;
    /**
     * Used in place of the general text when the push count is exactly one.
     */
    private String singleText;
    
    /**
     * Set at the start of loadConfiguration, so configuration is attempted at most once per
     * service instance.
     */
    private boolean configLoaded;
    
    /**
     * Notification text template: "{{count}}" is replaced by the push count, and the exact value
     * "{{passthrough}}" means the pushed message is shown unchanged.
     */
    private String text;
    
    /**
     * Public no-argument constructor, which Android needs to create a service declared in the
     * manifest.
     */
    public PlayPushService() {
		super("ExampleChat Play Push Service");
	}
    
	/**
	 * The boolean and string fields already default to false and null; these assignments only make
	 * that explicit.
	 */
	public PlayPushService(String name) {
		super(name);
		this.configLoaded = false;
		this.text = null;
	}
	
	public static String getRegistrationId() {
		return PlayPushService.registrationId;
	}

	/**
	 * Maps each configured setting name onto a Notification flags or defaults bit with OR,
	 * ignoring unknown names. For example, "FLAG_AUTO_CANCEL,DEFAULT_SOUND" sets FLAG_AUTO_CANCEL
	 * in flags and DEFAULT_SOUND in defaults. With no configured list, it applies auto-cancel,
	 * sound and lights, plus vibration when the permission is held.
	 */
	private void applyNotificationSettings(Notification n) {
		PackageManager packageManager = this.getPackageManager();
		if(this.notificationSettings != null) {
			for(int i = 0, ii = this.notificationSettings.length; i < ii; i++) {
				if("FLAG_AUTO_CANCEL".equals(this.notificationSettings[i])) {
					n.flags |= Notification.FLAG_AUTO_CANCEL;
				}
				else if("FLAG_INSISTENT".equals(this.notificationSettings[i])) {
					n.flags |= Notification.FLAG_INSISTENT;
				}
				else if("FLAG_NO_CLEAR".equals(this.notificationSettings[i])) {
					n.flags |= Notification.FLAG_NO_CLEAR;
				}
				else if("FLAG_FOREGROUND_SERVICE".equals(this.notificationSettings[i])) {
					n.flags |= Notification.FLAG_FOREGROUND_SERVICE;
				}
				else if("FLAG_ONGOING_EVENT".equals(this.notificationSettings[i])) {
					n.flags |= Notification.FLAG_ONGOING_EVENT;
				}
				else if("FLAG_ONLY_ALERT_ONCE".equals(this.notificationSettings[i])) {
					n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
				}
				else if("FLAG_SHOW_LIGHTS".equals(this.notificationSettings[i])) {
					n.flags |= Notification.FLAG_SHOW_LIGHTS;
				}
				else if("FLAG_NO_CLEAR".equals(this.notificationSettings[i])) {
					n.flags |= Notification.FLAG_NO_CLEAR;
				}
				else if("DEFAULT_VIBRATE".equals(this.notificationSettings[i])) {
		        // vibration is only used when the app holds the VIBRATE permission
		        if (packageManager.checkPermission(
		                "android.permission.VIBRATE", getPackageName()) == PackageManager.PERMISSION_GRANTED) {
		        	n.defaults |= Notification.DEFAULT_VIBRATE;
		         	
		        }
				}
				else if("DEFAULT_ALL".equals(this.notificationSettings[i])) {
					// DEFAULT_ALL sets every defaults bit, vibration included, without the
					// permission check made for DEFAULT_VIBRATE.
					n.defaults |= Notification.DEFAULT_ALL;
				}
				else if("DEFAULT_SOUND".equals(this.notificationSettings[i])) {
					n.defaults |= Notification.DEFAULT_SOUND;
				}
				else if("DEFAULT_LIGHTS".equals(this.notificationSettings[i])) {
					n.defaults |= Notification.DEFAULT_LIGHTS;
				}
			}
		}
		else {
			// Fallback used when the manifest defines no "cysato_notification_settings".
			n.flags |= Notification.FLAG_AUTO_CANCEL;
			n.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
	    // vibration is only used when the app holds the VIBRATE permission
	    if (packageManager.checkPermission(
	            "android.permission.VIBRATE", this.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
	    	n.defaults |= Notification.DEFAULT_VIBRATE;
    	
	    }
		}
	}
	
	/**
	 * Builds and posts one notification. The first Notification object only carries the icon,
	 * ticker and time into the Builder, whose result replaces it.
	 */
	private void showNotification(NotificationManager nM, CharSequence notificationText, CharSequence title, Intent resultIntent) {
		Notification notif = new Notification();
		
		// An icon of 0 means none was found, so the object's own default icon is kept.
		if(this.notificationIcon != 0) {
			notif.icon = this.notificationIcon;
		}
		notif.tickerText = notificationText;
		notif.when = System.currentTimeMillis();
		
		// With request code 0 and FLAG_UPDATE_CURRENT, every push to the same target reuses one
		// PendingIntent and overwrites its extras, such as count, with the latest values.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
		// The channel id "cysato" must match the id passed to Notification.Builder below; the app
		// title becomes the channel's visible name.
		nM.createNotificationChannel(new android.app.NotificationChannel("cysato", title, NotificationManager.IMPORTANCE_DEFAULT));
		
		// The text is wrapped in a paragraph and parsed by Html.fromHtml, so markup and entities
		// in the configured or pushed text are rendered, not shown literally.
		notif = new Notification.Builder(this, "cysato").setSmallIcon(notif.icon).setTicker(notif.tickerText).setWhen(notif.when).setContentTitle(title).setContentText(Html.fromHtml("<p>"+notificationText+"</p>")).setContentIntent(contentIntent).build();

		// Settings are applied after build() because they change the flags and defaults fields of
		// the finished Notification.
		applyNotificationSettings(notif);
		nM.notify(notificationId, notif);

	}
	
	/**
	 * Registers with GCM off the main thread. With defaultSender it registers that single id;
	 * otherwise it reads comma-separated ids from the "cysato_push_sender_ids" meta-data, given as
	 * a string resource id or a literal. It returns {error text, token}, and onPostExecute stores
	 * and broadcasts the token or broadcasts the error.
	 */
	private static void registerInBackground(final Context context, final GoogleCloudMessaging gcm, final String defaultSender) {
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... params) {
                String msg = null;
                String regId = null;
                try {
                	if(defaultSender != null) {
                		regId = gcm.register(defaultSender);
                	}
                	else {
                		String[] senderIds = null;
                		PackageManager packageManager = context.getPackageManager();

	        			ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
	        			Bundle metaData = appInfo.metaData;
	        			
	        			// If the meta-data bundle or this key is missing, the dereference below
	        			// throws, and the catch turns that into an error broadcast.
	        			Object hMetaData = metaData.get("cysato_push_sender_ids");
        	        
	        			if (Integer.class.isInstance(hMetaData)) {
	        				// Only the whole string is trimmed, so spaces after commas remain:
	        				// "123, 456" yields "123" and " 456".
	        				senderIds = context.getString(((Integer)hMetaData).intValue()).trim().split(",");
	        			} else {
	        				senderIds = hMetaData.toString().trim().split(",");
	        			}
                		regId = gcm.register(senderIds);
                	}
                } catch (Exception ex) {
                	// Any failure leaves regId null, so onPostExecute takes the error branch with
                	// this text.
                	msg = "Error :" + ex.getMessage();
                }
                return new String[] { msg, regId };
            }

            @Override
            protected void onPostExecute(String[] msg) {            	
                // msg[0] is the error text and msg[1] the token, as packed by doInBackground.
                if(msg[1] != null) {
                    // store the registration id and broadcast it to the app
                    PlayPushService.storeToken(context, msg[1]);
                    PlayPushService.saveRegistrationId(msg[1]);
                    Intent i = new Intent();
                    // setPackage limits delivery to receivers inside this app.
                    i.setPackage(context.getPackageName());
            		i.setAction(PUSH_TOKEN_ACTION);
            		i.putExtra(Intent.EXTRA_TEXT, msg[1]);
            		context.sendBroadcast(i);
                }
                else {
                    Intent i = new Intent();
                    i.setPackage(context.getPackageName());
            		i.setAction(PUSH_TOKEN_ERROR_ACTION);
            		i.putExtra(Intent.EXTRA_TEXT, msg[0]);
            		context.sendBroadcast(i);
                }
            }

        }.execute(null, null, null);
    }
		
	/**
	 * Adds an Intent flag for each configured name with addFlags, so listed flags accumulate and
	 * unknown names are ignored. A configured list without FLAG_ACTIVITY_NEW_TASK leaves that flag
	 * unset. With no list, setFlags replaces all flags with FLAG_ACTIVITY_NEW_TASK alone.
	 */
	private void applyIntentFlags(Intent resultIntent) {
		if(this.intentFlags != null) {
			for(int i = 0, ii = this.intentFlags.length; i < ii; i++) {
				if("FLAG_ACTIVITY_CLEAR_TOP".equals(this.intentFlags[i])) {
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				}
				else if("FLAG_ACTIVITY_SINGLE_TOP".equals(this.intentFlags[i])) {
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				}
				else if("FLAG_ACTIVITY_NEW_TASK".equals(this.intentFlags[i])) {
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				else if("FLAG_ACTIVITY_REORDER_TO_FRONT".equals(this.intentFlags[i])) {
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				}

				else if("FLAG_ACTIVITY_PREVIOUS_IS_TOP".equals(this.intentFlags[i])) {
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
				}

				else if("FLAG_ACTIVITY_NO_HISTORY".equals(this.intentFlags[i])) {
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				}

				else if("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET".equals(this.intentFlags[i])) {
					resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				}
				else if("FLAG_RECEIVER_REGISTERED_ONLY".equals(this.intentFlags[i])) {
					resultIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
				}
			}
		}
		else {
			// just set FLAG_ACTIVITY_NEW_TASK.
			resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
	}
	
    /**
     * Caches the token in the static field and passes it to CysatoCore and CysatoChatView; storing
     * it persistently is left to storeToken.
     */
    protected static void saveRegistrationId(String regId) {
    	PlayPushService.registrationId = regId;
    	CysatoCore.setPushToken(regId);
    	CysatoChatView.setGCMID(regId);
    }
    
    /**
     * Check whether the Google Play services APK is available
     * and the version is compatible.
     * 
     * @param context current context
     * @return true if the Google Play services APK is available.
     */
    public static boolean isPlayServicesAvailable(Context context) {
    	// Any result other than SUCCESS counts as unavailable, including results the user could
    	// resolve by updating Play services.
    	if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
    		return true;
    	}
    	return false;
    }

    // registers with the given sender ID, or with the sender ids from the manifest if it is null.
    public static boolean register(Context context, String senderID) {
        // Returns true when a token is cached or stored, or when a background registration has
        // been started. So true does not mean registration has finished; that outcome arrives
        // later as a PUSH_TOKEN_ACTION or PUSH_TOKEN_ERROR_ACTION broadcast.
        boolean registered = false;
        // requires API 8 or later.
        if(Build.VERSION.SDK_INT < 8) { 
        	Log.v(context.getPackageName() + "/" + LOG_TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
        } 
        else if (PlayPushService.registrationId != null) {
        	registered = true;
        }
        else if(PlayPushService.isPlayServicesAvailable(context)) {
        	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    		// A stored token is returned only if it was saved under the current app versionCode;
    		// otherwise this is null and a fresh registration starts.
    		String registrationId = PlayPushService.loadStoredToken(context);
            if (registrationId == null) {
                PlayPushService.registerInBackground(context, gcm, senderID);
            }
            else {
            	// Reusing a stored token sends the same broadcast as a new registration, so
            	// listeners handle both cases alike.
            	PlayPushService.saveRegistrationId(registrationId);
            	Intent i = new Intent();
            	i.setPackage(context.getPackageName());
            	i.setAction(PUSH_TOKEN_ACTION);
        		i.putExtra(Intent.EXTRA_TEXT, registrationId);
        		context.sendBroadcast(i);
            }
            registered = true;
        }
        else {
        	Log.v(context.getPackageName() + "/" + LOG_TAG, "This Android version does not have the Play Services APK installed.");
        }
        return registered;
    }

    /**
     * Same steps as register with a null sender, so the sender ids come from the manifest
     * meta-data.
     */
    public static boolean registerDefault(Context context) {
        boolean registered = false;
        // requires API 8 or later.
        if(Build.VERSION.SDK_INT < 8) { 
        	Log.v(context.getPackageName() + "/" + LOG_TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
        } 
        else if (PlayPushService.registrationId != null) {
        	registered = true;
        }
        else if(PlayPushService.isPlayServicesAvailable(context)) {
        	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
    		String registrationId = PlayPushService.loadStoredToken(context);
            if (registrationId == null) {
                PlayPushService.registerInBackground(context, gcm, null);
            }
            else {
            	PlayPushService.saveRegistrationId(registrationId);
            	Intent i = new Intent();
            	i.setPackage(context.getPackageName());
            	i.setAction(PUSH_TOKEN_ACTION);
        		i.putExtra(Intent.EXTRA_TEXT, registrationId);
        		context.sendBroadcast(i);
            }
            registered = true;
        }
        else {
        	Log.v(context.getPackageName() + "/" + LOG_TAG, "This Android version does not have the Play Services APK installed.");
        }
        return registered;
    }
    
    /**
     * Stores the token together with the versionCode it was obtained under, so loadStoredToken can
     * drop it after an app update.
     */
    private static void storeToken(Context context, String token) {
    	MessageStore m = new MessageStore(context, "");
    	m.open();
    	m.addProperty("pushtoken", token);
    	m.addProperty("appversion", String.valueOf(getAppVersion(context)));
    	m.close();
    }

    /**
     * Returns null when no token, no version or a different version is stored. For example, a
     * stored "12" against a current versionCode of 13 gives null and triggers re-registration. A
     * non-numeric stored version makes parseInt throw. Every path closes the store before
     * returning.
     */
    private static String loadStoredToken(Context context) {
    	MessageStore m = new MessageStore(context, "");
    	m.open();
    	String pushtoken = m.getProperty("pushtoken");
    	if(pushtoken == null) {
    		m.close();
    		return null;
    	}
    	else {
    		String appversion = m.getProperty("appversion");
            int currentVersion = getAppVersion(context);
            if (appversion == null || Integer.parseInt(appversion) != currentVersion) {
        		m.close();
        		return null;
            } else {
            	m.close();            	
            	return pushtoken;
            }
    	}
    }
    
    /**
     * Reads the installed versionCode; a NameNotFoundException is rethrown unchecked, so callers
     * get no error value.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }
    
    /**
     * Returns false only below API 8; otherwise true whether Play services are missing or
     * gcm.unregister() throws IOException. The cached static token and the stored token are left
     * in place.
     */
    public static boolean unregister(Context context) {
        if(Build.VERSION.SDK_INT < 8) { 
        	Log.v(context.getPackageName() + "/" + LOG_TAG, "This Android version does not support push notifications using Google Cloud Messaging.");
        	return false;
        }
        
        if(PlayPushService.isPlayServicesAvailable(context)) {
        	GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
            try {
                gcm.unregister();
            } catch (IOException e) {
            	return true;
            } // ignore any exceptions
        }
        return true;
    }
    
    ////// data loading
    
    private void loadConfiguration(Context context) {
    	// retrieve the title from the APP, we will use it by default. can be overridden by attributes.
    	this.configLoaded = true;
		// configLoaded is already true, so if this block throws, later intents on the same
		// instance skip loading and use whatever fields were set.
		try {
			PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            // The app icon and label are defaults; the meta-data keys read below can override
            // them.
            this.notificationIcon = appInfo.icon;
            this.notificationId = appInfo.labelRes;
            if(this.notificationId == 0) {
            	// With no label resource, a random id from 0 to Integer.MAX_VALUE is used:
            	// Math.random() of 0.25 gives 536870912.
            	this.notificationId = (int)Math.rint( Math.random() * ((double)Integer.MAX_VALUE));
            }
            this.title = appInfo.loadLabel(packageManager).toString();
            Object o = metaData.get("cysato_push_sender_ids");
            
            // Unlike registerInBackground, a missing sender-id key is tolerated here and leaves
            // senderIds null.
            if (o == null) {
                this.senderIds = null;
            } else if (Integer.class.isInstance(o)) {
                this.senderIds = context.getString(((Integer)o).intValue()).trim().split(",");
            } else {
                this.senderIds = o.toString().trim().split(",");
            }
            
            this.intentFlags = null;
            if(metaData.containsKey("cysato_notification_intent_flags")) {
            	o = metaData.get("cysato_notification_intent_flags");
                
                // As elsewhere, an Integer value is read as a string resource id, and any other
                // value is used through toString().
                if (Integer.class.isInstance(o)) {
                    this.intentFlags = context.getString(((Integer)o).intValue()).trim().split(",");
                } else {
                    this.intentFlags = o.toString().trim().split(",");
                }
                // Entries are trimmed because applyIntentFlags matches names with equals: "
                // FLAG_ACTIVITY_CLEAR_TOP , FLAG_ACTIVITY_NEW_TASK" becomes two exact names.
                for(int i = 0, ii = this.intentFlags.length; i < ii; i++) {
                	this.intentFlags[i] = this.intentFlags[i].trim();
                }
            }

            this.notificationSettings = null;
            if(metaData.containsKey("cysato_notification_settings")) {
            	o = metaData.get("cysato_notification_settings");                
                if (Integer.class.isInstance(o)) {
                    this.notificationSettings = context.getString(((Integer)o).intValue()).trim().split(",");
                } else {
                    this.notificationSettings = o.toString().trim().split(",");
                }
                // Trimmed for the same exact-match reason, since applyNotificationSettings
                // compares with equals.
                for(int i = 0, ii = this.notificationSettings.length; i < ii; i++) {
                	this.notificationSettings[i] = this.notificationSettings[i].trim();
                }
            }
            
            if(metaData.containsKey("cysato_notification_title")) {
                o = metaData.get("cysato_notification_title");
                
                if (Integer.class.isInstance(o)) {
                    this.title = context.getString(((Integer)o).intValue());
                } else {
                    this.title = o.toString().trim();
                }
            }

            if(metaData.containsKey("cysato_notification_text")) {
                o = metaData.get("cysato_notification_text");
                
                if (Integer.class.isInstance(o)) {
                    this.text = context.getString(((Integer)o).intValue());
                } else {
                    this.text = o.toString().trim();
                }
            }
            if(metaData.containsKey("cysato_notification_text_single")) {
                o = metaData.get("cysato_notification_text_single");
                
                if (Integer.class.isInstance(o)) {
                    this.singleText = context.getString(((Integer)o).intValue());
                } else {
                    this.singleText = o.toString().trim();
                }
            }

            if(metaData.containsKey("cysato_notification_icon")) {
                // Bundle.getInt returns 0 when the value is not an int, which makes
                // showNotification keep the default icon.
                this.notificationIcon = metaData.getInt("cysato_notification_icon");
            }
            
            if(metaData.containsKey("cysato_notification_target")) {
                o = metaData.get("cysato_notification_target");
                
                if (Integer.class.isInstance(o)) {
                    // Class.forName throws for an unknown class name; the catch below reports it
                    // as a configuration error.
                    this.notificationTarget = Class.forName(context.getString(((Integer)o).intValue()));
                } else {
                    this.notificationTarget = Class.forName(o.toString().trim());
                }
            }
            else {
            	this.notificationTarget = SessionRestoreActivity.class;            	
            }
            
        } catch (Exception e) {
        	// Any failure, such as a missing meta-data bundle or an unknown target class, is
        	// rethrown with the cause message and stack trace in its text.
        	StringWriter sw = new StringWriter(512);
			PrintWriter pw = new PrintWriter(sw);
			pw.write(e.getMessage());
			pw.write("\n");
			e.printStackTrace(pw);
			throw new RuntimeException("Unable to load push notification configuration data ["+sw.toString()+"]: please make sure all the required attributes are defined in AndroidManifest.xml.", e);
        }
    }

	@Override
	protected void onHandleIntent(Intent intent) {
    	if(!this.configLoaded) {
    		// The service itself serves as the Context for reading its own package meta-data.
    		this.loadConfiguration(this);
    	}
	    // Intents lacking either extra post no notification but still fall through to release the
	    // wake lock.
	    if (intent.hasExtra("count") && intent.hasExtra("message")) { 
	    	String message = intent.getStringExtra("message");
	        // The count arrives as a string extra; a non-numeric value throws
	        // NumberFormatException.
	        int receiveCount = Integer.parseInt(intent.getStringExtra("count"));

	        Intent resultIntent = new Intent(this, this.notificationTarget);
	        // Forwarded as an int extra so the target activity can read the pushed count.
	        resultIntent.putExtra("count", receiveCount);
	        applyIntentFlags(resultIntent);
	        
	        RemoteConnection.broadcastReconnect(this);
	        
	        String notString = message;
	        // With text "You have {{count}} messages" and a count of 3, the notification reads
	        // "You have 3 messages"; a null text keeps the pushed message.
	        if(text != null && !"{{passthrough}}".equals(text)) {
	        	notString = text.replace("{{count}}", String.valueOf(receiveCount));
	        }
	        if(receiveCount == 1 && singleText != null)  {
	        	// Count 1 with singleText set: the pushed message is shown if text is
	        	// "{{passthrough}}", otherwise singleText, which overrides the template.
	        	notString = "{{passthrough}}".equals(text) ? message : singleText;
	        }
			NotificationManager nM = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
			
			showNotification(nM, notString, title, resultIntent);
	    }
	    // Releases the wake lock that WakeLockReceiver.startWakefulService acquired for this
	    // intent, identified by the id extra it added.
	    WakeLockReceiver.completeWakefulIntent(intent);
	} 
}
