/*
 * A WebView that remembers which tab it belongs to and can apply the zoom and text-size
 * preferences to its own settings.
 */
package nu.draranor.inbrowser.lib.widget;

import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.UUID;

import nu.draranor.inbrowser.lib.handler.PreferencesHandler;

/**
 * The web view of one tab, carrying that tab's id.
 */
public class InbrowserWebview extends WebView {
    /**
     * Fixed at construction, so anything handed this view can find its tab by this id.
     */
    private final UUID tabId;

    public InbrowserWebview(Context context, UUID tabId) {
        super(context);
        this.tabId = tabId;
    }

    public UUID getTabId() {
        return tabId;
    }

    /**
     * Applies the zoom settings: with text reflow the text wraps to the screen at 100%, otherwise
     * the chosen text zoom is used.
     */
    public void scaleBrowser(String url) {
        PreferencesHandler preferences = PreferencesHandler.getInstance();
        WebSettings settings = getSettings();
        // Pinch zoom is always on; only whether the on-screen zoom buttons show follows the
        // preference.
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(preferences.getprefZoomControl());
        if (preferences.getPrefTextreflow()) {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
            // Text size is set back to 100% so that a text zoom set earlier is not kept once
            // reflow is switched on.
            settings.setTextZoom(100);
        } else {
            settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            // The preference is a percentage: 150 shows text at one and a half times its normal
            // size.
            settings.setTextZoom(preferences.getPrefTextZoom());
        }
    }
}
