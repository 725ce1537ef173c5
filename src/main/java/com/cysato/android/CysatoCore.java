/*
 * Runs a chat screen as a ListActivity: it reads its settings from the launching Intent, builds or
 * inflates its layout, and opens a RemoteConnection whose callbacks in sessionListener post codes
 * to uiHandler, so connection events reach the views on the handler's thread. Message rows come
 * from a Cursor loaded on a single-thread executor and are bound by MessageAdapter, which renders
 * text, image and audio entries and drives downloads, thumbnails and playback. Attachments go
 * through dialogs built in onCreateDialog, either to outside camera or picker activities whose
 * results come back through onActivityResult, or to RecordDialog, which records and sends audio. A
 * status banner is animated by ExpandAnimation and timed by handler messages, and a dropped
 * connection is retried every 30 seconds while the activity is not stopped. On a configuration
 * change the connection, media player, recorder and recording state pass to the new instance
 * through onRetainNonConfigurationInstance.
 */
package com.cysato.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.cysato.android.icons.AttachmentIcon;
import com.cysato.android.icons.AudioIcon;
import com.cysato.android.icons.DisconnectedIcon;
import com.cysato.android.icons.OfflineIcon;
import com.cysato.android.icons.OnlineIcon;
import com.cysato.android.icons.RecordIcon;

/**
 * Core Chat Activity.
 */
public class CysatoCore extends ListActivity implements LoaderManager.LoaderCallbacks, View.OnClickListener {

  /**
   * Builds the reporter from the given context and identity strings and calls its run method once,
   * on the calling thread. It then registers the same object as the default handler, which
   * receives uncaught exceptions from any thread that has no handler of its own.
   */
  public static void installCrashHandler(Context applicationContext, String key, String name, String email) {
    CrashReporter cr = new CrashReporter(applicationContext,key,name,email);
    cr.run();
    Thread.setDefaultUncaughtExceptionHandler(cr);
  }

  /**
   * Custom layout ID for a message row.
   */
  public static final String MESSAGE_LAYOUT_KEY = "com.cysato.android.KEY_MESSAGE_LAYOUT";
  /**
   * Custom label for the attachment drawable
   */
  public static final String ATTACHMENT_LABEL_KEY = "com.cysato.android.KEY_ATTACHMENT_LABEL";
  /**
   * Custom drawable for the attachment button
   */
  public static final String ATTACHMENT_DRAWABLE_KEY = "com.cysato.android.KEY_ATTACHMENT_DRAWABLE";
  /**
   * Custom drawable for the 'online' status
   */
  public static final String ONLINE_DRAWABLE_KEY = "com.cysato.android.KEY_ONLINE_DRAWABLE";
  /**
   * Custom drawable for the 'offline' status
   */
  public static final String OFFLINE_DRAWABLE_KEY = "com.cysato.android.KEY_OFFLINE_DRAWABLE";
  /**
   * Custom drawable for the 'record' button
   */
  public static final String RECORD_DRAWABLE_KEY = "com.cysato.android.KEY_RECORD_DRAWABLE";
  /**
   * Custom drawable for the 'play audio' indicator
   */
  public static final String AUDIO_DRAWABLE_KEY = "com.cysato.android.KEY_AUDIO_DRAWABLE";
  /**
   * Custom drawable for the 'not connected' status
   */
  public static final String DISCONNECTED_DRAWABLE_KEY = "com.cysato.android.KEY_DISCONNECTED_DRAWABLE";
  /**
   * Sets the input field to get focus.
   */
  public static final String INPUT_FOCUS_KEY = "com.cysato.android.KEY_INPUT_FOCUS";
  /**
   * Show the timestamps consistently for each message? (Default = only as needed)
   */
  public static final String SHOW_TIMESTAMPS_KEY = "com.cysato.android.KEY_SHOW_TIMESTAMPS";
  /**
   * These are the values compared against the SHOW_TIMESTAMPS_KEY extra in onCreate. ALWAYS sets
   * showTimestamps and NEVER sets hideTimestamps. Any other string, or no extra at all, leaves
   * both false, and getView then shows timestamps by its as-needed rules.
   */
  public static final String ALWAYS_VALUE = "ALWAYS";
  public static final String NEVER_VALUE = "NEVER";
  /**
   * Disable the camera/gallery picture picker?
   */
  public static final String DISABLE_SEND_PICTURE_KEY = "com.cysato.android.KEY_DISABLE_SEND_PICTURE";
    /**
     * Disable the microphone/audio recording message picker?
     */
    public static final String DISABLE_SEND_AUDIO_KEY = "com.cysato.android.KEY_DISABLE_SEND_AUDIO";
    /**
     * A String[] of doc tags
     */
    public static final String TAGS_KEY = "com.cysato.android.KEY_TAGS";
    /**
     * A String[] of user tags
     */
    public static final String USERTAGS_KEY = "com.cysato.android.KEY_USERTAGS";

  private static final int VIEW_TYPE_TEXT = 1;
  private static final int VIEW_TYPE_IMAGE = 2;
  private static final int VIEW_TYPE_AUDIO = 3;

  // for debugging
  private static final String TAG = "com.cysato.android.CysatoCore";

  // constants
  private static final long DELAY_SHORT_MS = 5000L;
  private static final long DELAY_LONG_MS = 10000L;
  /**
   * Half a second serves two purposes: it is the interval between MSG_PLAYBACK_TICK messages while
   * recording or playing, and it is the length of the banner's expand animation.
   */
  private static final long HALF_SECOND_MS = 500L;
  private static final long ONE_SECOND_MS = 1000L;
    /**
     * 18 h × 60 × 60 × 1000 = 64,800,000 ms. In getView, a row created longer ago than this always
     * shows its timestamp, unless it is followed by a row from the same sender.
     */
    private static final long RECENT_WINDOW_MS = 18 * 60 * 60 * 1000L;
    /**
     * 15 × 60 × 1000 = 900,000 ms. A row created more than this after the previous row shows its
     * timestamp. Example: previous row at 10:00 and this row at 10:20 gives a 20-minute gap, which
     * is over the limit, so the timestamp is shown.
     */
    private static final long GROUP_GAP_MS = 15 * 60 * 1000L;

  public static final String VERSION = "2.5.0";

  // activity request codes
  private static final int REQUEST_CAMERA = 1;
  /**
   * Request codes are stored in each AttachmentOption, passed to startActivityForResult, and
   * routed back by onActivityResult: camera results are read from the saved capture file and
   * gallery results from the returned data URI.
   */
  private static final int REQUEST_GALLERY = 2;

  // view IDs for the default layouts
  private static final int ID_SEND = 100;
  /**
   * These fixed ids are given to the views that buildDefaultLayout and createMessageItemView
   * create. When a custom window or row layout is supplied, onCreate replaces them with ids looked
   * up by resource name, so the rest of the code always goes through the instance id fields.
   */
  private static final int ID_INPUT_BAR = 101;
  private static final int ID_MESSAGING = 102;
  private static final int ID_STATUS_ICON = 103;
  private static final int ID_TITLE_BAR = 104;
  private static final int ID_GET_CONTENT = 105;
  private static final int ID_SEPARATOR = 106;
  private static final int ID_INPUT = 107;
  private static final int ID_CONTENT = 108;
  private static final int ID_TIMESTAMP = 109;
  private static final int ID_THUMB = 110;
  private static final int ID_PROGRESS = 111;
  private static final int ID_GO = 112;
  private static final int ID_THUMB_TIMESTAMP = 113;
  private static final int ID_DETAIL = 114;

  // Chat parameters for when launched directly
  /**
   * The name of this app instance of Cysato!
   */
  public static final String APPID_KEY = "com.cysato.android.KEY_APPID";
  /**
   * Custom message to display when the operator is not available.
   */
  public static final String NOTICE_AWAY_KEY = "com.cysato.android.KEY_NOTICE_AWAY";

  // menu codes
  private static final int MENU_GROUP = 0;
  /**
   * In onOptionsItemSelected, an item id at or above MENU_PICTURE becomes attachment index id
   * minus MENU_PICTURE. For example, MENU_VOICE (5) becomes index 1, which showAttachmentDialog
   * then resolves by its label.
   */
  private static final int MENU_TITLE = 1;
  private static final int MENU_ATTACH = 2;
  private static final int MENU_RECORD = 3;
  private static final int MENU_PICTURE = 4;
  private static final int MENU_VOICE = 5;

  // UI handler message codes
  private static final int MSG_CONNECTED = 1;
  /**
   * These are the what-codes sent to uiHandler. sessionListener and the activity's own timers post
   * them, and handleMessage acts on each code in one switch. Codes without a case fall through to
   * the default branch and do nothing.
   */
  private static final int MSG_DISCONNECTED = 2;
  private static final int MSG_RECONNECT = 3;
  private static final int MSG_RELOAD = 4;
  private static final int MSG_PAUSED = 5;
  private static final int MSG_OPERATOR_ONLINE = 6;
  private static final int MSG_OPERATOR_OFFLINE = 7;
  private static final int MSG_OPEN_URL = 8;
  private static final int MSG_LAUNCH_URL = 9;
  private static final int MSG_CONNECT_ERROR = 10;
  private static final int MSG_HIDE_STATUS = 11;
  private static final int MSG_SHOW_STATUS = 12;
  private static final int MSG_STATUS_SETTLED = 13;
  private static final int MSG_COLLAPSE_STATUS = 14;
  private static final int MSG_UNAVAILABLE = 15;
  private static final int MSG_DISABLED = 16;
  private static final int MSG_PEER_ERROR = 17;
  private static final int MSG_PEER_ONLINE = 18;
  private static final int MSG_PEER_OFFLINE = 19;
  private static final int MSG_SUPPRESS_STATUS = 20;
  private static final int MSG_UPLOAD_PROGRESS = 21;
  private static final int MSG_DOWNLOAD_PROGRESS = 22;
  private static final int MSG_POLL_TRANSFERS = 23;
  private static final int MSG_REFRESH_LIST = 24;
  private static final int MSG_GOODBYE = 25;
  private static final int MSG_FINISH = 26;
  private static final int MSG_STATUS_RESIZED = 27;
  private static final int MSG_STOPPED = 28;
  private static final int MSG_RECORD_TIMEOUT = 29;
  private static final int MSG_PLAYBACK_TICK = 30;
  private static final int MSG_AUTH_ERROR = 31;
  private static final int MSG_TYPEAHEAD = 32;
  private static final int MSG_MESSAGE_RECEIVED = 33;
  private static final int MSG_MESSAGE_UPDATED = 34;
  private static final int MSG_SESSION_READY = 35;
  private static final int MSG_RECONNECT_NOTIFICATION = 36;
  private static final int MSG_STATUS_RESET = 37;
  private static final int MSG_SCROLL_TO_END = 38;
  private static final int MSG_CURSOR_LOADED = 39;
  private static final int MSG_FOCUS_INPUT = 40;
  private static final int MSG_SCROLL_AFTER_LOAD = 41;
  private static final int MSG_TYPING = 42;

  // dialog IDs
  private static final int DIALOG_ATTACHMENT = 1;
  /**
   * These dialog ids go to showDialog and are built in onCreateDialog. The framework keeps a built
   * dialog per id until removeDialog is called. The record dialog is always removed on close, so
   * each showing creates a fresh RecordDialog.
   */
  private static final int DIALOG_PICTURE = 2;
  private static final int DIALOG_VOICE = 3;
  private static final int DIALOG_RECORD = 4;

  /**
   * These keys name Intent extras read in onCreate. Most of the identity values (name, email,
   * phone, location, context and similar) are copied into the userInfo JSON that the connection
   * reads through getUserData.
   */
  public static final String TITLE_KEY = "com.cysato.android.KEY_TITLE";
  public static final String NOTICE_PRESENT_KEY = "com.cysato.android.KEY_NOTICE_PRESENT";
  public static final String DEVICEID_KEY = "com.cysato.android.KEY_DEVICEID";
  /**
   * This holds the same string as DEVICEID_KEY, so both constants address the same extra.
   */
  public static final String USERID_KEY = "com.cysato.android.KEY_DEVICEID";
  public static final String NAME_KEY = "com.cysato.android.KEY_NAME";
  public static final String LOCATION_KEY = "com.cysato.android.KEY_LOCATION";
  public static final String GEOLOCATION_KEY = "com.cysato.android.KEY_GEOLOCATION";
  public static final String LATITUDE_KEY = "com.cysato.android.KEY_LATITUDE";
  public static final String LONGITUDE_KEY = "com.cysato.android.KEY_LONGITUDE";
  public static final String CONTEXT_KEY = "com.cysato.android.KEY_CONTEXT";
  public static final String EMAIL_KEY = "com.cysato.android.KEY_EMAIL";
  public static final String PHONE_KEY = "com.cysato.android.KEY_PHONE";
  public static final String CUSTOM_DATA_KEY = "com.cysato.android.KEY_CUSTOM_DATA";
  public static final String PERMISSION_KEY = "com.cysato.android.KEY_PERMISSION";
  public static final String PEER_KEY = "com.cysato.android.KEY_PEER";
  public static final String PEER_PERMISSION_KEY = "com.cysato.android.KEY_PEER_PERMISSION";
  public static final String RECEIVE_ONLY_KEY = "com.cysato.android.KEY_RECEIVE_ONLY";
  public static final String GROUP_KEY = "com.cysato.android.KEY_GROUP";
  public static final String HIDE_AVAILABILITY_KEY = "com.cysato.android.KEY_HIDE_AVAILABILITY";

  /**
   * This is the loader id that onLoaderReset and onCursorLoaded act on. Callbacks for any other id
   * are ignored.
   */
  public static final int PLACEHOLDER_ID = 1;
  /**
   * In onCreate, a push token passed with this extra is preferred over the static pushToken.
   */
  public static final String PUSH_TOKEN_KEY = "com.cysato.android.KEY_PUSH_TOKEN";
  /**
   * Host environment
   */
  public static final String HOSTENV_KEY = "com.cysato.android.KEY_HOSTENV";
  /**
   * Layout ID for the Activity.
   */
  public static final String WINDOW_LAYOUT_KEY = "com.cysato.android.KEY_WINDOW_LAYOUT";
  /**
   * These are the state sets given to stateDrawable. loadDrawables maps the empty set to the
   * disconnected icon, OFFLINE_STATE to the offline icon and ONLINE_STATE to the online icon. The
   * numbers are matched only against those registered sets.
   */
  private static final int[] EMPTY_STATE = new int[] { };
  private static final int[] ONLINE_STATE = new int[] { 2 };
  private static final int[] OFFLINE_STATE = new int[] { 3 };
  /**
   * This static token is shared by every instance and set through setPushToken. onCreate copies it
   * into userInfo when the Intent carries no token of its own.
   */
  private static String pushToken = null;

  /**
   * These ids locate the views. They are either the fixed ID_ constants (default layout) or the
   * results of getIdentifier by resource name (custom layout). A zero from getIdentifier means the
   * layout has no such view, and onCreate then leaves the matching field null.
   */
  private int sendId;
  private int inputBarId;
  private int messagingId;
  private int statusIconId;
  private int titleBarId;
  private int getContentId;
  private int separatorId;
  private int inputId;
  private int contentId;
  private int timestampId;
  private int thumbId;
  private int progressId;
  private int goId;
  private int thumbTimestampId;
  private int detailId;

  // Used to establish the socket connection
  private RemoteConnection chatSession;

  // UI elements that may be re-mapped
  private Button sendButton;
  private EditText inputField;
  private ListView messageList;
  /**
   * Layout elements that may be conditionally enabled.
   */
  private TextView statusText;
  /**
   * Backing for the attachment dialog box.
   */
  private ArrayAdapter<String> attachmentAdapter;
  /**
   * Adapter for the picture source dialog.
   */
  private ArrayAdapter<AttachmentOption> pictureAdapter;
  /**
   * Adapter for the voice message dialog.
   */
  private ArrayAdapter<AttachmentOption> voiceAdapter;
  /**
   * Configuration for the picture dialog
   */
  private ArrayList<AttachmentOption> pictureOptions;
  /**
   * Configuration for the voice recording dialog
   */
  private ArrayList<AttachmentOption> voiceOptions;
  /**
   * Progress of the running transfers, by request ID.
   */
  private HashMap<String, RemoteConnection.TransferProgress> downloadProgress;
  /**
   * Last seen transferred byte count, by request ID.
   */
  private HashMap<String, Long> downloadSizes;
  /**
   * A simple thumbnail cache.
   */
  private BitmapLruCache<Long, Bitmap> bitmapCache;
  /**
   * Is the typeahead feature enabled? (Optimization: don't send packets for no good reason)
   */
  private boolean typeaheadEnabled;
  /**
   * A broadcast receiver for reconnect notifications.
   */
  private BroadcastReceiver reconnectReceiver;
  /**
   * Did we actually get a message set?
   */
  private boolean resultSet;

  // UI Drawables
  private Drawable onlineDrawable;
  /**
   * loadDrawables fills these drawables from built-in bitmaps, or from resource ids passed as
   * extras, before any layout is built.
   */
  private Drawable offlineDrawable;
  private Drawable disconnectedDrawable;
  private Drawable attachmentDrawable;
  private Drawable audioDrawable;
  private Drawable recordDrawable;

  /**
   * This is true while a reconnect attempt is scheduled or running. inputWatcher checks it so that
   * typing does not start a second connection while a retry is pending.
   */
  private boolean connecting;
  /**
   * Set by our #onRetainNonConfigurationInstance call
   */
  private boolean retained;
  /**
   * Set in onStop and cleared in onStart and onCreate. While it is set, MSG_DISCONNECTED and
   * MSG_RECONNECT schedule no new connection attempts.
   */
  private boolean stopped;

  /**
   * Set through MSG_SUPPRESS_STATUS after a silent reconnect. In peer mode, the next MSG_CONNECTED
   * skips its connected banner and clears the flag, so only that one banner is suppressed.
   */
  private boolean suppressStatus;

  /**
   * -1 means no recording is running. Any other value is the wall-clock start time in ms, which
   * updateTimer subtracts from the current time to show the elapsed length.
   */
  private long recordStartTime;
  /**
   * Peer enabled for this session.
   */
  private String peerId;
  /**
   * Read access permission for this session.
   */
  private String peerPermission;
  /**
   * These are given back to the connection through getPermission, getPeerPermission and getPeerId.
   * All three are reset to null in onCreate before the extras are read.
   */
  private String permission;
  /**
   * title is shown while the operator is online, and titleAway, when set, while the operator is
   * offline. Both may be replaced by server settings in loadSessionInfo.
   */
  private String title;
  private String titleAway;
  /**
   * Override for the user-label in the log.
   */
  private String userLabel;
  /**
   * Message to display when an operator is not available.
   */
  private String awayNotice;
  /**
   * Message to display when an operator is available.
   */
  private String presentNotice;
  /**
   * Connection error messages.
   */
  private String connectErrorNotice;
  /**
   * These notices fill the status banner through MSG_SHOW_STATUS. That case parses them with
   * Html.fromHtml, so markup in a notice is rendered, not shown literally.
   */
  private String authErrorNotice;
  private String unavailableNotice;
  private String disabledNotice;
  private String connectingNotice;
  private String userErrorNotice;
  private String connectedNotice;
  /**
   * The %s is replaced by the peer's name after htmlText escaping. Example: a peer named "A&B"
   * gives "A&amp;B is available.", which the banner renders as A&B is available.
   */
  private String availableFormat;
  private String unavailableFormat;

  /**
   * These views exist only in the default layout without an action bar, or when a custom layout
   * supplies them. They may be null, so each use checks them first.
   */
  private ImageView statusIcon;
  private TextView titleText;
  private ImageButton attachButton;
  private RelativeLayout inputBar;
  private View separatorView;

  /**
   * This holds the record dialog while it exists. The timeout, tick and stop paths check it to
   * decide whether to update the dialog or to act on the recorder and player directly.
   */
  private RecordDialog recordDialog;

  /**
   * The color is taken by value type. A literal color uses tv.data directly, a reference is
   * resolved as a single color, and a string-typed value is resolved as a ColorStateList through
   * its resource id. Any other type leaves the text color unchanged.
   */
  private void applyTextColor(TypedValue tv, TextView tb) {
    if (isColorValue(tv)) tb.setTextColor(tv.data);
    else if (tv.type == TypedValue.TYPE_REFERENCE) tb.setTextColor(getResources().getColor(tv.resourceId));
    else if (tv.type == TypedValue.TYPE_STRING) tb.setTextColor(getResources().getColorStateList(tv.resourceId));
  }

  /**
   * The current playback listener.
   */
  private PlaybackListener playbackListener;

  /**
   * String.valueOf turns a null into the four letters "null" before escaping, so a missing name is
   * shown as that word. Example: "a<b" becomes "a&lt;b".
   */
  private static String htmlText(String s) {
    return TextUtils.htmlEncode(String.valueOf(s));
  }

  /**
   * Returns "" for null or empty input, and otherwise changes only the first character. Example:
   * "acme" becomes "Acme", while "ACME" is returned unchanged.
   */
  private static String capitalize(String s) {
    if (s == null || s.length() == 0) return "";
    char s0 = s.charAt(0);
    return Character.isUpperCase(s0) ? s : (Character.toUpperCase(s0) + s.substring(1));
  }
  /**
   * Computed once, when the class loads. If the model string already starts with the manufacturer,
   * the model alone is used; otherwise the two are joined. Example: manufacturer "acme" with model
   * "X1" gives "Acme X1", and model "acme X1" gives "Acme X1".
   */
  private static String deviceModelName;
  static {
    String manufacturer = Build.MANUFACTURER;
    String model = Build.MODEL;
    if (model.startsWith(manufacturer)) deviceModelName = capitalize(model);
    else deviceModelName = capitalize(manufacturer) + " " + model;
  }
  public static String getDeviceModel() { return deviceModelName; }

    /**
     * msg.obj is the {id, progress} pair packed by sessionListener. The progress object and a
     * snapshot of its byte count are stored, then any pending poll is removed before a new one is
     * queued 10 ms out, so a burst of callbacks leads to a single pollDownloads run.
     */
    private void onDownloadProgress(Object o) {
        Object[] a = (Object[])o;
        String id = a[0].toString();
        RemoteConnection.TransferProgress progress = (RemoteConnection.TransferProgress)a[1];
        downloadProgress.put(id, progress);
        downloadSizes.put(id, progress.getBytesTransferred());
        uiHandler.removeMessages(MSG_POLL_TRANSFERS);
        uiHandler.sendEmptyMessageDelayed(MSG_POLL_TRANSFERS, 10L);
        if (cursorAdapter != null) cursorAdapter.notifyDataSetChanged();
    }

    /**
     * Values resolved from the current theme:
     * 0: title bar background, 1: title bar foreground, 2: primary text color,
     * 3: secondary text color, 4: foreground color, 5: title text appearance.
     */
      private TypedValue[] themeValues;

    /**
     * Set the push token explicitly instead of through configuration.
     */
  static void setPushToken(String s) { pushToken = s; }

  /**
   * Check whether the value is a literal color.
   */
  private boolean isColorValue(TypedValue tv) {
    // True for each of the five TypedValue color encodings (the first color type, ARGB4, ARGB8,
    // RGB4 and RGB8), meaning the value holds the color itself rather than pointing to a resource.
    return tv.type == TypedValue.TYPE_FIRST_COLOR_INT || tv.type == TypedValue.TYPE_INT_COLOR_ARGB4 || tv.type == TypedValue.TYPE_INT_COLOR_ARGB8 || tv.type == TypedValue.TYPE_INT_COLOR_RGB4 || tv.type == TypedValue.TYPE_INT_COLOR_RGB8;
  }
  /**
   * Format the duration as a string.
   */
  private static String formatDuration(long ms, boolean showMS) {
    // Builds [-][HH:]MM:SS[.mmm]. A negative value gets a leading minus and is then formatted as
    // its magnitude, and the hours part appears only when it is non-zero. Example: 3,725,500 ms
    // gives hours 1 → "01:", minutes 125,500 / 60,000 = 2 → "02", seconds 5,500 / 1,000 = 5 →
    // "05", and with showMS the remainder 500 → "01:02:05.500".
    StringBuilder out = new StringBuilder(12);
    if (ms < 0L) {
      out.append('-');
      ms = Math.abs(ms);
    }
    long hours = ms / (60 * 60 * 1000L);
    if (hours > 0) {
      // Prefixing "0" and dropping the first character when the result is longer than 2 pads
      // single digits: 5 gives "05" and 12 gives "012", which becomes "12". From 100 hours on, all
      // the digits are kept ("0100" becomes "100").
      String hourStr = "0" + hours;
      out.append(hourStr.length() > 2 ? hourStr.substring(1) : hourStr);
      out.append(":");
    }
    String minStr = "0" + (ms % (60 * 60 * 1000L) / (60 * 1000L));
    out.append(minStr.substring(minStr.length() - 2));
    out.append(":");
    String secStr = "0" + (ms % (60 * 1000L) / 1000L);
    out.append(secStr.substring(secStr.length() - 2));
    if (showMS) {
      out.append(".");
      String msStr = "00" + (ms % 1000L);
      out.append(msStr.substring(msStr.length() - 3));
    }
    return out.toString();
  }
  /**
   * Update the upload fraction
   */
  private void updateTransfer(Object o) {
    // Handles upload progress with the same steps used for downloads. Both kinds share
    // downloadProgress and downloadSizes, keyed by request id, which getView looks up by the row's
    // rid to draw its progress bar.
    Object[] a = (Object[])o;
    String id = a[0].toString();
    RemoteConnection.TransferProgress progress = (RemoteConnection.TransferProgress)a[1];
    downloadProgress.put(id, progress);
    downloadSizes.put(id, progress.getBytesTransferred());
    uiHandler.removeMessages(MSG_POLL_TRANSFERS);
    uiHandler.sendEmptyMessageDelayed(MSG_POLL_TRANSFERS, 10L);
    if (cursorAdapter != null) cursorAdapter.notifyDataSetChanged();
  }

  /**
   * Callbacks from the chat connection, forwarded onto the UI thread.
   */
  private RemoteConnection.CysatoRemoteHost sessionListener = new RemoteConnection.CysatoRemoteHost() {

    // Each callback here forwards to uiHandler with a 1 ms delay instead of touching views. The
    // handler was created on the activity's thread, so the matching case runs there whatever
    // thread the connection calls from.
    @Override
    public void onMessagesChanged() { uiHandler.sendEmptyMessageDelayed(MSG_RELOAD, 1L); }

    @Override
    public void onDisconnected(int code, String reason, boolean toast) { uiHandler.sendEmptyMessageDelayed(MSG_DISCONNECTED, 1L); }

    // Besides reloading the list, the message is passed to notifyMessageReceived, which marks the
    // activity result and queues handleTitleUpdate.
    @Override
    public void onMessage(CysatoMessage message) {
      uiHandler.sendEmptyMessageDelayed(MSG_RELOAD, 1L);
      notifyMessageReceived(message);
    }

    // A non-null error is reported as a connect error (the handler does not read the attached
    // exception), and a null error is reported as an authentication error. Both paths schedule a
    // reconnect in 30 s.
    @Override
    public void onError(Exception error) {
      if (error != null) {
        Message m = Message.obtain();
        m.what = MSG_CONNECT_ERROR;
        m.obj = error;
        uiHandler.sendMessageDelayed(m, 1L);
      } else uiHandler.sendEmptyMessageDelayed(MSG_AUTH_ERROR, 1L);
    }

    @Override
    public void onAcknowledged(String s) { }

    // The {requestId, progress} array order must match what updateTransfer unpacks: index 0 is the
    // id and index 1 is the progress.
    @Override
    public void onUploadProgress(String requestId, RemoteConnection.TransferProgress progress) {
      Message m = Message.obtain();
      m.what = MSG_UPLOAD_PROGRESS;
      m.obj = new Object[] { requestId, progress };
      uiHandler.sendMessageDelayed(m, 1L);
    }

    // The {session, user} pair is attached to the message, but the MSG_CONNECTED case does not
    // read it.
    @Override
    public void onConnected(String session, String user) {
      Message m = Message.obtain();
      m.what = MSG_CONNECTED;
      m.obj = new String[] { session, user };
      uiHandler.sendMessageDelayed(m, 1L);
    }

    @Override
    public void onTyping(boolean isTyping, String label) {
      Message m = Message.obtain();
      m.what = MSG_TYPING;
      m.obj = new Object[] { isTyping, label };
      uiHandler.sendMessageDelayed(m, 1L);
    }

    // The connection has ended the chat, so the handler shows a goodbye banner and finishes the
    // activity 3 s later.
    @Override
    public void onDone() { uiHandler.sendEmptyMessageDelayed(MSG_GOODBYE, 1L); }

    @Override
    public void onConnectError(int code, String reason, boolean toast) { uiHandler.sendEmptyMessageDelayed(MSG_CONNECT_ERROR, 1L); }

    // Reloads the list, and separately passes the updated message to the onMessageShown hook on
    // the handler's thread.
    @Override
    public void onMessageUpdated(CysatoMessage message) {
      uiHandler.sendEmptyMessageDelayed(MSG_RELOAD, 1L);
      Message m = Message.obtain();
      m.what = MSG_MESSAGE_UPDATED;
      m.obj = message;
      uiHandler.sendMessageDelayed(m, 1L);
    }

    // The typeahead text reaches subclasses through onTypeaheadResult.
    @Override
    public void onTypeahead(String text) {
      Message m = Message.obtain();
      m.what = MSG_TYPEAHEAD;
      m.obj = text;
      uiHandler.sendMessageDelayed(m, 1L);
    }

    @Override
    public void onDownloadProgress(String id, RemoteConnection.TransferProgress progress) {
      Message m = Message.obtain();
      m.what = MSG_DOWNLOAD_PROGRESS;
      m.obj = new Object[] { id, progress };
      uiHandler.sendMessageDelayed(m, 1L);
    }

    /**
     * Triggered when a peer becomes available in peer-to-peer mode.
     */
    @Override
    public void onVisible(String userId, String name) {
      // The pair is {userId, name}. MSG_PEER_ONLINE compares index 0 with peerId and puts index 1
      // into the availability text.
      Message m = Message.obtain();
      m.what = MSG_PEER_ONLINE;
      m.obj = new String[] { userId, name };
      uiHandler.sendMessageDelayed(m, 1L);
    }

    // Returns the fields set in onCreate from the Intent.
    @Override
    public String getPermission() { return permission; }

    @Override
    public void onOpenUrl(String url) {
      Message m = Message.obtain();
      m.what = MSG_OPEN_URL;
      m.obj = url;
      uiHandler.sendMessageDelayed(m, 1L);
    }

    /**
     * Triggered when a peer is no longer available in peer-to-peer mode.
     */
    @Override
    public void onInvisible(String userId, String name) {
      Message m = Message.obtain();
      m.what = MSG_PEER_OFFLINE;
      m.obj = new String[] { userId, name };
      uiHandler.sendMessageDelayed(m, 1L);
    }

    @Override
    public String getPeerPermission() { return peerPermission; }

    @Override
    public String getPeerId() { return peerId; }

    // Gives the connection the application context instead of this activity.
    @Override
    public Context getContext() { return getApplicationContext(); }

    @Override
    public void onSessionReady() { uiHandler.sendEmptyMessageDelayed(MSG_SESSION_READY, 1L); }

    @Override
    public String getAppId() { return appId; }

    @Override
    public String getPlatform() {
      return "android";
    }

    // Reports the platform API level as a decimal string, for example "33".
    @Override
    public String getVersion() {
      return String.valueOf(Build.VERSION.SDK_INT);
    }

    // Returns the userInfo object built in onCreate itself, not a snapshot, so later puts to it
    // are visible to the connection.
    @Override
    public JSONObject getUserData() { return userInfo; }

    @Override
    public void onPeerConnectError() { uiHandler.sendEmptyMessageDelayed(MSG_PEER_ERROR, 1L); }

    /**
     * Notify that the operator is online and set the status accordingly.
     */
    @Override
    public void onOperatorOnline() { uiHandler.sendEmptyMessageDelayed(MSG_OPERATOR_ONLINE, 1L); uiHandler.postDelayed(new Runnable() { @Override public void run() { setHeaderTitle(title); } }, 1L); }

    /**
     * Notify that the operator is offline and set the status accordingly.
     */
    @Override
    public void onOperatorOffline() { uiHandler.sendEmptyMessageDelayed(MSG_OPERATOR_OFFLINE, 1L); uiHandler.postDelayed(new Runnable() { @Override public void run() { setHeaderTitle(titleAway != null ? titleAway : title); } }, 1L); }

    // A silent reconnect only sets suppressStatus, so the following connected notice in peer mode
    // shows no banner.
    @Override
    public void onSilentReconnect() { uiHandler.sendEmptyMessageDelayed(MSG_SUPPRESS_STATUS, 1L); }

    /**
     * Alert that the service is unusable.
     */
    @Override
    public void onServiceUnavailable() { uiHandler.sendEmptyMessageDelayed(MSG_UNAVAILABLE, 1L); }

    /**
     * Alert that the account is disabled.
     */
    @Override
    public void onDisabled() { uiHandler.sendEmptyMessageDelayed(MSG_DISABLED, 1L); }

  };

  /**
   * A handler that moves the updates onto the UI thread
   */
  private Handler uiHandler = new Handler() {
    // Every code follows the same shape: change icons and buttons, then for banners send
    // MSG_STATUS_RESET at 1 ms and MSG_SHOW_STATUS with the text at 100 ms. Banner work is skipped
    // when animations are disabled or the layout has no status text view.
    @Override
    public void handleMessage(Message msg) {
      switch(msg.what) {
        case MSG_CONNECTED:
          {
            // Attachments are offered only when the connection reports storage permission and the
            // chat is not receive-only. The same test is repeated when disconnecting and in
            // onResume, so showing and hiding stay in step.
            sendButton.setEnabled(true);
            if(chatSession.hasStoragePermission() && !getIntent().hasExtra(RECEIVE_ONLY_KEY)) {
              if (attachButton != null) attachButton.setVisibility(View.VISIBLE);
              if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
              if (attachButton != null) attachButton.setEnabled(true);
            }
            if (getIntent().hasExtra(INPUT_FOCUS_KEY)) {
              inputField.requestFocus();
            }
            // Removing the pending retry keeps the 30-second reconnect from firing again after a
            // successful connection.
            removeMessages(MSG_RECONNECT);
            connecting = false;
            // In peer mode the icon stays at offline until MSG_PEER_ONLINE reports the configured
            // peer. Without a peer, the list is redrawn and the onConnected hook runs.
            if (peerId != null) {
              if (statusIcon != null) statusIcon.setImageDrawable(offlineDrawable);
              if (actionBarAvailable && !hideAvailability) {
                  ActionBarHelper.setIcon(CysatoCore.this, offlineDrawable);
              }
              if (!suppressStatus) {
                if (!disableAnimations && statusText != null) {
                  sendEmptyMessageDelayed(MSG_STATUS_RESET, 1L);
                  statusText.setTextColor(onlineColor);
                  Message m1 = Message.obtain();
                  m1.what = MSG_SHOW_STATUS;
                  m1.obj = connectedNotice;
                  sendMessageDelayed(m1, 100L);
                }
              } else suppressStatus = false;
            } else {
              messageList.invalidateViews();
              onConnected();
            }
          }
          break;

        // disable sending while disconnected
        case MSG_DISCONNECTED:
          {
            // Sending and attaching are turned off while disconnected. A retry is queued 30 s out
            // unless the executors have been shut down in onDestroy or the activity is stopped.
            // onReady runs in every case.
            sendButton.setEnabled(false);
            if(chatSession.hasStoragePermission() && !getIntent().hasExtra(RECEIVE_ONLY_KEY)) {
              if (attachButton != null) attachButton.setVisibility(View.GONE);
              if (separatorView != null) separatorView.setVisibility(View.GONE);
              if (attachButton != null) attachButton.setEnabled(false);
            }
            if (statusIcon != null) statusIcon.setImageDrawable(disconnectedDrawable);
            if (actionBarAvailable && !hideAvailability) {
              ActionBarHelper.setIcon(CysatoCore.this, disconnectedDrawable);
            }
            if (!messageExecutor.isShutdown() && !stopped) {
              sendEmptyMessageDelayed(MSG_RECONNECT, 30000L);
              connecting = true;
            }
            onReady();
          }
          break;

        // retry the connection
        case MSG_RECONNECT:
          {
            // This retry reschedules itself every 30 s until MSG_CONNECTED removes it, the
            // activity stops, or the executor is shut down. The removeMessages call before
            // re-sending keeps at most one retry pending. The "Connecting..." banner is hidden
            // again after 5 s.
            if (!messageExecutor.isShutdown() && !chatSession.isConnected() && !stopped) {
              chatSession.start2();
              removeMessages(MSG_RECONNECT);
              sendEmptyMessageDelayed(MSG_RECONNECT, 30000L);
              connecting = true;
              if (!disableAnimations && statusText != null) {
                statusText.setTextColor(offlineColor);
                statusText.setText(connectingNotice);
                statusText.setVisibility(View.VISIBLE);
                sendEmptyMessageDelayed(MSG_HIDE_STATUS, DELAY_SHORT_MS);
              }
            }
            else connecting = false;
          }
          break;

        // A reload re-runs cursorLoadTask on backgroundExecutor, and the new cursor comes back as
        // MSG_CURSOR_LOADED.
        case MSG_RELOAD:
          startPolling();
          break;

        // This is sent 1 s after onPause, and onResume removes it. So only a pause that lasts
        // longer than a second cancels the pending reconnect.
        case MSG_PAUSED:
          {
            removeMessages(MSG_RECONNECT);
            connecting = false;
          }
          break;

        // Operator status applies only outside peer mode. The icon, stateDrawable, action bar icon
        // and banner are all switched together, and the onAvailable hook follows.
        case MSG_OPERATOR_ONLINE:
          {
            if (peerId == null) {
              if (statusIcon != null) statusIcon.setImageDrawable(onlineDrawable);
              stateDrawable.setState(ONLINE_STATE);
              if (actionBarAvailable && !hideAvailability) {
                ActionBarHelper.setIcon(CysatoCore.this, onlineDrawable);
              }
              if (!disableAnimations && statusText != null) {
                sendEmptyMessageDelayed(MSG_STATUS_RESET, 1L);
                statusText.setTextColor(onlineColor);
                Message m1 = Message.obtain();
                m1.what = MSG_SHOW_STATUS;
                m1.obj = presentNotice;
                sendMessageDelayed(m1, 100L);
              }
              onAvailable();
            }
          }
          break;

        // This mirrors the online case with the offline icon, offline color and away notice, and
        // ends in the onUnavailable hook.
        case MSG_OPERATOR_OFFLINE:
          {
            if (peerId == null) {
              if (statusIcon != null) statusIcon.setImageDrawable(offlineDrawable);
              stateDrawable.setState(OFFLINE_STATE);
              if (actionBarAvailable && !hideAvailability) {
                ActionBarHelper.setIcon(CysatoCore.this, offlineDrawable);
              }
              if (!disableAnimations && statusText != null) {
                sendEmptyMessageDelayed(MSG_STATUS_RESET, 1L);
                statusText.setTextColor(offlineColor);
                Message m1 = Message.obtain();
                m1.what = MSG_SHOW_STATUS;
                m1.obj = awayNotice;
                sendMessageDelayed(m1, 100L);
              }
              onUnavailable();
            }
          }
          break;

        // The URL is shown in a toast, and MSG_LAUNCH_URL opens it after DELAY_SHORT_MS.
        case MSG_OPEN_URL:
          openUrl(msg.obj.toString());
          break;

        // Any failure to start a viewer, such as no activity handling the URI, is dropped
        // silently.
        case MSG_LAUNCH_URL:
          try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.obj.toString()));
            startActivity(intent);
          } catch (Exception ex) {}
          break;

        // The offline icon is shown and a reconnect is queued 30 s out unless the executor is shut
        // down. This does not check stopped. The banner is shown at 1 ms without the reset step.
        case MSG_CONNECT_ERROR:
          {
            if (statusIcon != null) statusIcon.setImageDrawable(offlineDrawable);
            if (actionBarAvailable && !hideAvailability) {
              ActionBarHelper.setIcon(CysatoCore.this, offlineDrawable);
            }
            if (!messageExecutor.isShutdown()) {
              sendEmptyMessageDelayed(MSG_RECONNECT, 30000L);
              connecting = true;
            }
            if (!disableAnimations && statusText != null) {
              statusText.setTextColor(offlineColor);
              Message m1 = Message.obtain();
              m1.what = MSG_SHOW_STATUS;
              m1.obj = connectErrorNotice;
              sendMessageDelayed(m1, 1L);
            }
          }
          break;

        // Cancels any queued show so it cannot reopen the banner, and starts the collapse 2 s
        // later.
        case MSG_HIDE_STATUS:
          {
            removeMessages(MSG_SHOW_STATUS);
            sendEmptyMessageDelayed(MSG_STATUS_RESET, 1L);
            sendEmptyMessageDelayed(MSG_COLLAPSE_STATUS, 2000L);
          }
          break;

        // A visible banner is first set to GONE so the expand animation starts from zero height.
        // Removing MSG_HIDE_STATUS gives the new text a full 8 s. Example: shown at t, hidden at
        // t+8 s, collapsing from t+10 s over one second.
        case MSG_SHOW_STATUS:
          {
            removeMessages(MSG_HIDE_STATUS);
            if (statusText != null) {
              if (statusText.getVisibility() == View.VISIBLE) statusText.setVisibility(View.GONE);
              statusText.setText(Html.fromHtml(msg.obj.toString()));
              ExpandAnimation ea = new ExpandAnimation(statusText, 100, true, HALF_SECOND_MS);
              statusText.startAnimation(ea);
              sendEmptyMessageDelayed(MSG_HIDE_STATUS, 8000L);
            }
          }
          break;

        // statusText is used without a null check here. This case is reached only through
        // MSG_HIDE_STATUS, and that message is only queued while statusText is non-null.
        case MSG_COLLAPSE_STATUS:
          {
            ExpandAnimation ea = new ExpandAnimation(statusText, 0, false, ONE_SECOND_MS);
            statusText.startAnimation(ea);
          }
          break;

        // Service unavailable turns off sending and attaching and shows the pending-colored
        // banner. Unlike the error cases, it queues no reconnect.
        case MSG_UNAVAILABLE:
          {
            sendButton.setEnabled(false);
            if (attachButton != null) attachButton.setEnabled(false);
            if (statusIcon != null) statusIcon.setImageDrawable(disconnectedDrawable);
            if (actionBarAvailable && !hideAvailability) {
              ActionBarHelper.setIcon(CysatoCore.this, disconnectedDrawable);
            }
            if (!disableAnimations && statusText != null) {
              sendEmptyMessageDelayed(MSG_STATUS_RESET, 1L);
              statusText.setTextColor(pendingColor);
              Message m1 = Message.obtain();
              m1.what = MSG_SHOW_STATUS;
              m1.obj = unavailableNotice;
              sendMessageDelayed(m1, 100L);
            }
          }
          break;

        // A disabled account also resets stateDrawable to the empty (disconnected) state and uses
        // the error color.
        case MSG_DISABLED:
          {
            sendButton.setEnabled(false);
            if (attachButton != null) attachButton.setEnabled(false);
            if (statusIcon != null) statusIcon.setImageDrawable(disconnectedDrawable);
            stateDrawable.setState(EMPTY_STATE);
            if (actionBarAvailable && !hideAvailability) {
              ActionBarHelper.setIcon(CysatoCore.this, disconnectedDrawable);
            }
            if (!disableAnimations && statusText != null) {
              sendEmptyMessageDelayed(MSG_STATUS_RESET, 1L);
              statusText.setTextColor(errorColor);
              Message m1 = Message.obtain();
              m1.what = MSG_SHOW_STATUS;
              m1.obj = disabledNotice;
              sendMessageDelayed(m1, 100L);
            }
          }
          break;

        // Raised when the peer connection fails. It is handled like the disabled case, with the
        // user error notice.
        case MSG_PEER_ERROR:
          {
            sendButton.setEnabled(false);
            if (attachButton != null) attachButton.setEnabled(false);
            if (statusIcon != null) statusIcon.setImageDrawable(disconnectedDrawable);
            stateDrawable.setState(EMPTY_STATE);
            if (actionBarAvailable && !hideAvailability) {
              ActionBarHelper.setIcon(CysatoCore.this, disconnectedDrawable);
            }
            if (!disableAnimations && statusText != null) {
              sendEmptyMessageDelayed(MSG_STATUS_RESET, 1L);
              statusText.setTextColor(errorColor);
              Message m1 = Message.obtain();
              m1.what = MSG_SHOW_STATUS;
              m1.obj = userErrorNotice;
              sendMessageDelayed(m1, 100L);
            }
          }
          break;

        // Icon and banner change only when the visible user is the configured peer. The
        // onPeerOnline hook runs for any user reported while in peer mode. Despite its name,
        // nameAndId holds {userId, name}.
        case MSG_PEER_ONLINE:
          {
            if (peerId != null) {
              String[] nameAndId = (String[])msg.obj;
              if (peerId.equals(nameAndId[0])) {
                if (statusIcon != null) statusIcon.setImageDrawable(onlineDrawable);
                stateDrawable.setState(ONLINE_STATE);
                if (actionBarAvailable && !hideAvailability) {
                  ActionBarHelper.setIcon(CysatoCore.this, onlineDrawable);
                }
                if (!disableAnimations && statusText != null) {
                  sendEmptyMessageDelayed(MSG_STATUS_RESET, 1L);
                  statusText.setTextColor(onlineColor);
                  Message m1 = Message.obtain();
                  m1.what = MSG_SHOW_STATUS;
                  m1.obj = String.format(availableFormat, htmlText(nameAndId[1]));
                  sendMessageDelayed(m1, 100L);
                }
              }
              onPeerOnline(nameAndId[0]);
            }
          }
          break;

        // Mirror of the online case with the offline icon, offline color and unavailableFormat,
        // ending in the onPeerOffline hook.
        case MSG_PEER_OFFLINE:
          {
            if (peerId != null) {
              String[] nameAndId = (String[])msg.obj;
              if (peerId.equals(nameAndId[0])) {
                if (statusIcon != null) statusIcon.setImageDrawable(offlineDrawable);
                stateDrawable.setState(OFFLINE_STATE);
                if (actionBarAvailable && !hideAvailability) {
                  ActionBarHelper.setIcon(CysatoCore.this, offlineDrawable);
                }
                if (!disableAnimations && statusText != null) {
                  sendEmptyMessageDelayed(MSG_STATUS_RESET, 1L);
                  statusText.setTextColor(offlineColor);
                  Message m1 = Message.obtain();
                  m1.what = MSG_SHOW_STATUS;
                  m1.obj = String.format(unavailableFormat, htmlText(nameAndId[1]));
                  sendMessageDelayed(m1, 100L);
                }
              }
              onPeerOffline(nameAndId[0]);
            }
          }
          break;

        case MSG_SUPPRESS_STATUS:
          {
            suppressStatus = true;
          }
          break;

        case MSG_UPLOAD_PROGRESS:
          updateTransfer(msg.obj);
          break;

        case MSG_DOWNLOAD_PROGRESS:
          onDownloadProgress(msg.obj);
          break;

        // pollDownloads queues itself again every 250 ms for as long as any transfer is tracked.
        case MSG_POLL_TRANSFERS:
          pollDownloads();
          break;

        case MSG_REFRESH_LIST:
          if (cursorAdapter != null) cursorAdapter.notifyDataSetChanged();
          break;

        // The banner says "Goodbye" while MSG_FINISH closes the activity 3 s later.
        case MSG_GOODBYE:
          {
            sendEmptyMessageDelayed(MSG_FINISH, 3000L);
            if (!disableAnimations && statusText != null) {
              sendEmptyMessageDelayed(MSG_STATUS_RESET, 1L);
              statusText.setTextColor(onlineColor);
              Message m1 = Message.obtain();
              m1.what = MSG_SHOW_STATUS;
              m1.obj = "Goodbye";
              sendMessageDelayed(m1, 100L);
            }
          }
          break;

        case MSG_FINISH:
          finish();
          break;

        // Each resize notice pushes MSG_STATUS_SETTLED another second out and drops any pending
        // reset. The settle therefore comes one second after the last resize.
        case MSG_STATUS_RESIZED:
          {
            removeMessages(MSG_STATUS_RESET);
            removeMessages(MSG_STATUS_SETTLED);
            sendEmptyMessageDelayed(MSG_STATUS_SETTLED, ONE_SECOND_MS);
          }
          break;

        // Sent 2 s after onStop and removed by onResume. Playback and recording stop only if the
        // activity did not come back and is not handing its media objects to a new instance.
        case MSG_STOPPED:
          if (!retained) stopPlayback();
          break;

        // recordings are limited in length
        case MSG_RECORD_TIMEOUT:
          {
            // Recordings run at most 5 minutes. With the dialog open, stopAndShowNext also
            // switches it to the playback row. Without the dialog the recorder is stopped
            // directly, and a failure there is ignored.
            if (recordStartTime != -1L) {
              if (recordDialog != null) recordDialog.stopAndShowNext();
              else try {
                stopRecording();
              }
              catch(Exception ex) {}
            }
          }
          break;

        case MSG_PLAYBACK_TICK:
          {
            // With the record dialog open, its timer is refreshed and the tick keeps repeating
            // until stopRecording or the play toggle removes it. Without the dialog, the list is
            // redrawn so the playing row's position text advances, and ticking ends once the
            // player stops.
            if (recordDialog != null) {
              recordDialog.updateTimer();
              sendEmptyMessageDelayed(MSG_PLAYBACK_TICK, HALF_SECOND_MS);
            }
            else {
              if (cursorAdapter != null) cursorAdapter.notifyDataSetChanged();
              if (mediaPlayer.isPlaying()) {
                sendEmptyMessageDelayed(MSG_PLAYBACK_TICK, HALF_SECOND_MS);
              }
            }
          }
          break;

        // Same steps as the connect error case, with the authentication notice.
        case MSG_AUTH_ERROR:
          {
            if (statusIcon != null) statusIcon.setImageDrawable(offlineDrawable);
            if (actionBarAvailable && !hideAvailability) {
              ActionBarHelper.setIcon(CysatoCore.this, offlineDrawable);
            }
            if (!messageExecutor.isShutdown()) {
              sendEmptyMessageDelayed(MSG_RECONNECT, 30000L);
              connecting = true;
            }
            if (!disableAnimations && statusText != null) {
              statusText.setTextColor(offlineColor);
              Message m1 = Message.obtain();
              m1.what = MSG_SHOW_STATUS;
              m1.obj = authErrorNotice;
              sendMessageDelayed(m1, 1L);
            }
          }
          break;

        case MSG_TYPEAHEAD:
          onTypeaheadResult(msg.obj.toString());
          break;

        // Incoming messages may carry a title change, which handleTitleUpdate applies.
        case MSG_MESSAGE_RECEIVED:
          handleTitleUpdate((CysatoMessage)msg.obj);
          break;

        case MSG_MESSAGE_UPDATED:
          onMessageShown((CysatoMessage)msg.obj);
          break;

        // Server defaults and settings become available only once the session is ready, so they
        // are applied here.
        case MSG_SESSION_READY:
          loadSessionInfo();
          break;

        // A reconnect broadcast restarts the session only if it is neither connected nor already
        // connecting.
        case MSG_RECONNECT_NOTIFICATION:
          ensureSession();
          break;

        // Selects the last row. An empty list is skipped, since setSelection(-1) has nothing to
        // select.
        case MSG_SCROLL_TO_END:
            if (cursorAdapter != null && cursorAdapter.getCount() > 0) {
              messageList.setSelection(cursorAdapter.getCount() - 1);
            }
            break;

        // The cursor was queried on backgroundExecutor and is attached here, on the handler's
        // thread, where the adapter and ListView may be changed.
        case MSG_CURSOR_LOADED:
            setCursor((Cursor)msg.obj);
            break;

        case MSG_FOCUS_INPUT:
          inputField.requestFocus();
          break;

        // A second scroll, 100 ms after setCursor. It runs after the list has laid out the new
        // rows.
        case MSG_SCROLL_AFTER_LOAD:
          if (cursorAdapter != null && cursorAdapter.getCount() > 0) {
            messageList.setSelection(cursorAdapter.getCount() - 1);
          }
          break;

        default:
          break;
      }
    }
  };

  /**
   * Root layout.
   */
  private RelativeLayout rootLayout;
  private StateListDrawable stateDrawable;

  /**
   * The first four colors set the banner text for online, offline, pending and error states.
   * highlightColor fills rows sent by this user and rowColor fills other rows.
   */
  private int onlineColor = Color.parseColor("#009966");
  private int offlineColor = Color.parseColor("#A0A0A0");
  private int pendingColor = Color.parseColor("#CCCC00");
  private int rowColor = Color.parseColor("#F2F2F2");
  private int highlightColor = Color.WHITE;
  private int textColor = Color.parseColor("#282828");
  private int errorColor = Color.RED;

  /**
   * Animates the banner by setting its layout height on each frame. When expanding, the height
   * grows from 0 toward a provisional target, and once the text has laid out its lines the target
   * is replaced by the measured height. When collapsing, it shrinks from the current height to 0
   * and the view is set to GONE.
   */
  private class ExpandAnimation extends Animation {
    View target;
    boolean expanding;
    int state;
    int targetHeight;
    public ExpandAnimation(View v, int initialPadding, boolean expand, long duration) {
      target = v;
      expanding = expand;
      state = 0;
      setDuration(duration);
      if (expand) targetHeight = initialPadding;
      else targetHeight = v.getHeight();
    }
    /**
     * Example: expanding with target 100 at interpolated time 0.5 gives height 50, and collapsing
     * a 120-pixel banner at 0.25 gives 120 × 0.75 = 90.
     */
    @Override protected void applyTransformation(float interpolatedTime, Transformation t) {
      int padding = 0;
      if (expanding) {
        padding = (int)((float)targetHeight * interpolatedTime);
      } else {
        padding = (int)((float)targetHeight * (1.0f-interpolatedTime));
      }
      target.getLayoutParams().height = padding;
      target.requestLayout();
      // The state goes from 0 to 1 on the first non-zero height, when the view becomes VISIBLE. It
      // goes from 1 to 2 once the TextView reports a line count, when the real height is measured.
      // Until then the provisional target of 100 applies.
      if (expanding) {
        if (state == 0 && padding > 0) {
          state = 1;
          target.setVisibility(View.VISIBLE);
        }
        else if (state == 1) {
          TextView tv = (TextView)target;
          int lc = tv.getLineCount();
          if (lc != 0) {
            state = 2;
            targetHeight = measureStatusHeight();
          }
        }
        // Every frame queues a resize notice 1 s out. Once the full height is reached, the notices
        // already queued are cleared first, so only one remains.
        if (padding >= targetHeight) {
          uiHandler.removeMessages(MSG_STATUS_RESIZED);
        }
        uiHandler.sendEmptyMessageDelayed(MSG_STATUS_RESIZED, ONE_SECOND_MS);
      } else {
        if (padding == 0) {
          target.setVisibility(View.GONE);
          uiHandler.removeMessages(MSG_STATUS_RESIZED);
          uiHandler.sendEmptyMessageDelayed(MSG_STATUS_RESIZED, ONE_SECOND_MS);
        }
      }
    }
    /**
     * willChangeBounds returns true because each frame changes the view's layout size, not just
     * how it is drawn.
     */
    @Override public void initialize(int width, int height, int parentWidth, int parentHeight) { super.initialize(width, height, parentWidth, parentHeight); }
    @Override public boolean willChangeBounds() { return true; }
  }

  /**
   * Text lines times line height, plus top and bottom padding, plus a 20-pixel margin. Example: 3
   * lines at 24 px with 8 px of padding on each side gives 72 + 8 + 8 + 20 = 108.
   */
  int measureStatusHeight() {
    return statusText.getLineCount() * statusText.getLineHeight() + statusText.getPaddingBottom() + statusText.getPaddingTop() + 20;
  }

  /**
   * Adding 0.5 before truncating rounds to the nearest pixel. Example: 45 dp at density 1.5 is
   * 67.5, which becomes 68. At density 2.0 it is 90.5, which becomes 90.
   */
  int dpToPx(int dp) {
    return (int)((float)(dp) * density + 0.5f);
  }

  /**
   * Both are set in loadThemeColors before any layout is built. iconSize is 48 dp in pixels.
   */
  float density;
  int iconSize;

  /**
   * Builds the default message row. It holds content text with a timestamp below it, a thumbnail
   * with a progress bar and a View button beside it, a timestamp under the thumbnail, and a detail
   * text right of the button. The children carry the instance id fields, so getView finds them the
   * same way as in an inflated custom row. The progress bar starts hidden.
   */
  protected View createMessageItemView() {
    RelativeLayout out = new RelativeLayout(this);
    TextView tv = new TextView(this);
    tv.setId(contentId);
    tv.setTextColor(textColor);
    tv.setTextSize(18.0f);
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rlp.setMargins(0,0,0,3);
    out.setPadding(5,0,5,0);
    out.addView(tv, rlp);
    tv.setSingleLine(false);
    tv = new TextView(this);
    tv.setId(timestampId);
    tv.setTextColor(textColor);
    rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rlp.addRule(RelativeLayout.BELOW, contentId);
    out.addView(tv, rlp);
    ImageView iv = new ImageView(this);
    iv.setId(thumbId);
    rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    rlp.setMargins(0,0,0,5);
    out.addView(iv, rlp);
    ProgressBar pb = new ProgressBar(this,null, android.R.attr.progressBarStyleHorizontal);
    pb.setId(progressId);
    pb.setVisibility(View.GONE);
    pb.setIndeterminate(false);
    rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.RIGHT_OF, thumbId);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rlp.setMargins(10,5,10,0);
    out.addView(pb, rlp);
    tv = new TextView(this);
    tv.setId(thumbTimestampId);
    tv.setTextColor(textColor);
    rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    rlp.addRule(RelativeLayout.BELOW, thumbId);
    out.addView(tv, rlp);
    Button b = new Button(this);
    b.setId(goId);
    b.setText("View");
    rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.RIGHT_OF, thumbId);
    rlp.setMargins(0,0,0,5);
    out.addView(b, rlp);
    tv = new TextView(this);
    tv.setId(detailId);
    tv.setTextColor(textColor);
    rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    rlp.addRule(RelativeLayout.RIGHT_OF, goId);
    out.addView(tv, rlp);
    return out;
  }

  /**
   * On reset of the message loader, the adapter lets go of its cursor so it no longer reads from
   * it.
   */
  @Override public void onLoaderReset(Loader tttLoader) { switch(tttLoader.getId()) {
    case PLACEHOLDER_ID:
      cursorAdapter.swapCursor(null);
      break;
    default: break;
  }}

  /**
   * Adapter for the message log.
   */
  private SimpleCursorAdapter cursorAdapter;

  // indices of the message columns
  private int fromColumnIndex;
  /**
   * Each index stays -1 until the first getView resolves them all at once, using fromColumnIndex
   * as the marker. onCreate resets them all to -1.
   */
  private int bodyColumnIndex;
  private int createdColumnIndex;
  private int ridColumnIndex;
  private int typeColumnIndex;
  private int senderColumnIndex;
  private int toColumnIndex;
  private int attributesColumnIndex;
  private int subtypeColumnIndex;
  private int contextColumnIndex;
  private int idColumnIndex;

    /**
     * The first cursor creates the adapter with empty from/to arrays, because
     * MessageAdapter.getView binds every row itself. Later cursors go through changeCursor, which
     * also closes the previous one. The list scrolls to the end now and again 100 ms later. Focus
     * moves to the list only when it was empty before this load.
     */
    void setCursor(Cursor c) {
      int initialCount = 0;
      if (cursorAdapter == null) {
        cursorAdapter = new MessageAdapter(CysatoCore.this, 0, c, new String[] { }, new int[] { });
        setListAdapter(cursorAdapter);
      } else {
        initialCount = cursorAdapter.getCount();
        cursorAdapter.changeCursor(c);
      }
      if (cursorAdapter.getCount() > 0) {
        messageList.setSelection(cursorAdapter.getCount() - 1);
      }
      uiHandler.sendEmptyMessageDelayed(MSG_SCROLL_AFTER_LOAD, 100L);
      if (initialCount == 0) {
        messageList.requestFocus();
      }
    }

    /**
     * Both loaders pass no URI because loadInBackground is overridden. Peer mode queries only the
     * chat with peerId, and otherwise every message is queried.
     */
    @Override public Loader<Cursor> onCreateLoader(int id, Bundle b) {
      if (peerId == null) {
        return new CursorLoader(this, null, null, null, null, null) {
          @Override public Cursor loadInBackground() {
            return chatSession.queryAll();
          }
        };
      } else {
        return new CursorLoader(this, null, null, null, null, null) {
          @Override public Cursor loadInBackground() {
            return chatSession.queryChat(peerId);
          }
        };
      }
    }

    /**
     * The ListView adapter that maps records in the message log to rows.
     */
    class MessageAdapter extends SimpleCursorAdapter implements View.OnClickListener {

      long lastRowId;
      Context context;

      MessageAdapter(Context context,int layoutResId,Cursor c,String[] from,int[] to) {
        super(context, layoutResId, c, from, to);
        this.context = context;
      }

      /**
       * Each button's tag is its row position, set in getView. The button's current label tells
       * which action applies: Download fetches the attachment, View opens it, Play prepares and
       * starts the audio and starts ticking, Stop halts playback and unbinds the listener, and
       * Unavailable shows a toast for the row's subtype.
       */
      @Override
      public void onClick(View view) {
        Integer p = (Integer)view.getTag();
        if (p != null && Button.class.isInstance(view)) {
          Button b = (Button)view;
          if ("Download".equals(b.getText())) {
            Cursor c = getCursor();
            c.moveToPosition(p);
            requestDownload(c.getLong(idColumnIndex));
          } else if ("View".equals(b.getText())) {
            Cursor c = getCursor();
            c.moveToPosition(p);
            String attributeString = c.getString(attributesColumnIndex);
            openViewer(attributeString);
          } else if ("Play".equals(b.getText())) {
            Cursor c = getCursor();
            c.moveToPosition(p);
            String attributeString = c.getString(attributesColumnIndex);
            if (playAudioFile(attributeString)) {
              startPlayback(c.getLong(idColumnIndex), p, b);
              uiHandler.sendEmptyMessageDelayed(MSG_PLAYBACK_TICK, HALF_SECOND_MS);
            }
          } else if ("Stop".equals(b.getText())) {
            if (mediaPlayer.isPlaying()) {
              mediaPlayer.stop();
            }
            b.setText("Play");
            playbackListener.playButton = null;
            playbackListener.playingId = null;
            playbackListener.tagIndex = null;
          } else if ("Unavailable".equals(b.getText())) {
            Cursor c = getCursor();
            c.moveToPosition(p);
            String s = c.getString(subtypeColumnIndex);
            showUnavailable(s);
          }
        }
      }

      @Override
      public View getView(int position, View toRecycle, ViewGroup parent) {
        // A new row is built only when there is no view to recycle. messageLayout -1 means the
        // default row. Rows after the first get 5 px of top padding.
        View messageRow = null;
        if (toRecycle == null) {
          if (messageLayout == -1) messageRow = createMessageItemView();
          else {
            LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            messageRow = inflater.inflate(messageLayout, null);
          }
        } else messageRow = toRecycle;
        Cursor cursor = getCursor();
        cursor.moveToPosition(position);
        if (position > 0) {
          messageRow.setPadding(messageRow.getPaddingLeft(), 5, messageRow.getPaddingRight(), messageRow.getPaddingBottom());
        }
        TextView content = (TextView)messageRow.findViewById(contentId);
        TextView timestamp = (TextView)messageRow.findViewById(timestampId);
        ImageView thumb = (ImageView)messageRow.findViewById(thumbId);
        ProgressBar pb = (ProgressBar)messageRow.findViewById(progressId);
        TextView timestampThumb = (TextView)messageRow.findViewById(thumbTimestampId);
        Button go = (Button)messageRow.findViewById(goId);
        TextView detail = (TextView)messageRow.findViewById(detailId);
        // look the column indices up once
        if (fromColumnIndex == -1) {
            idColumnIndex = cursor.getColumnIndex("_id");
            typeColumnIndex = cursor.getColumnIndex("_type");
            subtypeColumnIndex = cursor.getColumnIndex("_subtype");
            fromColumnIndex = cursor.getColumnIndex("_from");
            bodyColumnIndex = cursor.getColumnIndex("_body");
            createdColumnIndex = cursor.getColumnIndex("_created");
            ridColumnIndex = cursor.getColumnIndex("_rid");
            senderColumnIndex = cursor.getColumnIndex("_sender");
            toColumnIndex = cursor.getColumnIndex("_to");
            attributesColumnIndex = cursor.getColumnIndex("_attributes");
            contextColumnIndex = cursor.getColumnIndex("_context");
        }
        // The row id, from the _id column, identifies the message for thumbnails, downloads and
        // playback. It is the key into bitmapCache and the value compared with
        // playbackListener.playingId.
        Long id = cursor.getLong(idColumnIndex);
        String username = cursor.getString(fromColumnIndex);
        String type = cursor.getString(typeColumnIndex);
        String body = cursor.getString(bodyColumnIndex);
        String rid = cursor.getString(ridColumnIndex);
        String sender = cursor.getString(senderColumnIndex);
        String messageContext = cursor.getString(contextColumnIndex);
        String to = cursor.getString(toColumnIndex);
        long created = cursor.getLong(createdColumnIndex);
        String subtype = cursor.getString(subtypeColumnIndex);
        String attributeString = cursor.getString(attributesColumnIndex);
        // Attributes that are not valid JSON, or that parse to something other than an object,
        // leave attributeJSON null. Both failures are caught.
        JSONObject attributeJSON = null;
        if (attributeString != null) try {
            attributeJSON = (JSONObject)new JSONTokener(attributeString).nextValue();
        } catch (Exception ex) {}

        // The message is passed to interceptMessage first. If it returns true, the row is left as
        // the hook drew it. Otherwise, any body, sender or from the hook changed on the message
        // are used for the default rendering.
        CysatoMessage m = new CysatoMessage(appId);
        m.id = id;
        m.from = username;
        m.type = type;
        m.body = body;
        m.rid = rid;
        m.to = to;
        m.sender = sender;
        m.context = messageContext;
        m.created = created;
        m.subtype = subtype;
        m.attributes = attributeJSON;
        if (!interceptMessage(messageRow, m)) {
          if (m.body != null) body = m.body;
          if (m.sender != null) sender = m.sender;
          if (m.from != null) username = m.from;

          // Text and URL rows show only the content and timestamp views. The other views are
          // hidden because a recycled row may have been an image or audio row before.
          if ("text".equals(subtype) || "url".equals(subtype)) {
            thumb.setVisibility(View.GONE);
            if (pb != null) pb.setVisibility(View.GONE);
            timestampThumb.setVisibility(View.GONE);
            go.setVisibility(View.GONE);
            content.setVisibility(View.VISIBLE);
            timestamp.setVisibility(View.VISIBLE);
            detail.setVisibility(View.GONE);
            String html = null;
            String nextUserName = null;
            long previousTimestamp = -1;
            String previousUserName = null;
            // The cursor is moved to the neighbouring rows to read their sender and time. This is
            // allowed because every getView call moves it back to its own position first.
            if (position + 1 < getCursor().getCount()) {
              cursor.moveToPosition(position + 1);
              nextUserName = cursor.getString(senderColumnIndex);
            }
            if (position > 0) {
              cursor.moveToPosition(position - 1);
              previousUserName = cursor.getString(senderColumnIndex);
              previousTimestamp = cursor.getLong(createdColumnIndex);
            }
            // For text rows, an rid of "_" marks this user's own message. Image and audio rows
            // decide instead by sender: null, or equal to the session's device id.
            boolean myMessage = "_".equals(rid);
            // consecutive messages from the same sender don't repeat the name
            boolean sameSender = false;
            if (sender != null) sameSender = sender.equals(previousUserName);
            // Line breaks become <br /> after escaping. The sender's name is bolded in front
            // unless the previous row had the same sender, and own messages use userLabel.
            // Example: body "hi\nthere" from "agent" gives "<b>agent: </b>hi<br />there".
            if ("text".equals(subtype)) {
              if (sameSender) {
                html = htmlText(body).replaceAll("\n","<br />");
                ((RelativeLayout.LayoutParams)content.getLayoutParams()).setMargins(0,0,0,0);
              } else if (myMessage) html = "<b>" + htmlText(userLabel) + ": </b>" + htmlText(body).replaceAll("\n","<br />");
              else html = "<b>" + htmlText(username) + ": </b>" + htmlText(body).replaceAll("\n","<br />");
            } else if ("url".equals(subtype)) {
              // URL rows are shown in italics. The bracketed sender name appears only when the
              // previous row came from someone else.
              if (!sameSender) {
                html = "<i>[" + htmlText(username) + "] Opening " + htmlText(body) + "</i>";
                ((RelativeLayout.LayoutParams)content.getLayoutParams()).setMargins(0,0,0,0);
              } else html = "<i>Opening " + htmlText(body) + "</i>";
            }
            // Links are added after the HTML is set, so URLs, emails and phone numbers in the body
            // become clickable.
            if (html != null) {
              content.setText(Html.fromHtml(html));
              Linkify.addLinks(content, Linkify.ALL);
            }
            if (myMessage) messageRow.setBackgroundColor(highlightColor);
            else messageRow.setBackgroundColor(rowColor);
            // Rules, in order: ALWAYS shows the timestamp, NEVER hides it, and a row followed by a
            // row from the same sender hides it. The first row, or one older than 18 h, shows it,
            // as does a gap of more than 15 min from the previous row. Otherwise it is hidden.
            // Example: one sender at 10:00, 10:05 and 10:30 shows only the third, since 25 min is
            // more than 15.
            if (showTimestamps) {
              timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, ONE_SECOND_MS * 60L, ONE_SECOND_MS * 60L * 60L * 24L * 7L, 0));
              timestamp.setVisibility(View.VISIBLE);
            } else if (hideTimestamps) {
              timestamp.setVisibility(View.GONE);
            } else if (sender != null && sender.equals(nextUserName)) {
              timestamp.setVisibility(View.GONE);
            } else if (position == 0 || System.currentTimeMillis() - created > RECENT_WINDOW_MS) {
              timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, ONE_SECOND_MS * 60L, ONE_SECOND_MS * 60L * 60L * 24L * 7L, 0));
              timestamp.setVisibility(View.VISIBLE);
            } else if (created - previousTimestamp > GROUP_GAP_MS) {
              timestamp.setText(DateUtils.getRelativeDateTimeString(context, created, ONE_SECOND_MS * 60L, ONE_SECOND_MS * 60L * 60L * 24L * 7L, 0));
              timestamp.setVisibility(View.VISIBLE);
            } else timestamp.setVisibility(View.GONE);
          } else if ("image".equals(subtype)) {
            // Image rows hide the text views and show the thumbnail, progress bar, button and
            // thumbnail timestamp. Each of these may be adjusted below by the row's download
            // state.
            content.setVisibility(View.GONE);
            timestamp.setVisibility(View.GONE);
            thumb.setVisibility(View.VISIBLE);
            if (pb != null) pb.setVisibility(View.VISIBLE);
            timestampThumb.setVisibility(View.VISIBLE);
            go.setVisibility(View.VISIBLE);
            detail.setVisibility(View.GONE);
            String nextUserName = null;
            long previousTimestamp = -1;
            String previousUserName = null;
            if (position + 1 < getCursor().getCount()) {
              cursor.moveToPosition(position + 1);
              nextUserName = cursor.getString(senderColumnIndex);
            }
            if (position > 0) {
              cursor.moveToPosition(position - 1);
              previousUserName = cursor.getString(senderColumnIndex);
              previousTimestamp = cursor.getLong(createdColumnIndex);
            }
            // For images and audio, this user's own messages are those with no sender or with the
            // session's device id as sender.
            boolean myMessage = sender == null || (chatSession != null && chatSession.getDeviceId().equals(sender));
            boolean sameSender = false;
            if (sender != null) sameSender = sender.equals(previousUserName);
            if (myMessage) messageRow.setBackgroundColor(highlightColor);
            else messageRow.setBackgroundColor(rowColor);
            // The thumbnail's tag holds {row id, bitmap} for the image it shows. An old bitmap is
            // recycled only if the cache no longer holds it, since a cached bitmap may be drawn
            // again for another row.
            Object[] oldData = (Object[])thumb.getTag();
            // With no attributes, the image is cleared and no download is requested.
            if (attributeJSON == null && id != null) {
              if (oldData != null) {
                if (!bitmapCache.containsKey((Long)oldData[0])) {
                  ((Bitmap)oldData[1]).recycle();
                }
              }
              Drawable d = thumb.getDrawable();
              if (d != null) d.setCallback(null);
              thumb.setImageDrawable(null);
              thumb.setTag(null);
            } else if (oldData == null || !oldData[0].equals(id)) {
              // remove the old image
              if (oldData != null) {
                // Work is redone only when the view is showing a different row. The image is then
                // taken from the cache if present. Otherwise a complete thumbnail file is decoded
                // on messageExecutor, or, for others' available messages, a thumbnail download is
                // requested.
                if (!bitmapCache.containsKey((Long)oldData[0])) {
                  ((Bitmap)oldData[1]).recycle();
                }
              }
              Drawable d = thumb.getDrawable();
              if (d != null) d.setCallback(null);
              thumb.setImageDrawable(null);
              thumb.setTag(null);
              if (bitmapCache.containsKey(id)) {
                Bitmap b = (Bitmap)bitmapCache.get(id);
                thumb.setImageBitmap(b);
                thumb.setTag(new Object[] {id, b});
              } else try {
                if (!attributeJSON.has("thumbfile")) {
                  if (!myMessage && !attributeJSON.has("unavailable")) requestDownloadById(id);
                } else {
                  // load from the file system if the thumbnail is complete
                  String file = attributeJSON.getString("thumbfile");
                  File f = new File(file);
                  // A thumbnail file counts as complete when its length equals the expected
                  // thumbsize. This user's own files are accepted at any length.
                  if (f.exists() && (myMessage || f.length() == attributeJSON.getLong("thumbsize"))) {
                    messageExecutor.execute(new BitmapLoadTask(id, file));
                  } else {
                    if (!myMessage && !attributeJSON.has("unavailable")) requestDownloadById(id);
                  }
                }
              } catch (Exception ex) {
                Log.v("CysatoCore","Exception displaying bitmap [" + ex.getMessage() + "]",ex);
              }
            }
            // An unavailable attachment stops being tracked, and its button becomes "Unavailable",
            // which reports the loss through showUnavailable.
            if (attributeJSON != null && attributeJSON.has("unavailable")) {
              if (downloadProgress.containsKey(rid)) {
                downloadProgress.remove(rid);
                downloadSizes.remove(rid);
              }
              if (pb != null) pb.setVisibility(View.GONE);
              go.setTag(Integer.valueOf(position));
              go.setText("Unavailable");
              go.setOnClickListener(this);
            } else if ("pending".equals(messageContext)) {
              if (downloadProgress.containsKey(rid)) {
                RemoteConnection.TransferProgress progress = (RemoteConnection.TransferProgress)downloadProgress.get(rid);
                long total = progress.getTotalBytes();
                long running = progress.getBytesTransferred();
                if (total == running) {
                  downloadProgress.remove(rid);
                  downloadSizes.remove(rid);
                  if (pb != null) pb.setVisibility(View.GONE);
                  go.setTag(Integer.valueOf(position));
                  go.setText("View");
                  go.setOnClickListener(this);
                } else {
                  go.setVisibility(View.GONE);
                  if (pb != null) {
                    pb.setMax(10000);
                    pb.setProgress((int)(running * 10000L / total));
                  }
                }
              } else {
                if (pb != null) pb.setVisibility(View.GONE);
                go.setTag(Integer.valueOf(position));
                // A pending row with no tracked transfer offers Download for others' messages and
                // View for this user's own.
                if (!myMessage) go.setText("Download"); else go.setText("View");
                go.setOnClickListener(this);
              }
            }
            else {
              if (pb != null) pb.setVisibility(View.GONE);
              go.setTag(Integer.valueOf(position));
              go.setText("View");
              go.setOnClickListener(this);
            }
            // Same timestamp rules as text rows, applied to the timestamp under the thumbnail.
            if (showTimestamps) {
              timestampThumb.setText(DateUtils.getRelativeDateTimeString(context, created, ONE_SECOND_MS * 60L, ONE_SECOND_MS * 60L * 60L * 24L * 7L, 0));
              timestampThumb.setVisibility(View.VISIBLE);
            } else if (hideTimestamps) {
              timestampThumb.setVisibility(View.GONE);
            } else if (sender != null && sender.equals(nextUserName)) {
              timestampThumb.setVisibility(View.GONE);
            } else if (position == 0 || System.currentTimeMillis() - created > RECENT_WINDOW_MS) {
              timestampThumb.setText(DateUtils.getRelativeDateTimeString(context, created, ONE_SECOND_MS * 60L, ONE_SECOND_MS * 60L * 60L * 24L * 7L, 0));
              timestampThumb.setVisibility(View.VISIBLE);
            } else if (created - previousTimestamp > GROUP_GAP_MS) {
              timestampThumb.setText(DateUtils.getRelativeDateTimeString(context, created, ONE_SECOND_MS * 60L, ONE_SECOND_MS * 60L * 60L * 24L * 7L, 0));
              timestampThumb.setVisibility(View.VISIBLE);
            } else timestampThumb.setVisibility(View.GONE);

        } else if ("audio".equals(subtype)) {
            // Audio rows show the record icon as their thumbnail, with the duration in the detail
            // view and a Play/Stop button.
            content.setVisibility(View.GONE);
            timestamp.setVisibility(View.GONE);
            thumb.setVisibility(View.VISIBLE);
            if (pb != null) pb.setVisibility(View.VISIBLE);
            timestampThumb.setVisibility(View.VISIBLE);
            go.setVisibility(View.VISIBLE);
            detail.setVisibility(View.GONE);
            String nextUserName = null;
            long previousTimestamp = -1;
            String previousUserName = null;
            if (position + 1 < getCursor().getCount()) {
              cursor.moveToPosition(position + 1);
              nextUserName = cursor.getString(senderColumnIndex);
            }
            if (position > 0) {
              cursor.moveToPosition(position - 1);
              previousUserName = cursor.getString(senderColumnIndex);
              previousTimestamp = cursor.getLong(createdColumnIndex);
            }
            boolean myMessage = sender == null || (chatSession != null && chatSession.getDeviceId().equals(sender));
            boolean sameSender = false;
            if (sender != null) sameSender = sender.equals(previousUserName);
            if (myMessage) messageRow.setBackgroundColor(highlightColor);
            else messageRow.setBackgroundColor(rowColor);
            // clean up any previous thumbnail
            Object[] oldData = (Object[])thumb.getTag();
            // A bitmap left over from an image row is released with the same cache rule before the
            // audio icon is set.
            if (oldData != null) {
              if (!bitmapCache.containsKey((Long)oldData[0])) {
                ((Bitmap)oldData[1]).recycle();
              }
              Drawable d = thumb.getDrawable();
              if (d != null) d.setCallback(null);
              thumb.setTag(null);
              thumb.setImageDrawable(null);
            }
            thumb.setImageDrawable(audioDrawable);
            // The stored duration string is shown as given. For the row that is playing, the
            // current position comes first. Example: 42,000 ms into a "01:30" message shows
            // "00:42/01:30".
            if (attributeJSON != null) {
                try {
                    if (attributeJSON.has("duration") && !attributeJSON.has("unavailable")) {
                    if (playbackListener != null && id.equals(playbackListener.playingId)) {
                      detail.setText(formatDuration(mediaPlayer.getCurrentPosition(),false) + "/" + attributeJSON.getString("duration"));
                    } else detail.setText(attributeJSON.getString("duration"));
                    detail.setVisibility(View.VISIBLE);
                  }
                } catch (Exception ex) {
                    Log.v("CysatoCore","Exception loading duration [" + ex.getMessage() + "]",ex);
                }
            }
            if (attributeJSON != null && attributeJSON.has("unavailable")) {
              if (downloadProgress.containsKey(rid)) {
                downloadProgress.remove(rid);
                downloadSizes.remove(rid);
              }
              if (pb != null) pb.setVisibility(View.GONE);
              go.setTag(Integer.valueOf(position));
              go.setText("Unavailable");
              go.setOnClickListener(this);
            } else {
              // The boxed position is also stored in playbackListener when this row is playing, so
              // its completion can check that the button still belongs to this row.
              Integer tagIndex = position;
              if ("pending".equals(messageContext)) {
                if (downloadProgress.containsKey(rid)) {
                  RemoteConnection.TransferProgress progress = (RemoteConnection.TransferProgress)downloadProgress.get(rid);
                  long total = progress.getTotalBytes();
                  long running = progress.getBytesTransferred();
                  if (total == running) {
                    downloadProgress.remove(rid);
                    downloadSizes.remove(rid);
                    if (pb != null) pb.setVisibility(View.GONE);
                    go.setTag(tagIndex);
                    go.setText("Play");
                    go.setOnClickListener(this);
                  } else {
                    go.setVisibility(View.GONE);
                    detail.setVisibility(View.GONE);
                    if (pb != null) {
                      pb.setMax(10000);
                      pb.setProgress((int)(10000L * running / total));
                    }
                  }
                } else {
                  if (pb != null) pb.setVisibility(View.GONE);
                  go.setTag(tagIndex);
                  // The row that is playing gets "Stop", and the listener is bound to this view's
                  // button. A recycled button then receives the completion reset instead of the
                  // one that went off screen.
                  if (!myMessage) go.setText("Download");
                  else if (playbackListener != null && id.equals(playbackListener.playingId)) {
                    // this one is playing
                    go.setText("Stop");
                    playbackListener.playButton = go;
                    playbackListener.tagIndex = tagIndex;
                  } else go.setText("Play");
                  go.setOnClickListener(this);
                }
              }
              else {
                if (pb != null) pb.setVisibility(View.GONE);
                go.setTag(tagIndex);
                if (playbackListener != null && id.equals(playbackListener.playingId)) {
                  go.setText("Stop");
                  playbackListener.playButton = go;
                  playbackListener.tagIndex = tagIndex;
                } else go.setText("Play");
                go.setOnClickListener(this);
              }
            }
            // Same timestamp rules as text rows, applied to the audio row's thumbnail timestamp.
            if (showTimestamps) {
              timestampThumb.setText(DateUtils.getRelativeDateTimeString(context, created, ONE_SECOND_MS * 60L, ONE_SECOND_MS * 60L * 60L * 24L * 7L, 0));
              timestampThumb.setVisibility(View.VISIBLE);
            } else if (hideTimestamps) {
              timestampThumb.setVisibility(View.GONE);
            } else if (sender != null && sender.equals(nextUserName)) {
              timestampThumb.setVisibility(View.GONE);
            } else if (position == 0 || System.currentTimeMillis() - created > RECENT_WINDOW_MS) {
              timestampThumb.setText(DateUtils.getRelativeDateTimeString(context, created, ONE_SECOND_MS * 60L, ONE_SECOND_MS * 60L * 60L * 24L * 7L, 0));
              timestampThumb.setVisibility(View.VISIBLE);
            } else if (created - previousTimestamp > GROUP_GAP_MS) {
              timestampThumb.setText(DateUtils.getRelativeDateTimeString(context, created, ONE_SECOND_MS * 60L, ONE_SECOND_MS * 60L * 60L * 24L * 7L, 0));
              timestampThumb.setVisibility(View.VISIBLE);
            } else timestampThumb.setVisibility(View.GONE);
          }
        }
        return messageRow;
      }
    }

    /**
     * Request a download of the actual attachment
     */
    void requestDownload(Long id) {
        // Downloads are requested only while connected. A click while disconnected does nothing.
        if (chatSession != null && chatSession.isConnected()) {
            chatSession.fetchAttachment(id);
        }
    }
    /**
     * Request a download of a missing thumbnail
     */
    void requestDownloadById(Long id) {
        // Also requires a live connection. getView will ask again the next time the row is drawn.
        if (chatSession != null && chatSession.isConnected()) {
            chatSession.requestThumbnail(id);
        }
    }
    /**
     * Open the viewer for the actual attachment
     */
    void openViewer(String attributeJson) {
        if (attributeJson != null) try {
            JSONObject jsonObject = (JSONObject)new JSONTokener(attributeJson).nextValue();
            Intent i = new Intent();
            i.setAction(Intent.ACTION_VIEW);
            if (jsonObject.has("contenturi")) {
                Uri uri = Uri.parse(jsonObject.getString("contenturi"));
                i.setDataAndType(uri, "image/*");
                startActivity(i);
                return;
            } else if (jsonObject.has("file")) {
                Uri uri = Uri.parse("file://" + jsonObject.getString("file").replace(" ", "%20"));
                i.setDataAndType(uri, "image/*");
                startActivity(i);
                return;
            }
        }
        catch(Exception ex) {
          Log.v("CysatoCore","Exception displaying bitmap [" + ex.getMessage() + "]",ex);
        }
        Toast.makeText(this, "The image could not be loaded.", Toast.LENGTH_SHORT).show();
    }
    /**
     * Audio events
     */
  class PlaybackListener implements MediaPlayer.OnCompletionListener {

      /**
       * playingId is the row id being played, or 0 for the record dialog's own file. tagIndex is
       * the row position, or -1 for the dialog. playButton is the button that should go back to
       * "Play" when playback ends.
       */
      Long playingId;
      Button playButton;
      Integer tagIndex;

      PlaybackListener(Long playingId, Integer tagIndex, Button playButton) {
        this.playingId = playingId;
        this.playButton = playButton;
        this.tagIndex = tagIndex;
      }

      /**
       * The label is reset only if the button's tag still equals tagIndex, so a recycled button
       * showing another row keeps its label. Nothing happens unless tagIndex is set.
       */
      @Override
      public void onCompletion(MediaPlayer mp) {
        if (tagIndex != null) {
          if (playButton != null && tagIndex.equals(playButton.getTag())) {
            playButton.setText("Play");
          }
          playingId = null;
          tagIndex = null;
        }
      }

    }

    /**
     * Only one listener ever exists. On later calls, the button of the previous playback is reset
     * if it still shows that row, and the listener is then bound to the new id, position and
     * button.
     */
    void startPlayback(Long id, Integer p, Button b) {
      if (playbackListener == null) {
        playbackListener = new PlaybackListener(id,p,b);
        mediaPlayer.setOnCompletionListener(playbackListener);
      } else {
        if (playbackListener.playButton != null && playbackListener.tagIndex != null && playbackListener.tagIndex.equals(playbackListener.playButton.getTag())) {
          playbackListener.playButton.setText("Play");
        }
        playbackListener.playButton = b;
        playbackListener.playingId = id;
        playbackListener.tagIndex = p;
      }
      b.setText("Stop");
    }

    /**
     * reset() returns the player to its idle state, which setDataSource requires after earlier
     * use. prepare() blocks until the file is ready and throws IOException on failure, which the
     * callers handle.
     */
    void prepareAudio(String filePath, boolean setAndPlay) throws IOException {
      mediaPlayer.reset();
      mediaPlayer.setDataSource(filePath);
      mediaPlayer.prepare();
      if (setAndPlay) mediaPlayer.start();
    }

    /**
     * Runs on messageExecutor. A file that cannot be decoded yields null and changes nothing. A
     * decoded bitmap goes into the cache, and a list refresh lets getView pick it up by row id.
     */
    class BitmapLoadTask implements Runnable {

      Long id;
      String filePath;

      BitmapLoadTask(Long id, String filePath) {
        this.id = id;
        this.filePath = filePath;
      }

      @Override
      public void run() {
        Bitmap b = BitmapFactory.decodeFile(filePath);
        if (b != null) {
          // stash the bitmap into the cache
          bitmapCache.put(id,b);
          uiHandler.sendEmptyMessageDelayed(MSG_REFRESH_LIST, 1L);
        }
      }

    }

  /**
   * -1 means no custom layout was passed, so the default view is built in code.
   */
  private int messageLayout, windowLayout;

  /**
   * Set in onCreate by probing for Activity.getActionBar. When true, the title bar, status icon
   * and attach button are not built, and the action bar is used instead.
   */
  private boolean actionBarAvailable;

  /**
   * Display the attachment menu.
   */
  void showAttachmentDialog(int which) {
    // Options are matched by label rather than index, so index i works whichever of "Picture" and
    // "Voice Message" buildAttachmentOptions added.
    if ("Picture".equals(attachmentAdapter.getItem(which))) showDialog(DIALOG_PICTURE);
    else if ("Voice Message".equals(attachmentAdapter.getItem(which))) {
        showDialog(DIALOG_VOICE);
    }
  }

  /**
   * showTimestamps and hideTimestamps come from the Intent, disableAnimations from server
   * defaults, and hideAvailability from HIDE_AVAILABILITY_KEY. hideAvailability keeps status icons
   * off the action bar.
   */
  boolean showTimestamps, hideTimestamps, disableAnimations, hideAvailability;

  /**
   * Apply the session settings sent by the server.
   */
  void loadSessionInfo() {
    // The typeahead and disable_animations flags depend only on whether their keys are present.
    // Settings are [label, value] rows, and unknown labels are skipped. A JSON error ends the loop
    // silently, keeping what was applied. New title values take effect when setHeaderTitle is next
    // called.
    JSONObject defaults = chatSession.getDefaults();
    JSONArray settings = chatSession.getSettings();
    typeaheadEnabled = defaults.has("typeahead");
    disableAnimations = defaults.has("disable_animations");
    try {
      if (defaults.has("messages")) {
        if (defaults.getJSONObject("messages").has("away")) awayNotice = defaults.getJSONObject("messages").getString("away");
        if (defaults.getJSONObject("messages").has("greeting")) presentNotice = defaults.getJSONObject("messages").getString("greeting");
      }
      for(int i = 0;i < settings.length();i++) {
        JSONArray settingRow = settings.getJSONArray(i);
        String label = settingRow.getString(0);
        if ("title".equals(label)) title = settingRow.getString(1);
        else if ("title_away".equals(label)) titleAway = settingRow.getString(1);
        else if ("placeholder".equals(label)) inputField.setHint(settingRow.getString(1));
        else if ("userlabel".equals(label)) userLabel = settingRow.getString(1);
        else if ("send_button_label".equals(label)) sendButton.setText(settingRow.getString(1));
      }
    } catch(Exception ex) { }
    // The identity is written to preferences only when a device id is present and either the app
    // or the stored user id differs. Matching app and user id leave preferences unchanged.
    SharedPreferences prefs = getSharedPreferences("cysato", Context.MODE_PRIVATE);
    try {
      if (userInfo.has("com.cysato.deviceid") && (!prefs.getString("app","").equals(appId) || !userInfo.getString("com.cysato.deviceid").equals(prefs.getString("userid",null)))) {
        // just save the name and email
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString("app",appId);
        edit.putString("userid", userInfo.getString("com.cysato.deviceid"));
        if (userInfo.has("com.cysato.name")) edit.putString("name",userInfo.getString("com.cysato.name"));
        if (userInfo.has("com.cysato.email")) edit.putString("email",userInfo.getString("com.cysato.email"));
        if (userInfo.has("com.cysato.phone")) edit.putString("phone",userInfo.getString("com.cysato.phone"));
        edit.commit();
      }
    } catch (Exception ex2) {}
  }

    /**
     * Reconnect if the session is down.
     */
    void ensureSession() {
      // Avoids starting a second connection attempt while one is in progress or already connected.
      if (!chatSession.isConnecting() && !chatSession.isConnected()) chatSession.start2();
    }

    @Override
  public void onCreate(Bundle savedInstanceState) {
    // the action bar is only available on newer platforms
    try {
      // The lookup succeeds only on platforms that have an action bar. Without one, the title
      // feature must be turned off before super.onCreate, because window features cannot be
      // requested once content is set.
      Activity.class.getMethod("getActionBar");
      actionBarAvailable = true;
    } catch(Exception ex) {
    }
    if(!actionBarAvailable) requestWindowFeature(Window.FEATURE_NO_TITLE);
    super.onCreate(savedInstanceState);
    if (actionBarAvailable) {
      ActionBarHelper.setup(this);
    }

    Intent intent = getIntent();

    // Without an app id the activity finishes, and none of the setup below runs.
    if(!intent.hasExtra(APPID_KEY)) finish();
    else {
      appId = intent.getStringExtra(APPID_KEY);

      stopped = false;
      suppressStatus = false;

      windowLayout = (intent.hasExtra(WINDOW_LAYOUT_KEY)) ? intent.getIntExtra(WINDOW_LAYOUT_KEY,-1) : -1;
      messageLayout = (intent.hasExtra(MESSAGE_LAYOUT_KEY)) ? intent.getIntExtra(MESSAGE_LAYOUT_KEY,-1) : -1;
        // Both flags start false, so a missing or unrecognised value means timestamps are shown as
        // needed.
        hideTimestamps = showTimestamps = false;
        if (intent.hasExtra(SHOW_TIMESTAMPS_KEY)) {
            showTimestamps = ALWAYS_VALUE.equals(intent.getStringExtra(SHOW_TIMESTAMPS_KEY));
            hideTimestamps = NEVER_VALUE.equals(intent.getStringExtra(SHOW_TIMESTAMPS_KEY));
        }

      // Theme values and density are loaded first, and drawables next, because buildDefaultLayout
      // uses both for the title bar and attach button.
      loadThemeColors();
      loadDrawables();

      hideAvailability = intent.hasExtra(HIDE_AVAILABILITY_KEY);
      if (!hideAvailability && actionBarAvailable) {
        ActionBarHelper.setIcon(CysatoCore.this, disconnectedDrawable);
      }

      // generate the content view layout.
      rootLayout = (windowLayout == -1) ? buildDefaultLayout() : (RelativeLayout)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(windowLayout,null);
      // The view ids and view fields are already set for the default layout. For a custom window
      // layout they are resolved by resource name below. A custom layout must contain the send
      // button, input field and list, since they are used without checks.
      setContentView(rootLayout);
      Resources r = null;
      if (windowLayout != -1) {
        if (r == null) r = getResources();
        sendId = r.getIdentifier("cysato_send","id",getPackageName());
        inputBarId = r.getIdentifier("cysato_input_bar","id",getPackageName());
        inputId = r.getIdentifier("cysato_input","id",getPackageName());
        messagingId = r.getIdentifier("cysato_messaging","id",getPackageName());
        statusIconId = r.getIdentifier("cysato_statusicon","id",getPackageName());
        titleBarId = r.getIdentifier("cysato_titlebar","id",getPackageName());
        getContentId = r.getIdentifier("cysato_getcontent","id",getPackageName());
        separatorId = r.getIdentifier("cysato_separator","id",getPackageName());
        sendButton = (Button)findViewById(sendId);

        inputField = (EditText)findViewById(inputId);
        inputField.addTextChangedListener(inputWatcher);

        messageList = (ListView)findViewById(android.R.id.list);
        inputBar = (RelativeLayout)findViewById(inputBarId);
        titleText = (TextView)findViewById(android.R.id.title);
        if (messagingId != 0) statusText = (TextView)findViewById(messagingId); else statusText = null;
        // When the action bar is available, statusIcon and attachButton stay unset for a custom
        // layout too, because the action bar shows status and attachments.
        if (!actionBarAvailable) {
          if (statusIconId != 0) statusIcon = (ImageView)findViewById(statusIconId); else statusIcon = null;
          if (getContentId != 0) attachButton = (ImageButton)findViewById(getContentId); else attachButton = null;
          if(attachButton != null) {
            attachButton.setEnabled(false);
            attachButton.setOnClickListener(this);
          }
        }
        if (separatorId != 0) separatorView = findViewById(separatorId);
        else separatorView = null;
        if (separatorView != null) separatorView.setVisibility(View.GONE);
      }
      // A custom row layout must use these resource names. getView finds its children through
      // these ids for every row.
      if (messageLayout != -1) {
        if (r == null) r = getResources();
        contentId = r.getIdentifier("cysato_content", "id", getPackageName());
        timestampId = r.getIdentifier("cysato_timestamp", "id", getPackageName());
        thumbId = r.getIdentifier("cysato_thumb", "id", getPackageName());
        progressId = r.getIdentifier("cysato_progress", "id", getPackageName());
        goId = r.getIdentifier("cysato_go", "id", getPackageName());
        thumbTimestampId = r.getIdentifier("cysato_thumb_timestamp", "id", getPackageName());
        detailId = r.getIdentifier("cysato_detail", "id", getPackageName());
      } else {
        contentId = ID_CONTENT;
        timestampId = ID_TIMESTAMP;
        thumbId = ID_THUMB;
        progressId = ID_PROGRESS;
        goId = ID_GO;
        thumbTimestampId = ID_THUMB_TIMESTAMP;
        detailId = ID_DETAIL;
      }

      // Restores unsent input saved by onSaveInstanceState and gives it focus.
      if(savedInstanceState != null && savedInstanceState.containsKey("input")) {
        inputField.setText(savedInstanceState.getString("input"));
        inputField.requestFocus();
      }

      userLabel = "Me";
      title = "Support";
      titleAway = null;

      if(intent.hasExtra(TITLE_KEY)) title = intent.getStringExtra(TITLE_KEY);

      // Receive-only chats hide the whole input bar. Attachments are also kept hidden by the
      // RECEIVE_ONLY_KEY checks elsewhere.
      if(intent.hasExtra(RECEIVE_ONLY_KEY)) inputBar.setVisibility(View.GONE);

      permission = null;
      peerId = null;
      peerPermission = null;

      if(intent.hasExtra(PERMISSION_KEY)) permission = intent.getStringExtra(PERMISSION_KEY);

      if(intent.hasExtra(PEER_KEY)) {

        // finish() only schedules closing, so the rest of onCreate still runs when the name is
        // missing or receive-only is set.
        peerId = intent.getStringExtra(PEER_KEY);

        // a name must be specified if a peer is specified
        if(!intent.hasExtra(NAME_KEY)) finish();

        // receive-only mode is not allowed in peer-to-peer sessions
        if(intent.hasExtra(RECEIVE_ONLY_KEY)) finish();

        if(intent.hasExtra(PEER_PERMISSION_KEY)) peerPermission = intent.getStringExtra(PEER_PERMISSION_KEY);
        else peerPermission = "";
      }

      // These are built-in texts. Extras may replace the away and present notices, and server
      // defaults may replace them again in loadSessionInfo.
      awayNotice = "We're not here right now, but let us know how we can help and we'll get back to you as soon as possible!";
      if(intent.hasExtra(NOTICE_AWAY_KEY)) awayNotice = intent.getStringExtra(NOTICE_AWAY_KEY);

      presentNotice = "Talk to us: we're here to help!";
      if(intent.hasExtra(NOTICE_PRESENT_KEY)) presentNotice = intent.getStringExtra(NOTICE_PRESENT_KEY);

      connectErrorNotice = "An error occured connecting to the chat server: please verify that your network connection is up.";
        authErrorNotice = "An error occured authenticating the chat connection: please verify that your network connection is up.";
        unavailableNotice = "Live chat service is currently unavailable: please try again later.";
        disabledNotice = "Live chat service is disabled: please contact the developer directly.";
        connectingNotice = "Connecting...";
        userErrorNotice = "An error occured connecting to that user: please try again later.";
        connectedNotice = "You're connected!";
        availableFormat = "%s is available.";
        unavailableFormat = "%s is no longer available.";
        typeaheadEnabled = false;

      if(statusIcon != null) statusIcon.setImageDrawable(disconnectedDrawable);

      if (intent.hasExtra(HIDE_AVAILABILITY_KEY) && statusIcon != null) statusIcon.setVisibility(View.INVISIBLE);

      // A retained object from the previous instance brings back the connection, player, recorder,
      // recording path and start time. If something was playing, a listener is rebuilt with no
      // button or position, and getView binds it to a button again when the row is drawn.
      AudioRecording retainedRecording = (AudioRecording)getLastNonConfigurationInstance();
      playbackListener = null;
      if (retainedRecording != null) {
        chatSession = retainedRecording.owner;
        mediaPlayer = retainedRecording.player;
        mediaRecorder = retainedRecording.recorder;
        recordingPath = retainedRecording.path;
        recordStartTime = retainedRecording.startedAt;
        if (retainedRecording.id != null) {
          playbackListener = new PlaybackListener(retainedRecording.id, null, null);
          mediaPlayer.setOnCompletionListener(playbackListener);
        }
      } else {
        mediaPlayer = new MediaPlayer();
        mediaRecorder = null;
        recordStartTime = -1L;
      }

        // A new connection is made only when none was retained. A retained one is attached to this
        // instance's sessionListener so callbacks reach the new views.
        if (chatSession == null) {
            chatSession = new RemoteConnection(sessionListener);
            if (intent.hasExtra(GROUP_KEY)) chatSession.setGroup(intent.getStringExtra(GROUP_KEY));
        } else chatSession.attachHost(sessionListener);

      retained = false;
      connecting = false;
      disableAnimations = false;

      recordDialog = null;
      // Keys are added only for extras that are present, so the 0.0 defaults for latitude and
      // longitude are never stored without an extra.
      userInfo = new JSONObject();
      try {
        if (intent.hasExtra(NAME_KEY)) userInfo.put("com.cysato.name", intent.getStringExtra(NAME_KEY));
        if (intent.hasExtra(CONTEXT_KEY)) userInfo.put("com.cysato.context",intent.getStringExtra(CONTEXT_KEY));
        if (intent.hasExtra(DEVICEID_KEY)) userInfo.put("com.cysato.deviceid",intent.getStringExtra(DEVICEID_KEY));
        if (intent.hasExtra(LOCATION_KEY)) userInfo.put("com.cysato.location",intent.getStringExtra(LOCATION_KEY));
        if (intent.hasExtra(EMAIL_KEY)) userInfo.put("com.cysato.email",intent.getStringExtra(EMAIL_KEY));
        if (intent.hasExtra(PHONE_KEY)) userInfo.put("com.cysato.phone",intent.getStringExtra(PHONE_KEY));
        if (intent.hasExtra(LATITUDE_KEY)) userInfo.put("com.cysato.latitude",intent.getDoubleExtra(LATITUDE_KEY, 0.0d));
        if (intent.hasExtra(LONGITUDE_KEY)) userInfo.put("com.cysato.longitude",intent.getDoubleExtra(LONGITUDE_KEY, 0.0d));
        // prefer the token from the Intent over the configured token.
        if (intent.hasExtra(PUSH_TOKEN_KEY)) userInfo.put("com.cysato.token", intent.getStringExtra(PUSH_TOKEN_KEY));
        else if (pushToken != null) userInfo.put("com.cysato.token", pushToken);
        if (intent.hasExtra(CUSTOM_DATA_KEY)) userInfo.put("com.cysato.custom",intent.getStringExtra(CUSTOM_DATA_KEY));
        if (intent.hasExtra(HOSTENV_KEY)) userInfo.put("com.cysato.hostenv",intent.getStringExtra(HOSTENV_KEY));
          // Tags are joined with commas. Example: {"a","b","c"} becomes "a,b,c". A null array adds
          // nothing, and the capacity of 15 characters per tag is only a starting size.
          if (intent.hasExtra(TAGS_KEY)) {
              String[] tags = intent.getStringArrayExtra(TAGS_KEY);
              if (tags != null) {
                  // turn this into a "k1,k2,k3" string.
                  StringBuilder sb = new StringBuilder(tags.length * 15);
                  for(int i=0;i<tags.length;i++) {
                      if (i>0) sb.append(",");
                      sb.append(tags[i]);
                  }
                  userInfo.put("com.cysato.tags",sb.toString());
              }
          }
          if (intent.hasExtra(USERTAGS_KEY)) {
            String[] tags = intent.getStringArrayExtra(USERTAGS_KEY);
              if (tags != null) {
                  // turn this into a "k1,k2,k3" string.
                  StringBuilder sb = new StringBuilder(tags.length * 15);
                  for(int i=0;i<tags.length;i++) {
                      if (i>0) sb.append(",");
                      sb.append(tags[i]);
                  }
                  userInfo.put("com.cysato.usertags",sb.toString());
              }
          }
      } catch(Exception ex) {}
      // wire up the send button
      sendButton.setOnClickListener(this);
      // Both pools have one thread, so tasks run one at a time in order. messageExecutor decodes
      // thumbnails, and its shutdown state also stops reconnects. backgroundExecutor runs cursor
      // loads.
      messageExecutor = Executors.newFixedThreadPool(1);
        backgroundExecutor = Executors.newFixedThreadPool(1);
      // -1 marks the column indices as unresolved, so the first getView looks them up from the
      // cursor.
      contextColumnIndex = subtypeColumnIndex = attributesColumnIndex = senderColumnIndex = toColumnIndex = ridColumnIndex = createdColumnIndex = bodyColumnIndex = fromColumnIndex = idColumnIndex = -1;
      downloadProgress = new HashMap<String, RemoteConnection.TransferProgress>(5);
      downloadSizes = new HashMap<String, Long>(5);
      initBitmapCache();
      buildAttachmentOptions();
      resultSet = false;
      // install the reconnect listener
      IntentFilter rcif = new IntentFilter("CysatoRemoteConnection.RECONNECT_NOTIFICATION");
      // The receiver only forwards to the handler. It is registered here and unregistered in
      // onDestroy.
      reconnectReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
          uiHandler.sendEmptyMessageDelayed(MSG_RECONNECT_NOTIFICATION, 1L);
        }
      };
      // From API 33, a runtime receiver must declare whether it is exported. NOT_EXPORTED limits
      // it to broadcasts from this app.
      if (Build.VERSION.SDK_INT >= 33) registerReceiver(reconnectReceiver, rcif, Context.RECEIVER_NOT_EXPORTED);
      else registerReceiver(reconnectReceiver, rcif);
    }
  }

  /**
   * Size the thumbnail cache to a sixteenth of the memory class.
   */
  void initBitmapCache() {
    // The budget is one sixteenth of the memory class in bytes, and sizeOf counts bitmap bytes.
    // Example: a 64 MB class gives 4,194,304 bytes, and a 200×150 ARGB_8888 thumbnail uses 800 ×
    // 150 = 120,000 bytes, so 34 fit.
    ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
    int memClass = am.getMemoryClass();
    int memorySize = (1024 * 1024 * memClass) / 16;
    bitmapCache = new BitmapLruCache<Long, Bitmap>(memorySize) {
      @Override protected int sizeOf(Long id, Bitmap bitmap) { return bitmap.getRowBytes() * bitmap.getHeight(); }
    };
  }

  /**
   * Attachments are offered only when storage writes are not denied. "Picture" also needs a camera
   * feature and "Voice Message" needs RECORD_AUDIO granted, and extras can turn off either. With
   * neither, attachmentAdapter stays null, the attach button is hidden, and the menu item is not
   * added.
   */
  void buildAttachmentOptions() {
    PackageManager pm = getPackageManager();
    // attachments need storage access
    if (PackageManager.PERMISSION_DENIED != pm.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, getPackageName())) {
        ArrayList<String> attachmentOptions = new ArrayList<String>(5);
        boolean hidePictures = getIntent().getBooleanExtra(DISABLE_SEND_PICTURE_KEY, false);
        boolean hideAudio = getIntent().getBooleanExtra(DISABLE_SEND_AUDIO_KEY, false);
        if (!hidePictures && pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
          attachmentOptions.add("Picture");
      }
        if (!hideAudio && pm.checkPermission(android.Manifest.permission.RECORD_AUDIO,getPackageName()) == PackageManager.PERMISSION_GRANTED) {
        attachmentOptions.add("Voice Message");
      }
      if (attachmentOptions.size() == 0) {
        if (attachButton != null) attachButton.setVisibility(View.GONE);
      } else {
        attachmentAdapter = new ArrayAdapter<String>(CysatoCore.this, android.R.layout.simple_list_item_1, attachmentOptions) {
          // Styling (popup text appearance, pressed color list, selector background) is applied
          // only when a row is first inflated. Recycled rows just get new text.
          @Override public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
              LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
              view = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
              TextView tv = (TextView)view.findViewById(android.R.id.text1);
              tv.setTextAppearance(CysatoCore.this, android.R.style.TextAppearance_Widget_TextView_PopupMenu);
              tv.setTextColor(textColorList);
              view.setBackgroundDrawable(createSelectorDrawable());
            }
            String s = getItem(position);
            TextView tv = (TextView)view.findViewById(android.R.id.text1);
            tv.setText(s);
            return view;
          }
        };
        buildPictureOptions();
        buildVoiceOptions();
      }
    }
  }

  /**
   * icon and label come from the resolved activity, and intent is a template cloned at launch.
   * needsOutputFile asks the launch code to create a capture file and pass it as EXTRA_OUTPUT.
   * requestCode routes the result in onActivityResult.
   */
  class AttachmentOption {
    Drawable icon;
    String label;
    ResolveInfo resolveInfo;
    Intent intent;
    boolean needsOutputFile;
    int requestCode;
    AttachmentOption(Drawable icon,String label,ResolveInfo resolveInfo,Intent intent, boolean needsOutputFile, int requestCode) {
      this.icon = icon;
      this.label = label;
      this.resolveInfo = resolveInfo;
      this.intent = intent;
      this.needsOutputFile = needsOutputFile;
      this.requestCode = requestCode;
    }
  }

  /**
   * A StateListDrawable uses the first matching state set, so the pressed-and-enabled entry must
   * come first. Otherwise every state matches a later white entry.
   */
  private StateListDrawable createSelectorDrawable() {
    StateListDrawable states = new StateListDrawable();
    states.addState(new int[] { android.R.attr.state_enabled, android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor("#E77A26")));
    states.addState(new int[] { android.R.attr.state_enabled }, new ColorDrawable(Color.WHITE));
    states.addState(new int[] { }, new ColorDrawable(Color.WHITE));
    return states;
  }

  /**
   * One entry is added for each camera app (output file needed, REQUEST_CAMERA), followed by one
   * for each image picker (REQUEST_GALLERY). Entries from the same source share one Intent object,
   * which launchAttachment clones before adding extras.
   */
  void buildPictureOptions() {
    PackageManager pm = getPackageManager();
    pictureOptions = new ArrayList<AttachmentOption>(3);
    if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
      Intent cameraCaptureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      List<ResolveInfo> infos = pm.queryIntentActivities(cameraCaptureIntent, PackageManager.MATCH_DEFAULT_ONLY);
      if (infos.size() > 0) {
        for(int i=0,l=infos.size();i<l;i++) {
          ResolveInfo info = infos.get(i);
          pictureOptions.add(new AttachmentOption(info.loadIcon(pm), info.loadLabel(pm).toString(), info, cameraCaptureIntent, true, REQUEST_CAMERA));
        }
      }
    }
    Intent galleryCaptureIntent = new Intent(Intent.ACTION_GET_CONTENT);
    galleryCaptureIntent.setType("image/*");
    List<ResolveInfo> infos = pm.queryIntentActivities(galleryCaptureIntent, PackageManager.MATCH_DEFAULT_ONLY);
    if (infos.size() > 0) {
      for(int i=0,l=infos.size();i<l;i++) {
        ResolveInfo info = infos.get(i);
        pictureOptions.add(new AttachmentOption(info.loadIcon(pm), info.loadLabel(pm).toString(), info, galleryCaptureIntent, false, REQUEST_GALLERY));
      }
    }
    // Inflated rows get a square icon of iconSize pixels, centered vertically next to the label.
    // Later calls only swap the icon and the text.
    pictureAdapter = new ArrayAdapter<AttachmentOption>(this, android.R.layout.activity_list_item, pictureOptions) {
      @Override public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
          LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          view = inflater.inflate(android.R.layout.activity_list_item, parent, false);
          LinearLayout ll = (LinearLayout)view;
          ImageView iv = (ImageView)view.findViewById(android.R.id.icon);
          LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iconSize, iconSize);
          llp.gravity = Gravity.CENTER_VERTICAL;
          iv.setLayoutParams(llp);
          iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
          TextView tv = (TextView)view.findViewById(android.R.id.text1);
          llp = (LinearLayout.LayoutParams)tv.getLayoutParams();
          llp.gravity = Gravity.CENTER_VERTICAL;
          tv.setLayoutParams(llp);
          tv.setTextAppearance(CysatoCore.this, android.R.style.TextAppearance_Widget_TextView_PopupMenu);
          tv.setTextColor(textColorList);
          view.setBackgroundDrawable(createSelectorDrawable());
        }
        AttachmentOption ao = getItem(position);
        ImageView iv = (ImageView)view.findViewById(android.R.id.icon);
        iv.setImageDrawable(ao.icon);
        TextView tv = (TextView)view.findViewById(android.R.id.text1);
        tv.setText(ao.label);
        return view;
      }
    };
  }

  /**
   * A single entry with no intent is offered. launchVoiceAttachment treats a null intent as "show
   * the record dialog".
   */
  void buildVoiceOptions() {
    voiceOptions = new ArrayList<AttachmentOption>(2);
    // recording is done in our own dialog, so there is no intent
    voiceOptions.add(new AttachmentOption(recordDrawable, "Record Message", null, null, true, 0));
    voiceAdapter = new ArrayAdapter<AttachmentOption>(this, android.R.layout.activity_list_item, voiceOptions) {
      @Override
      public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
          LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
          view = inflater.inflate(android.R.layout.activity_list_item, parent, false);
          LinearLayout ll = (LinearLayout)view;
          ImageView iv = (ImageView)view.findViewById(android.R.id.icon);
          LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(iconSize, iconSize);
          llp.gravity = Gravity.CENTER_VERTICAL;
          iv.setLayoutParams(llp);
          iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
          TextView tv = (TextView)view.findViewById(android.R.id.text1);
          llp = (LinearLayout.LayoutParams)tv.getLayoutParams();
          llp.gravity = Gravity.CENTER_VERTICAL;
          tv.setLayoutParams(llp);
          tv.setTextAppearance(CysatoCore.this, android.R.style.TextAppearance_Widget_TextView_PopupMenu);
          tv.setTextColor(textColorList);
          view.setBackgroundDrawable(createSelectorDrawable());
        }
        AttachmentOption ao = getItem(position);
        ImageView iv = (ImageView)view.findViewById(android.R.id.icon);
        iv.setImageDrawable(ao.icon);
        TextView tv = (TextView)view.findViewById(android.R.id.text1);
        tv.setText(ao.label);
        return view;
      }
    };
  }

  /**
   * White text while pressed, and textColor otherwise. It is used by the dialog list rows built
   * above.
   */
  ColorStateList textColorList;

  /**
   * Example: at density 2.0, iconSize is 96 px. Slots 0 and 1 are filled only when the window
   * title background style resolves to a reference, and slot 0 falls back to the theme background
   * when its value has no resource id.
   */
  private void loadThemeColors() {
    Resources res = getResources();
    DisplayMetrics metrics = res.getDisplayMetrics();
    density = metrics.density;
    iconSize = (int)(48.0f * density);

    themeValues = new TypedValue[6];
    TypedValue theme = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.windowTitleBackgroundStyle, theme, true);
    if (theme.type == TypedValue.TYPE_REFERENCE) {
      TypedArray ta = obtainStyledAttributes(theme.resourceId, new int[] { android.R.attr.background, android.R.attr.colorForeground });
      themeValues[0] = new TypedValue();
      ta.getValue(0, themeValues[0]);
      if (themeValues[0].resourceId == 0) getTheme().resolveAttribute(android.R.attr.background, themeValues[0], true);
      themeValues[1] = new TypedValue();
      ta.getValue(1, themeValues[1]);
      ta.recycle();
    }
    themeValues[2] = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.textColorPrimary, themeValues[2], true);
    themeValues[3] = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.textColorSecondary, themeValues[3], true);
    themeValues[4] = new TypedValue();
    getTheme().resolveAttribute(android.R.attr.colorForeground, themeValues[4], true);
    themeValues[5] = new TypedValue();
    // The title text style is read from the action bar style first. If that gives no resource or
    // no type, the window title style's text appearance is used.
    TypedArray ar = obtainStyledAttributes(null, new int[] { android.R.attr.titleTextStyle }, android.R.attr.actionBarStyle, 0);
    ar.getValue(0, themeValues[5]);
    if (themeValues[5].resourceId == 0 || themeValues[5].type == 0) {
      ar.recycle();
      ar = obtainStyledAttributes(null, new int[] { android.R.attr.textAppearance }, android.R.attr.windowTitleStyle, 0);
      ar.getValue(0, themeValues[5]);
    }
    ar.recycle();
    textColorList = new ColorStateList(new int[][] {{ android.R.attr.state_enabled, android.R.attr.state_pressed }, { android.R.attr.state_enabled }, new int[] {}}, new int[] { Color.WHITE, textColor, textColor });
  }

  RelativeLayout headerBar;

  /**
   * Assigns the fixed view ids, then builds the input bar at the bottom with the send button on
   * the right and the input field to its left. The title bar comes next, then the list, and last
   * the status banner, which covers the list top and starts hidden. Send stays disabled until
   * MSG_CONNECTED.
   */
  private RelativeLayout buildDefaultLayout() {
    sendId = ID_SEND;
    inputBarId = ID_INPUT_BAR;
    inputId = ID_INPUT;
    messagingId = ID_MESSAGING;
    statusIconId = ID_STATUS_ICON;
    titleBarId = ID_TITLE_BAR;
    getContentId = ID_GET_CONTENT;
    separatorId = ID_SEPARATOR;
    RelativeLayout out = new RelativeLayout(this);
    inputBar = new RelativeLayout(this);
    inputBar.setId(inputBarId);
    inputBar.setBackgroundResource(android.R.drawable.bottom_bar);
    inputBar.setPadding(0, 0, 0, 0);
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    out.addView(inputBar, rlp);

    sendButton = new Button(this);
    sendButton.setText("Send");
    sendButton.setId(sendId);
    sendButton.setEnabled(false);
    rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rlp.setMargins(5, 5, 5, 5);
    inputBar.addView(sendButton, rlp);

    inputField = new EditText(this);
    inputField.setId(inputId);
    // The input field may grow to 5 lines in portrait and to 2 in landscape.
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) inputField.setMaxLines(5);
    else inputField.setMaxLines(2);
    inputField.setHint("Type message");
    rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    rlp.setMargins(5, 5, 0, 5);
    rlp.addRule(RelativeLayout.LEFT_OF, sendId);
    inputBar.addView(inputField, rlp);
    inputField.addTextChangedListener(inputWatcher);

    // the action bar replaces the title bar where available
    if (!actionBarAvailable) addAttachmentButton(out);

    messageList = new ListView(this);
    messageList.setId(android.R.id.list);
    messageList.setBackgroundColor(Color.WHITE);
    messageList.setCacheColorHint(Color.WHITE);
    messageList.setDivider(new ColorDrawable(Color.WHITE));
    messageList.setDividerHeight(0);
    // ALWAYS_SCROLL keeps the list scrolled to the bottom whenever rows are added.
    messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
    rlp.addRule(RelativeLayout.BELOW, titleBarId);
    rlp.addRule(RelativeLayout.ABOVE, inputBarId);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    // With alignWithParent, a rule whose anchor is missing aligns to the parent. With no title
    // bar, the list therefore starts at the top.
    rlp.alignWithParent = true;
    out.addView(messageList, rlp);
    statusText = new TextView(this);
    statusText.setId(messagingId);
    statusText.setVisibility(View.GONE);
    statusText.setTextSize(20.0f);
    statusText.setBackgroundColor(Color.WHITE);
    rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    rlp.addRule(RelativeLayout.BELOW, titleBarId);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rlp.setMargins(0, 0, 0, 0);
    out.addView(statusText, rlp);

    return out;
  }

    /**
     * If any byte count changed, the list is redrawn and finished transfers are kept for this
     * round. Finished entries are removed only on a poll with no changes. Example: at 100%, one
     * poll redraws, the next removes the entry, and with the map empty polling stops.
     */
    private void pollDownloads() {
      boolean changed = false;
      Iterator<String> keysIterator = downloadProgress.keySet().iterator();
      LinkedList<String> rmkeys = new LinkedList<String>();
      while(keysIterator.hasNext()) {
        String id = keysIterator.next();
        Long oldSize = downloadSizes.get(id);
        RemoteConnection.TransferProgress progress = downloadProgress.get(id);
        Long newSize = progress.getBytesTransferred();
        if (oldSize.longValue() != newSize.longValue()) {
          downloadSizes.put(id, newSize);
          changed = true;
        }
        if (progress.getTotalBytes() == progress.getBytesTransferred()) rmkeys.add(id);
      }
      if (changed && cursorAdapter != null) cursorAdapter.notifyDataSetChanged();
      else if (rmkeys.size() > 0) while(!rmkeys.isEmpty()) {
        String id = rmkeys.removeFirst();
        downloadProgress.remove(id);
        downloadSizes.remove(id);
      }
      if (downloadProgress.size() > 0) {
        uiHandler.sendEmptyMessageDelayed(MSG_POLL_TRANSFERS, 250L);
      }
    }

    /**
     * Build the title bar with the status icon, attachment button and title.
     */
    void addAttachmentButton(RelativeLayout out) {
    // Builds the 45 dp title bar. It holds a 24-pixel status icon on the left, a square attach
    // button on the right, a 1 dp separator left of that button, and the title between icon and
    // separator. The attach button and separator start hidden and disabled until MSG_CONNECTED
    // shows them.
    headerBar = new RelativeLayout(this);
    headerBar.setId(titleBarId);
    headerBar.setBackgroundResource(themeValues[0].resourceId);
    headerBar.setPadding(0, 0, 0, 0);
    int height = dpToPx(45);
    RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, height);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rlp.setMargins(0, 0, 0, 0);
    out.addView(headerBar, rlp);

    statusIcon = new ImageView(this);
    statusIcon.setId(statusIconId);
    rlp = new RelativeLayout.LayoutParams(24, 24);
    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    rlp.setMargins(5, 0, 5, 0);
    headerBar.addView(statusIcon, rlp);

    attachButton = new ImageButton(this);
    attachButton.setId(getContentId);
    rlp = new RelativeLayout.LayoutParams(height, height);
    rlp.addRule(RelativeLayout.CENTER_VERTICAL);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    rlp.setMargins(0, 0, 0, 0);
    headerBar.addView(attachButton, rlp);
    attachButton.setOnClickListener(this);
    attachButton.setImageDrawable(attachmentDrawable);
    attachButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    attachButton.setEnabled(false);
    // The pressed state uses the accent color. At rest the button uses the theme's title
    // background, or is transparent when the theme gave no resource.
    StateListDrawable states = new StateListDrawable();
    states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(Color.parseColor("#E77A26")));
    if (themeValues[0].resourceId == 0) states.addState(new int[] { }, new ColorDrawable(Color.TRANSPARENT));
    else states.addState(new int[] { }, getResources().getDrawable(themeValues[0].resourceId));
    attachButton.setBackgroundDrawable(states);
    attachButton.setPadding(0, 0, 0, 0);
    attachButton.setVisibility(View.GONE);

    separatorView = new View(this);
    separatorView.setId(separatorId);
    // The separator color is tried from the title foreground, then the theme foreground, and is
    // transparent when neither is a resource.
    if (themeValues[1].resourceId != 0) separatorView.setBackgroundColor(getResources().getColor(themeValues[1].resourceId));
    else if (themeValues[4].resourceId != 0) separatorView.setBackgroundColor(getResources().getColor(themeValues[4].resourceId));
    else separatorView.setBackgroundColor(Color.TRANSPARENT);
    rlp = new RelativeLayout.LayoutParams(dpToPx(1), RelativeLayout.LayoutParams.FILL_PARENT);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    rlp.addRule(RelativeLayout.LEFT_OF, getContentId);
    rlp.setMargins(0, 0, 0, 0);
    headerBar.addView(separatorView, rlp);
    separatorView.setVisibility(View.GONE);

    titleText = new TextView(this, null);
      titleText.setId(android.R.id.title);
      // The text appearance is applied only when slot 5 holds a style reference.
      if (themeValues[5].resourceId != 0 && themeValues[5].type == TypedValue.TYPE_REFERENCE) {
          titleText.setTextAppearance(this, themeValues[5].resourceId);
      }
      rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      rlp.addRule(RelativeLayout.RIGHT_OF, statusIconId);
      rlp.addRule(RelativeLayout.LEFT_OF, separatorId);
    rlp.setMargins(5, 5, 5, 0);
    headerBar.addView(titleText, rlp);
  }

  /**
   * Hook for subclasses, called on the handler's thread when the connection reports a message
   * update. It does nothing by default.
   */
  protected void onMessageShown(CysatoMessage msg) { }

    /**
     * The recorder is created on first use. A new file is set up only when no path exists, so a
     * retained path is reused. The setup calls follow MediaRecorder's order: source, format,
     * encoder, output, prepare. If prepare fails, the path is cleared and null is returned, which
     * RecordDialog reports as an error.
     */
    String prepareRecordingFile() {
    if (mediaRecorder == null) mediaRecorder = new MediaRecorder();
    if (recordingPath == null) {
      try {
        mediaRecorder.reset();
        recordingPath = chatSession.getAudioFile((Uri)null).getAbsolutePath();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mediaRecorder.setOutputFile(recordingPath);
        try {
          mediaRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            recordingPath = null;
        }
      } catch (Exception ex) {
        Log.v("CysatoCore","Exception obtaining audio file [" + ex.getMessage() + "]",ex);
      }
    }
    return recordingPath;
  }

  /**
   * The dialog has two rows in a ViewSwitcher: a record row (Record/Stop, Cancel, elapsed time)
   * and a playback row (Play/Stop, Send, Cancel, position/total). It cannot be cancelled by the
   * back key, so it closes only through its buttons or removeDialog.
   */
  class RecordDialog extends Dialog implements View.OnClickListener {

    private Button recordButton, cancelRecordButton, playRecordButton, sendRecordingButton, cancelPlaybackButton;
    private TextView elapsedText, totalText;
    private ViewSwitcher switcher;
    private RelativeLayout playbackRow, recordRow;
    /**
     * This initializer runs right after super(c) and before the rest of the constructor body, so
     * filePath is known when the constructor checks it.
     */
    private String filePath = prepareRecordingFile();

    public RecordDialog(Context c) {
      super(c);
      setCancelable(false);
      // Without a file the dialog is never built. Removal is posted for later because this
      // constructor runs inside onCreateDialog.
      if (filePath == null) {
        Toast.makeText(getContext(), "The audio message file could not be created: please check that your SD card is plugged in and is not mounted on a computer and try again later.", Toast.LENGTH_SHORT).show();
        uiHandler.post(new Runnable() {
          @Override public void run() {
            removeDialog(DIALOG_RECORD);
            recordDialog = null;
          }
        });
      } else {
        buildViews();
      }
    }

    /**
     * Ids 1, 2 and 3 are reused in both rows. Relative rules resolve only among siblings, so each
     * row's rules refer to its own buttons.
     */
    void buildViews() {
      switcher = new ViewSwitcher(getContext());
      // the dialog has 2 states: recording and playback
      recordRow = new RelativeLayout(getContext());
      switcher.addView(recordRow);
      playbackRow = new RelativeLayout(getContext());
      switcher.addView(playbackRow);
      recordButton = new Button(getContext());
      recordButton.setText("Record");
      recordButton.setId(1);
      RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      rlp.setMargins(5, 0, 0, 0);
      recordRow.addView(recordButton, rlp);
      recordButton.setOnClickListener(this);
      cancelRecordButton = new Button(getContext());
      cancelRecordButton.setText("Cancel");
      cancelRecordButton.setId(2);
      rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.setMargins(0, 0, 5, 0);
      recordRow.addView(cancelRecordButton, rlp);
      cancelRecordButton.setOnClickListener(this);
      elapsedText = new TextView(getContext());
      elapsedText.setTextColor(textColor);
      elapsedText.setText("00:00");
      rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp.addRule(RelativeLayout.CENTER_VERTICAL);
      rlp.addRule(RelativeLayout.RIGHT_OF, 1);
      rlp.addRule(RelativeLayout.LEFT_OF, 2);
      rlp.setMargins(5, 0, 5, 0);
      recordRow.addView(elapsedText, rlp);
      // build playback components
      playRecordButton = new Button(getContext());
      playRecordButton.setText("Play");
      playRecordButton.setId(1);
      // The tag -1 matches the position -1 passed to startPlayback, so
      // PlaybackListener.onCompletion resets this button's label.
      playRecordButton.setTag(Integer.valueOf(-1));
      rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      rlp.setMargins(5, 0, 0, 0);
      playbackRow.addView(playRecordButton, rlp);
      playRecordButton.setOnClickListener(this);
      cancelPlaybackButton = new Button(getContext());
      cancelPlaybackButton.setText("Cancel");
      cancelPlaybackButton.setId(2);
      rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rlp.setMargins(0, 0, 5, 0);
      playbackRow.addView(cancelPlaybackButton, rlp);
      cancelPlaybackButton.setOnClickListener(this);
      sendRecordingButton = new Button(getContext());
      sendRecordingButton.setText("Send");
      sendRecordingButton.setId(3);
      rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      rlp.addRule(RelativeLayout.LEFT_OF, 2);
      rlp.setMargins(0, 0, 5, 0);
      playbackRow.addView(sendRecordingButton, rlp);
      sendRecordingButton.setOnClickListener(this);
      totalText = new TextView(getContext());
      totalText.setText("00:00");
      totalText.setTextColor(textColor);
      rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      rlp.addRule(RelativeLayout.CENTER_VERTICAL);
      rlp.addRule(RelativeLayout.RIGHT_OF, 1);
      rlp.addRule(RelativeLayout.LEFT_OF, 3);
      rlp.setMargins(5, 0, 5, 0);
      playbackRow.addView(totalText, rlp);
      switcher.setBackgroundColor(Color.WHITE);
      switcher.setPadding(0, 5, 0, 0);
      setContentView(switcher);
      setTitle("Record Message:");
      // set initial state
      if (recordStartTime == -1L) {
        File audioFile = new File(filePath);
        if (audioFile.exists() && audioFile.length() > 0L) switcher.showNext();
        // check if we are playing a file
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
          if (playbackListener != null && playbackListener.playingId != null && playbackListener.playingId.longValue() == 0L) {
            startPlayback(0L, -1, playRecordButton);
            uiHandler.sendEmptyMessageDelayed(MSG_PLAYBACK_TICK, HALF_SECOND_MS);
          } else {
            mediaPlayer.stop();
            if (playbackListener != null) {
              playbackListener.playButton = null;
              playbackListener.playingId = null;
              playbackListener.tagIndex = null;
            }
          }
        }
      } else {
        recordButton.setText("Stop");
      }
    }

    /**
     * Close the dialog and stop any recording or playback of the recording.
     */
    void dismissRecording() {
      // The dialog is removed first so the next showing builds a new one. Then either the running
      // recording is stopped, or playback of the dialog's file (id 0) is stopped.
      removeDialog(DIALOG_RECORD);
      recordDialog = null;
      if (recordStartTime != -1L) try {
        stopRecording();
      }
      catch(Exception ex) {
        Log.v("CysatoCore","Exception stopping recording [" + ex.getMessage() + "]",ex);
      }
      else if (mediaPlayer != null && mediaPlayer.isPlaying() && playbackListener != null && playbackListener.playingId != null && playbackListener.playingId.longValue() == 0L) {
        mediaPlayer.stop();
      }
    }

    /**
     * Called by the timeout and stop paths. The switch to the playback row happens only if the
     * stop succeeded, and the label is reset either way.
     */
    void stopAndShowNext() {
      try {
        if (stopRecording()) {
          switcher.showNext();
        }
      }
      catch(Exception ex) {
        Log.v("CysatoCore","Exception stopping recording [" + ex.getMessage() + "]",ex);
      }
      recordButton.setText("Record");
    }

    void resetPlayLabel() {
      playRecordButton.setText("Play");
    }

    /**
     * Example: a recording started 65,000 ms ago shows "01:05". During playback the text reads
     * position/total, such as "00:12/01:05".
     */
    void updateTimer() {
      // if recording, then show time. Otherwise show track position
      if (recordStartTime != -1L) elapsedText.setText(formatDuration(System.currentTimeMillis() - recordStartTime, false));
      else totalText.setText(formatDuration(mediaPlayer.getCurrentPosition(), false)  + "/" + formatDuration(mediaPlayer.getDuration(), false));
    }

    @Override
    public void onClick(View view) {
      // Stopping a recording switches to the playback row and prepares the file without starting
      // it, so updateTimer can show its total length. Starting requires the recorder that
      // prepareRecordingFile already prepared.
      if (view == recordButton) {
        if (recordStartTime != -1L) {
          try {
            if (stopRecording()) {
              switcher.showNext();
              prepareAudio(recordingPath,false);
              updateTimer();
            }
          }
          catch(Exception ex) {
            Log.v("CysatoCore","Exception stopping recording [" + ex.getMessage() + "]",ex);
          }
        } else {
          try {
            startRecording();
            recordButton.setText("Stop");
          }
          catch(Exception ex) {
            Log.v("CysatoCore","Exception starting recording [" + ex.getMessage() + "]",ex);
          }
        }
      } else if (view == cancelRecordButton) {
        // Both Cancel buttons delete the partial file and clear the path, so the next dialog
        // prepares a new file.
        if (recordingPath != null) {
          dismissRecording();
            File phantomFile = new File(recordingPath);
            if (phantomFile.exists()) {
                phantomFile.delete();
            }
            recordingPath = null;
        }
      } else if (view == cancelPlaybackButton) {
        if (recordingPath != null) {
          dismissRecording();
            File phantomFile = new File(recordingPath);
            if (phantomFile.exists()) {
                phantomFile.delete();
            }
          recordingPath = null;
        }
      } else if (view == playRecordButton) {
        // Stopping removes the ticks before stopping the player. Starting uses id 0 and position
        // -1, which mark the dialog's own file to the playback code.
        if (recordingPath != null) {
          if (mediaPlayer.isPlaying()) {
            // stop ticking.
            uiHandler.removeMessages(MSG_PLAYBACK_TICK);
            mediaPlayer.stop();
            playRecordButton.setText("Play");
          } else {
            try {
              prepareAudio(recordingPath, true);
              startPlayback(0L, -1, (Button)view);
              uiHandler.sendEmptyMessageDelayed(MSG_PLAYBACK_TICK, HALF_SECOND_MS);
            }
            catch (Exception ex) {
              Toast.makeText(getContext(), "The recorded audio message could not be played. Please try again later.", Toast.LENGTH_SHORT).show();
              dismiss();
            }
          }
        }
      } else if (view == sendRecordingButton && recordingPath != null) {
        dismissRecording();
        File audioFile = new File(recordingPath);
        chatSession.sendAudio(Uri.fromFile(audioFile), audioFile);
        recordingPath = null;
      }
    }
  }

  @Override
    protected Dialog onCreateDialog(int messageId) {
      // The framework keeps dialogs by id, so the attachment, picture and voice dialogs are built
      // once and keep their adapters. The record dialog is removed on each close and built fresh.
      Dialog d;
      switch(messageId) {
        case DIALOG_ATTACHMENT:
          d = new Dialog(CysatoCore.this);
          d.setTitle("Send a:");
          d.setCancelable(true);
          final ListView pictureOptionContainer = new ListView(CysatoCore.this);
          pictureOptionContainer.setBackgroundColor(Color.WHITE);
          pictureOptionContainer.setCacheColorHint(Color.WHITE);
          pictureOptionContainer.setAdapter(attachmentAdapter);
          final Dialog parent = d;
          pictureOptionContainer.setOnItemClickListener(new ListView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> systemListView,View item,int i,long id) {
                  // The current dialog closes before the next one opens, so only one is on screen.
                  parent.dismiss();
                showAttachmentDialog(i);
              }
          });
          d.setContentView(pictureOptionContainer);
          break;

        case DIALOG_PICTURE:
          d = new Dialog(CysatoCore.this);
          d.setTitle("Select a picture from:");
          d.setCancelable(true);
          final ListView selectOptionContainer = new ListView(CysatoCore.this);
          selectOptionContainer.setBackgroundColor(Color.WHITE);
          selectOptionContainer.setCacheColorHint(Color.WHITE);
          selectOptionContainer.setAdapter(pictureAdapter);
          final Dialog parent2 = d;
          selectOptionContainer.setOnItemClickListener(new ListView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> systemListView,View item,int i,long id) {
                parent2.dismiss();
                launchAttachment(i);
              }
          });
          d.setContentView(selectOptionContainer);
          break;
        case DIALOG_VOICE:
          d = new Dialog(CysatoCore.this);
          d.setTitle("Send a voice message:");
          d.setCancelable(true);
          final ListView voiceOptionContainer = new ListView(CysatoCore.this);
          voiceOptionContainer.setBackgroundColor(Color.WHITE);
          voiceOptionContainer.setCacheColorHint(Color.WHITE);
          voiceOptionContainer.setAdapter(voiceAdapter);
          final Dialog parent3 = d;
          voiceOptionContainer.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> systemListView,View item,int i,long id) {
              parent3.dismiss();
              launchVoiceAttachment(i);
            }
          });
          d.setContentView(voiceOptionContainer);
          break;
        case DIALOG_RECORD:
          recordDialog = new RecordDialog(this);
          d = recordDialog;
          break;
        default:
          d = null;
          break;
      }
      return d;
    }

  @Override
    public void onClick(View view) {
      // Input is trimmed, and blank text sends nothing. Clearing the field afterwards fires
      // inputWatcher with empty text, which sends no typeahead.
      if (view == sendButton) {
        String input = inputField.getText().toString().trim();
        if (input.length() >0) {
          chatSession.sendTextToPeer(input);
          inputField.setText("");
        }
      } else if (view == attachButton) {
        showDialog(DIALOG_ATTACHMENT);
      }
    }

  /**
   * Save the input field.
   */
  @Override
    public void onSaveInstanceState(Bundle savedState) {
      // Empty input is not saved, so onCreate restores and focuses only real text.
      super.onSaveInstanceState(savedState);
      String text = inputField.getText().toString();
      if(!("".equals(text))) savedState.putString("input",text);
    }

    @Override
  public void onStart() {
    super.onStart();
    // Clearing stopped lets reconnect scheduling resume.
    stopped = false;
  }

    @Override
  public void onStop() {
    // The 2-second delay lets a quick return through onResume cancel the stop before playback
    // ends.
    super.onStop();
    // stop any playback if we don't come back soon
    uiHandler.sendEmptyMessageDelayed(MSG_STOPPED, 2000L);
    stopped = true;
  }

    @Override
    public void onResume() {
      // Pending stop and pause messages are cancelled first. When disconnected, a retry is queued
      // at once. When connected, the connected view state is restored directly and start2 is still
      // called. Either way the message list is reloaded.
      super.onResume();

      uiHandler.removeMessages(MSG_STOPPED);
      uiHandler.removeMessages(MSG_PAUSED);

        if (!chatSession.isConnected()) {
          Toast.makeText(this,"Connecting...", Toast.LENGTH_LONG).show();
          uiHandler.sendEmptyMessageDelayed(MSG_RECONNECT, 1L);
          connecting = true;
        } else {
          if (statusIcon != null) statusIcon.setImageDrawable(onlineDrawable);
          if (actionBarAvailable && !hideAvailability) {
            ActionBarHelper.updateIcon(CysatoCore.this, onlineDrawable);
          }
        chatSession.start2();
        sendButton.setEnabled(true);
        if(chatSession.hasStoragePermission() && !getIntent().hasExtra(RECEIVE_ONLY_KEY)) {
          if (attachButton != null) attachButton.setVisibility(View.VISIBLE);
          if (separatorView != null) separatorView.setVisibility(View.VISIBLE);
          if (attachButton != null) attachButton.setEnabled(true);
        }
        if (getIntent().hasExtra(INPUT_FOCUS_KEY)) {
          inputField.requestFocus();
        }
        uiHandler.removeMessages(MSG_RECONNECT);
        connecting = false;
      }

        // The cursor is loaded directly through the executor. onDestroy shuts it down, and
        // startPolling checks for that.
        backgroundExecutor.execute(cursorLoadTask);
    }

    @Override
  public void onPause() {
    super.onPause();
    // Sent 1 s later, so a pause followed quickly by onResume keeps a pending reconnect.
    uiHandler.sendEmptyMessageDelayed(MSG_PAUSED, ONE_SECOND_MS);
  }

    @Override
  public void onDestroy() {
    // An activity finished early has no connection, and nothing else was set up. Otherwise the
    // connection is closed and released, both executors are shut down (which also blocks later
    // reconnect scheduling), and the receiver and retry are dropped. Player and recorder are
    // released only when no new instance is taking them over.
    super.onDestroy();
    if (chatSession == null) return;
    if (!chatSession.isClosed() && chatSession.isConnected()) {
      chatSession.disconnect();
    }
    chatSession.release();
    messageExecutor.shutdown();
    backgroundExecutor.shutdown();
    unregisterReceiver(reconnectReceiver);
    uiHandler.removeMessages(MSG_RECONNECT);
    connecting = false;
    mediaPlayer.setOnCompletionListener(null);
    if (playbackListener != null) playbackListener.playButton = null;
    if (!retained) {
      uiHandler.removeMessages(MSG_PLAYBACK_TICK);
      if (mediaPlayer.isPlaying()) mediaPlayer.stop();
      mediaPlayer.release();
      mediaPlayer = null;
      if (recordStartTime != -1L) {
        removeDialog(DIALOG_RECORD);
        recordDialog = null;
        try {
          stopRecording();
        }
        catch(Exception ex) {}
      }
      if (mediaRecorder != null) {
        mediaRecorder.release();
        mediaRecorder = null;
      }
    }
  }

  /**
   * Forwards to onCursorLoaded with the loader and cursor cast to their types.
   */
  @Override public void onLoadFinished(Loader tttLoader,Object objectLoaded) { onCursorLoaded((Loader<Cursor>)tttLoader, (Cursor)objectLoaded); }

    void startRecording() {
      // The recorder must already be prepared by prepareRecordingFile. A 5-minute timeout and the
      // half-second timer ticks start with the recording.
      mediaRecorder.start();
      recordStartTime = System.currentTimeMillis();
      // recordings are limited to 5 minutes
      uiHandler.sendEmptyMessageDelayed(MSG_RECORD_TIMEOUT, 5 * 60 * 1000L);
      uiHandler.sendEmptyMessageDelayed(MSG_PLAYBACK_TICK, HALF_SECOND_MS);
    }

    boolean stopRecording() {
      // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, as when
      // stopping right after starting. Callers catch it. When the method returns, the result is
      // always true.
      mediaRecorder.stop();
      recordStartTime = -1L;
      uiHandler.removeMessages(MSG_RECORD_TIMEOUT);
      uiHandler.removeMessages(MSG_PLAYBACK_TICK);
      return true;
    }

  @Override public Object onRetainNonConfigurationInstance() {
    // The connection is shut down and packed with the player, recorder, path and start time. The
    // playing id is kept only if audio is playing. Setting retained keeps onDestroy and
    // MSG_STOPPED from releasing or stopping the media.
    chatSession.shutdown();
    AudioRecording out = new AudioRecording();
    out.owner = chatSession;
    out.player = mediaPlayer;
    out.id = null;
    if (out.player.isPlaying() && playbackListener != null) {
      out.id = playbackListener.playingId;
    }
    out.recorder = mediaRecorder;
    out.path = recordingPath;
    out.startedAt = recordStartTime;
    retained = true;
    return out;
  }

  /**
   * Add the attachment item to the action bar.
   */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    // Without an action bar the default menu is used. Otherwise a single attach item is added,
    // only when attachment options exist, labeled from the extra or "Send".
    Intent intent = getIntent();
    if (!actionBarAvailable) {
      return super.onCreateOptionsMenu(menu);
    } else {
      super.onCreateOptionsMenu(menu);
      if (attachmentAdapter != null && attachmentAdapter.getCount() != 0) {
        MenuItem out = menu.add(MENU_GROUP, MENU_ATTACH, MENU_GROUP, (intent.hasExtra(ATTACHMENT_LABEL_KEY)) ? String.valueOf(intent.getStringExtra(ATTACHMENT_LABEL_KEY)) : "Send");
        out.setIcon(attachmentDrawable);
        ActionBarHelper.addMenuItem(CysatoCore.this,out,attachmentAdapter);
      }
      return true;
    }
  }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      boolean out;
      // The home item finishes the activity. Item ids from MENU_PICTURE up become attachment index
      // id minus MENU_PICTURE.
      if (actionBarAvailable && ActionBarHelper.isHomeItem(item.getItemId())) {
        finish();
        out = true;
      } else if (item.getItemId() >= MENU_PICTURE) {
        showAttachmentDialog(item.getItemId() - MENU_PICTURE);
        out = true;
      } else {
        out = super.onOptionsItemSelected(item);
      }
      return out;
    }

    public void onCursorLoaded(Loader<Cursor> c,Cursor data) {
      // Only the message loader's cursor is swapped in. A scroll to the end follows 1 ms later.
      switch(c.getId()) {
        case PLACEHOLDER_ID:
            cursorAdapter.swapCursor(data);
            uiHandler.sendEmptyMessageDelayed(MSG_SCROLL_TO_END, 1L);
            break;
        default: break;
      }
    }

  /**
   * Lets subclasses render a message row themselves; return true if handled.
   */
  protected boolean interceptMessage(View view,CysatoMessage message) {
    // By default no row is claimed, so getView draws every message.
    return false;
  }

    void notifyMessageReceived(CysatoMessage message) {
      // The result is set once. If one or more messages arrived while open, the launching activity
      // sees RESULT_FIRST_USER. The title check is queued for the handler.
      if (!resultSet) {
        resultSet = true;
        setResult(RESULT_FIRST_USER);
      }
      Message m = Message.obtain();
      m.what = MSG_MESSAGE_RECEIVED;
      m.obj = message;
      uiHandler.sendMessageDelayed(m, 1L);
    }

    void stopPlayback() {
        // Called when a stop was not followed by a resume. A recording is ended through the dialog
        // (which also shows the playback row) or by stopping the recorder directly, ignoring
        // failures. Any playback is stopped, and the listener and dialog label are reset.
        if (recordStartTime != -1L) {
            recordStartTime = -1L;
            if (recordDialog != null) {
                recordDialog.stopAndShowNext();
            } else if (mediaRecorder != null) try {
                mediaRecorder.stop();
            }
            catch (Exception ex) {
            }
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            if (playbackListener != null) {
                playbackListener.playButton = null;
                playbackListener.playingId = null;
                playbackListener.tagIndex = null;
            }
            if (recordDialog != null) recordDialog.resetPlayLabel();
        }
    }

    void loadDrawables() {
      // Built-in icons are loaded first. Each one whose resource id is passed as an extra is then
      // replaced. stateDrawable maps the three state sets to the final disconnected, offline and
      // online icons and starts empty.
      onlineDrawable = OnlineIcon.getDrawable();
      offlineDrawable = OfflineIcon.getDrawable();
      disconnectedDrawable = new BitmapDrawable(BitmapFactory.decodeByteArray(DisconnectedIcon.data,0,DisconnectedIcon.data.length));
      attachmentDrawable = new BitmapDrawable(BitmapFactory.decodeByteArray(AttachmentIcon.data,0,AttachmentIcon.data.length));
      audioDrawable = new BitmapDrawable(BitmapFactory.decodeByteArray(AudioIcon.data,0,AudioIcon.data.length));
      recordDrawable = new BitmapDrawable(BitmapFactory.decodeByteArray(RecordIcon.data,0,RecordIcon.data.length));
      Intent intent = getIntent();
      if (intent.hasExtra(ATTACHMENT_DRAWABLE_KEY)) attachmentDrawable = getResources().getDrawable(intent.getIntExtra(ATTACHMENT_DRAWABLE_KEY,0));
      if (intent.hasExtra(OFFLINE_DRAWABLE_KEY)) offlineDrawable = getResources().getDrawable(intent.getIntExtra(OFFLINE_DRAWABLE_KEY,0));
      if (intent.hasExtra(ONLINE_DRAWABLE_KEY)) onlineDrawable = getResources().getDrawable(intent.getIntExtra(ONLINE_DRAWABLE_KEY,0));
      if (intent.hasExtra(AUDIO_DRAWABLE_KEY)) audioDrawable = getResources().getDrawable(intent.getIntExtra(AUDIO_DRAWABLE_KEY,0));
      if (intent.hasExtra(RECORD_DRAWABLE_KEY)) recordDrawable = getResources().getDrawable(intent.getIntExtra(RECORD_DRAWABLE_KEY,0));
      if (intent.hasExtra(DISCONNECTED_DRAWABLE_KEY)) disconnectedDrawable = getResources().getDrawable(intent.getIntExtra(DISCONNECTED_DRAWABLE_KEY,0));
      stateDrawable = new StateListDrawable();
      stateDrawable.addState(EMPTY_STATE, disconnectedDrawable);
      stateDrawable.addState(OFFLINE_STATE, offlineDrawable);
      stateDrawable.addState(ONLINE_STATE, onlineDrawable);
      stateDrawable.setState(EMPTY_STATE);
    }

    /**
     * These hooks for subclasses do nothing by default. They are called on the handler's thread
     * with typeahead text, or the user id of a peer that appeared or left.
     */
    protected void onTypeaheadResult(String s) { }

    protected void onPeerOnline(String userId) { }

    protected void onPeerOffline(String userId) { }

    void setHeaderTitle(String s) {
      // The layout's title text is updated when present. With an action bar, the activity title
      // and action bar title are set as well.
      if (titleText != null) titleText.setText(s);
      if (actionBarAvailable) {
        setTitle(s);
        ActionBarHelper.setTitle(this, s);
      }
    }

    private TextWatcher inputWatcher = new TextWatcher() {
      @Override
      public void afterTextChanged(Editable s) {
        // Any edit starts a connection if none is running or scheduled. With typeahead on and a
        // live connection, each edit sends the trimmed, non-empty text.
        if (chatSession != null) {
          if (!connecting && !chatSession.isConnected() && !chatSession.isConnecting()) chatSession.start2();
          // check the typeahead
          if (typeaheadEnabled && chatSession.isConnected()) {
            String text = s.toString().trim();
            if (!"".equals(text)) chatSession.sendSessionData("com.cysato.typeahead", text);
          }
        }
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) { }
    };

    /**
     * Hooks for subclasses: onReady runs after a disconnect, onConnected after a non-peer connect,
     * and onAvailable and onUnavailable on operator status.
     */
    protected void onReady() { }

    protected void onConnected() { }

    protected void onAvailable() { }

    protected void onUnavailable() { }

    void launchAttachment(int which) {
      AttachmentOption ao = pictureAdapter.getItem(which);
      ResolveInfo info = ao.resolveInfo;
      // cloneFilter copies the action, data, type and categories but no extras. EXTRA_OUTPUT is
      // put on the copy, leaving the shared template unchanged. The capture path is stored on the
      // connection for onActivityResult, and launch failures are ignored.
      Intent intent = ao.intent.cloneFilter();
      try {
        if (ao.needsOutputFile) {
          File phantomImageFile = chatSession.getImageFile((Uri)null);
          chatSession.setCaptureFile(phantomImageFile.getAbsolutePath());
          intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(phantomImageFile));
        }
        startActivityForResult(intent, ao.requestCode);
      }
      catch (Exception ioe) {}
    }

    protected void handleTitleUpdate(CysatoMessage m) {
      // A body of "json" marks a structured message. Its body attribute such as
      // {"action":"set","name":"title","value":"Help"} sets the header title to "Help". Missing
      // keys or malformed data change nothing.
      if ("json".equals(m.body)) {
        try {
          JSONObject r = m.extraAttributes.getJSONObject("body");
          if (r.has("action") && "set".equals(r.getString("action")) && r.has("name") && "title".equals(r.getString("name")) && r.has("value")) {
            setHeaderTitle(r.getString("value"));
          }
        }
        catch(Exception ex) {}
      }
    }

    void launchVoiceAttachment(int which) {
      AttachmentOption ao = voiceAdapter.getItem(which);
    // An option with no intent opens the record dialog. Otherwise it is launched like a picture
    // option.
    if (ao.intent == null) {
      showDialog(DIALOG_RECORD);
    } else {
      ResolveInfo info = ao.resolveInfo;
      Intent intent = ao.intent.cloneFilter();
      try {
        if (ao.needsOutputFile) {
          File phantomFile = chatSession.getImageFile((Uri)null);
          chatSession.setCaptureFile(phantomFile.getAbsolutePath());
          intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(phantomFile));
        }
        startActivityForResult(intent, ao.requestCode);
      } catch (Exception ioe) {}
    }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Results that are not RESULT_OK are ignored. A camera result sends the capture file stored
      // before launch and then clears it. A gallery result sends the content URI returned in data.
      switch(requestCode) {
        case REQUEST_CAMERA:
          if (resultCode == RESULT_OK) {
            String captureFile = chatSession.getCaptureFile();
            if (captureFile != null) {
              // upload the image
              File imageFile = new File(captureFile);
              chatSession.sendImageMessage(Uri.fromFile(imageFile), imageFile, null);
              chatSession.clearCaptureFile();
            }
          }
          break;
        case REQUEST_GALLERY:
          if (resultCode == RESULT_OK) {
            chatSession.sendImageMessage(data.getData(), null, null);
          }
          break;
        default:
          break;
      }
    }

    void openUrl(String url) {
      // The toast is shown at once and the viewer opens DELAY_SHORT_MS later through
      // MSG_LAUNCH_URL.
      Toast.makeText(this, "Opening " + url + "...", Toast.LENGTH_LONG).show();
      Message m = Message.obtain();
      m.what = MSG_LAUNCH_URL;
      m.obj = url;
      uiHandler.sendMessageDelayed(m, DELAY_SHORT_MS);
    }

    void showUnavailable(String s) {
      // Other subtypes show nothing.
      if ("audio".equals(s)) Toast.makeText(this, "The selected audio message is no longer available.", Toast.LENGTH_SHORT).show();
      else if ("image".equals(s)) Toast.makeText(this, "The selected image is no longer available.", Toast.LENGTH_SHORT).show();
    }

    boolean playAudioFile(String contextString){
      // The attributes must parse to an object with a "file" key. The file is prepared and
      // started, and true tells onClick to bind the row's button. Any failure gives a toast and
      // false.
      if (contextString != null) try {
        JSONObject jsonObject = (JSONObject)new JSONTokener(contextString).nextValue();
        if (jsonObject.has("file")) {
          prepareAudio(jsonObject.getString("file"),true);
          return true;
        }
      }
      catch(Exception ex) {
          Log.v("CysatoCore", "Exception playing audio [" + ex.getMessage() + "]", ex);
      }
      Toast.makeText(this, "The audio message could not be loaded.", Toast.LENGTH_SHORT).show();
      return false;
    }

    /**
     * The player is created in onCreate or taken from a retained instance. The recorder is created
     * lazily by prepareRecordingFile. recordingPath is non-null from preparation until the
     * recording is sent or cancelled.
     */
    private MediaRecorder mediaRecorder;
    private MediaPlayer mediaPlayer;
    private String recordingPath;

    /**
     * Both executors are created in onCreate and shut down in onDestroy.
     */
    private ExecutorService messageExecutor, backgroundExecutor;
    private String appId;
    private JSONObject userInfo;
    /**
     * Runs on backgroundExecutor. The query chooses between the peer's chat and all messages, and
     * the cursor is handed to the handler so setCursor runs on the activity's thread.
     */
    private Runnable cursorLoadTask = new Runnable() {
      @Override public void run() {
        Cursor c = (peerId == null) ? chatSession.queryAll() : chatSession.queryChat(peerId);
        Message m = Message.obtain();
        m.what = MSG_CURSOR_LOADED;
        m.obj = c;
        uiHandler.sendMessageDelayed(m, 1L);
      }
    };

    void startPolling() {
      // The check is needed because an executor that has been shut down rejects new tasks with
      // RejectedExecutionException. Reloads requested after onDestroy are dropped.
      if (!backgroundExecutor.isShutdown()) backgroundExecutor.execute(cursorLoadTask);
    }

}
