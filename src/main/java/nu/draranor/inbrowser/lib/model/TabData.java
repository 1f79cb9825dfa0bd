/*
 * Immutable snapshot of a tab's title, URL and favicon, handed to title callbacks so they see
 * values taken at one moment.
 */
package nu.draranor.inbrowser.lib.model;

import android.graphics.Bitmap;

/**
 * What a tab's row shows: title, URL and favicon.
 */
public class TabData {
    private final String title;
    private final String url;
    private final Bitmap favicon;

    public TabData(String title, String url, Bitmap favicon) {
        this.title = title;
        this.url = url;
        this.favicon = favicon;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public Bitmap getFavicon() {
        return favicon;
    }
}
