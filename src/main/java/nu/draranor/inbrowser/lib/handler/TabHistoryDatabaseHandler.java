/*
 * Public front for the tab-history table, turning every storage exception into a log entry so that
 * callers never see a failure. getHistory returns a sorted, read-only list, which is empty if
 * loading failed. updateItem updates the row for an existing tab or inserts a new one. removeItem
 * and clearHistory delete rows for one tab or for all tabs.
 */
package nu.draranor.inbrowser.lib.handler;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import nu.draranor.inbrowser.lib.model.TabItem;

public class TabHistoryDatabaseHandler extends PersistenceDatabaseHandler {

    private final static String TAG = TabHistoryDatabaseHandler.class.getName();

    public TabHistoryDatabaseHandler(Context context) {
        super(context);
    }

    public List<TabItem> getHistory() {
        List<TabItem> list = new ArrayList<>();
        try {
            // On failure, list stays the empty list created above, so the caller receives an empty
            // history rather than an exception.
            list = new ArrayList<>(load());
        } catch (Exception e) {
            Log.e(TAG, " Error getting run-in-background-history.", e);
        }

        // Order comes from TabItem's natural ordering, because load returns an unordered set.
        Collections.sort(list);
        return Collections.unmodifiableList(list);
    }

    public void updateItem(UUID id, String url, String title) {
        try {
            // contains and then update or add each take the lock separately, so the check and the
            // write are two steps rather than one locked step.
            if (contains(id)) {
                update(id, url, title);
            } else {
                // The creation time is stored in seconds: 1700000000123 ms divides to 1700000000.
                add(new TabItem(url, title, System.currentTimeMillis() / 1000, id));
            }
        } catch (Exception e) {
            Log.e(TAG, " Error updating run-in-background-history.", e);
        }
    }

    public void removeItem(UUID id) {
        try {
            delete(id);
        } catch (Exception e) {
            Log.e(TAG, " Error updating run-in-background-history.", e);
        }
    }

    public void clearHistory() {
        Log.d(TAG, "removing all history");
        try {
            // null makes clear open its own writable database, then drop and recreate the table.
            clear(null);
        } catch (Exception e) {
            Log.e(TAG, " Error clearing run-in-background-history.", e);
        }
    }
}
