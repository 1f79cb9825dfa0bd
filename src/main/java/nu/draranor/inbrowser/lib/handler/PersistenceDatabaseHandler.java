/*
 * Keeps a per-tab browsing record in a single SQLite table named tabhistory, with one row per tab
 * holding the tab's UUID as text, its URL, its title and a creation time. The record survives
 * while the app runs in the background. add, update, delete, contains and load each take the
 * static syncObject lock, open the database through the overridden getters that bump
 * openedConnections, and close the SQLiteDatabase they got. onCreate builds the table. onUpgrade
 * and clear drop and rebuild it, so any schema version change empties all stored rows.
 * TabHistoryDatabaseHandler wraps these package-private methods for outside callers.
 */
package nu.draranor.inbrowser.lib.handler;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import nu.draranor.inbrowser.lib.model.TabItem;

public class PersistenceDatabaseHandler extends SQLiteOpenHelper {
    /**
     * Static, so one lock serialises database work across every instance of this helper and its
     * subclasses.
     */
    private static Object syncObject = new Object();
    /**
     * Raised by each getReadableDatabase or getWritableDatabase call and lowered only by this
     * helper's close(), which closes the helper when the count reaches zero.
     */
    private int openedConnections;
    private Context context;


    public PersistenceDatabaseHandler(Context context) {
        // Database name "inbrowser" at schema version 1; raising the version makes onUpgrade wipe
        // the table.
        super(context, "inbrowser", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the SQLite row key, while rows are looked up by tabid; nothing in the schema stops
        // two rows sharing a tabid.
        db.execSQL("CREATE TABLE tabhistory(" +
                "id INTEGER PRIMARY KEY," +
                "tabid TEXT," +
                "url TEXT," +
                "title TEXT," +
                "created INTEGER)");
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        openedConnections++;
        return super.getReadableDatabase();
    }

    @Override
    public SQLiteDatabase getWritableDatabase() {
        openedConnections++;
        return super.getWritableDatabase();
    }

    @Override
    public synchronized void close() {
        // The underlying helper is closed only when this brings the count to exactly zero; a count
        // that is already zero goes negative here and nothing is closed.
        openedConnections--;
        if (openedConnections == 0) {
            super.close();
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrade simply discards old data by dropping and recreating the table; a failure is
        // logged and swallowed, leaving the upgrade to continue.
        try {
            clear(db);
        } catch (Exception e) {
            Log.e(PersistenceDatabaseHandler.class.getName(), "Error clearing run-in-background-history database", e);
        }
    }

    void clear(SQLiteDatabase db) throws Exception {
        // A null argument means "open my own writable database", which lets callers outside
        // onUpgrade clear the table with clear(null).
        db = db == null ? getWritableDatabase() : db;
        db.execSQL("DROP TABLE IF EXISTS tabhistory");
        onCreate(db);
    }

    void add(final TabItem item) throws Exception {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("tabid", item.getTabId().toString());
            values.put("url", item.getUrl());
            values.put("title", item.getTitle());
            values.put("created", item.getDateCreated());

            // Inserts without checking for an existing tabid, so callers must use contains first
            // to avoid duplicate rows for one tab.
            db.insert("tabhistory", null, values);
            db.close(); // Closing database connection

        }
    }

    void update(final UUID id, final String url, final String title) throws Exception {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put("url", url);
            values.put("title", title);

            // Rewrites url and title on every row whose tabid matches; when none match, nothing
            // changes and no row is added.
            db.update("tabhistory", values, "tabid = ?",
                    new String[]{id.toString()});
            db.close(); // Closing database connection
        }
    }

    /**
     * Removes every row for the tab; an unknown id deletes nothing and raises no error.
     */
    void delete(UUID id) throws Exception {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getWritableDatabase();
            db.delete("tabhistory", "tabid = ?", new String[]{id.toString()});
            db.close();
        }
    }

    // used for updating history
    boolean contains(UUID id) throws Exception {
        synchronized (syncObject) {
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT tabid FROM tabhistory WHERE tabid = '" + id.toString() + "'", null);

            // moveToFirst is true only when at least one row matched, which makes the answer "is
            // there any row for this tab".
            boolean result = cursor.moveToFirst();
            cursor.close();
            db.close();

            return result;
        }
    }

    Set<TabItem> load() throws Exception {
        synchronized (syncObject) {
            Set<TabItem> list = new HashSet<>();

            String selectQuery = "SELECT  * FROM tabhistory";

            // Reads all columns of every row into TabItem objects; the rows come back in no fixed
            // order because they are gathered into a HashSet.
            SQLiteDatabase db = this.getWritableDatabase();
            Cursor cursor = db.rawQuery(selectQuery, null);

            if (cursor.moveToFirst()) {
                do {
                    String url = cursor.getString(cursor.getColumnIndexOrThrow("url"));
                    String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));

                    // A stored tabid that is not a valid UUID string makes UUID.fromString throw,
                    // which aborts the whole load and propagates to the caller.
                    UUID id = UUID.fromString(cursor.getString(cursor.getColumnIndexOrThrow("tabid")));
                    // created is read as text and parsed, so a stored value of 1700000000 becomes
                    // the long 1700000000; a non-numeric value throws NumberFormatException.
                    long created = Long.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("created")));

                    // Items that TabItem's equals and hashCode treat as equal collapse into one
                    // entry in the set.
                    list.add(new TabItem(url, title, created, id));
                } while (cursor.moveToNext());
            }

            cursor.close();
            db.close();
            return list;
        }
    }

}
