/*
 * Shows one help article in an ArticleView and adds an optional chat menu item that opens a chat
 * screen. onCreate picks where the article comes from using the launching intent's extras, and the
 * menu code reads the same intent to label, hide or skip the chat item. When an operator check is
 * requested, checkOperator runs OperatorStatusTask on its own thread. onOperatorStatus stores the
 * result in operatorChecked and operatorOnline, then asks for the menu to be rebuilt so
 * onCreateOptionsMenu can show or hide the item.
 */
package com.cysato.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import com.cysato.android.chat.ChatIcons;

public class ChatActivity extends Activity implements ArticleView.ArticleErrorListener,ArticleView.ArticleLoadListener {
	/**
	 * Extra keys read from the launching intent; KEY_CONTEXT is only written, into the intent that
	 * opens CysatoCore.
	 */
	public static final String KEY_APPID = "com.cysato.android.KEY_APPID";
	public static final String KEY_ARTICLEID = "com.cysato.android.KEY_ARTICLEID";
	public static final String KEY_ARTICLEURL = "com.cysato.android.KEY_ARTICLEURL";
	public static final String KEY_TITLE = "com.cysato.android.KEY_TITLE";
	public static final String KEY_CONTEXT = "com.cysato.android.KEY_CONTEXT";
	public static final String KEY_DISABLE_CHAT = "com.cysato.android.KEY_DISABLE_CHAT";
	public static final String KEY_CHECK_FOR_OPERATOR = "com.cysato.android.KEY_CHECK_FOR_OPERATOR";
	public static final String KEY_CHAT_LABEL = "com.cysato.android.KEY_CHAT_LABEL";
	public static final String KEY_CHAT_ICON = "com.cysato.android.KEY_CHAT_ICON";

	/**
	 * Id the chat item is added with and that onOptionsItemSelected matches.
	 */
	private static final int CHAT_MENU_ID = 2;

	private ArticleView articleView;
	private boolean actionBarAvailable;
	/**
	 * Start as unchecked and online, so the chat item stays visible unless KEY_CHECK_FOR_OPERATOR
	 * asks for a check.
	 */
	private boolean operatorChecked, operatorOnline;
	private MenuItem chatItem;

	@Override
	public void onCreate(Bundle b) {
		super.onCreate(b);
		articleView = new ArticleView(this);
		this.setContentView(articleView);
		articleView.setErrorListener(this);
		articleView.setLoadListener(this);
		actionBarAvailable = false;
		operatorChecked = false;
		operatorOnline = true;
		Intent i = this.getIntent();
		// Sources are tried in this order: raw content with a base URL, then an article id, then
		// an article URL. The last two also need the app id, and with none of them the activity
		// finishes.
		if (i.hasExtra(Intent.EXTRA_STREAM) && i.hasExtra("baseurl"))
			articleView.loadData(i.getStringExtra("baseurl"), i.getStringExtra(Intent.EXTRA_STREAM));
		else if (i.hasExtra(KEY_APPID) && i.hasExtra(KEY_ARTICLEID))
			articleView.loadArticleById(i.getStringExtra(KEY_APPID), i.getStringExtra(KEY_ARTICLEID));
		else if (i.hasExtra(KEY_APPID) && i.hasExtra(KEY_ARTICLEURL))
			articleView.loadArticleByUrl(i.getStringExtra(KEY_APPID), i.getStringExtra(KEY_ARTICLEURL));
		else
			finish();
		if (i.hasExtra(KEY_TITLE))
			setTitle(i.getStringExtra(KEY_TITLE));

		try {
			// The lookup only learns whether the platform Activity has an action bar; any
			// exception leaves actionBarAvailable false, and then ActionBarHelper is never called.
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

		// If the label extra exists but holds no string, String.valueOf turns the null into the
		// text "null".
		chatItem = m.add(Menu.NONE, CHAT_MENU_ID, Menu.NONE, i.hasExtra(KEY_CHAT_LABEL) ? String.valueOf(i.getStringExtra(KEY_CHAT_LABEL)) : "Chat");
		if (i.hasExtra(KEY_CHAT_ICON))
			chatItem.setIcon(i.getIntExtra(KEY_CHAT_ICON, 0));
		else
			chatItem.setIcon(ChatIcons.getChatIcon());
		if (actionBarAvailable)
			ActionBarHelper.setup(this,chatItem);

		if (i.hasExtra(KEY_CHECK_FOR_OPERATOR)) {
			// The first build hides the item and starts the check. Once onOperatorStatus has
			// invalidated the menu, the rebuild takes the else branch and shows the item only if
			// an operator was online.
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
				// Any other item closes the activity when ActionBarHelper reports it as the home
				// item; otherwise default handling applies.
				if (actionBarAvailable)
					if (ActionBarHelper.handleHome(item.getItemId())) {
						this.finish();
						return true;
					}
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onArticleError() {
	}

	/**
	 * The title the article view reports replaces any KEY_TITLE set in onCreate.
	 */
	@Override
	public void onTitleChanged(String s, boolean b) {
		setTitle(s);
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
		// The check uses the app id from the intent and runs on a new thread, so the lookup stays
		// off the UI thread.
		OperatorStatusTask t = new OperatorStatusTask(getIntent().getStringExtra(KEY_APPID), osl);
		Thread th = new Thread(t);
		th.start();
	}

	void onOperatorStatus(boolean b) {
		operatorChecked = true;
		operatorOnline = b;
		if (chatItem != null) {
			// The listener may call in from the worker thread, so the rebuild is posted to the UI
			// thread; with no chat item built there is nothing to update.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					invalidateOptionsMenu();
				}
			});
		}
	}

	void openChat() {
		Intent i = this.getIntent();
		// A ready-made intent passed as EXTRA_INTENT wins. Otherwise CysatoCore gets the app id
		// and, as context, the article URL or else EXTRA_UID, so an article loaded by id sends no
		// context unless EXTRA_UID is set.
		if (i.hasExtra(Intent.EXTRA_INTENT)) {
			Intent n = (Intent) i.getParcelableExtra(Intent.EXTRA_INTENT);
			startActivity(n);
		} else {
			// we have to construct the intent and start it.
			Intent n = new Intent(this, CysatoCore.class);
			n.putExtra(KEY_APPID, i.getStringExtra(KEY_APPID));
			if (i.hasExtra(KEY_ARTICLEURL))
				n.putExtra(KEY_CONTEXT, i.getStringExtra(KEY_ARTICLEURL));
			else if (i.hasExtra(Intent.EXTRA_UID))
				n.putExtra(KEY_CONTEXT, i.getStringExtra(Intent.EXTRA_UID));
			startActivity(n);
		}
	}
}
