/*
 * Provides a search box with a result list that queries a remote help-desk search service as the
 * user types, and can fall back to a local offline page run in a hidden WebView. Text changes
 * create search tasks that run one at a time on a single-thread executor. Each task posts a
 * message back to the handler, which caches the page and shows it only if its sequence number is
 * newer than the one on screen. The handler then starts the next queued task or hides the progress
 * bar. A rising sequence counter, a pending-task list whose front entry is the newest, and the
 * searching flag are shared by these paths. Scrolling to the end fetches further items into the
 * shown page, and tapping a row goes to a selection listener or opens a chat screen.
 */
package com.cysato.android;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class HelpDeskSearchView extends RelativeLayout implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    /**
     * Message codes for the handler, posted by search tasks and the offline bridge; the handler
     * accepts MSG_CANCEL but does nothing with it.
     */
    private static final int MSG_CANCEL = 1;
    private static final int MSG_RESULTS = 2;
    private static final int MSG_ITEMS = 3;
    private static final int MSG_FAILURE = 4;

    /**
     * Fixed ids given to the views built in createViews, used by setup to find them again and by
     * layout rules as anchors.
     */
    public static final int INPUT_FIELD_ID = 101;
    private static final String VIEW_CLASS_NAME = "com.cysato.android.CysatoHelpDeskSearchView";
    private static final int INPUT_BAR_ID = 102;
    private static final int PROGRESS_ID = 103;

    private RelativeLayout inputBar;
    private EditText inputField;
    private ProgressBar progressBar;
    private ListView resultList;
    private ResultAdapter adapter;
    private int minChars;
    private int limit;
    /**
     * sequence counts accepted queries and is stamped on each task; currentSequence is the stamp
     * of the page on screen, and a reply is shown only if its stamp is larger.
     */
    private int sequence;
    private int currentSequence;
    private ExecutorService executor;
    /**
     * Tasks waiting to run, newest at index 0; runNextSearch sends only the front one and drops
     * the rest.
     */
    private ArrayList<SearchTask> pendingTasks;
    /**
     * True while a task is on the executor or an offline search is out; apart from setup, only the
     * handler's result and items branches clear it, and only when nothing is pending.
     */
    private boolean searching;
    private URLClient httpClient;
    private String appId;
    private String deviceId;
    private String userId;
    private String appName = null;
    private String appVersion = null;
    private String searchContext;
    private String defaultQuery;
    private boolean defaultQueued;
    /**
     * Queries typed while a request was running, sent with the next request as a JSON list of
     * skipped queries.
     */
    private ArrayList<String> pendingQueries;
    /**
     * Random id made once per view and sent with every request in the series header.
     */
    private String seriesId;
    private String hint;
    private WebView webView;
    private boolean offlineMode;
    private boolean offlineReady;
    private boolean online;
    private File offlineDir;
    private SelectionListener selectionListener;
    /**
     * Pages keyed by query text, each weighed by its total result count against a budget of
     * 1024*1024.
     */
    private BitmapLruCache<String, SearchPage> cache;
    public HelpDeskSearchView(Context context) {
        super(context);
        setup(null);
    }

    public HelpDeskSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    public HelpDeskSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(attrs);
    }

    public interface Callback {
        public void invoke();
    }

    /**
     * Format a duration as an h:MM:SS.mmm string
     *
     * @param duration in ms
     * @return formatted string
     */
    private static String formatDuration(long duration, boolean includeMillis) {
        // sign; do absolute to ensure
        StringBuilder duration_string = new StringBuilder(12);
        // A negative duration gets a leading minus and is then formatted as its absolute value.
        if (duration < 0) {
            duration_string.append('-');
            duration = Math.abs(duration);
        }

        // Example: 3723456 ms gives 1 hour, 2 minutes, 3 seconds and 456 ms, so "01:02:03.456";
        // with no whole hours the hour part is left out entirely.
        long hours = duration / 3600000;
        // include hours if present
        if (hours > 0) {
            // pad hours with 0
            String hourstr = "0" + hours;
            // The "0" prefix pads one-digit hours and is dropped again for longer ones, so 5 gives
            // "05", 12 gives "12" and 123 gives "123".
            duration_string.append((hourstr.length() > 2) ? hourstr.substring(1) : hourstr);
            duration_string.append(":");
        }

        // Minutes and seconds are padded by prefixing "0" and keeping the last two characters,
        // milliseconds by prefixing "00" and keeping the last three, so 7 ms becomes "007".
        String minstr = "0" + ((duration % 3600000) / 60000);
        duration_string.append(minstr.substring(minstr.length() - 2)).append(":");
        String secstr = "0" + ((duration % 60000) / 1000);
        duration_string.append(secstr.substring(secstr.length() - 2));
        if (includeMillis) {
            duration_string.append(".");
            String msecstr = "00" + (duration % 1000);
            duration_string.append(msecstr.substring(msecstr.length()-3));
        }
        return duration_string.toString();
    }

    /**
     * Serializes the list as a JSON array with every element equal to notThis left out, so
     * ["wifi", "wifi set"] without "wifi set" gives ["wifi"]; an empty list gives [].
     */
    private static String toJsonExcluding(ArrayList<String> in, String notThis) {
        int l = in.size();
        JSONArray a = new JSONArray();
        for(int i=0;i<l;i++) {
            String e = in.get(i);
            if(!e.equals(notThis))
                a.put(e);
        }
        return a.toString();
    }

    /**
     * Starts from the built-in default hint and replaces it with android:hint from the layout
     * attributes only when that value is a string.
     */
    private void readHint(AttributeSet attrs) {
        // is there a hint?
        hint = "How can we help?";
        if (attrs != null) {
            TypedArray abridged = getContext().obtainStyledAttributes(attrs, new int[]{android.R.attr.hint});
            TypedValue textHintValue = new TypedValue();
            abridged.getValue(0, textHintValue);
            // The value has already been read into textHintValue, so the typed array can be
            // recycled before it is inspected.
            abridged.recycle();
            if (textHintValue.type == TypedValue.TYPE_STRING) {
                hint = textHintValue.string.toString();
            }
        }
    }

    /**
     * Created while the view is constructed, so messages from the worker and WebView threads are
     * handled on the thread that built the view, where views and shared state are changed.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CANCEL:
                    break;
                // A failed first-page request with offline mode ready is replayed against the
                // offline page; searching stays true until its reply comes back as a result
                // message through onJsResult.
                case MSG_FAILURE:
                    // run the query locally
                    runOfflineSearch(msg.arg1, msg.obj.toString());
                    break;
                // obj is null when the request or parsing failed; nothing is cached or shown then,
                // but the queue still moves on.
                case MSG_RESULTS:
                    if (msg.obj != null) {
                        final SearchPage t = (SearchPage) msg.obj;
                        // Every parsed page is cached, even one too old to display, so retyping
                        // that query shows it without a request.
                        cache.put(t.query, t);
                        // Example: if sequence 6 is already on screen, a late reply for sequence 5
                        // is cached and not shown.
                        if (currentSequence < msg.arg1) {
                            // we are the largest sequence
                            showPage(msg.arg1, t);
                        }
                    }
                    // are there other search results?
                    if (pendingTasks.isEmpty()) {
                        searching = false;
                        progressBar.setVisibility(GONE);
                    } else {
                        runNextSearch();
                    }
                    break;
                // Further items for the page on screen, fetched from onScroll; they are added
                // without any sequence check.
                case MSG_ITEMS:
                    if (msg.obj != null)
                        appendItems((SearchItem[]) msg.obj);
                    if (pendingTasks.isEmpty()) {
                        searching = false;
                        progressBar.setVisibility(GONE);
                    } else {
                        runNextSearch();
                    }
                    break;
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String searchText = s.toString();
            // Text shorter than minChars starts no search; clearing the field shows the default
            // query's page if cached, raising sequence so a reply still in flight is not shown
            // over it.
            if (searchText.length() < minChars) {
                if (searchText.length() == 0 && defaultQuery != null) {
                    // show the default entry
                    SearchPage t = cache.get(defaultQuery);
                    if (t != null) {
                        pendingTasks.clear();
                        sequence++;
                        showPage(sequence, t);
                    }
                }
                return;
            }
            // perform autocomplete? -- yes!
            sequence++;
            SearchPage t = cache.get(searchText);
            // A cached page is shown at once, and pending tasks are dropped so no request is sent
            // for older queued queries.
            if (t != null) {
                pendingTasks.clear();
                showPage(sequence, t);
            } else {
                SearchTask task = new SearchTask(searchText, sequence);
                task.offset=0;
                task.limit=limit;
                // The new task goes to the front so runNextSearch picks it over older queued ones.
                pendingTasks.add(0, task);
                if (!searching) {
                    runNextSearch();
                } else {
                    // While a request runs the text is also recorded as skipped; runNextSearch
                    // later sends these minus the query actually being sent.
                    pendingQueries.add(searchText);
                }
            }
        }
    };

    /**
     * Resets search state, reads app name and version code for request headers, builds the views
     * and, outside the layout editor, wires listeners, the executor, the adapter and the cache.
     */
    private void setup(AttributeSet attrs) {
        limit=20;
        searchContext = "";
        selectionListener=null;
        sequence = 1;
        currentSequence = 0;
        pendingTasks = new ArrayList<SearchTask>(8);
        searching = false;
        minChars = 3;
        defaultQueued = false;
        defaultQuery = null;
        pendingQueries = new ArrayList<String>(10);
        seriesId = UUID.randomUUID().toString();
        deviceId = null;
        userId = null;
        httpClient=new URLClient(userAgent());
        appName = getContext().getPackageManager().getApplicationLabel(getContext().getApplicationInfo()).toString();
        try {
            // When the package lookup fails, the version header is left out of requests.
            appVersion = String.valueOf(getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException ex) {
            appVersion = null;
        }

        // The hint must be read before createViews, which puts it on the text field.
        readHint(attrs);
        createViews();
        // In the layout editor preview only the views are built; no listener, executor or cache is
        // created.
        if (!isInEditMode()) {
            inputField = (EditText)findViewById(INPUT_FIELD_ID);
            if(inputField != null)
                inputField.addTextChangedListener(textWatcher);
            progressBar = (ProgressBar)findViewById(PROGRESS_ID);
            resultList = (ListView)findViewById(android.R.id.list);
            resultList.setOnScrollListener(this);
            inputBar = (RelativeLayout)findViewById(INPUT_BAR_ID);
            // One worker thread, so requests run strictly one after another in submission order.
            executor = Executors.newFixedThreadPool(1);
            adapter = new ResultAdapter(getContext(), android.R.layout.two_line_list_item);
            resultList.setAdapter(adapter);
            resultList.setOnItemClickListener(this);
            // Pages are weighed by result count rather than memory, so the budget limits the sum
            // of totals across cached queries.
            this.cache = new BitmapLruCache<String, SearchPage>(1024 * 1024) {
                @Override
                protected int sizeOf(String key, SearchPage value) {
                    return value.total;
                }
            };
            offlineMode=false;
            offlineReady=false;
        }
    }

    /**
     * Builds the UI in code: an input bar along the top holding the text field, a small spinner on
     * the field's right edge, and a white list filling the space below. setup looks these up by
     * their ids, and the list with android.R.id.list must exist.
     */
    protected void createViews() {
        RelativeLayout p = new RelativeLayout(getContext());
        p.setId(INPUT_BAR_ID);
        p.setBackgroundResource(android.R.drawable.bottom_bar);
        p.setPadding(0,0,0,0);
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(ALIGN_PARENT_TOP);
        addView(p, lp);
        EditText t = new EditText(getContext());
        t.setId(INPUT_FIELD_ID);
        t.setMaxLines(1);
        t.setHint(hint);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_PARENT_TOP);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.setMargins(5, 5, 5, 5);
        p.addView(t, lp);
        progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleSmall);
        progressBar.setId(PROGRESS_ID);
        // Hidden until runNextSearch sends a task.
        progressBar.setVisibility(GONE);
        lp = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        lp.addRule(ALIGN_RIGHT, INPUT_FIELD_ID);
        lp.addRule(CENTER_VERTICAL);
        lp.setMargins(0, 0, 10, 0);
        p.addView(progressBar, lp);
        ListView list = new ListView(getContext());
        list.setId(android.R.id.list);
        list.setBackgroundColor(Color.WHITE);
        list.setCacheColorHint(Color.WHITE);
        lp = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_BOTTOM);
        lp.addRule(ALIGN_PARENT_LEFT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        lp.addRule(BELOW, INPUT_BAR_ID);
        lp.setMargins(5,0,5,0);
        // If no view with INPUT_BAR_ID is present, the list aligns to the parent's top instead.
        lp.alignWithParent = true;
        addView(list, lp);
    }

    /**
     * Displays a page and records its sequence, which the handler compares against to ignore older
     * replies.
     */
    void showPage(int sequence, SearchPage bitmap) {
        adapter.page = bitmap;
        currentSequence = sequence;
        adapter.notifyDataSetChanged();
    }

    /**
     * Calls sequenceSearch in the offline page with the sequence as a string and the query as a
     * quoted JSON string, so its quotes and backslashes are escaped; the page answers through the
     * "handler" bridge from setupOffline.
     */
    void runOfflineSearch(int sequence, String query) {
        webView.loadUrl("javascript:sequenceSearch(\""+String.valueOf(sequence)+"\", "+JSONObject.quote(query)+");");
    }

    /**
     * One search reply: items has a slot for every result counted in total, of which the first
     * loaded are filled, and start is the server's start value.
     */
    class SearchPage {
        int total;
        int start; // start index
        int loaded; // number of items loaded
        SearchItem[] items;
        String query;

        SearchPage(int total, int start, SearchItem[] items, String query, int loaded) {
            this.query=query;
            this.items=items;
            this.total=total;
            this.start=start;
            this.loaded=loaded;
        }
    }

    /**
     * Request for a first page or a further slice, run on the executor thread; limit and offset
     * start at -1 and are sent only when both are set.
     */
    class SearchTask implements Runnable {
        String query;
        int sequence;
        String skipped;
        boolean defaultFlag;
        int limit;
        int offset;

        SearchTask(String query, int sequence) {
            this.query = query;
            this.sequence = sequence;
            skipped=null;
            defaultFlag=false;
            limit=-1;
            offset=-1;
        }

        String getQuery() { return query; }

        void setSkipped(String in) { skipped = in; }

        @Override
        public void run() {
            // Defaults to a result message with no object, which the handler treats as nothing to
            // show.
            Message m = Message.obtain();
            m.what = MSG_RESULTS;
            m.arg1 = sequence;
            try {
                StringBuilder sb = new StringBuilder(300);
                sb.append("app=").append(URLEncoder.encode(appId));
                sb.append("&query=").append(URLEncoder.encode(query));
                if(searchContext!=null && !"".equals(searchContext))
                    sb.append("&context=").append(URLEncoder.encode(searchContext));
                if(skipped!=null) {
                    sb.append("&skipped=").append(URLEncoder.encode(skipped));
                }
                // Every task created in this class sets both, so paging parameters are always
                // sent.
                if(limit!=-1 && offset!=-1) {
                    sb.append("&limit=").append(String.valueOf(limit));
                    sb.append("&offset=").append(String.valueOf(offset));
                }
                HashMap<String, String> headers = new HashMap<String, String>(10);
                headers.put("X-Cysato-Platform-Version", "Android 2.5.0");
                headers.put("X-Cysato-Series-ID", seriesId);
                headers.put("X-Cysato-Sequence-ID", String.valueOf(sequence));
                if(defaultFlag)
                    headers.put("X-Cysato-Default-Query", "1");
                if (deviceId != null) {
                    headers.put("X-Cysato-Device-ID", deviceId);
                }
                if (userId != null) {
                    headers.put("X-Cysato-User-ID", userId);
                }
                headers.put("X-Cysato-App-Name", appName);
                if (appVersion != null) {
                    headers.put("X-Cysato-App-Version", appVersion);
                }
                headers.put("X-Cysato-Device-Info", CysatoCore.getDeviceModel());

                String result = httpClient.getWithHeaders("https://api.cysato.com/lightningdesk/search?" + sb, headers);
                online = false;
                // parseResponse fills m; any JSON error jumps to the catch below.
                parseResponse(offset, query, result, m);
            } catch (Exception ex) {
                // Only a first-page request falls back offline, and only after the offline page
                // has finished loading; otherwise the message stays an empty result.
                if (offlineReady && (offset == 0)) {
                    m.what = MSG_FAILURE;
                    m.obj = query;
                }
            }
            // Posting through the handler moves the result to the UI thread, where the cache,
            // adapter and pending list are changed.
            handler.sendMessageDelayed(m, 1);
        }
    }

    /**
     * Parses a reply object with "suggestions" and, for first pages, "count" and "start"; a
     * missing key throws JSONException to the caller. An offset above zero yields a bare item
     * array as MSG_ITEMS; otherwise m keeps its what and gets a SearchPage.
     */
    void parseResponse(int offset, String query, String responseBody, Message m) throws JSONException {
        JSONObject contents = (JSONObject) new JSONTokener(responseBody).nextValue();
        JSONArray suggestions = contents.getJSONArray("suggestions");
        if (offset > 0) {
            SearchItem[] results = new SearchItem[suggestions.length()];
            for (int i = 0; i < suggestions.length(); i++) {
                JSONObject item = suggestions.getJSONObject(i);
                JSONObject data = item.getJSONObject("data");
                SearchItem d = new SearchItem();
                results[i]=d;
                d.id = data.getString("id");
                d.title = item.getString("value");
                d.url = data.getString("url");
                d.body = data.getString("body");
                d.baseUrl = data.getString("baseurl");
                d.plain = data.getString("plain");
                // Title and body are rendered from HTML once here, so list rows reuse the styled
                // text.
                d.styledTitle = Html.fromHtml(d.title);
                d.styledBody = Html.fromHtml(d.body);
            }
            m.obj = results;
            m.what = MSG_ITEMS;
        } else {
            int cnt = contents.getInt("count");
            int start = contents.getInt("start");
            // Slots are made for the full count; for example count 45 with 20 suggestions leaves
            // slots 20 to 44 null until appendItems fills them.
            SearchItem[] results = new SearchItem[cnt];
            if (suggestions.length() > 0) {
                for (int i = 0; i < suggestions.length(); i++) {
                    JSONObject item = suggestions.getJSONObject(i);
                    JSONObject data = item.getJSONObject("data");
                    SearchItem d = new SearchItem();
                    results[i] = d;
                    d.id = data.getString("id");
                    d.title = item.getString("value");
                    d.url = data.getString("url");
                    d.body = data.getString("body");
                    d.baseUrl = data.getString("baseurl");
                    d.plain = data.getString("plain");
                    d.styledTitle = Html.fromHtml(d.title);
                    d.styledBody = Html.fromHtml(d.body);
                }
            }
            m.obj = new SearchPage(cnt, start, results, query, suggestions.length());
        }
    }

    /**
     * Hook for subclasses to fill a row; called only when hasCustomResultLayout returns true, and
     * item may be null.
     */
    protected void bindItem(View convertView, SearchItem item) { }

    public class SearchItem {
        String id;
        String title;
        String body;
        String url;
        String baseUrl;
        String plain;
        Spanned styledTitle;
        Spanned styledBody;

        SearchItem() { }

        public String getId() { return id; }

        public String getTitle() { return title; }

        public String getBody() { return body; }

        public String getUrl() { return url; }

        public String getBaseUrl() { return baseUrl; }
    }

    /**
     * Receives the offline page's reply through the JavaScript bridge, which does not run on the
     * UI thread. It parses the reply as a first page for the given sequence and posts it to the
     * handler like a network reply. A parse error leaves an empty result, so the queue still moves
     * on.
     */
    void onJsResult(String sequence, String url, String results) {
        Message m = Message.obtain();
        m.what = MSG_RESULTS;
        m.arg1 = Integer.valueOf(sequence);
        try {
            // The second argument becomes the page's query and so its cache key.
            parseResponse(0, url, results, m);
            online=true;
        } catch (Exception ex) {

        }
        handler.sendMessageDelayed(m, 1);
    }

    /**
     * Copies further items into the free slots of the shown page and stops when the array is full;
     * with 40 of 45 loaded and 10 items given, 5 are copied and loaded becomes 45.
     */
    void appendItems(SearchItem[] items) {
        int i;
        for(i=0;i<items.length;i++) {
            if((adapter.page.loaded+i) == adapter.page.items.length)
                break;
            adapter.page.items[adapter.page.loaded+i] = items[i];
        }
        adapter.page.loaded+=i;
        adapter.notifyDataSetChanged();
    }

    /**
     * Sets the minimum number of characters required for autocomplete to trigger.
     *
     * @param numChars <code>int</code> autocomplete threshold, must be at least 1
     * @return <code>true</code> if value was successfully set, <code>false</code> if <code>numChars</code> was an illegal value.
     */
    public boolean setMinChars(int numChars) {
        if (numChars < 1)
            return false;
        this.minChars = numChars;
        return true;
    }

    /**
     * Helps desk identifier.
     */
    public boolean setAppId(String key) {
        // Null or blank keys are rejected.
        if (key == null || "".equals(key.trim()))
            return false;

        this.appId = key;
        // The device id is looked up only on the first successful call: it is read from this app's
        // message store, or a new random one is made and saved there for later sessions.
        if (deviceId == null) {
            // get the devive ID from the local database
            MessageStore m = new MessageStore(getContext(), key);
            try {
                m.open();
                deviceId = m.getProperty("com.cysato.android.KEY_DEVICEID");
                if (deviceId == null) {
                    deviceId = UUID.randomUUID().toString();
                    m.addProperty("com.cysato.android.KEY_DEVICEID", deviceId);
                }
            } finally {
                // Closed even when the read or write throws.
                m.close();
            }
            // Offline mode is set up only when cacheDir/Cysato/<key>/offlineindex.html exists, and
            // at most once per view.
            if (webView == null) {
                // check for offline mode
                File h = new File(getContext().getCacheDir(), "Cysato");
                if (h.exists()) {
                    offlineDir = new File(h, key);
                    if (offlineDir.exists()) {
                        File i = new File(offlineDir, "offlineindex.html");
                        if (i.exists()) {
                            // need to setup FAQ caching
                            setupOffline(i);
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sends the newest pending task and drops all older ones; pendingTasks must not be empty.
     * Queries recorded while busy go along as the skipped list, minus the one sent, and are then
     * cleared.
     */
    void runNextSearch() {
        SearchTask task = pendingTasks.remove(0);
        pendingTasks.clear();
        searching = true;
        if (pendingQueries.size() > 0) {
            task.setSkipped(toJsonExcluding(pendingQueries, task.getQuery()));
            pendingQueries.clear();
        }
        executor.execute(task);
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Context for the search, defaults to blank.
     */
    public boolean setSearchContext(String context) {
        // Null is stored as is; tasks send a context only when it is neither null nor empty.
        searchContext=context;
        if(searchContext!=null)
            searchContext=searchContext.trim();
        return true;
    }

    /**
     * Stops the worker and removes queued handler messages so none of them is applied; no search
     * should start afterwards, since a shut-down executor rejects new tasks.
     */
    public void shutdown() {
        // shutdown the executor
        executor.shutdown();
        handler.removeMessages(MSG_CANCEL);
        handler.removeMessages(MSG_RESULTS);
        handler.removeMessages(MSG_ITEMS);
        handler.removeMessages(MSG_FAILURE);
    }

    /**
     * True when val is non-null and has a non-space character.
     */
    public boolean isNotBlank(String val) {
        return !(val == null) && !"".equals(val.trim());
    }

    /**
     * Subclasses return true to have rows filled by bindItem instead of the two default text
     * views.
     */
    protected boolean hasCustomResultLayout() { return false; }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) { }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Triggers when the last row is on screen, a page is shown and no search is running.
        if (firstVisibleItem + visibleItemCount == totalItemCount && adapter != null && adapter.page!=null && !searching) {
            // check if there can be more scroll
            if(adapter.page.loaded<adapter.page.total) {
                // Keeps the current sequence without raising it; continuation replies come back as
                // MSG_ITEMS, which is not sequence-checked.
                SearchTask task = new SearchTask(adapter.page.query, sequence);
                task.offset = adapter.page.loaded;
                // Asks for the rest, capped at 10; with total 45 and loaded 20 this gives offset
                // 20 and limit 25, cut to 10.
                task.limit=adapter.page.total-adapter.page.loaded;
                if(task.limit>10) // we only load a fixed number of items, not the entire result set.
                    task.limit=10;
                pendingTasks.add(0, task);
                runNextSearch();
            }
        }
    }

    /**
     * Called when the offline page finishes loading; from then on failed first-page requests go to
     * it.
     */
    void onPageLoaded() {
        offlineReady=true;
    }

    /**
     * Creates a hidden WebView with JavaScript on, exposes a bridge object to the page as
     * "handler", and loads the offline index file.
     */
    @SuppressLint("SetJavaScriptEnabled")
    void setupOffline(File indexHtml) {
        // create invisible webview
        offlineMode=true;
        // create the webview
        webView = new WebView(getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView webView, String s) {
                onPageLoaded();
            }
        });
        // Zero width and height keep the WebView invisible while it stays attached to this view.
        LayoutParams waz = new LayoutParams(0, 0);
        waz.addRule(ALIGN_PARENT_TOP);
        waz.addRule(ALIGN_PARENT_LEFT);
        addView(webView, waz);
        // add the handler for results
        final Object _interface_stuff = new Object()
        {
            // called by name from the offline page's script
            public void a(final String sequence, final String query, final String results){
                HelpDeskSearchView.this.onJsResult(sequence,query,results);
            }
        };
        webView.addJavascriptInterface(_interface_stuff, "handler");
        webView.loadUrl(indexHtml.toURI().toString());
    }

    public RelativeLayout getInputBar() {
        return inputBar;
    }

    public EditText getInputField() {
        return inputField;
    }

    public int getLimit()
    {
        return limit;
    }

    /**
     * Default row: a two-line list item with the title cut to one line and the body to two, each
     * ending in an ellipsis.
     */
    protected View getResultLayout() {
        LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(android.R.layout.two_line_list_item, null);
        TextView t = (TextView)v.findViewById(android.R.id.text1);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setMaxLines(1);
        t = (TextView)v.findViewById(android.R.id.text2);
        t.setEllipsize(TextUtils.TruncateAt.END);
        t.setMaxLines(2);
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        SearchItem item = adapter.getItemAt(position);
        // A selection listener that returns true takes over the tap; otherwise the item opens
        // ChatActivity with its title, id, body and URL.
        if(selectionListener==null || !selectionListener.onSelection(item.id, item.title, item.url, item.body)) {
            Intent me = new Intent(getContext(), ChatActivity.class);
            me.putExtra(ChatActivity.KEY_TITLE, item.title);
            me.putExtra(Intent.EXTRA_UID, item.id);
            me.putExtra(Intent.EXTRA_STREAM, item.body);
            me.putExtra("baseurl", item.url);
            // When online is set and a saved copy exists under offlineDir/<id>/index.json, its
            // content and base URL replace the reply's; any read or parse error keeps the reply's
            // values.
            if(online) {
                // check if there is a local copy of this page. if so, serve that
                File s = new File(offlineDir, item.id);
                if(s.exists()) {
                    File data = new File(s, "index.json");
                    if(data.exists()) {
                        // update the contents
                        try {
                            JSONObject o = (JSONObject)new JSONTokener(FileUtils.readFile(data)).nextValue();
                            JSONObject dataObj = o.getJSONObject("data");
                            me.putExtra(Intent.EXTRA_STREAM, dataObj.getString("content"));
                            me.putExtra("baseurl", dataObj.getString("baseurl"));
                        } catch(Exception ex) {
                        }
                    }
                }
            }
            me.putExtra("com.cysato.android.KEY_APPID", appId);
            getContext().startActivity(me);
        }
    }

    /**
     * The default query is sent only once per view; later calls only change which cached page, if
     * any, shows when the field is cleared.
     */
    public void setDefaultQuery(String query) {
        defaultQuery=query;
        queueDefaultQuery();
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    public void setUser(String user) {
        userId = user;
    }

    /**
     * Puts the default query at the front of pendingTasks with the default-query header flag, and
     * sends it at once unless a search is running.
     */
    private void queueDefaultQuery() {
        if(!this.defaultQueued) {
            this.defaultQueued=true;
            if(defaultQuery!=null) {
                // run the query
                SearchTask task = new SearchTask(defaultQuery, sequence);
                task.defaultFlag=true;
                task.offset=0;
                task.limit=limit;
                pendingTasks.add(0, task);
                if(!searching)
                    runNextSearch();
            }
        }
    }

    public interface SelectionListener {
        public boolean onSelection(String id, String title, String url, String content);
    }

    /**
     * Shows the current page in the list; the count comes from the page's loaded items, not from
     * ArrayAdapter storage, so pages are swapped by setting page and notifying.
     */
    class ResultAdapter extends ArrayAdapter {
        Context context;
        SearchPage page;
        long lastId;

        /**
         * Finds an item by identity among the loaded items; returns 0 when it is absent or there
         * is no page.
         */
        public int indexOfItem(SearchItem item) {
            if(page!=null) {
                for(int i=0;i<page.loaded;i++) {
                    if(page.items[i]==item)
                        return i;
                }
            }
            return 0;
        }

        public SearchItem getItemAt(int position) {
            return ((page!=null) && (position>=0) && (position<page.loaded)) ? page.items[position] : null;
        }

        ResultAdapter(Context c, int layout) {
            super(c, layout);
            context = c;
            page=null;
        }

        @Override
        public int getCount() {
            return (page == null) ?  0 : page.loaded;
        }

        @Override
        public Object getItem(int i) { return getItemAt(i); }

        @Override
        public long getItemId(int i) { return -1; }

        @Override
        public int getPosition(Object o) { return indexOfItem((SearchItem) o); }

        @Override
        public View getView(int row, View convertView, ViewGroup parent) {
            // Rows are built by getResultLayout only when the list has none to reuse.
            if(convertView==null) {
                convertView = getResultLayout();
            }

            SearchItem item = this.getItemAt(row);
            if(hasCustomResultLayout())
                HelpDeskSearchView.this.bindItem(convertView, item);
            else {
                TextView text1 = (TextView) convertView.findViewById(android.R.id.text1);
                TextView text2 = (TextView) convertView.findViewById(android.R.id.text2);
                // A row with no item keeps whatever text it already had.
                if (item != null) {
                    text1.setText(item.styledTitle);
                    text2.setText(item.styledBody);
                }
            }
            return convertView;
        }
    }

    /** The user agent of the library's requests (the search and the articles). */
    static String userAgent() {
        // Built from the kernel version, build number, API level, device and model, and passed to
        // URLClient in setup.
        StringBuilder UA = new StringBuilder(1024);
        UA.append("Android Cysato 1.1; ");
        UA.append("OS Version: ").append(System.getProperty("os.version")).append("(").append(Build.VERSION.INCREMENTAL).append(");");
        UA.append("OS API Level: ").append(Build.VERSION.SDK_INT);
        UA.append(";Device: ").append(Build.DEVICE);
        UA.append("; Model: ").append(Build.MODEL).append(" (").append(Build.PRODUCT).append(")");
        return UA.toString();
    }
}
