package com.cysato.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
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
import android.location.Location;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Chat view that shows the message list and an input toolbar.
 */
public class CysatoChatView extends RelativeLayout implements LoaderManager.LoaderCallbacks,
    View.OnClickListener {
  // build the input toolbar and the message list
  protected void buildLayout() {
    // add the input toolbar
    inputToolbar = new RelativeLayout(getContext());
    inputToolbar.setId(TOOLBAR_ID);
    inputToolbar.setBackgroundResource(android.R.drawable.bottom_bar);
    inputToolbar.setPadding(0, 0, 0, 0);
    RelativeLayout.LayoutParams tlp =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    tlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    tlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    tlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    addView(inputToolbar, tlp);
    // build the button that sends messages
    Button sb = new Button(getContext());
    sb.setText(sendLabel);
    sb.setId(SEND_BUTTON_ID);
    sb.setEnabled(false);
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.CENTER_VERTICAL);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.setMargins(5, 5, 5, 5);
    inputToolbar.addView(sb, lp);
    // create the text entry field
    EditText et = new EditText(getContext());
    et.setId(INPUT_FIELD_ID);
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      et.setMaxLines(5);
    } else {
      et.setMaxLines(2);
    }
    et.setHint(hintText);
    lp =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.setMargins(5, 5, 0, 5);
    lp.addRule(RelativeLayout.LEFT_OF, SEND_BUTTON_ID);
    inputToolbar.addView(et, lp);
    // and finally the list view
    ListView lv = new ListView(getContext());
    lv.setId(android.R.id.list);
    lv.setBackgroundColor(Color.WHITE);
    lv.setCacheColorHint(Color.WHITE);
    lv.setDivider(new ColorDrawable(Color.WHITE));
    lv.setDividerHeight(0);
    lv.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
    lp =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.addRule(RelativeLayout.ABOVE, TOOLBAR_ID);
    lp.alignWithParent = true;
    addView(lv, lp);
  }

  /**
   * Builds the default view for a single message row.
   * 
   * @return the row view
   */
  protected View buildRowView() {
    RelativeLayout row = new RelativeLayout(getContext());
    // the message text
    TextView contentView = new TextView(getContext());
    contentView.setId(contentViewId);
    contentView.setTextColor(textColor);
    contentView.setTextSize(18.0f);
    RelativeLayout.LayoutParams lp =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.setMargins(0, 0, 0, 3);
    row.setPadding(5, 0, 5, 0);
    row.addView(contentView, lp);
    contentView.setSingleLine(false);
    // the timestamp below the text
    TextView timestampView = new TextView(getContext());
    timestampView.setId(timestampViewId);
    timestampView.setTextColor(textColor);
    lp =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.addRule(RelativeLayout.BELOW, contentViewId);
    row.addView(timestampView, lp);
    // the thumbnail
    ImageView thumbView = new ImageView(getContext());
    thumbView.setId(thumbViewId);
    lp =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.setMargins(0, 0, 0, 5);
    row.addView(thumbView, lp);
    // the transfer progress bar
    ProgressBar progressBar =
        new ProgressBar(getContext(), null, android.R.attr.progressBarStyleHorizontal);
    progressBar.setVisibility(View.GONE);
    progressBar.setId(progressViewId);
    progressBar.setIndeterminate(false);
    lp =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.RIGHT_OF, thumbViewId);
    lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    lp.setMargins(10, 5, 10, 0);
    row.addView(progressBar, lp);
    // the timestamp below the thumbnail
    TextView thumbTimestampView = new TextView(getContext());
    thumbTimestampView.setId(thumbTimestampViewId);
    thumbTimestampView.setTextColor(textColor);
    lp =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    lp.addRule(RelativeLayout.BELOW, thumbViewId);
    row.addView(thumbTimestampView, lp);
    // the action button
    Button goButton = new Button(getContext());
    goButton.setId(goViewId);
    goButton.setText("View");
    lp =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.RIGHT_OF, thumbViewId);
    lp.setMargins(0, 0, 0, 5);
    row.addView(goButton, lp);
    // the detail text next to the button
    TextView detailView = new TextView(getContext());
    detailView.setId(detailViewId);
    detailView.setTextColor(textColor);
    lp =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    lp.addRule(RelativeLayout.RIGHT_OF, goViewId);
    row.addView(detailView, lp);
    return row;
  }

  /**
   * Cleanup and resource release. Call when you're done with the chat view.
   */
  public void destroy() {
    if (session != null) {
      if (!session.isClosed() && session.isConnected()) {
        session.disconnect();
      }
      session.release();
      session = null;
    }
    executor.shutdown();
    handler.removeMessages(MSG_POLL_TIMEOUT);
    awaitingReply = false;
    if (mediaPlayer != null) {
      mediaPlayer.setOnCompletionListener(null);
    }
    if (playbackState != null) {
      playbackState.playButtonRef = null;
    }
    if (!stateSaved) {
      if (mediaPlayer != null) {
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.stop();
        }
        mediaPlayer.release();
        mediaPlayer = null;
      }
      if (recordStartTime != -1L) {
        recordingDialog = null;
        try {
          stopRecording();
        } catch (Exception ex) {
        }
      }
      if (mediaRecorder != null) {
        mediaRecorder.release();
        mediaRecorder = null;
      }
    }
    if (receiver != null) {
      getContext().unregisterReceiver(receiver);
    }
    receiver = null;
    setupDone = false;
  }

  /**
   * Creates a dialog for recording and sending an audio message.
   * 
   * @return an AudioRecordingDialog
   */
  public AudioRecordingDialog getAudioRecordingDialog() {
    return new AudioRecordingDialog(getContext());
  }

  /**
   * Returns a reference to the input EditText field.
   * 
   * @return EditText
   */
  public EditText getInputField() {
    return inputField;
  }

  /**
   * Returns a reference to the input toolbar (contains the input field and send button).
   * 
   * @return RelativeLayout
   */
  public RelativeLayout getInputToolbar() {
    return inputToolbar;
  }

  /**
   * Return the view that was set as the loading view via {@link #setLoadingView(View)}.
   * 
   * @return View
   */
  public View getLoadingView() {
    return loadingView;
  }

  /**
   * Returns a reference to the send button.
   * 
   * @return Button
   */
  public Button getSendButton() {
    return sendButton;
  }

  /**
   * Returns true if URL toasts are enabled.
   * 
   * @return {@code true} if enabled, {@code false} if not.
   */
  public boolean isUrlToastsEnabled() {
    return urlToastsEnabled;
  }

  @Override
  public void onClick(View v) {
    if (v == sendButton) {
      String text = inputField.getText().toString().trim();
      if (text.length() > 0) {
        session.sendTextToPeer(text);
        inputField.setText("");
      }
    }
  }

  public void onCursorLoaded(Loader<Cursor> l, Cursor c) {
    switch (l.getId()) {
      case LOADER_ID:
        adapter.swapCursor(c);
        // scroll down to the last message
        handler.sendEmptyMessageDelayed(MSG_SCROLL_BOTTOM, 1L);
        break;
      default:
        break;
    }
  }

  @Override
  public Loader<Cursor> onCreateLoader(int id, Bundle args) {
    if (conversationId == null) {
      return new CursorLoader(getContext(), null, null, null, null, null) {
        @Override
        public Cursor loadInBackground() {
          return session.queryAll();
        }
      };
    }
    return new CursorLoader(getContext(), null, null, null, null, null) {
      @Override
      public Cursor loadInBackground() {
        return session.queryChat(conversationId);
      }
    };

  }

  @Override
  public void onLoaderReset(Loader l) {
    switch (l.getId()) {
      case LOADER_ID:
        adapter.swapCursor(null);
        break;
      default:
        break;
    }

  }

  @Override
  public void onLoadFinished(Loader l, Object data) {
    onCursorLoaded(l, (Cursor) data);

  }

  public void onSessionData(Object sessionData) {
    startSession(sessionData);
    // refresh the adapter
    if (listView.getAdapter() != null) {
      ((MessageAdapter) listView.getAdapter()).notifyDataSetChanged();
    } else {
      initAdapter();
    }
  }

  /**
   * Starts the remote connection for this chat, if it is not already set up.
   */
  public void restart() {
    startSession(null);
  }

  /**
   * Shuts down the session and returns an object holding the session and the audio state, which
   * can be restored by a subsequent call to {@link #onSessionData(Object)}.
   * 
   * @return an {@code AudioRecording} object that can be restored via
   *         {@link #onSessionData(Object)}.
   */
  public Object saveState() {
    session.shutdown();
    AudioRecording rc = new AudioRecording();
    rc.owner = session;
    rc.player = mediaPlayer;
    rc.id = null;
    if (rc.player.isPlaying()) {
      if (playbackState != null) {
        rc.id = playbackState.transferId;
      }
    }
    rc.recorder = mediaRecorder;
    rc.path = audioFilePath;
    rc.startedAt = recordStartTime;
    stateSaved = true;
    return rc;
  }

  /**
   * If called, hides the input toolbar.
   */
  protected void hideInputToolbar() {
    View v = findViewById(TOOLBAR_ID);
    if (v != null) {
      v.setVisibility(View.GONE);
    }
  }

  /**
   * Registers a {@code StatusListener} to be notified when chat events occur.
   * 
   * @param listener the {@code StatusListener} to be called.
   */
  public void setStatusListener(StatusListener listener) {
    this.statusListener = listener;
  }

  /**
   * Registers an {@code ErrorListener} to be notified when chat error events occur.
   * 
   * @param listener the {@code ErrorListener} to be called.
   */
  public void setErrorListener(ErrorListener listener) {
    this.errorListener = listener;
  }

  /**
   * Registers an {@code ExtendedStatusListener} to be notified when chat status events occur.
   * 
   * @param listener the {@code ExtendedStatusListener} to be called.
   */
  public void setExtendedStatusListener(ExtendedStatusListener listener) {
    this.extendedListener = listener;
  }

  /**
   * Enable or disable the "Opening ..." toast shown when links are opened.
   * 
   * @param urlToastsEnabled
   */
  public void setURLToastsEnabled(boolean urlToastsEnabled) {
    this.urlToastsEnabled = urlToastsEnabled;
  }

  /**
   * Registers a URL listener. When that listener returns {@code true}, the chat view will not try
   * to open the link in a browser itself (but will display a toast, if toasts are enabled).
   * 
   * @param urlListener {@code UrlListener} interface.
   */
  public void setURLListener(UrlListener urlListener) {
    this.urlListener = urlListener;
  }

  /**
   * Set the view you want to use for the chat-loading screen. This view is shown while the chat
   * starts.
   * 
   * @param loadingView your "chat loading" view.
   */
  public void setLoadingView(View loadingView) {
    this.loadingView = loadingView;
  }

  /**
   * Set the user name label that's prepended to messages sent by this app. If {@code null},
   * messages sent by this app will be simply the text of the message.
   * 
   * @param label label to prepend messages from this app with. You can specify a value of
   *        {@code null} to disable.
   */
  public void setUserlabel(String label) {
    userLabel = label;
  }

  /**
   * Change whether the agent's name is visible on messages from them. If you don't want to display
   * the agent's name, set this to {@code false}.
   * 
   * @param agentNameVisible if {@code true}, display the agent's name. If {@code false}, don't.
   */
  public void setAgentNameVisibility(boolean agentNameVisible) {
    this.agentNameVisible = agentNameVisible;
  }

  /**
   * Sets the user id passed to the session.
   * 
   * @param userId the user id
   * @return {@code true} if it was set, {@code false} for a null or blank value.
   */
  public boolean setUserId(String userId) {
    if (userId == null || "".equals(userId.trim())) {
      return false;
    }
    this.userId = userId;
    return true;
  }

  protected boolean bindMessage(View row, CysatoMessage message) {
    return false;
  }

  /**
   * The following methods set user attributes.
   * 
   * Valid JSON attribute values are eligible.
   * 
   * @param a the attribute's name
   * @param s the attribute's value
   * @return boolean {@code true} if it succeeded, {@code false} if not.
   */
  public boolean addAttribute(String a, double s) {
    if (a == null || "".equals(a.trim())) {
      return false;
    }
    try {
      customDataJson.put(a, s);
      return true;
    } catch (JSONException je) {
      // do nothing
    }
    return false;
  }

  /**
   * The following methods set user attributes.
   * 
   * Valid JSON attribute values are eligible.
   * 
   * @param a the attribute's name
   * @param s the attribute's value
   * @return boolean {@code true} if it succeeded, {@code false} if not.
   */
  public boolean addAttribute(String a, int s) {
    if (a == null || "".equals(a.trim())) {
      return false;
    }
    try {
      customDataJson.put(a, s);
      return true;
    } catch (JSONException je) {
      // do nothing
    }
    return false;
  }

  /**
   * The following methods set user attributes.
   * 
   * Valid JSON attribute values are eligible.
   * 
   * @param a the attribute's name
   * @param s the attribute's value
   * @return boolean {@code true} if it succeeded, {@code false} if not.
   */
  public boolean addAttribute(String a, long s) {
    if (a == null || "".equals(a.trim())) {
      return false;
    }
    try {
      customDataJson.put(a, s);
      return true;
    } catch (JSONException je) {
      // do nothing
    }
    return false;
  }

  /**
   * The following methods set user attributes.
   * 
   * Valid JSON attribute values are eligible.
   * 
   * @param a the attribute's name
   * @param s the attribute's value
   * @return boolean {@code true} if it succeeded, {@code false} if not.
   */
  public boolean addAttribute(String a, String s) {
    if (a == null || "".equals(a.trim()) || s == null || "".equals(s.trim())) {
      return false;
    }
    // prevent users from overwriting built-in values
    if (a.startsWith("com.cysato") && contextJson.has(a)) {
      return false;
    }
    try {
      contextJson.put(a.trim(), s.trim());
      return true;
    } catch (JSONException je) {
      // do nothing
    }
    return false;
  }

  /**
   * Removes an attribute set using one of the addAttribute() methods.
   * 
   * @param a the name of the attribute to remove
   * @return true if it was removed, false if not
   */
  public boolean removeAttribute(String a) {
    if (customDataJson.has(a)) {
      customDataJson.remove(a);
      return true;
    }
    return false;
  }

  /**
   * The following method sends the user's location
   * 
   * @param loc the user's location
   */
  public boolean addLocation(Location loc) {
    if (loc != null) {
      try {
        contextJson.put("com.cysato.latitude", loc.getLatitude());
        contextJson.put("com.cysato.longitude", loc.getLongitude());
        if (session != null && session.isConnected()) {
          session.sendUserNumber("com.cysato.latitude", loc.getLatitude());
          session.sendUserNumber("com.cysato.longitude", loc.getLongitude());
        }
      } catch (JSONException ex) {
        return false;
      }
      return true;
    }
    return false;
  }

  /**
   * The following methods set user attributes.
   * 
   * @param userName user name to use for the chat
   * @return {@code true} if it succeeded, {@code false} if not.
   */
  public boolean setUserName(String userName) {
    if (userName == null || "".equals(userName.trim())) {
      return false;
    }
    this.userName = userName;
    return true;
  }

  /**
   * The following methods set user attributes.
   * 
   * @param v token string
   * @return {@code true} if it succeeded, {@code false} if not.
   */
  public boolean setToken(String v) {
    if (v == null || "".equals(v.trim())) {
      return false;
    }
    try {
      contextJson.put("com.cysato.token", v.trim());
      gcmId = null;
      return true;
    } catch (JSONException jex) {
      // do nothing
    }
    return false;
  }

  /**
   * Sets the current location for the session.
   * 
   * @param v location string
   * @return {@code true} if it succeeded, {@code false} if not.
   */
  public boolean setSessionLocation(String v) {
    if (v == null || "".equals(v.trim())) {
      return false;
    }
    try {
      contextJson.put("com.cysato.location", v.trim());
      if (session != null && session.isConnected()) {
        session.sendUserData("com.cysato.location", v.trim());
      }
      return true;
    } catch (JSONException jex) {
      // do nothing
    }
    return false;
  }

  /**
   * The following methods set user attributes.
   * 
   * @param s attribute's value
   * @return {@code true} if it succeeded, {@code false} if not.
   */
  public boolean setName(String s) {
    if (s == null || "".equals(s.trim())) {
      return false;
    }
    try {
      contextJson.put("com.cysato.name", s.trim());
      if (session != null && session.isConnected()) {
        session.sendUserData("com.cysato.name", s);
      }
      return true;
    } catch (JSONException jex) {
      // do nothing
    }
    return false;
  }

  /**
   * The following methods set user attributes.
   * 
   * @param s attribute's value
   * @return {@code true} if it succeeded, {@code false} if not.
   */
  public boolean setDeviceId(String s) {
    if (s == null || "".equals(s.trim())) {
      return false;
    }
    try {
      contextJson.put("com.cysato.deviceid", s.trim());
      return true;
    } catch (JSONException jex) {
      // do nothing
    }
    return false;
  }

  /**
   * The following methods set user attributes.
   * 
   * @param s attribute's value
   * @return {@code true} if it succeeded, {@code false} if not.
   */
  public boolean setEmail(String s) {
    if (s == null) {
      return false;
    }
    String t = s.trim();
    if ("".equals(t) || !CysatoChatView.EMAIL_PATTERN.matcher(t).matches()) {
      return false;
    }
    try {
      contextJson.put("com.cysato.email", t);
      if (session != null && session.isConnected()) {
        session.sendUserData("com.cysato.email", t);
      }
      return true;
    } catch (JSONException jex) {
      // do nothing
    }
    return false;
  }

  /**
   * The following methods set user attributes.
   * 
   * @param s attribute's value
   * @return {@code true} if it succeeded, {@code false} if not.
   */
  public boolean setPhone(String s) {
    if (s == null) {
      return false;
    }
    s = s.trim();
    if ("".equals(s)) {
      return false;
    }
    try {
      contextJson.put("com.cysato.phone", s);
      if (session != null && session.isConnected()) {
        session.sendUserData("com.cysato.phone", s);
      }
      return true;
    } catch (JSONException jex) {
      // do nothing
    }
    return false;
  }

  /**
   * The following methods set user attributes.
   * 
   * @param s attribute's value
   * @return {@code true} if it succeeded, {@code false} if not.
   */
  public boolean setContext(String s) {
    if (s == null) {
      return false;
    }
    try {
      contextJson.put("com.cysato.context", s.trim());
      if (session != null && session.isConnected()) {
        session.sendUserData("com.cysato.context", s);
      }
      return true;
    } catch (JSONException jex) {
      // do nothing
    }
    return false;
  }

  /**
   * Sets the group used when a new session is created.
   * 
   * @param g group name
   */
  public void setGroup(String g) {
    groupName = g;
  }

  /**
   * The following methods set user attributes.
   * 
   * @param a add attribute
   * @param v attribute's value
   * @return {@code true} if it succeeded, {@code false} if not.
   */
  public boolean addUserAttribute(String a, String v) {
    if (a == null || "".equals(a.trim()) || v == null || "".equals(v.trim())) {
      return false;
    }
    try {
      customDataJson.put(a, v);
      return true;
    } catch (JSONException jex) {
      // do nothing
    }
    return false;
  }

  /**
   * The following methods set user boolean attributes.
   * 
   * @param a attribute name
   * @param v attribute value
   * @return {@code true} if it succeeded, {@code false} if not.
   */
  public boolean addUserFlag(String a, boolean v) {
    if (a == null || "".equals(a.trim())) {
      return false;
    }
    try {
      customDataJson.put(a, v);
      return true;
    } catch (JSONException jex) {
      // do nothing
    }
    return false;
  }

  /**
   * Sets tags for matching agents.
   * 
   * @return {@code true} on success, {@code false} on fail.
   */
  public boolean addTags(String[] tags) {
    // build a comma-separated list
    if (tags == null || tags.length == 0) {
      return false;
    }
    StringBuilder sb = new StringBuilder(tags.length * 15);
    for (int i = 0; i < tags.length; i++) {
      if (i > 0) {
        sb.append(",");
      }
      sb.append(tags[i]);
    }
    try {
      contextJson.put("com.cysato.tags", sb.toString());
      return true;
    } catch (JSONException jex) {
      // do nothing
    }
    return false;
  }

  /**
   * Sets user tags.
   * 
   * @return {@code true} on success, {@code false} on fail.
   */
  public boolean addUserTags(String[] tags) {
    // build a comma-separated list
    if (tags == null || tags.length == 0) {
      return false;
    }
    StringBuilder sb = new StringBuilder(tags.length * 15);
    for (int i = 0; i < tags.length; i++) {
      if (i > 0) {
        sb.append(",");
      }
      sb.append(tags[i]);
    }
    try {
      contextJson.put("com.cysato.usertags", sb.toString());
      return true;
    } catch (JSONException jex) {
      // do nothing
    }
    return false;
  }

  /**
   * Sets the session token to {@code <flush>}.
   * 
   * @return boolean {@code true} if it succeeded, {@code false} if it did not.
   */
  public boolean flushSession() {
    try {
      contextJson.put("com.cysato.token", "<flush>");
      return true;
    } catch (JSONException jex) {
      // do nothing
    }
    return false;
  }

  public void sendUri(Uri u) {
    session.sendImageMessage(u, null, null);
  }

  public void sendFile(File imgFile) {
    session.sendImageMessage(Uri.fromFile(imgFile), imgFile, null);
  }

  public boolean isChatStarted() {
    return chatStarted;
  }

  public boolean isFeedMode() {
    return feedMode;
  }

  public void setFeedMode(boolean f) {
    this.feedMode = f;
  }

  protected boolean isCustomRowEnabled() {
    return false;
  }

  /**
   * Restarts a session that previously disconnected.
   */
  void reconnect() {
    if (session == null) {
      startSession(null);
    } else if (!session.isClosed()) {
      if (!session.isConnecting()) {
        if (!session.isConnected()) {
          session.start2();
        }
      }
    }
  }

  /**
   * Loads the chat history for a specific conversation.
   * 
   * @param conversationId the id of the conversation you want to load the chat history of.
   * @return {@code true} if it was set, {@code false} for a null or blank value.
   */
  public boolean setConversationId(String conversationId) {
    if (conversationId == null || "".equals(conversationId.trim())) {
      return false;
    }
    this.conversationId = conversationId;
    return true;
  }

  /**
   * Sets the app key passed to the session.
   * 
   * @param appKey the app key
   * @return {@code true} if it was set, {@code false} for a null or blank value.
   */
  public boolean setAppKey(String appKey) {
    if ((appKey == null) || "".equals(appKey.trim())) {
      return false;
    }
    this.appKey = appKey;
    return true;
  }

  /**
   * Use this method to start playback of a transfer. The transfer must be an audio transfer.
   * 
   * @param transferId the transfer to play back
   * @param tagPosition the row position stored in the button's tag
   * @param b button reference
   */
  void startPlayback(Long transferId, Integer tagPosition, Button b) {
    if (playbackState == null) {
      this.playbackState = new PlaybackState(transferId, tagPosition, b);
      mediaPlayer.setOnCompletionListener(playbackState);
    } else {
      if (this.playbackState.playButtonRef != null && this.playbackState.tagPosition != null
          && this.playbackState.tagPosition.equals(this.playbackState.playButtonRef.getTag())) {
        // shut off the previous button
        this.playbackState.playButtonRef.setText("Play");
      }
      this.playbackState.playButtonRef = b;
      this.playbackState.transferId = transferId;
      this.playbackState.tagPosition = tagPosition;
    }
    b.setText("Stop");
  }

  /**
   * Use this method to download a transfer.
   * 
   * @param transferId the transfer to download
   */
  void downloadTransfer(Long transferId) {
    if (session != null && session.isConnected()) {
      session.fetchAttachment(transferId);
    }
  }

  /**
   * Asks the session for the thumbnail of a transfer.
   * 
   * @param transferId the transfer whose thumbnail is needed
   */
  void requestThumbnail(Long transferId) {
    if (session != null && session.isConnected()) {
      session.requestThumbnail(transferId);
    }
  }

  /**
   * Send a text message to the other end of the connection.
   * 
   * @param phrase the text to send to the other device
   */
  public void sendMessage(String phrase) {
    session.sendTextToPeer(phrase);
    inputField.setText("");
  }

  /**
   * Sets the icon shown for audio messages.
   */
  void setAudioIcon(Drawable icon) {
    audioIcon = icon;
  }

  /**
   * Starts the session when the user types, and sends typeahead text when enabled.
   */
  private TextWatcher inputWatcher = new TextWatcher() {
    @Override
    public void afterTextChanged(Editable s) {
      if (isInEditMode()) {
        return;
      }
      if (session != null) {
        if (!awaitingReply && !session.isConnected()) {
          if (!session.isConnecting()) {
            session.start2();
          }
        }
        if (typeaheadEnabled && session.isConnected()) {
          String text = s.toString().trim();
          if (!"".equals(text)) {
            session.sendSessionData("com.cysato.typeahead", text);
          }
        }
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  };

  /**
   * Handles callbacks from the {@code RemoteConnection} instance.
   */
  private RemoteConnection.RemoteHost sessionListener = new RemoteConnection.RemoteHost() {

    @Override
    public String getPeerId() {
      return conversationId;
    }

    @Override
    public void onAccepted(String o) {
      Message m = Message.obtain();
      m.what = MSG_SHOW_STATUS;
      m.obj = o;
      handler.sendMessageDelayed(m, 1L);
    }

    @Override
    public void onNotice(String status) {
    }

    @Override
    public void onConnected(String p1, String p2) {
      Message m = Message.obtain();
      m.what = MSG_ENABLE_SEND;
      m.obj = new String[] {p1, p2};
      handler.sendMessageDelayed(m, 1L);
      typeaheadEnabled = session.getDefaults().has("typeahead");
    }

    @Override
    public String getAppId() {
      return appKey;
    }

    @Override
    public Context getContext() {
      return CysatoChatView.this.getContext();
    }

    @Override
    public JSONObject getUserData() {
      return contextJson;
    }

    @Override
    public String getDisplayName() {
      return userName;
    }

    @Override
    public String getToken() {
      return userId;
    }

    @Override
    public String getVersion() {
      return String.valueOf(Build.VERSION.SDK_INT);
    }

    @Override
    public String getPlatform() {
      return "android";
    }

    @Override
    public void onTyping(boolean start, String otherPartyId) {
      Message m = Message.obtain();
      m.what = MSG_EXTENDED_STATUS;
      m.obj = new Object[] {start, otherPartyId};
      handler.sendMessageDelayed(m, 1L);
    }

    @Override
    public void onDone() {
      handler.sendEmptyMessageDelayed(MSG_TYPING_END, 1L);
    }

    @Override
    public void onDownloadProgress(String p1, RemoteConnection.TransferProgress tp) {
      Message m = Message.obtain();
      m.what = MSG_TRANSFER_UPDATE;
      m.obj = new Object[] {p1, tp};
      handler.sendMessageDelayed(m, 1L);
    }

    @Override
    public void onError(Exception re) {
      if (re != null) {
        Message m = Message.obtain();
        m.what = MSG_SEND_ERROR;
        m.obj = re;
        handler.sendMessageDelayed(m, 1L);
      } else {
        handler.sendEmptyMessageDelayed(MSG_RETRY, 1L);
      }
    }

    @Override
    public void onMessage(CysatoMessage m) {
      handler.sendEmptyMessageDelayed(MSG_REFRESH_LIST, 1L);
      onMessageReceived(m);
    }

    @Override
    public void onAlert(int i, String q, boolean r) {
      handler.sendEmptyMessageDelayed(MSG_DISABLE_SEND, 1L);
    }

    @Override
    public void onAlertCleared(int i, String q, boolean r) {
      handler.sendEmptyMessageDelayed(MSG_SEND_ERROR, 1L);
    }

    @Override
    public void onUrlOpened(String url) {
      Message m = Message.obtain();
      m.what = MSG_URL_RECEIVED;
      m.obj = url;
      handler.sendMessageDelayed(m, 1L);
    }

    @Override
    public void onUploadProgress(String p1, RemoteConnection.TransferProgress tp) {
      Message m = Message.obtain();
      m.what = MSG_TRANSFER_START;
      m.obj = new Object[] {p1, tp};
      handler.sendMessageDelayed(m, 1L);
    }

    @Override
    public void onVisible(String p1, String p2) {
      Message m = Message.obtain();
      m.what = MSG_CHAT_NOTICE;
      m.obj = new String[] {p1, p2};
      handler.sendMessageDelayed(m, 1L);
    }

    @Override
    public void onIdle() {
      handler.sendEmptyMessageDelayed(MSG_AGENT_JOINED, 1L);
    }

    @Override
    public void onUnavailable() {
      handler.sendEmptyMessageDelayed(MSG_DISABLE_SEND_ENDED, 1L);
    }

    @Override
    public void onInvisible(String p1, String p2) {
      Message m = Message.obtain();
      m.what = MSG_CHAT_ERROR;
      m.obj = new String[] {p1, p2};
      handler.sendMessageDelayed(m, 1L);
    }

    @Override
    public void onMessageSent(CysatoMessage m) {
      handler.sendEmptyMessageDelayed(MSG_REFRESH_LIST, 1L);
      CysatoChatView.this.onMessageSent(m);
    }

    @Override
    public void onRestart() {
      handler.sendEmptyMessageDelayed(MSG_REFRESH_LIST, 1L);
    }

    @Override
    public void onOperatorOnline() {
      handler.sendEmptyMessageDelayed(MSG_TYPING_START, 1L);
    }

    @Override
    public void onOperatorOffline() {
      handler.sendEmptyMessageDelayed(MSG_TYPING_STOP, 1L);
    }

    @Override
    public void onDisabled() {
      handler.sendEmptyMessageDelayed(MSG_DISABLE_SEND_FAILED, 1L);
    }

    @Override
    public void onSessionReady() {
      handler.sendEmptyMessageDelayed(MSG_APPLY_CONFIG, 1L);
    }

    @Override
    public void onConnectionError() {
      handler.sendEmptyMessageDelayed(MSG_DISABLE_SEND_OFFLINE, 1L);
    }
  };

  /**
   * Convenience class used to keep track of audio playback.
   */
  class PlaybackState implements MediaPlayer.OnCompletionListener {
    Long transferId;
    Button playButtonRef;
    Integer tagPosition;

    PlaybackState(Long t, Integer g, Button playButton) {
      transferId = t;
      playButtonRef = playButton;
      tagPosition = g;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
      if (tagPosition != null) {
        if (playButtonRef != null && tagPosition.equals(playButtonRef.getTag())) {
          playButtonRef.setText("Play");
        }
        transferId = null;
        tagPosition = null;
      }
    }
  }

  /**
   * Asynchronously loads a bitmap from a file, and if successful, posts a message to the main
   * thread's handler to refresh the list.
   */
  class ThumbnailLoader implements Runnable {
    Long thumbId;
    String filePath;

    ThumbnailLoader(Long tid, String file) {
      thumbId = tid;
      filePath = file;
    }

    @Override
    public void run() {
      Bitmap b = BitmapFactory.decodeFile(filePath);
      if (b != null) {
        bitmapCache.put(thumbId, b);
        handler.sendEmptyMessageDelayed(MSG_NOTIFY_ADAPTER, 1L);
      }
    }
  }

  /**
   * Shows an image message in the default image viewing application.
   */
  void showImage(String attributes) {
    try {
      if (attributes != null) {
        JSONObject jo = (JSONObject) new JSONTokener(attributes).nextValue();
        Intent in = new Intent();
        in.setAction(Intent.ACTION_VIEW);
        if (jo.has("contenturi")) {
          in.setDataAndType(Uri.parse(jo.getString("contenturi")), "image/*");
          getContext().startActivity(in);
          return;
        } else if (jo.has("file")) {
          in.setDataAndType(Uri.parse("file://" + jo.getString("file").replace(" ", "%20")),
              "image/*");
          getContext().startActivity(in);
          return;
        }
      }
    } catch (Exception ex) {
      Log.v("CysatoCore", "Exception displaying bitmap [" + ex.getMessage() + "]", ex);
    }
    Toast.makeText(getContext(), "The image could not be loaded.", Toast.LENGTH_SHORT).show();
  }

  /**
   * Plays an audio file.
   */
  boolean playAudio(String attributes) {
    try {
      if (attributes != null) {
        JSONObject jo = (JSONObject) new JSONTokener(attributes).nextValue();
        if (jo.has("file")) {
          playFile(jo.getString("file"), true);
          return true;
        }
      }
    } catch (Exception ex) {
      Log.v("CysatoCore", "Exception playing audio [" + ex.getMessage() + "]", ex);
    }
    Toast.makeText(getContext(), "The audio message could not be loaded.", Toast.LENGTH_SHORT)
        .show();
    return false;
  }

  /**
   * Starts recording to file and schedules the recording timeout and the timer updates.
   */
  void startRecording() {
    mediaRecorder.start();
    recordStartTime = System.currentTimeMillis();
    handler.sendEmptyMessageDelayed(MSG_RECORD_TIMEOUT, RECORD_TIME_MS);
    handler.sendEmptyMessageDelayed(MSG_PLAYBACK_TICK, PLAYBACK_TICK_RATE);
  }

  /**
   * Stops the recorder and cancels the recording timeout and the timer updates.
   * 
   * @return true
   */
  boolean stopRecording() {
    mediaRecorder.stop();
    recordStartTime = -1L;
    handler.removeMessages(MSG_RECORD_TIMEOUT);
    handler.removeMessages(MSG_PLAYBACK_TICK);
    return true;
  }

  /**
   * Stops any recording and any playback in progress.
   */
  void stopPlayback() {
    if (recordStartTime != -1L) {
      recordStartTime = -1L;
      if (recordingDialog != null) {
        recordingDialog.stopRecordingAndShow();
      } else if (mediaRecorder != null) {
        try {
          mediaRecorder.stop();
        } catch (Exception ex) {
        }
      }
    }
    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
      mediaPlayer.stop();
      if (playbackState != null) {
        playbackState.playButtonRef = null;
        playbackState.transferId = null;
        playbackState.tagPosition = null;
      }
      if (recordingDialog != null) {
        recordingDialog.resetPlayLabel();
      }
    }
  }

  /**
   * Prepares the recorder and returns the path of the audio file, or {@code null} if none could be
   * obtained.
   */
  String prepareRecorder() {
    if (mediaRecorder == null) {
      mediaRecorder = new MediaRecorder();
    }
    if (audioFilePath == null) {
      try {
        mediaRecorder.reset();
        File f = session.getAudioFile((Uri) null);
        audioFilePath = f.getAbsolutePath();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        mediaRecorder.setOutputFile(audioFilePath);
        try {
          mediaRecorder.prepare();
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      } catch (Exception ex) {
        Log.v("CysatoCore", "Exception obtaining audio file [" + ex.getMessage() + "]", ex);
      }
    }
    return audioFilePath;
  }

  /**
   * Loads an audio file at the specified path, and starts playing it if requested.
   * 
   * @param filePath the path of the audio file to play.
   * @param forwardPlay whether to start playback right away.
   */
  void playFile(String filePath, boolean forwardPlay) throws IOException {
    mediaPlayer.reset();
    mediaPlayer.setDataSource(filePath);
    mediaPlayer.prepare();
    if (forwardPlay) {
      mediaPlayer.start();
    }
  }

  /**
   * Marks the chat as started and notifies the status listener of a received message.
   */
  void onMessageReceived(CysatoMessage message) {
    if (!chatStarted) {
      chatStarted = true;
    }
    if (statusListener != null) {
      statusListener.onMessageReceived(message);
    }
  }

  /**
   * Notifies the status listener of a sent message.
   */
  void onMessageSent(CysatoMessage message) {
    if (statusListener != null) {
      statusListener.onMessageSent(message);
    }
  }

  /**
   * Open URL callback. Sends to the UrlListener instance, if there's one defined.
   */
  void openUrl(String url) {
    if (urlToastsEnabled) {
      Toast.makeText(getContext(), "Opening " + url + "...", Toast.LENGTH_LONG).show();
    }
    if (urlListener == null || !urlListener.handleUrl(url)) {
      Message m = Message.obtain();
      m.what = MSG_OPEN_URL;
      m.obj = url;
      handler.sendMessageDelayed(m, URL_TOAST_DELAY_MS);
    }
  }

  /**
   * Displays a toast notification that a transfer attachment is unavailable.
   * 
   * @param subtype the message subtype
   */
  void showUnavailable(String subtype) {
    if ("audio".equals(subtype)) {
      Toast.makeText(getContext(), "The selected audio message is no longer available.",
          Toast.LENGTH_SHORT).show();
    } else if ("image".equals(subtype)) {
      Toast.makeText(getContext(), "The selected image is no longer available.", Toast.LENGTH_SHORT)
          .show();
    }
  }

  /**
   * Apply the server config to the chat client.
   */
  void applyServerConfig() {
    JSONObject config = session.getDefaults();
    JSONArray translations = session.getSettings();
    typeaheadEnabled = config.has("typeahead");
    try {
      if (config.has("messages")) {
      }
      for (int i = 0; i < translations.length(); i++) {
        JSONArray kv = translations.getJSONArray(i);
        String key = kv.getString(0);
        if ("title".equals(key) || "title_away".equals(key)) {
          // titles are not applied to this view
        } else if ("placeholder".equals(key)) {
          inputField.setHint(kv.getString(1));
        } else if ("userlabel".equals(key)) {
          if (userLabel != null) {
            userLabel = kv.getString(1);
          }
        } else if ("send_button_label".equals(key)) {
          sendButton.setText(kv.getString(1));
        }
      }
    } catch (Exception jex) {
      // do nothing
    }
  }

  /**
   * Reload the cursor by notifying the loader that the content has changed. Called on the handler
   * loop.
   */
  void reloadCursor() {
    ((Activity) getContext()).getLoaderManager().getLoader(LOADER_ID).onContentChanged();
  }

  /**
   * Creates the thumbnail cache, sized to a sixteenth of the app's memory class.
   */
  void setupBitmapCache(Context c) {
    int memClass = ((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
    int cacheSize = 1024 * 1024 * memClass / 16;
    bitmapCache = new BitmapLruCache<Long, Bitmap>(cacheSize) {
      @Override
      protected int sizeOf(Long key, Bitmap bitmap) {
        // The cache size will be measured in bytes rather than number of items.
        return bitmap.getRowBytes() * bitmap.getHeight();
      }
    };
  }

  /**
   * Extend this class to handle clicks on URLs within the chat view.
   * 
   */
  public static interface UrlListener {
    public boolean handleUrl(String url);
  }

  /**
   * Notified when sending fails or the session can no longer continue.
   */
  public static interface ErrorListener {
    public void onRetry();

    public void onSendFailed();

    public void onCancel();

    public void onDismiss();
  }

  /**
   * Extend and apply to get notifications for when the status of the chat view changes.
   */
  public static interface StatusListener {
    public void onTypingStarted();

    public void onTypingStopped();

    /**
     * Triggered when the chat starts.
     */
    public void onChatStarted();

    public void onStatusNotice(String message);

    public void onError(String message);

    /**
     * Triggered when a message is sent.
     */
    public void onMessageSent(CysatoMessage message);

    /**
     * Triggered when a message is received.
     */
    public void onMessageReceived(CysatoMessage message);

    /**
     * Triggered when sending is disabled. Calling {@code reconnect()} will retry the session.
     */
    public void onOffline();

    public void onNotice(String message);
  }

  public interface ExtendedStatusListener {
    public void onReady();

    public void onExtendedStatus(boolean b, String msg);
  }

  /**
   * Backs our ListView with a Cursor.
   */
  class MessageAdapter extends SimpleCursorAdapter implements View.OnClickListener {
    long lastUpdate;
    Context context;

    MessageAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
      super(context, layout, c, from, to);
      this.context = context;
    }

    @Override
    protected void onContentChanged() {
      Log.v(TAG, "Content changed");
    }

    @Override
    public void onClick(View v) {
      Integer pos = (Integer) v.getTag();
      if (pos != null && Button.class.isInstance(v)) {
        Button b = (Button) v;
        if ("Download".equals(b.getText())) {
          Cursor c = getCursor();
          c.moveToPosition(pos);
          downloadTransfer(c.getLong(idColumn));
        } else if ("View".equals(b.getText())) {
          Cursor c = getCursor();
          c.moveToPosition(pos);
          String json = c.getString(attributesColumn);
          showImage(json);
        } else if ("Play".equals(b.getText())) {
          Cursor c = getCursor();
          c.moveToPosition(pos);
          String json = c.getString(attributesColumn);
          if (playAudio(json)) {
            startPlayback(c.getLong(idColumn), pos, b);
            handler.sendEmptyMessageDelayed(MSG_PLAYBACK_TICK, PLAYBACK_TICK_RATE);
          }
        } else if ("Stop".equals(b.getText())) {
          if (mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
          }
          b.setText("Play");
          playbackState.playButtonRef = null;
          playbackState.transferId = null;
          playbackState.tagPosition = null;
        } else if ("Unavailable".equals(b.getText())) {
          Cursor c = getCursor();
          c.moveToPosition(pos);
          showUnavailable(c.getString(subtypeColumn));
        }
      }
    }

    /**
     * Binds elements within the ListView rows.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View row = null;
      if (convertView != null) {
        row = convertView;
      } else {
        row = buildRowView();
      }
      Cursor c = getCursor();
      c.moveToPosition(position);
      CysatoMessage hm = null;
      if (isCustomRowEnabled()) {
        hm = MessageStore.readMessage(c);
        if (bindMessage(row, hm)) {
          return row;
        }
      }

      // if we're here, we're using the default row view
      if (fromColumn == -1) {
        idColumn = c.getColumnIndex("_id");
        typeColumn = c.getColumnIndex("_type");
        subtypeColumn = c.getColumnIndex("_subtype");
        fromColumn = c.getColumnIndex("_from");
        bodyColumn = c.getColumnIndex("_body");
        createdColumn = c.getColumnIndex("_created");
        ridColumn = c.getColumnIndex("_rid");
        senderColumn = c.getColumnIndex("_sender");
        toColumn = c.getColumnIndex("_to");
        attributesColumn = c.getColumnIndex("_attributes");
        contextColumn = c.getColumnIndex("_context");
      }
      Long id = c.getLong(idColumn);
      String from = c.getString(fromColumn);
      if (hm != null) {
        from = hm.getSubtitle();
      }
      String body = c.getString(bodyColumn);
      if (hm != null) {
        body = hm.getPayload();
      }
      String rid = c.getString(ridColumn);
      String sender = c.getString(senderColumn);
      if (hm != null) {
        sender = hm.getTitle();
      }
      String messageContext = c.getString(contextColumn);
      // set up the timestamp field
      long created = c.getLong(createdColumn);
      String subtype = c.getString(subtypeColumn);
      // size things up
      if (position > 0) {
        row.setPadding(row.getPaddingLeft(), 5, row.getPaddingRight(), row.getPaddingBottom());
      }
      TextView contentView = ((TextView) row.findViewById(contentViewId));
      TextView timestampView = ((TextView) row.findViewById(timestampViewId));
      ImageView thumbView = ((ImageView) row.findViewById(thumbViewId));
      ProgressBar progressBar = ((ProgressBar) row.findViewById(progressViewId));
      TextView thumbTimestampView = ((TextView) row.findViewById(thumbTimestampViewId));
      Button goButton = ((Button) row.findViewById(goViewId));
      TextView detailView = ((TextView) row.findViewById(detailViewId));
      if ("text".equals(subtype) || "url".equals(subtype)) {
        // don't show the image view
        thumbView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        thumbTimestampView.setVisibility(View.GONE);
        goButton.setVisibility(View.GONE);
        // this was a text-type row
        contentView.setVisibility(View.VISIBLE);
        timestampView.setVisibility(View.VISIBLE);
        detailView.setVisibility(View.GONE);
        String prevSender = null;
        String nextSender = null;
        long prevCreated = -1;
        if (position + 1 < getCursor().getCount()) {
          c.moveToPosition(position + 1);
          nextSender = c.getString(senderColumn);
        }
        if (position > 0) {
          c.moveToPosition(position - 1);
          prevSender = c.getString(senderColumn);
          prevCreated = c.getLong(createdColumn);
        }
        boolean fromOwnApp = "_".equals(rid);
        // if the sender is the same as that of the preceding message, don't show the name
        boolean showIcon = false;
        if (sender != null) {
          showIcon = sender.equals(prevSender);
        }
        String msg = null;
        if ("text".equals(subtype)) {
          if (showIcon) {
            // show a text message without from info
            msg = textToHtml(body);
            ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).setMargins(0, 0, 0, 0);
          } else if (fromOwnApp) {
            if (userLabel != null) {
              msg = "<b>" + htmlEncode(userLabel) + ": </b>" + textToHtml(body);
            } else {
              // show a text message without from info
              msg = textToHtml(body);
              ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).setMargins(0, 0, 0, 0);
            }
          } else {
            if (agentNameVisible) {
              msg = "<b>" + htmlEncode(from) + ": </b>" + textToHtml(body);
            } else {
              msg = textToHtml(body);
            }
          }
        } else if ("url".equals(subtype)) {
          if (!showIcon) {
            msg = "<i>[" + htmlEncode(from) + "] Opening " + htmlEncode(body) + "</i>";
            ((RelativeLayout.LayoutParams) contentView.getLayoutParams()).setMargins(0, 0, 0, 0);
          } else {
            msg = "<i>Opening " + htmlEncode(body) + "</i>";
          }
        }
        if (msg != null) {
          contentView.setText(Html.fromHtml(msg));
          Linkify.addLinks(contentView, Linkify.ALL);
        }
        // set the row color
        if (row.getBackground() == null) {
          if (fromOwnApp) {
            row.setBackgroundColor(ownRowColor);
          } else {
            row.setBackgroundColor(otherRowColor);
          }
        }
        if (sender != null && sender.equals(nextSender)) {
          // hide the timestamp
          timestampView.setVisibility(View.GONE);
        } else {
          // always show the timestamp for the first row and for messages more than 18 hours old
          if (position == 0 || (System.currentTimeMillis() - created) > RECENT_WINDOW_MS) {
            timestampView.setText(DateUtils.getRelativeDateTimeString(context, created,
                DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            timestampView.setVisibility(View.VISIBLE);
          } else {
            // if less than 15 minutes apart from the last message, don't show time
            if (created - prevCreated > GROUP_GAP_MS) {
              timestampView.setText(DateUtils.getRelativeDateTimeString(context, created,
                  DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
              timestampView.setVisibility(View.VISIBLE);
            } else {
              timestampView.setVisibility(View.GONE);
            }
          }
        }
      } else if ("image".equals(subtype)) {
        String json = c.getString(attributesColumn);
        // this is an image subtype
        contentView.setVisibility(View.GONE);
        timestampView.setVisibility(View.GONE);
        thumbView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        thumbTimestampView.setVisibility(View.VISIBLE);
        goButton.setVisibility(View.VISIBLE);
        detailView.setVisibility(View.GONE);
        String prevSender = null;
        String nextSender = null;
        long prevCreated = -1;
        if (position + 1 < getCursor().getCount()) {
          c.moveToPosition(position + 1);
          nextSender = c.getString(senderColumn);
        }
        if (position > 0) {
          c.moveToPosition(position - 1);
          prevSender = c.getString(senderColumn);
          prevCreated = c.getLong(createdColumn);
        }
        boolean fromOwnApp =
            sender == null || (session != null && session.getDeviceId().equals(sender));
        boolean showIcon = false;
        if (sender != null) {
          showIcon = sender.equals(prevSender);
        }
        // set the row color
        if (row.getBackground() == null) {
          if (fromOwnApp) {
            row.setBackgroundColor(ownRowColor);
          } else {
            row.setBackgroundColor(otherRowColor);
          }
        }

        // got an image, let's load it
        Object[] cachedImageSet = (Object[]) thumbView.getTag();
        JSONObject o = null;
        if (json == null && id != null) {
          // no attributes, so clean up the image
          if (cachedImageSet != null && !bitmapCache.containsKey((Long) cachedImageSet[0])) {
            ((Bitmap) cachedImageSet[1]).recycle();
          }
          Drawable d = thumbView.getDrawable();
          if (d != null) {
            d.setCallback(null);
          }
          thumbView.setImageDrawable(null);
          thumbView.setTag(null);
        } else if (cachedImageSet == null || !cachedImageSet[0].equals(id)) {
          if (cachedImageSet != null && !bitmapCache.containsKey((Long) cachedImageSet[0])) {
            ((Bitmap) cachedImageSet[1]).recycle();
          }
          Drawable d = thumbView.getDrawable();
          if (d != null) {
            d.setCallback(null);
          }
          thumbView.setImageDrawable(null);
          thumbView.setTag(null);
          // try loading the image from memory first
          if (bitmapCache.containsKey(id)) {
            // cache hit!
            Bitmap b = bitmapCache.get(id);
            thumbView.setImageBitmap(b);
            thumbView.setTag(new Object[] {id, b});
          } else {
            // kick off a thumbnail loader
            try {
              o = (JSONObject) new JSONTokener(json).nextValue();
              if (o.has("thumbfile")) {
                String imgPath = o.getString("thumbfile");
                File f = new File(imgPath);
                if (f.exists() && (fromOwnApp || f.length() == o.getLong("thumbsize"))) {
                  executor.execute(new ThumbnailLoader(id, imgPath));
                } else if (!fromOwnApp && !o.has("unavailable")) {
                  requestThumbnail(id);
                }
              } else if (!fromOwnApp && !o.has("unavailable")) {
                requestThumbnail(id);
              }
            } catch (Exception ex) {
              Log.v("CysatoCore", "Exception displaying bitmap [" + ex.getMessage() + "]", ex);
            }
          }
        }
        // only show the button if the transfer isn't in progress and the image isn't unavailable
        if (o != null && o.has("unavailable")) {
          if (transfers.containsKey(rid)) {
            transfers.remove(rid);
            transferTimes.remove(rid);
          }
          progressBar.setVisibility(View.GONE);
          goButton.setTag(position);
          goButton.setText("Unavailable");
          goButton.setOnClickListener(this);
        } else if ("pending".equals(messageContext)) {
          // see if it's a transfer we already know about
          if (transfers.containsKey(rid)) {
            RemoteConnection.TransferProgress tp = transfers.get(rid);
            long total = tp.getTotalBytes();
            long prog = tp.getBytesTransferred();
            if (total == prog) {
              transfers.remove(rid);
              transferTimes.remove(rid);
              progressBar.setVisibility(View.GONE);
              goButton.setTag(position);
              goButton.setText("View");
              goButton.setOnClickListener(this);
            } else {
              goButton.setVisibility(View.GONE);
              progressBar.setMax(10000);
              progressBar.setProgress((int) (10000 * prog / total));
            }
          } else {
            progressBar.setVisibility(View.GONE);
            goButton.setTag(position);
            if (!fromOwnApp) {
              goButton.setText("Download");
            } else {
              goButton.setText("View");
            }
            goButton.setOnClickListener(this);
          }
        } else {
          progressBar.setVisibility(View.GONE);
          goButton.setTag(position);
          goButton.setText("View");
          goButton.setOnClickListener(this);
        }
        if (sender != null && sender.equals(nextSender)) {
          // hide the timestamp
          thumbTimestampView.setVisibility(View.GONE);
        } else {
          if (position == 0 || (System.currentTimeMillis() - created) > RECENT_WINDOW_MS) {
            thumbTimestampView.setText(DateUtils.getRelativeDateTimeString(context, created,
                DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            thumbTimestampView.setVisibility(View.VISIBLE);
          } else {
            // if less than 15 minutes apart from the last message, don't show time
            if (created - prevCreated > GROUP_GAP_MS) {
              thumbTimestampView.setText(DateUtils.getRelativeDateTimeString(context, created,
                  DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
              thumbTimestampView.setVisibility(View.VISIBLE);
            } else {
              thumbTimestampView.setVisibility(View.GONE);
            }
          }
        }
      } else if ("audio".equals(subtype)) {
        String json = c.getString(attributesColumn);
        // this is an audio subtype... hide the content view
        contentView.setVisibility(View.GONE);
        timestampView.setVisibility(View.GONE);
        thumbView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        thumbTimestampView.setVisibility(View.VISIBLE);
        goButton.setVisibility(View.VISIBLE);
        detailView.setVisibility(View.GONE);
        String prevSender = null;
        String nextSender = null;
        long prevCreated = -1;
        if (position + 1 < getCursor().getCount()) {
          c.moveToPosition(position + 1);
          nextSender = c.getString(senderColumn);
        }
        if (position > 0) {
          c.moveToPosition(position - 1);
          prevSender = c.getString(senderColumn);
          prevCreated = c.getLong(createdColumn);
        }
        boolean fromOwnApp =
            sender == null || (session != null && session.getDeviceId().equals(sender));
        boolean showIcon = false;
        if (sender != null) {
          showIcon = sender.equals(prevSender);
        }
        // set the row color
        if (row.getBackground() == null) {
          if (fromOwnApp) {
            row.setBackgroundColor(ownRowColor);
          } else {
            row.setBackgroundColor(otherRowColor);
          }
        }

        // got an audio, let's update the thumbnail
        Object[] cachedImageSet = (Object[]) thumbView.getTag();
        if (cachedImageSet != null) {
          if (!bitmapCache.containsKey((Long) cachedImageSet[0])) {
            // the bitmap is no longer cached, so release it
            ((Bitmap) cachedImageSet[1]).recycle();
          }
          Drawable d = thumbView.getDrawable();
          if (d != null) {
            d.setCallback(null);
          }
          thumbView.setTag(null);
          thumbView.setImageDrawable(null);
        }
        thumbView.setImageDrawable(audioIcon);
        // now we check the duration for this item
        JSONObject o = null;
        if (json != null) {

          try {
            o = (JSONObject) new JSONTokener(json).nextValue();
            if (o.has("duration") && !o.has("unavailable")) {
              if (playbackState != null && id.equals(playbackState.transferId)) {
                detailView.setText(formatDuration(mediaPlayer.getCurrentPosition(), false) + "/"
                    + o.getString("duration"));
              } else {
                detailView.setText(o.getString("duration"));
              }
              detailView.setVisibility(View.VISIBLE);
            }
          } catch (Exception ex) {
            Log.v("CysatoCore", "Exception loading duration [" + ex.getMessage() + "]", ex);
          }

        }
        // only show the button if the transfer isn't in progress and the audio isn't unavailable
        if (o != null && o.has("unavailable")) {
          if (transfers.containsKey(rid)) {
            transfers.remove(rid);
            transferTimes.remove(rid);
          }
          progressBar.setVisibility(View.GONE);
          goButton.setTag(position);
          goButton.setText("Unavailable");
          goButton.setOnClickListener(this);
        } else if ("pending".equals(messageContext)) {
          // see if it's a transfer we already know about
          if (transfers.containsKey(rid)) {
            RemoteConnection.TransferProgress tp = transfers.get(rid);
            long total = tp.getTotalBytes();
            long prog = tp.getBytesTransferred();
            if (total == prog) {
              transfers.remove(rid);
              transferTimes.remove(rid);
              progressBar.setVisibility(View.GONE);
              goButton.setTag(position);
              goButton.setText("Play");
              goButton.setOnClickListener(this);
            } else {
              goButton.setVisibility(View.GONE);
              detailView.setVisibility(View.GONE);
              progressBar.setMax(10000);
              progressBar.setProgress((int) (10000 * prog / total));
            }
          } else {
            progressBar.setVisibility(View.GONE);
            goButton.setTag(position);
            if (!fromOwnApp) {
              goButton.setText("Download");
            } else if (playbackState != null && id.equals(playbackState.transferId)) {
              goButton.setText("Stop");
              playbackState.playButtonRef = goButton;
              playbackState.tagPosition = position;
            } else {
              goButton.setText("Play");
            }
            goButton.setOnClickListener(this);
          }
        } else {
          progressBar.setVisibility(View.GONE);
          goButton.setTag(position);
          if (playbackState != null && id.equals(playbackState.transferId)) {
            goButton.setText("Stop");
            playbackState.playButtonRef = goButton;
            playbackState.tagPosition = position;
          } else {
            goButton.setText("Play");
          }
          goButton.setOnClickListener(this);
        }
        if (sender != null && sender.equals(nextSender)) {
          // hide the timestamp
          thumbTimestampView.setVisibility(View.GONE);
        } else {
          if (position == 0 || (System.currentTimeMillis() - created) > RECENT_WINDOW_MS) {
            thumbTimestampView.setText(DateUtils.getRelativeDateTimeString(context, created,
                DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
            thumbTimestampView.setVisibility(View.VISIBLE);
          } else {
            // if less than 15 minutes apart from the last message, don't show time
            if (created - prevCreated > GROUP_GAP_MS) {
              thumbTimestampView.setText(DateUtils.getRelativeDateTimeString(context, created,
                  DateUtils.MINUTE_IN_MILLIS, DateUtils.WEEK_IN_MILLIS, 0));
              thumbTimestampView.setVisibility(View.VISIBLE);
            } else {
              thumbTimestampView.setVisibility(View.GONE);
            }
          }
        }
      }
      return row;
    }
  }

  private boolean setupDone;

  private String groupName;

  private ExecutorService executor;

  private boolean awaitingReply;

  private String conversationId;

  private SimpleCursorAdapter adapter;

  private boolean closed;

  private String hintText;

  private String userLabel;

  private boolean agentJoined;

  private RemoteConnection session;

  private EditText inputField;

  private Button sendButton;

  private JSONObject contextJson;

  private Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_SHOW_STATUS:
          if (statusListener != null) {
            statusListener.onNotice(String.valueOf(msg.obj));
          }
          break;
        case MSG_ENABLE_SEND:
          sendButton.setEnabled(true);
          if (!feedMode) {
            inputField.requestFocus();
          }
          // stop the retry tick
          removeMessages(MSG_POLL_TIMEOUT);
          awaitingReply = false;
          if (conversationId == null) {
            if (loadingView != null) {
              setVisibility(View.VISIBLE);
              loadingView.setVisibility(View.INVISIBLE);
            }
            if (statusListener != null) {
              statusListener.onChatStarted();
            }
            listView.invalidateViews();
          } else {
            if (agentJoined) {
              agentJoined = false;
            }
          }
          break;
        case MSG_DISABLE_SEND:
          sendButton.setEnabled(false);
          // schedule a retry tick
          if (!executor.isShutdown() && !closed) {
            sendEmptyMessageDelayed(MSG_POLL_TIMEOUT, 30000L);
            awaitingReply = true;
          }
          if (statusListener != null) {
            statusListener.onChatStarted();
          }
          break;
        case MSG_DISABLE_SEND_FAILED:
          sendButton.setEnabled(false);
          if (statusListener != null) {
            statusListener.onOffline();
          }
          if (errorListener != null) {
            errorListener.onCancel();
          }
          break;
        case MSG_DISABLE_SEND_ENDED:
          sendButton.setEnabled(false);
          if (statusListener != null) {
            statusListener.onOffline();
          }
          break;
        case MSG_DISABLE_SEND_OFFLINE:
          sendButton.setEnabled(false);
          if (statusListener != null) {
            statusListener.onOffline();
          }
          if (errorListener != null) {
            errorListener.onDismiss();
          }
          break;
        case MSG_POLL_TIMEOUT:
          // try a retry tick
          if (!executor.isShutdown() && !session.isConnected() && !closed) {
            session.start2();
            removeMessages(MSG_POLL_TIMEOUT);
            sendEmptyMessageDelayed(MSG_POLL_TIMEOUT, 30000L);
            awaitingReply = true;
          } else {
            awaitingReply = false;
          }
          if (extendedListener != null) {
            extendedListener.onReady();
          }
          break;
        case MSG_REFRESH_LIST:
          reloadCursor();
          break;
        case MSG_CLEAR_POLL:
          // stop retrying
          removeMessages(MSG_POLL_TIMEOUT);
          awaitingReply = false;
          break;
        case MSG_TYPING_START:
          if (conversationId == null && statusListener != null) {
            statusListener.onTypingStarted();
          }
          break;
        case MSG_TYPING_STOP:
          if (conversationId == null && statusListener != null) {
            statusListener.onTypingStopped();
          }
          break;
        case MSG_OPEN_URL:
          // actually open the URL
          try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(msg.obj.toString()));
            getContext().startActivity(intent);
          } catch (Exception ex) {
          }
          break;
        case MSG_URL_RECEIVED:
          openUrl(msg.obj.toString());
          break;
        case MSG_SEND_ERROR:
          // re-enable things
          if (!executor.isShutdown()) {
            sendEmptyMessageDelayed(MSG_POLL_TIMEOUT, 30000L);
            awaitingReply = true;
          }
          if (errorListener != null) {
            errorListener.onRetry();
          }
          break;
        case MSG_RETRY:
          // re-enable things
          if (!executor.isShutdown()) {
            sendEmptyMessageDelayed(MSG_POLL_TIMEOUT, 30000L);
            awaitingReply = true;
          }
          if (errorListener != null) {
            errorListener.onSendFailed();
          }
          break;
        case MSG_CHAT_NOTICE:
          if (conversationId != null) {
            String[] sp = (String[]) msg.obj;
            if (statusListener != null) {
              statusListener.onStatusNotice(sp[0]);
            }
          }
          break;
        case MSG_CHAT_ERROR:
          if (conversationId != null) {
            String[] sp = (String[]) msg.obj;
            if (statusListener != null) {
              statusListener.onError(sp[0]);
            }
          }
          break;
        case MSG_AGENT_JOINED:
          agentJoined = true;
          break;
        case MSG_TRANSFER_START:
          addTransfer(msg.obj);
          break;
        case MSG_TRANSFER_UPDATE:
          updateTransfer(msg.obj);
          break;
        case MSG_REFRESH_TRANSFERS:
          refreshTransfers();
          break;
        case MSG_NOTIFY_ADAPTER:
          adapter.notifyDataSetChanged();
          break;
        case MSG_RECORD_TIMEOUT:
          if (recordStartTime != -1L) {
            if (recordingDialog != null) {
              recordingDialog.stopRecordingAndShow();
            } else {
              try {
                stopRecording();
              } catch (Exception ex) {
              }
            }
          }
          break;
        case MSG_PLAYBACK_TICK:
          if (recordingDialog != null) {
            recordingDialog.updateTimer();
            sendEmptyMessageDelayed(MSG_PLAYBACK_TICK, PLAYBACK_TICK_RATE);
          } else {
            // let's update the list and then keep updating the list until done
            ((MessageAdapter) listView.getAdapter()).notifyDataSetChanged();
            if (mediaPlayer.isPlaying()) {
              sendEmptyMessageDelayed(MSG_PLAYBACK_TICK, PLAYBACK_TICK_RATE);
            }
          }
          break;
        case MSG_APPLY_CONFIG:
          applyServerConfig();
          break;
        case MSG_RECONNECT:
          reconnect();
          break;
        case MSG_SCROLL_BOTTOM:
          if (adapter.getCount() > 0) {
            listView.setSelection(adapter.getCount() - 1);
          }
          break;
        case MSG_EXTENDED_STATUS:
          if (extendedListener != null) {
            Object[] sp = (Object[]) msg.obj;
            extendedListener.onExtendedStatus(((Boolean) sp[0]).booleanValue(), String
                .valueOf(sp[1]));
          }
          break;
        default:
          break;
      }

    }
  };

  private AudioRecordingDialog recordingDialog;

  class AudioRecordingDialog extends Dialog implements View.OnClickListener {

    void stopRecordingOnDismiss() {
      recordingDialog = null;
      if (recordStartTime != -1L) {
        try {
          stopRecording();
        } catch (Exception ex) {
          Log.v("CysatoCore", "Exception stopping recording [" + ex.getMessage() + "]", ex);
        }
      } else {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
          if (playbackState != null && playbackState.transferId != null
              && playbackState.transferId == 0L) {
            mediaPlayer.stop();
          }
        }
      }
    }

    void buildDialogLayout() {
      viewSwitcher = new ViewSwitcher(getContext());
      // the first panel records, the second plays back and sends the recording
      recordPanel = new RelativeLayout(getContext());
      viewSwitcher.addView(recordPanel);
      playPanel = new RelativeLayout(getContext());
      viewSwitcher.addView(playPanel);

      // set up the record button
      recordButton = new Button(getContext());
      recordButton.setText("Record");
      recordButton.setId(1);
      RelativeLayout.LayoutParams lp =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.setMargins(5, 0, 0, 0);
      recordPanel.addView(recordButton, lp);
      recordButton.setOnClickListener(this);

      // cancel recording button
      cancelButton = new Button(getContext());
      cancelButton.setText("Cancel");
      cancelButton.setId(2);
      lp =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      lp.setMargins(0, 0, 5, 0);
      recordPanel.addView(cancelButton, lp);
      cancelButton.setOnClickListener(this);

      // Timer between cancel and record button
      recordTimerView = new TextView(getContext());
      recordTimerView.setTextColor(textColor);
      recordTimerView.setText("00:00");
      lp =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.CENTER_VERTICAL);
      lp.addRule(RelativeLayout.RIGHT_OF, 1);
      lp.addRule(RelativeLayout.LEFT_OF, 2);
      lp.setMargins(5, 0, 5, 0);
      recordPanel.addView(recordTimerView, lp);

      // set up the play button
      playButton = new Button(getContext());
      playButton.setText("Play");
      playButton.setId(1);
      playButton.setTag(-1);
      lp =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      lp.setMargins(5, 0, 0, 0);
      playPanel.addView(playButton, lp);
      playButton.setOnClickListener(this);

      // set up the cancel playback button
      cancelPlayButton = new Button(getContext());
      cancelPlayButton.setText("Cancel");
      cancelPlayButton.setId(2);
      lp =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      lp.setMargins(0, 0, 5, 0);
      playPanel.addView(cancelPlayButton, lp);
      cancelPlayButton.setOnClickListener(this);

      // set up the send button
      sendRecordingButton = new Button(getContext());
      sendRecordingButton.setText("Send");
      sendRecordingButton.setId(3);
      lp =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
      lp.addRule(RelativeLayout.LEFT_OF, 2);
      lp.setMargins(0, 0, 5, 0);
      playPanel.addView(sendRecordingButton, lp);
      sendRecordingButton.setOnClickListener(this);

      // Timer between play and send recording buttons
      playTimerView = new TextView(getContext());
      playTimerView.setText("00:00");
      playTimerView.setTextColor(textColor);
      lp =
          new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
              RelativeLayout.LayoutParams.WRAP_CONTENT);
      lp.addRule(RelativeLayout.CENTER_VERTICAL);
      lp.addRule(RelativeLayout.RIGHT_OF, 1);
      lp.addRule(RelativeLayout.LEFT_OF, 3);
      lp.setMargins(5, 0, 5, 0);
      playPanel.addView(playTimerView, lp);

      // put the view on the dialog and go
      viewSwitcher.setBackgroundColor(Color.WHITE);
      viewSwitcher.setPadding(0, 5, 0, 0);
      setContentView(viewSwitcher);
      setTitle("Record Message:");
      if (recordStartTime == -1L) {
        File f = new File(recordingPath);
        if (f.exists() && f.length() > 0L) {
          viewSwitcher.showNext();
        }
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
          if (playbackState != null && playbackState.transferId != null
              && playbackState.transferId == 0L) {
            // the recording is already playing: attach it to this dialog's play button
            startPlayback(0L, -1, playButton);
            handler.sendEmptyMessageDelayed(MSG_PLAYBACK_TICK, PLAYBACK_TICK_RATE);
          } else {
            mediaPlayer.stop();
            if (playbackState != null) {
              playbackState.playButtonRef = null;
              playbackState.transferId = null;
              playbackState.tagPosition = null;
            }
          }
        }
      } else {
        recordButton.setText("Stop");
      }
    }

    private Button recordButton;
    private Button cancelButton;
    private Button playButton;
    private Button sendRecordingButton;
    private Button cancelPlayButton;
    private TextView recordTimerView;
    private TextView playTimerView;
    private ViewSwitcher viewSwitcher;
    private RelativeLayout playPanel;
    private RelativeLayout recordPanel;
    private String recordingPath;

    public AudioRecordingDialog(Context context) {
      super(context);
      this.setCancelable(false);
      recordingPath = prepareRecorder();
      if (recordingPath == null) {
        Toast.makeText(
            getContext(),
            "The audio message file could not be created: please check that your SD card is plugged in and is not mounted on a computer and try again later.",
            Toast.LENGTH_SHORT).show();
        dismiss();
      } else {
        buildDialogLayout();
        recordingDialog = this;
      }
    }

    /**
     * Resets the playback label.
     */
    void resetPlayLabel() {
      playButton.setText("Play");
    }

    /**
     * Updates the recording timer, or the playback position during playback.
     */
    void updateTimer() {
      if (recordStartTime != -1L) {
        // recording so update the timer
        recordTimerView
            .setText(formatDuration(System.currentTimeMillis() - recordStartTime, false));
      } else {
        playTimerView.setText(formatDuration(mediaPlayer.getCurrentPosition(), false) + "/"
            + formatDuration(mediaPlayer.getDuration(), false));
      }
    }

    void stopRecordingAndShow() {
      try {
        if (stopRecording()) {
          // show the other view
          viewSwitcher.showNext();
        }
      } catch (Exception ex) {
        Log.v("CysatoCore", "Exception stopping recording [" + ex.getMessage() + "]", ex);
      }
      recordButton.setText("Record");
    }

    @Override
    public void onClick(View v) {
      if (v == recordButton) {
        if (recordStartTime != -1L) {
          // trying to stop the recording
          try {
            if (stopRecording()) {
              // show the other panel
              viewSwitcher.showNext();
              // load the message for playback
              playFile(audioFilePath, false);
              updateTimer();
            }
          } catch (Exception ex) {
            Log.v("CysatoCore", "Exception stopping recording [" + ex.getMessage() + "]", ex);
          }
        } else {
          // trying to start the recording
          try {
            startRecording();
            recordButton.setText("Stop");
          } catch (Exception ex) {
            Log.v("CysatoCore", "Exception starting recording [" + ex.getMessage() + "]", ex);
          }
        }
      } else if (v == cancelButton) {
        // cancel the recording
        if (audioFilePath != null) {
          stopRecordingOnDismiss();
          // then delete the temp file
          File f = new File(audioFilePath);
          if (f.exists()) {
            f.delete();
          }
          audioFilePath = null;
        }
        dismiss();
      } else if (v == cancelPlayButton) {
        // cancel the recording
        if (audioFilePath != null) {
          stopRecordingOnDismiss();
          // then delete the temp file
          File f = new File(audioFilePath);
          if (f.exists()) {
            f.delete();
          }
          audioFilePath = null;
        }
        dismiss();
      } else if (v == playButton) {
        // play the recording
        if (audioFilePath != null) {
          if (mediaPlayer.isPlaying()) {
            handler.removeMessages(MSG_PLAYBACK_TICK);
            mediaPlayer.stop();
            playButton.setText("Play");
          } else {
            try {
              playFile(audioFilePath, true);
              startPlayback(0L, -1, (Button) v);
              handler.sendEmptyMessageDelayed(MSG_PLAYBACK_TICK, PLAYBACK_TICK_RATE);
            } catch (Exception ex) {
              Toast.makeText(getContext(),
                  "The recorded audio message could not be played. Please try again later.",
                  Toast.LENGTH_SHORT).show();
              dismiss();
            }
          }
        }
      } else if (v == sendRecordingButton) {
        if (audioFilePath != null) {
          // send the recording
          stopRecordingOnDismiss();
          File f = new File(audioFilePath);
          session.sendAudio(Uri.fromFile(f), f);
          audioFilePath = null;
        }
        dismiss();
      }
    }
  }

  // playback state vars
  private PlaybackState playbackState;
  // recording state vars
  private MediaRecorder mediaRecorder;
  // temporary path for audio recordings
  private String audioFilePath;
  private long recordStartTime;
  // media player
  private MediaPlayer mediaPlayer;

  // the icon we use for audio messages
  private Drawable audioIcon;
  private BitmapLruCache<Long, Bitmap> bitmapCache;
  private JSONObject customDataJson;
  private int createdColumn;
  private int fromColumn;
  private int idColumn;
  private int subtypeColumn;
  private int typeColumn;
  private int ridColumn;
  private int senderColumn;
  private String userName;
  private String userId;
  private int toColumn;
  private int attributesColumn;
  private int contextColumn;
  private int bodyColumn;
  private boolean stateSaved;
  private boolean typeaheadEnabled;
  private boolean feedMode;
  private UrlListener urlListener;
  private boolean agentNameVisible;
  private boolean chatStarted;
  private StatusListener statusListener;
  private ErrorListener errorListener;
  private View loadingView;
  private RelativeLayout inputToolbar;
  private ListView listView;
  private BroadcastReceiver receiver;
  private String sendLabel;
  private HashMap<String, Long> transferTimes;
  private HashMap<String, RemoteConnection.TransferProgress> transfers;
  private boolean urlToastsEnabled;
  private String appKey;
  private int otherRowColor = Color.parseColor("#F2F2F2");
  private int ownRowColor = Color.WHITE;
  private int textColor = Color.parseColor("#282828");

  /**
   * Constructor for CysatoChatView. Must be passed an Activity context.
   * 
   * @param c an Activity context
   */
  public CysatoChatView(Context c) {
    super(c);
    setup(null);
  }

  /**
   * Constructor for CysatoChatView. Must be passed an Activity context.
   */
  public CysatoChatView(Context c, AttributeSet a) {
    super(c, a);
    setup(a);
  }

  /**
   * Constructor for CysatoChatView. Must be passed an Activity context.
   */
  public CysatoChatView(Context c, AttributeSet a, int d) {
    super(c, a, d);
    setup(a);
  }

  /**
   * Reads the input hint and the send button text from the attributes.
   * 
   * @param a the AttributeSet container or null
   */
  private void readAttributes(AttributeSet a) {
    this.hintText = "Type message";
    this.sendLabel = "Send";
    if (a != null) {
      int hintResId = android.R.attr.hint;
      TypedArray ta = getContext().obtainStyledAttributes(a, new int[] {hintResId});
      TypedValue hint = new TypedValue();
      ta.getValue(0, hint);
      ta.recycle();
      if (hint.type == TypedValue.TYPE_STRING) {
        this.hintText = hint.string.toString();
      }
      // get the text value
      int textResId = android.R.attr.text;
      TypedValue text = new TypedValue();
      ta = getContext().obtainStyledAttributes(a, new int[] {textResId});
      ta.getValue(0, text);
      ta.recycle();
      if (text.type == TypedValue.TYPE_STRING) {
        this.sendLabel = text.string.toString();
      }
    }
  }

  void loadAudioIcon() {
    Bitmap b =
        BitmapFactory.decodeByteArray(com.cysato.android.chat.IconBytes.bytes, 0,
            com.cysato.android.chat.IconBytes.bytes.length);
    audioIcon = new BitmapDrawable(b);
  }

  /**
   * Formats a duration in milliseconds as [hh:]mm:ss, optionally followed by milliseconds.
   */
  private static String formatDuration(long duration, boolean includeMillis) {
    StringBuilder sb = new StringBuilder(12);
    if (duration < 0L) {
      sb.append('-');
      duration = Math.abs(duration);
    }
    long ms = duration / (60L * 60 * 1000);
    String[] sp;
    if (ms > 0) {
      sp = new String[] {"0" + ms};
      sb.append(sp[0].length() > 2 ? sp[0].substring(1) : sp[0]);
      sb.append(":");
    }
    ms = (duration % (60L * 60 * 1000) / (60L * 1000));
    sp = new String[] {"0" + ms};
    sb.append(sp[0].substring(sp[0].length() - 2));
    sb.append(":");
    ms = (duration % (60L * 1000) / 1000);
    sp = new String[] {"0" + ms};
    sb.append(sp[0].substring(sp[0].length() - 2));
    if (includeMillis) {
      sb.append(".");
      ms = duration % 1000;
      sp = new String[] {"00" + ms};
      sb.append(sp[0].substring(sp[0].length() - 3));
    }
    return sb.toString();
  }

  private static String htmlEncode(String s) {
    return TextUtils.htmlEncode(String.valueOf(s));
  }

  private static String textToHtml(String s) {
    return TextUtils.htmlEncode(s).replaceAll("\n", "<br />");
  }

  private void initAdapter() {
    String[] from = new String[0];
    int[] to = new int[0];
    // create an adapter that knows what to do
    adapter = new MessageAdapter(getContext(), 0, null, from, to);
    listView.setAdapter(adapter);
    // init loader for cursor
    ((Activity) getContext()).getLoaderManager().initLoader(LOADER_ID, null, this);
  }

  private void refreshTransfers() {
    Iterator<String> i = transfers.keySet().iterator();
    LinkedList<String> toFinish = new LinkedList<String>();
    boolean updateneeded = false;
    while (i.hasNext()) {
      String ts = i.next();
      Long prev = transferTimes.get(ts);
      RemoteConnection.TransferProgress tp = transfers.get(ts);
      Long fin = tp.getBytesTransferred();
      if (prev != fin.longValue()) {
        // need to update the list view
        updateneeded = true;
        transferTimes.put(ts, fin);
      }
      // if we're done, then schedule the removal
      if (tp.getTotalBytes() == tp.getBytesTransferred()) {
        toFinish.add(ts);
      }
    }
    if (updateneeded) {
      adapter.notifyDataSetChanged();
    } else if (toFinish.size() > 0) {
      while (!toFinish.isEmpty()) {
        String rid = toFinish.removeFirst();
        transfers.remove(rid);
        transferTimes.remove(rid);
      }
    }
    if (transfers.size() > 0) {
      handler.sendEmptyMessageDelayed(MSG_REFRESH_TRANSFERS, 250L);
    }
  }

  private void addTransfer(Object obj) {
    Object[] sp = (Object[]) obj;
    String rid = sp[0].toString();
    RemoteConnection.TransferProgress tp = (RemoteConnection.TransferProgress) sp[1];
    transfers.put(rid, tp);
    transferTimes.put(rid, tp.getBytesTransferred());
    // update the UI 10ms after this method is called
    handler.removeMessages(MSG_REFRESH_TRANSFERS);
    handler.sendEmptyMessageDelayed(MSG_REFRESH_TRANSFERS, 10);
    adapter.notifyDataSetChanged();
  }

  private void updateTransfer(Object obj) {
    Object[] sp = (Object[]) obj;
    String rid = sp[0].toString();
    RemoteConnection.TransferProgress tp = (RemoteConnection.TransferProgress) sp[1];
    transfers.put(rid, tp);
    transferTimes.put(rid, tp.getBytesTransferred());
    // update the UI 10ms after this method is called
    handler.removeMessages(MSG_REFRESH_TRANSFERS);
    handler.sendEmptyMessageDelayed(MSG_REFRESH_TRANSFERS, 10);
    adapter.notifyDataSetChanged();
  }

  private void startSession(Object sessionData) {
    if (setupDone) {
      return;
    }
    setupDone = true;
    if (isInEditMode()) {
      return; // just draw the view...
    }
    if (feedMode) {
      hideInputToolbar();
    }
    playbackState = null;
    if (sessionData != null && AudioRecording.class.isInstance(sessionData)) {
      AudioRecording rc = (AudioRecording) sessionData;
      this.session = rc.owner;
      this.mediaPlayer = rc.player;
      this.mediaRecorder = rc.recorder;
      this.audioFilePath = rc.path;
      this.recordStartTime = rc.startedAt;
      if (rc.id != null) {
        playbackState = new PlaybackState(rc.id, null, null);
        mediaPlayer.setOnCompletionListener(playbackState);
      }
    } else {
      this.mediaPlayer = new MediaPlayer();
      this.mediaRecorder = null;
      this.recordStartTime = -1L;
    }
    if (gcmId != null) {
      try {
        contextJson.put("com.cysato.token", gcmId);
      } catch (JSONException jex) {
        // do nothing
      }
    }
    if (customDataJson.length() > 0) {
      try {
        contextJson.put("com.cysato.customdata", customDataJson.toString());
      } catch (JSONException jex) {
        // do nothing
      }
    }
    if (session == null) {
      session = new RemoteConnection(this.sessionListener);
      session.setGroup(groupName);
      if (loadingView != null) {
        loadingView.setVisibility(View.VISIBLE);
        setVisibility(View.INVISIBLE);
      }
    } else {
      session.attachHost(this.sessionListener);
    }

    if (!session.isConnected()) {
      handler.sendEmptyMessageDelayed(MSG_POLL_TIMEOUT, 1L);
      awaitingReply = true;
    } else {
      if (statusListener != null) {
        statusListener.onChatStarted();
      }
      session.start2();
      sendButton.setEnabled(true);
      inputField.requestFocus();
      handler.removeMessages(MSG_POLL_TIMEOUT);
      awaitingReply = false;
    }
    // refresh the adapter
    initAdapter();
    // register our implicit handler for whenever a reconnection occurs
    if (receiver == null) {
      IntentFilter intentFilter =
          new IntentFilter("CysatoRemoteConnection.RECONNECT_NOTIFICATION");
      receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent i) {
          // just toss this message at our handler
          handler.sendEmptyMessageDelayed(MSG_RECONNECT, 1L);
        }
      };
      if (Build.VERSION.SDK_INT >= 33) getContext().registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
      else getContext().registerReceiver(receiver, intentFilter);
    }
  }

  static void setGCMID(String gcmId2) {
    CysatoChatView.gcmId = gcmId2;
  }

  private void setup(AttributeSet a) {
    setupDone = false;
    this.closed = false;
    this.agentJoined = false;
    this.userId = null;
    this.conversationId = null;
    this.appKey = null;
    this.urlToastsEnabled = true;
    this.feedMode = false;
    this.statusListener = null;
    this.errorListener = null;
    this.extendedListener = null;
    this.urlListener = null;
    this.stateSaved = false;
    this.typeaheadEnabled = false;
    this.agentNameVisible = true;
    this.userLabel = "Me";
    this.loadingView = null;
    readAttributes(a);
    // register view IDs, falling back to the built-in ones
    Resources resources = getContext().getResources();
    String packageName = getContext().getPackageName();
    timestampViewId = resources.getIdentifier("cysato_timestamp", "id", packageName);
    if (timestampViewId == 0) {
      timestampViewId = CYSATO_TIMESTAMP_ID;
    }
    contentViewId = resources.getIdentifier("cysato_content", "id", packageName);
    if (contentViewId == 0) {
      contentViewId = CYSATO_CONTENT_ID;
    }
    thumbViewId = resources.getIdentifier("cysato_thumb", "id", packageName);
    if (thumbViewId == 0) {
      thumbViewId = CYSATO_THUMB_ID;
    }
    progressViewId = resources.getIdentifier("cysato_progress", "id", packageName);
    if (progressViewId == 0) {
      progressViewId = CYSATO_PROGRESS_ID;
    }
    goViewId = resources.getIdentifier("cysato_go", "id", packageName);
    if (goViewId == 0) {
      goViewId = CYSATO_GO_ID;
    }
    thumbTimestampViewId = resources.getIdentifier("cysato_thumb_timestamp", "id", packageName);
    if (thumbTimestampViewId == 0) {
      thumbTimestampViewId = CYSATO_THUMB_TIMESTAMP_ID;
    }
    detailViewId = resources.getIdentifier("cysato_detail", "id", packageName);
    if (detailViewId == 0) {
      detailViewId = CYSATO_DETAIL_ID;
    }
    buildLayout();
    if (!isInEditMode()) {
      inputField = (EditText) findViewById(INPUT_FIELD_ID);
      if (inputField != null) {
        inputField.addTextChangedListener(inputWatcher);
      }
      sendButton = (Button) findViewById(SEND_BUTTON_ID);
      if (sendButton != null) {
        sendButton.setOnClickListener(this);
      }
      listView = (ListView) findViewById(android.R.id.list);
      setupBitmapCache(getContext());
      loadAudioIcon();
      awaitingReply = false;
      recordingDialog = null;
      contextJson = new JSONObject();
      customDataJson = new JSONObject();
      try {
        if (gcmId != null) {
          contextJson.put("com.cysato.token", gcmId);
        }
      } catch (JSONException ex) {
        // do nothing
      }
      executor = Executors.newFixedThreadPool(1);
      adapter = null;
      contextColumn = -1;
      subtypeColumn = -1;
      attributesColumn = -1;
      senderColumn = -1;
      toColumn = -1;
      ridColumn = -1;
      createdColumn = -1;
      bodyColumn = -1;
      fromColumn = -1;
      idColumn = -1;
      transfers = new HashMap<String, RemoteConnection.TransferProgress>(5);
      transferTimes = new HashMap<String, Long>(5);
      this.chatStarted = false;
    }
  }

  final static Pattern EMAIL_PATTERN =
      Pattern
          .compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

  protected static final int SEND_BUTTON_ID = 100;
  public static final int INPUT_FIELD_ID = 101;
  public static final int TOOLBAR_ID = 102;
  private static final int MSG_ENABLE_SEND = 1;
  private static final int MSG_DISABLE_SEND = 2;
  private static final int MSG_POLL_TIMEOUT = 3;
  private static final int MSG_REFRESH_LIST = 4;
  private static final int MSG_CLEAR_POLL = 5;
  private static final int MSG_TYPING_START = 6;
  private static final int MSG_TYPING_STOP = 7;
  private static final int MSG_URL_RECEIVED = 8;
  private static final int MSG_OPEN_URL = 9;
  private static final int MSG_SEND_ERROR = 10;
  private static final int MSG_RESET_STATE = 13;
  private static final int MSG_DISABLE_SEND_ENDED = 15;
  private static final int MSG_DISABLE_SEND_FAILED = 16;
  private static final int MSG_DISABLE_SEND_OFFLINE = 17;
  private static final int MSG_CHAT_NOTICE = 18;
  private static final int MSG_CHAT_ERROR = 19;
  private static final int MSG_AGENT_JOINED = 20;
  private static final int MSG_TRANSFER_START = 21;
  private static final int MSG_TRANSFER_UPDATE = 22;
  private static final int MSG_REFRESH_TRANSFERS = 23;
  private static final int MSG_NOTIFY_ADAPTER = 24;
  private static final int MSG_TYPING_END = 25;
  private static final int MSG_UNUSED_27 = 27;
  private static final int MSG_RECORD_TIMEOUT = 29;
  private static final int MSG_PLAYBACK_TICK = 30;
  private static final int MSG_RETRY = 31;
  private static final int MSG_SHOW_STATUS = 32;
  private static final int MSG_APPLY_CONFIG = 33;
  private static final int MSG_RECONNECT = 34;
  private static final int MSG_SCROLL_BOTTOM = 35;
  private static final int MSG_EXTENDED_STATUS = 36;
  private static final String TAG = "com.cysato.android.CysatoChatView";
  private static final int LOADER_ID = 201206;
  private static int timestampViewId = 103;
  private static final int CYSATO_TIMESTAMP_ID = 103;
  private static int contentViewId = 104;
  private static final int CYSATO_CONTENT_ID = 104;
  private static int thumbViewId = 105;
  private static final int CYSATO_THUMB_ID = 105;
  private static int progressViewId = 106;
  private static final int CYSATO_PROGRESS_ID = 106;
  private static int goViewId = 107;
  private static final int CYSATO_GO_ID = 107;
  private static int thumbTimestampViewId = 108;
  private static final int CYSATO_THUMB_TIMESTAMP_ID = 108;
  private static int detailViewId = 109;
  private static final int CYSATO_DETAIL_ID = 109;
  private static final long URL_TOAST_DELAY_MS = 5000;
  private static final long PLAYBACK_TICK_RATE = 500;
  private static final long RECORD_TIME_MS = 5 * 60 * 1000;
  private static final long RECENT_WINDOW_MS = 18 * 60 * 60 * 1000;
  private static final long GROUP_GAP_MS = 15 * 60 * 1000;
  private static String gcmId = null;
  private ExtendedStatusListener extendedListener;
}
