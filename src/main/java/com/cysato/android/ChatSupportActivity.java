/*
 * Shows a HelpDeskSearchView filling the screen, configured from intent extras, with the same
 * optional chat menu item as the article screen. onCreate requires KEY_APPID and passes it, an
 * optional search context and an optional default query to the view. The menu, the background
 * operator check through OperatorStatusTask, and onOperatorStatus form a cycle. The first build
 * hides the item and the result is stored in operatorChecked and operatorOnline. The rebuilt menu
 * then shows the item only for an online operator.
 */
package com.cysato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import com.cysato.android.chat.ChatIcons;

public class ChatSupportActivity extends Activity {
	public static final String KEY_APPID = "com.cysato.android.KEY_APPID";
	public static final String KEY_TITLE = "com.cysato.android.KEY_TITLE";
	public static final String KEY_DEFAULT_QUERY = "com.cysato.android.KEY_DEFAULT_QUERY";
	public static final String KEY_CONTEXT = "com.cysato.android.KEY_CONTEXT";
	public static final String KEY_DISABLE_CHAT = "com.cysato.android.KEY_DISABLE_CHAT";
	public static final String KEY_CHECK_FOR_OPERATOR = "com.cysato.android.KEY_CHECK_FOR_OPERATOR";
	public static final String KEY_CHAT_LABEL = "com.cysato.android.KEY_CHAT_LABEL";
	public static final String KEY_CHAT_ICON = "com.cysato.android.KEY_CHAT_ICON";

	private static final int CHAT_MENU_ID = 2;

	private HelpDeskSearchView chatView;
	private boolean actionBarAvailable;
	private boolean operatorChecked, operatorOnline;
	private MenuItem chatItem;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		RelativeLayout layout = new RelativeLayout(this);
		chatView = new HelpDeskSearchView(this);
		// The four parent-alignment rules pin every edge, so the search view covers the whole
		// layout.
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		layout.addView(chatView, layoutParams);
		this.setContentView(layout);
		actionBarAvailable = false;
		operatorChecked = false;
		// The chat item starts visible unless an operator check is requested.
		operatorOnline = true;
		Intent i = this.getIntent();
		// Without an app id the activity finishes and returns before the title, view settings or
		// action bar are set up.
		if (!i.hasExtra(KEY_APPID)) {
			finish();
			return;
		}
		if (i.hasExtra(KEY_TITLE))
			setTitle(i.getStringExtra(KEY_TITLE));
		chatView.setAppId(i.getStringExtra(KEY_APPID));
		// Context and default query are optional; when an extra is absent its setter is simply not
		// called.
		if (i.hasExtra(KEY_CONTEXT))
			chatView.setSearchContext(i.getStringExtra(KEY_CONTEXT));
		if (i.hasExtra(KEY_DEFAULT_QUERY))
			chatView.setDefaultQuery(i.getStringExtra(KEY_DEFAULT_QUERY));
		try {
			// The lookup only learns whether the platform Activity has an action bar; any
			// exception leaves the flag false, and ActionBarHelper is then skipped.
			Activity.class.getMethod("getActionBar");
			actionBarAvailable = true;
		} catch (Exception e) {
		}
		if (actionBarAvailable)
			ActionBarHelper.setup(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu m) {
		Intent i = this.getIntent();
		// if we're disabling chat, bail back to previous code
		if (i.hasExtra(KEY_DISABLE_CHAT))
			return super.onCreateOptionsMenu(m);

		super.onCreateOptionsMenu(m);

		// A label extra that is present but not a string becomes the text "null" through
		// String.valueOf.
		chatItem = m.add(Menu.NONE, CHAT_MENU_ID, Menu.NONE, i.hasExtra(KEY_CHAT_LABEL) ? String.valueOf(i.getStringExtra(KEY_CHAT_LABEL)) : "Chat");
		if (i.hasExtra(KEY_CHAT_ICON))
			chatItem.setIcon(i.getIntExtra(KEY_CHAT_ICON, 0));
		else
			chatItem.setIcon(ChatIcons.getChatIcon());
		if (actionBarAvailable)
			ActionBarHelper.setup(this,chatItem);

		if (i.hasExtra(KEY_CHECK_FOR_OPERATOR)) {
			// On the first build the item is hidden until the check answers. The rebuild after
			// onOperatorStatus takes the else branch and shows it only if an operator was online.
			if (!operatorChecked) {
				chatItem.setVisible(false);
				checkOperator();
			} else {
				chatItem.setVisible(operatorOnline);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case CHAT_MENU_ID:
				openChat();
				return true;
			default:
				// Non-chat items close the activity when ActionBarHelper reports them as the home
				// item; otherwise default handling applies.
				if (actionBarAvailable) {
					if (ActionBarHelper.handleHome(item.getItemId())) {
						this.finish();
						return true;
					}
				}
				return super.onOptionsItemSelected(item);
		}
	}

	private void checkOperator() {
		OperatorStatusTask.OperatorStatusListener osl = new OperatorStatusTask.OperatorStatusListener() {
			@Override
			public void onStatus(boolean b) {
				onOperatorStatus(b);
			}

			@Override
			public void onError(String s, Exception e) {
			}
		};
		// Runs the status lookup on its own thread with the app id from the intent, so the UI
		// thread is not held.
		OperatorStatusTask t = new OperatorStatusTask(getIntent().getStringExtra(KEY_APPID), osl);
		Thread th = new Thread(t);
		th.start();
	}

	void openChat() {
		Intent i = this.getIntent();
		// A ready-made EXTRA_INTENT wins. Otherwise CysatoCore receives only the app id, without
		// the search context given to the view.
		if (i.hasExtra(Intent.EXTRA_INTENT)) {
			Intent n = (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT);
			startActivity(n);
		} else {
			// we have to construct the intent and start it.
			Intent n = new Intent(ChatSupportActivity.this, CysatoCore.class);
			n.putExtra(KEY_APPID, i.getStringExtra(KEY_APPID));
			startActivity(n);
		}
	}

	void onOperatorStatus(boolean b) {
		operatorChecked = true;
		operatorOnline = b;
		if (chatItem != null) {
			// The status may arrive on the worker thread, so the menu rebuild is posted to the UI
			// thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidateOptionsMenu();
				}
			});
		}
	}
}
