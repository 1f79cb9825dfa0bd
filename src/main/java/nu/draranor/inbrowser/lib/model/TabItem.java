/*
 * Records a tab's URL, title, creation time and id, all final.
 */
package nu.draranor.inbrowser.lib.model;

import java.util.UUID;

/**
 * A tab recorded for run in background. Items sort oldest first, the order the tabs were opened.
 */
public class TabItem implements Comparable<TabItem> {
    private final String url;
    private final String title;
    private final long dateCreated;
    private final UUID tabId;

    public TabItem(String url, String title, long dateCreated, UUID tabId) {
        this.url = url;
        this.title = title;
        this.dateCreated = dateCreated;
        this.tabId = tabId;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public long getDateCreated() {
        return dateCreated;
    }

    public UUID getTabId() {
        return tabId;
    }

    @Override
    public int compareTo(TabItem other) {
        // Ascending by creation time, so 100 sorts before 200. Equal times compare as 0, so the
        // order of such items depends on the sort used.
        return Long.compare(dateCreated, other.dateCreated);
    }
}
