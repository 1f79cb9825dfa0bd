/*
 * Creates and owns one tab's web view, wires in a web view client, a chrome client and a download
 * listener, and tracks the tab's URL, title, favicon and loading flag. Title and favicon events
 * from the shared EventHandler, and page changes reported by the web view client, update these
 * fields and reach the tab's title callbacks as TabData. TabController focuses tabs through
 * setFocus and onFocus. dispose removes the listeners the constructor registers, so it has to be
 * called when the tab closes.
 */
package nu.draranor.inbrowser.lib.model;

import android.graphics.Bitmap;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.webkit.WebSettings;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.chromeclient.InBrowserWebViewClient;
import nu.draranor.inbrowser.lib.chromeclient.InbrowserWebChromeClient;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.controller.TopbarController;
import nu.draranor.inbrowser.lib.handler.DownloadHandler;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.TabHistoryDatabaseHandler;
import nu.draranor.inbrowser.lib.handler.UserAgentHandler;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.Strings;

/**
 * One browser tab and its web view. Tabs sort in the order they were opened.
 */
public class Tab implements Comparable<Tab> {
    /**
     * Static and shared by every tab in the process; each constructor takes the next value, which
     * gives tabs with the same date a stable order.
     */
    private static long openedCount = 0;

    private final TopbarController topbarController;
    private final TabController tabController;
    private final UUID tabId;
    private final long date;
    private final long openedOrder;
    private final InbrowserWebview webView;
    private final InBrowserWebViewClient webViewClient;
    private final InbrowserWebChromeClient chromeClient;
    private final List<Callback<TabData>> titleUpdatedCallbacks = new ArrayList<>();
    private final EventHandler.EventListener<EventHandler.PageTitleUpdateEvent> titleListener;
    private final EventHandler.EventListener<EventHandler.FaviconUpdateEvent> faviconListener;

    private String url;
    private String title;
    private Bitmap favicon;
    private boolean loading;
    private String tabAgent;

    public Tab(Inbrowser inbrowser, TabHistoryDatabaseHandler historyHandler, TopbarController topbarController, TabController tabController,
               String url, UUID tabId, boolean incognito, String tabAgent, long date, ActionBar toolbar) {
        this.topbarController = topbarController;
        this.tabController = tabController;
        this.url = url;
        // The title starts as the URL so that a row has text before the page reports its title.
        this.title = url;
        this.tabId = tabId;
        this.tabAgent = tabAgent;
        this.date = date;
        this.openedOrder = openedCount++;

        webView = new InbrowserWebview(inbrowser, tabId);
        webViewClient = new InBrowserWebViewClient(this, inbrowser, topbarController, historyHandler, new Callback<TabData>() {
            @Override
            public void call(TabData tabData) {
                // Keeps the field in step with the page the client reports, so getUrl still has a
                // value when the web view returns null.
                Tab.this.url = tabData.getUrl();
                notifyTitleUpdated(tabData);
            }
        });
        chromeClient = InbrowserWebChromeClient.getWebChromeClient(inbrowser, webView);
        webView.setWebViewClient(webViewClient);
        webView.setWebChromeClient(chromeClient);
        webView.setDownloadListener(new DownloadHandler(inbrowser));
        // Settings are applied before the first loadUrl below, so that first load already uses
        // them.
        reloadSettings();

        titleListener = new EventHandler.EventListener<EventHandler.PageTitleUpdateEvent>() {
            @Override
            public void onEvent(EventHandler.PageTitleUpdateEvent event) {
                // EventHandler delivers every tab's events to every listener, so each tab keeps
                // only the events carrying its own id.
                if (tabId.equals(event.getId())) {
                    setTitle(event.getTitle());
                    // Sends the current title, URL and favicon together, so a callback always
                    // receives a full snapshot.
                    notifyTitleUpdated(new TabData(title, getUrl(), favicon));
                }
            }
        };
        faviconListener = new EventHandler.EventListener<EventHandler.FaviconUpdateEvent>() {
            @Override
            public void onEvent(EventHandler.FaviconUpdateEvent event) {
                if (tabId.equals(event.getId())) {
                    setFavicon(event.getIcon());
                    notifyTitleUpdated(new TabData(title, getUrl(), favicon));
                }
            }
        };
        EventHandler.getInstance().registerListener(EventHandler.PageTitleUpdateEvent.class, titleListener);
        EventHandler.getInstance().registerListener(EventHandler.FaviconUpdateEvent.class, faviconListener);

        // Nothing is loaded for a null or empty URL, and the view stays blank.
        if (!Strings.isNullOrEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    private void notifyTitleUpdated(TabData tabData) {
        // Iterates a copy so that a callback can add callbacks during the call without a
        // ConcurrentModificationException.
        for (Callback<TabData> callback : new ArrayList<>(titleUpdatedCallbacks)) {
            callback.call(tabData);
        }
    }

    /**
     * Applies the settings to the web view: JavaScript, images, zoom, and the tab's own user agent
     * or else the chosen one.
     */
    public void reloadSettings() {
        PreferencesHandler preferences = PreferencesHandler.getInstance();
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(preferences.getprefJS());
        settings.setLoadsImagesAutomatically(preferences.getprefLoadImages());
        webView.scaleBrowser(getUrl());
        // A non-empty per-tab agent wins; otherwise the agent chosen in the preferences is
        // resolved through UserAgentHandler.
        tabController.setUserAgent(TextUtils.isEmpty(tabAgent) ? UserAgentHandler.getUserAgentString(preferences.getPrefAgent()) : tabAgent, webView);
    }

    public UUID getTabId() {
        return tabId;
    }

    public String getUrl() {
        // Prefers the web view's current URL and falls back to the stored one when the view
        // returns null, for example before anything has loaded.
        return webView.getUrl() != null ? webView.getUrl() : url;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Bitmap getFavicon() {
        return favicon;
    }

    public void setFavicon(Bitmap favicon) {
        this.favicon = favicon;
    }

    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public InbrowserWebview getWebView() {
        return webView;
    }

    public InbrowserWebChromeClient getChromeClient() {
        return chromeClient;
    }

    public String getTabAgent() {
        return tabAgent;
    }

    public void setTabAgent(String tabAgent) {
        this.tabAgent = tabAgent;
    }

    /**
     * A callback equal to one already added is not added again.
     */
    public void addTitleUpdatedCallback(Callback<TabData> callback) {
        // Relies on equals, which is identity for anonymous callbacks, so the same object is never
        // called twice for one update.
        if (!titleUpdatedCallbacks.contains(callback)) {
            titleUpdatedCallbacks.add(callback);
        }
    }

    public void setFocus() {
        tabController.focusTab(this);
    }

    /**
     * Called by TabController once the web view is in the holder: the URL bar follows this tab.
     */
    public void onFocus() {
        topbarController.pageFullscreen(false, webView);
        topbarController.setCurrentWebview(webView);
    }

    public void onPause() {
        chromeClient.onPause();
    }

    /**
     * Forgets the tab: its recorded page, its event listeners and its web view.
     */
    public void dispose() {
        // The listeners are removed and the callbacks cleared before the web view is destroyed, so
        // no later title or favicon event reaches this tab after its view is gone.
        webViewClient.dispose();
        EventHandler.getInstance().deRegisterListener(titleListener);
        EventHandler.getInstance().deRegisterListener(faviconListener);
        titleUpdatedCallbacks.clear();
        webView.destroy();
    }

    @Override
    public int compareTo(Tab other) {
        // Orders by date first; for equal dates, openedOrder decides, so tabs sharing a date keep
        // their creation order. Example: dates 5 and 5 with orders 0 and 1 give -1.
        int byDate = Long.compare(date, other.date);
        return byDate != 0 ? byDate : Long.compare(openedOrder, other.openedOrder);
    }
}
