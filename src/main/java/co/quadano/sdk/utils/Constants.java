package co.quadano.sdk.utils;

/**
 * Shared flags, and the keys under which values are kept in the default SharedPreferences.
 */
public class Constants {
    /**
     * True when the display language is Chinese; set by the host activity.
     */
    public static boolean isChines = false;

    /**
     * This build runs sessions over the VPN (SessionVpnDataBased).
     */
    public static final boolean IS_VPN_APP = true;

    /**
     * The Play public key that purchase signatures are checked against.
     */
    public static final String base64EncodedGooglePlayKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAt2YOLmTse9P4IXBZ+072M09i4zbfoqEB9lEBA8ECm4J3s/rApTYwI8rsEuCM8raJoo3oowd9WQlZczHwhk0qutuisAcQ5TQMxk66JZsx9YnYjcppWx7vWeuy6DvgUHRJsXcyqZk/qkZLO4caTm/GbkBu++U14LIckAWM5cBqS/fgMSYMYQ+oyFXDyeEMPI0MGBVo/Ey+VvWIgsGPiyFabuklCisRpLXCu6lHZd7jYocXjDBDLg+2C6iscVtJUVT0ZSv0MYaUVF4/4v6LhIQzWX72U+JWZ7xND7/xX4/7qmwUYYJl0hF/5fQMJpkfqJlTWyLiGgMf2x4B2arxXmgu+QIDAQAB";

    // Preference keys. The phone number and id token of the Firebase sign-in are kept apart from
    // "phone", "token" and "jwt_token", which hold the server's own values.
    public static final String FIREBASE_AUTH_PHONE = "firebase_auth_phone";
    public static final String FIREBASE_AUTH_TOKEN = "firebase_auth_token";
    /** "data" or "time". */
    public static final String SESSION_TYPE = "session_type";
    /** How many session kinds the server offers, 1 or 2. */
    public static final String SESSION_COUNT = "session_count";
    /** The session kind shown first, "data" or "time". */
    public static final String SESSION_FIRST = "session_first";
    /** The data dial in MB: start, step and end. */
    public static final String DATA_BASE_VALUE = "data_base_value";
    public static final String DATA_INCREMENT = "data_increment";
    public static final String DATA_END_VALUE = "data_end_value";
    /** The time dial in minutes: start, step and end. */
    public static final String TIME_BASE_VALUE = "time_base_value";
    public static final String TIME_INCREMENT = "time_increment";
    public static final String TIME_END_VALUE = "time_end_value";
    public static final String APP_UPDATE_REQUIRED = "app_update_required";
}
