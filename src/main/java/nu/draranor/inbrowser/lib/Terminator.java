/*
 * Wipes WebView and browser data on demand: per-tab cache, history and form data, then the global
 * cookies, web storage, saved form and HTTP auth data, and the tab history database. The static
 * enabled flag is read by Inbrowser to choose between confirming before leaving and wiping on
 * stop.
 */
package nu.draranor.inbrowser.lib;

import android.app.Activity;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;

import nu.draranor.inbrowser.lib.handler.TabHistoryDatabaseHandler;
import nu.draranor.inbrowser.lib.model.Tab;

/**
 * Wipes the browsing data when the browser is left. While enabled, leaving the app ends the
 * session.
 */
public class Terminator {

    /**
     * On by default until setEnabled changes it.
     */
    private static boolean enabled = true;

    public static void setEnabled(boolean enabled) {
        Terminator.enabled = enabled;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Clears the tabs' cache, history and form data, every cookie and web storage, and the tabs
     * recorded for run in background; closes the browser when exit is set.
     */
    public static void clearCache(Activity activity, boolean exit) {
        // The per-tab wipe needs an Inbrowser with a tab controller. Any other activity still gets
        // the global wipe below.
        if (activity instanceof Inbrowser && ((Inbrowser) activity).getTabController() != null) {
            for (Tab tab : ((Inbrowser) activity).getTabController().getTabs()) {
                WebView webView = tab.getWebView();
                webView.clearCache(true);
                webView.clearHistory();
                webView.clearFormData();
            }
        }
        // Removal runs asynchronously with no callback. flush then writes the cookie store to
        // disk.
        CookieManager.getInstance().removeAllCookies(null);
        CookieManager.getInstance().flush();
        WebStorage.getInstance().deleteAllData();
        WebViewDatabase.getInstance(activity).clearFormData();
        WebViewDatabase.getInstance(activity).clearHttpAuthUsernamePassword();
        // Clears the tabs saved for run in background, so the next onCreate restores none.
        new TabHistoryDatabaseHandler(activity).clearHistory();

        if (exit) {
            activity.finish();
        }
    }
}
