/*
 * Owns the open browser tabs, keyed by UUID, and decides which one sits in the web view holder.
 * addTab either refocuses an open tab with the same URL, compared trimmed and case-insensitively,
 * or creates a Tab, stores it and updates the top bar's tab counter. focusTab makes the tab's web
 * view the holder's only child, and the getCurrentFocused… getters read it back from index 0.
 * Closing asks for confirmation unless it is silent. After a tab is removed, doClose focuses an
 * existing home tab or another tab, or opens a new home tab. The controller also listens for
 * NewTabEvent and applies per-tab user agents, optionally with a changing suffix.
 */
package nu.draranor.inbrowser.lib.controller;

import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.TabHistoryDatabaseHandler;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Strings;

public class TabController {
    /**
     * HashMap order is unspecified, so the tab doClose picks as "first" is arbitrary. getTabs
     * sorts a copy for display.
     */
    private final Map<UUID, Tab> tabs = new HashMap<>();
    private Inbrowser inbrowser;
    private TabHistoryDatabaseHandler historyHandler;
    private Tab focusedTab;
    private TopbarController topbarController;
    private RelativeLayout webViewHolder;
    private ActionBar toolbar;

    public TabController(Inbrowser inbrowser, TabHistoryDatabaseHandler historyHandler, TopbarController topbarController, RelativeLayout webViewHolder, ActionBar toolbar) {
        this.inbrowser = inbrowser;
        this.historyHandler = historyHandler;
        this.topbarController = topbarController;
        this.webViewHolder = webViewHolder;
        this.toolbar = toolbar;

        //Open a new tab whenever a NewTabEvent is posted
        EventHandler.getInstance().registerListener(EventHandler.NewTabEvent.class, new EventHandler.EventListener<EventHandler.NewTabEvent>() {
            @Override
            public void onEvent(EventHandler.NewTabEvent event) {
                // Event tabs are non-silent and non-incognito, so an open tab with the same URL is
                // reused and focused.
                addTab(event.getUrl(), false, false);
            }
        });
    }

    public Tab addHistoryTab(String url, boolean silentOperation, boolean incognito, UUID tabUuid, String tabAgent, long date)
    {
        return addTab(url, silentOperation, incognito, tabUuid, tabAgent, date);
    }

    public Tab addTab(String url, boolean silentOperation, boolean incognito) {
        // The creation time is kept in whole seconds: 5250 ms divided by 1000 gives 5.
        return addTab(url, silentOperation, incognito, null, "", System.currentTimeMillis() /1000);
    }

    public Tab addTab(String url, boolean silentOperation, boolean incognito, UUID tabUuid, String tabAgent, long date) {
        Tab tab = null;
        // Reuse is skipped for empty URLs, silent operations and URLs containing HOME_URL_BASE, so
        // each of these always creates a fresh tab.
        if (!Strings.isNullOrEmpty(url) && !silentOperation && !url.contains(Inbrowser.HOME_URL_BASE)) {
            tab = tryFocusExistingTab(url);
        }
        if (tab == null) {
            // A caller-supplied id, as from addHistoryTab, is kept. An id already in the map has
            // its entry replaced by put.
            UUID tabId = (tabUuid == null) ? UUID.randomUUID() : tabUuid;
            tab = new Tab(inbrowser, historyHandler, topbarController, this, url, tabId, incognito, tabAgent, date, toolbar);
            tabs.put(tabId, tab);
            topbarController.updateTabCounter(tabs.size());
            // Silent tabs are stored and counted but not attached to the holder.
            if (!silentOperation) {
                focusTab(tab);
            }
        }
        return tab;
    }

    public Tab tryFocusExistingTab(String url) {
        for (Tab t : tabs.values()) {
            // url must be non-null here. Tabs without a web view never match, since focusTab has
            // to attach one.
            if (t.getWebView()!=null && t.getUrl() != null && t.getUrl().trim().toLowerCase().equals(url.trim().toLowerCase()))
            {
                focusTab(t);
                return t;
            }
        }
        return null;
    }

    public void tryFocusExistingTab(UUID tabId) {
        if (tabs.containsKey(tabId)) {
            focusTab(tabs.get(tabId));
        }
    }


    public boolean tabExistsForUrl(String url) {
        if (Strings.isNullOrEmpty(url)) {
            return false;
        }
        for (Tab tab : tabs.values()) {
            // Unlike tryFocusExistingTab, this also matches tabs without a web view and does not
            // change focus.
            if (!Strings.isNullOrEmpty(tab.getUrl()) && tab.getUrl().trim().toLowerCase().equals(url.trim().toLowerCase())) {
                return true;
            }
        }
        return false;
    }



    public void closeTab(UUID uuid, boolean silentClosing) {
        if (uuid == null) {
            return;
        }
        final Tab tab = tabs.get(uuid);
        // Silent closing skips the dialog. A uuid that is not in the map still runs doClose, which
        // refocuses without removing anything.
        if (silentClosing)
            doClose(tab);
        else
            showCloseConfirmation(tab);
    }

    private void doClose(final Tab tab) {
        // The closed tab's view is detached first; whichever tab is focused below re-attaches its
        // own view.
        webViewHolder.removeAllViews();
        if (tab != null) {
            tab.dispose();
            tabs.remove(tab.getTabId());
            topbarController.updateTabCounter(tabs.size());
        }
        // If no home tab exists but other tabs remain, the first one in map order is focused.
        // Otherwise an existing home tab is focused, or, when none can be focused, a new home tab
        // is added and focused.
        if (!tabExistsForUrl(Inbrowser.HOME_URL) && !tabs.values().isEmpty()) {
            Tab t = tabs.values().iterator().next();
            if (t == null) {
                addTab(Inbrowser.HOME_URL, false, false, null, "", System.currentTimeMillis() /1000);
            } else {
                focusTab(t);
            }
        } else if (tryFocusExistingTab(Inbrowser.HOME_URL) == null) {
            addTab(Inbrowser.HOME_URL, false, false, null, "", System.currentTimeMillis() /1000);
        }

        inbrowser.updateTablist();
    }

    private void showCloseConfirmation(final Tab tab) {
        String message = "";

        // The incognito notice is appended to the question for every browser version except
        // POCKETBROWSER.
        if(inbrowser.browserVersion != BrowserVersion.Version.POCKETBROWSER) {
            message = inbrowser.getBaseContext().getResources().getString(R.string.close_tab_incognito_notice,
                    inbrowser.getApplicationContext().getResources().getString(R.string.app_name));
        }

        // The tab is closed only on the positive button; the negative button leaves everything as
        // it was.
        new MaterialDialog.Builder(inbrowser)
                .title(tab.getTitle())
                .content(inbrowser.getBaseContext().getResources().getString(R.string.close_tab) + message)
                .positiveText(R.string.yes)
                .negativeText(R.string.no)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        doClose(tab);
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        //Nothing to do
                    }
                })
                .show();
    }

    public void focusTab(Tab tab) {
        //Re-attach the tab's webview so getCurrentFocusedTabWebview() finds it at index 0
        webViewHolder.removeAllViews();
        // The view is attached before focusedTab and onFocus are updated, so the holder already
        // shows this tab when onFocus runs.
        webViewHolder.addView(tab.getWebView());

        focusedTab = tab;
        tab.onFocus();
        // The user agent is only overridden when the tab carries one; addTab defaults it to "",
        // which leaves the web view's agent unchanged.
        if (!TextUtils.isEmpty(tab.getTabAgent())) {
            setUserAgent(tab.getTabAgent(), tab.getWebView());
        }
    }

    public UUID getFocusedTabId() {
        return focusedTab == null ? null : focusedTab.getTabId();
    }

    public WebView getCurrentFocusedTabWebview(){
        // Returns the view focusTab added, or null while the holder is empty, since getChildAt
        // returns null for an index out of range.
        return (WebView) webViewHolder.getChildAt(0);
    }

    public InbrowserWebview getCurrentFocusedTabInbrowserWebview(){
        return (InbrowserWebview) webViewHolder.getChildAt(0);
    }

    public void onPause() {
        for (Tab tab : tabs.values()) {
            tab.onPause();
        }
    }

    public List<Tab> getTabs() {
        // Returns an unmodifiable, sorted snapshot, so later changes to the map do not show up in
        // it.
        if(tabs.values() == null || tabs.values().size() == 0) {
            return Collections.unmodifiableList(new ArrayList<Tab>());
        } else {
            ArrayList<Tab> list = new ArrayList<Tab>(tabs.values());
            Collections.sort(list);
            return Collections.unmodifiableList(list);
        }
    }

    //Open the specified URL in the current tab
    public void openUrlInCurrentTab(String url) {
        // Loads into the view in the holder, not through focusedTab.
        getCurrentFocusedTabWebview().loadUrl(url);
    }

    public void closeAllTabs(Collection<UUID> exceptions) {
        Set<UUID> keysToClose = new HashSet<UUID>();
        keysToClose.addAll(tabs.keySet());
        // Ids in exceptions stay open. Each other tab is closed silently, so doClose's refocus
        // logic runs once per tab. A home tab it adds is not in this snapshot and so survives.
        keysToClose.removeAll(exceptions);
        for (UUID key : keysToClose) {
            closeTab(key, true);
        }
    }

    public String getCurrentURL() {
        // Requires a focused tab, since focusedTab stays null until the first focusTab.
        return focusedTab.getUrl();
    }

    public void reloadAllTabSettings() {
        for (Tab tab : tabs.values()) {
            tab.reloadSettings();
        }
    }


    // Suffix appended to the user agent when Panopticlick protection is enabled
    public static String panopticlickProtection() {
        if (PreferencesHandler.getInstance().getPrefPanopticlick()) {
            Log.d("InBrowser", "Adding Panopticlick support");
            // The suffix is the current time in milliseconds, so the agent string differs on every
            // call.
            return String.valueOf(System.currentTimeMillis());
        } else {
            return "";
        }
    }

    public String getUserAgentString(InbrowserWebview web){
        return web.getSettings().getUserAgentString();
    }

    public void setUserAgent(String userAgent, InbrowserWebview web)
    {
        if(userAgent == null)
        {
            // A null agent falls back to systemWebviewDefaultAgent. The suffix is added only here,
            // so the agent a tab stores never contains it, and each focus gets a fresh suffix.
            userAgent = Inbrowser.systemWebviewDefaultAgent;
        }
        userAgent += panopticlickProtection();
        web.getSettings().setUserAgentString(userAgent);
    }

    public Tab getFocusedTab() {
        return focusedTab;
    }
}
