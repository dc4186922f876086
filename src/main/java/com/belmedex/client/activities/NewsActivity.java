/*
 * Picks one of two display modes once in onCreate, from whether the intent carries a news id, and
 * keeps that choice in mNewsId. onStart registers the activity as the VDataStore listener and
 * draws the current data for that mode. onDataChange redraws only for the data type of that mode.
 * onStop unregisters, so no redraws happen while the screen is stopped.
 */
package com.belmedex.client.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.belmedex.client.R;
import com.belmedex.client.model.VCheckNews;
import com.belmedex.client.model.VDataChangeListener;
import com.belmedex.client.model.VDataStore;
import com.belmedex.client.model.VNewsInfo;
import com.belmedex.client.model.VNewsManager;
import com.belmedex.client.utils.Utils;

/**
 * Shows news in a WebView. With a "news_id" extra (VCheckNews.showNews) it shows that news item:
 * its url when it has one, otherwise its title and teaser. Without it (ActivityController.ShowNews)
 * it shows the html that the core last sent to VNewsManager, and follows its changes.
 */
public class NewsActivity extends BaseActivity implements VDataChangeListener {

    private static final String EXTRA_NEWS_ID = "news_id";

    private WebView mWebView;
    /**
     * -1 means no id was passed and selects the manager html mode; any id of 0 or more selects the
     * single item mode in onStart and onDataChange.
     */
    private int mNewsId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(getString(R.string.app_name) + " " + getString(R.string.news_title));
            toolbar.setNavigationIcon(R.drawable.vector_ic_arrow_back_24dp);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }

        mWebView = (WebView) findViewById(R.id.web_view);

        // getIntExtra falls back to -1, so a negative stored id also ends up in html mode.
        if (getIntent() != null && getIntent().hasExtra(EXTRA_NEWS_ID)) {
            mNewsId = getIntent().getIntExtra(EXTRA_NEWS_ID, -1);
        }

        if (shouldBeFloatingWindow())
            setupFloatingWindow();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Without a data store nothing is registered or drawn, and the web view stays empty.
        if (VDataStore.getInstance() == null)
            return;
        // Changes arrive only while started; the current data is shown at once.
        VDataStore.getInstance().setOnDataCacheListener(this);
        if (mNewsId >= 0) {
            showNewsItem();
        } else {
            showHtml(VDataStore.getInstance().obtainObject(VNewsManager.class));
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (VDataStore.getInstance() != null)
            VDataStore.getInstance().removeOnDataCacheListener(this);
    }

    @Override
    public void onDataChange(Object object) {
        // Each mode reacts only to its own type; for example, in item mode a VNewsManager change
        // is dropped.
        if (mNewsId < 0 && object instanceof VNewsManager) {
            showHtml((VNewsManager) object);
        } else if (mNewsId >= 0 && object instanceof VCheckNews) {
            showNewsItem();
        }
    }

    private void showHtml(VNewsManager newsManager) {
        // A null manager or null html leaves the page already loaded in place.
        if (newsManager != null && newsManager.html != null) {
            mWebView.loadDataWithBaseURL(null, newsManager.html, "text/html", "UTF-8", null);
        }
    }

    private void showNewsItem() {
        VCheckNews checkNews = VDataStore.getInstance().obtainObject(VCheckNews.class);
        VNewsInfo news = checkNews != null ? checkNews.getNewsById(mNewsId) : null;
        // An unknown id or missing VCheckNews keeps whatever the view already shows.
        if (news == null)
            return;
        // A url that passes Utils.checkString is loaded directly; otherwise a small page is built
        // from the item's own fields.
        if (Utils.checkString(news.url)) {
            mWebView.loadUrl(news.url);
        } else {
            StringBuilder html = new StringBuilder();
            // Title and teaser are html-encoded so their text shows literally instead of being
            // parsed; for example, "a<b" becomes "a&lt;b", and a null field gives an empty heading
            // or paragraph.
            html.append("<h3>").append(TextUtils.htmlEncode(news.title != null ? news.title : "")).append("</h3>");
            html.append("<p>").append(TextUtils.htmlEncode(news.teaser != null ? news.teaser : "")).append("</p>");
            mWebView.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
        }
    }

    @Override
    public String getBelmedexEntity() {
        // The entity name is the class's simple name, "NewsActivity".
        return NewsActivity.class.getSimpleName();
    }
}
