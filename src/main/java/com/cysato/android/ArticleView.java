package com.cysato.android;

import android.content.Context;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Shows a help-desk article. The html is either given (loadData) or fetched by article id or url:
 * GET https://api.cysato.com/lightningdesk/article?app=<appId>&id=<articleId> (or &url=<articleUrl>)
 * answers {"data": {"content": html, "baseurl": url, "title": title?}}, the shape of the offline
 * copies HelpDeskSearchView reads.
 */
public class ArticleView extends WebView {
    public interface ArticleErrorListener {
        /** The article could not be fetched. */
        void onArticleError();
    }

    public interface ArticleLoadListener {
        /**
         * @param fromArticle true for the title the help desk gives the article, false for the
         *                    title of the shown page
         */
        void onTitleChanged(String title, boolean fromArticle);
    }

    private static final String ARTICLE_URL = "https://api.cysato.com/lightningdesk/article";

    private ArticleErrorListener errorListener;
    private ArticleLoadListener loadListener;
    private URLClient httpClient;

    public ArticleView(Context context) {
        super(context);
        httpClient = new URLClient(HelpDeskSearchView.userAgent());
        setWebViewClient(new WebViewClient());
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if ((loadListener != null) && (title != null) && (title.length() > 0) && !title.equals(view.getUrl())) {
                    loadListener.onTitleChanged(title, false);
                }
            }
        });
    }

    public void setErrorListener(ArticleErrorListener l) {
        errorListener = l;
    }

    public void setLoadListener(ArticleLoadListener l) {
        loadListener = l;
    }

    public void loadData(String baseUrl, String html) {
        loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
    }

    public void loadArticleById(String appId, String articleId) {
        fetch("app=" + URLEncoder.encode(appId) + "&id=" + URLEncoder.encode(articleId));
    }

    public void loadArticleByUrl(String appId, String articleUrl) {
        fetch("app=" + URLEncoder.encode(appId) + "&url=" + URLEncoder.encode(articleUrl));
    }

    /**
     * Fetches off the UI thread and shows the result on it. Any failure reports onArticleError.
     */
    void fetch(final String query) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject article = null;
                try {
                    String body = httpClient.get(ARTICLE_URL + "?" + query);
                    if (body != null) {
                        article = ((JSONObject) new JSONTokener(body).nextValue()).getJSONObject("data");
                    }
                } catch (Exception ex) {
                    android.util.Log.v("com.cysato.android.ArticleView", "Exception loading article: " + ex.getMessage(), ex);
                }
                final JSONObject data = article;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if ((data == null) || !data.has("content")) {
                            if (errorListener != null) errorListener.onArticleError();
                            return;
                        }
                        loadData(data.optString("baseurl", null), data.optString("content"));
                        if ((loadListener != null) && data.has("title")) {
                            loadListener.onTitleChanged(data.optString("title"), true);
                        }
                    }
                });
            }
        }).start();
    }
}
