/*
 * Public mutable fields hold one back/forward entry's title, URL and favicon; there are no
 * accessors.
 */
package nu.draranor.inbrowser.lib.model;

import android.graphics.Bitmap;

/**
 * One page of a tab's back/forward list.
 */
public class TabsHistoryItem {
    public String title;
    public String url;
    public Bitmap favicon;

    public TabsHistoryItem(String title, String url, Bitmap favicon) {
        this.title = title;
        this.url = url;
        this.favicon = favicon;
    }
}
