package co.quadano.shellnetapplication;

/**
 * Action strings must match between the senders (the Firebase services) and MainActivity's intent
 * filters.
 */
public class AppConstants {

    // global topic to receive app wide push notifications
    public static final String TOPIC_GLOBAL = "global";

    // broadcast receiver intent filters
    public static final String ACTION_REGISTRATION_COMPLETE = "registrationComplete";
    public static final String ACTION_PUSH_NOTIFICATION = "pushNotification";

    // id to handle the notification in the notification tray
    public static final int NOTIFICATION_ID_SMALL = 100;
    /**
     * Two ids let a small and a big notification coexist. A new notification with the same id
     * replaces the earlier one.
     */
    public static final int NOTIFICATION_ID_BIG = 101;

    /**
     * Written by MyFirebaseInstanceIDService and read by MainActivity, so both must use this name.
     */
    public static final String PREFS_NAME = "ah_firebase";
}
