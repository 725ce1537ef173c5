package co.quadano.sdk.pojo;

/**
 * One app's entry in Update.appUsage. Nothing reads its fields.
 */
public class AppUsage {
}
