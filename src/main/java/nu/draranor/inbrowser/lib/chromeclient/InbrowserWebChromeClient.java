/*
 * Turns WebView progress, favicon and title callbacks into events on the EventHandler singleton.
 * Each event carries the UUID of the InbrowserWebview that raised it. getWebChromeClient picks a
 * subclass by API level, and each subclass must implement onPause. Every callback needs the view
 * to be an InbrowserWebview and throws IllegalArgumentException otherwise.
 */
package nu.draranor.inbrowser.lib.chromeclient;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.UUID;

import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;

/**
 * WebChromeClient for browser instance
 *
 */
public abstract class InbrowserWebChromeClient extends WebChromeClient {
    /**
     * API 21 and up gets the Lollipop client and API 7 and up the Eclair client; older devices get
     * a client built without the activity or view.
     */
    public static InbrowserWebChromeClient getWebChromeClient(Inbrowser mainActivity, WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return new LollipopPlusInbrowserWebChromeClient(mainActivity, webView);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
            return new EclairPlusInbrowserWebChromeClient(mainActivity, webView);
        } else {
            return new PreEclairInbrowserWebChromeClient();
        }
    }

    @Override
    public void onProgressChanged(WebView view, final int newProgress) {
        // The cast happens before the event is built, so a wrong view type fails here. The tab id
        // is read only when a receiver calls getId.
        final InbrowserWebview inbrowerWebview = getInbrowerWebViewFromView(view);
        EventHandler.getInstance().sendEvent(EventHandler.ProgressUpdateEvent.class, new EventHandler.ProgressUpdateEvent() {
            @Override
            public int getProgress() {
                return newProgress;
            }

            @Override
            public UUID getId() {
                return inbrowerWebview.getTabId();
            }
        });
    }

    @Override
    public void onReceivedIcon(final WebView view, final Bitmap icon) {
        final InbrowserWebview inbrowerWebview = getInbrowerWebViewFromView(view);
        // Title and URL are read from the view when a receiver asks, not at callback time, so they
        // show whatever the view holds at that moment.
        EventHandler.getInstance().sendEvent(EventHandler.FaviconUpdateEvent.class, new EventHandler.FaviconUpdateEvent() {
            @Override
            public String getTitle() {
                return view.getTitle();
            }

            @Override
            public String getUrl() {
                return view.getUrl();
            }

            @Override
            public Bitmap getIcon() {
                return icon;
            }

            @Override
            public UUID getId() {
                return inbrowerWebview.getTabId();
            }
        });
    }

    @Override
    public void onReceivedTitle(WebView view, final String title) {
        final InbrowserWebview inbrowerWebview = getInbrowerWebViewFromView(view);
        EventHandler.getInstance().sendEvent(EventHandler.PageTitleUpdateEvent.class, new EventHandler.PageTitleUpdateEvent() {
            @Override
            public String getTitle() {
                return title;
            }

            @Override
            public UUID getId() {
                return inbrowerWebview.getTabId();
            }
        });
    }

    /**
     * Checks the view's type, casts it, and puts both class names in the exception message when
     * the check fails.
     */
    private InbrowserWebview getInbrowerWebViewFromView(WebView view) {
        if (!(view instanceof InbrowserWebview)) {
            throw new IllegalArgumentException("Wrong type of WebView. Expected:" + InbrowserWebview.class.getName() + " Got:" + view.getClass().getName());
        }
        return (InbrowserWebview) view;
    }

    public abstract void onPause();
}
