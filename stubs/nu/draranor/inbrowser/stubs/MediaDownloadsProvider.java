/*
 * Stand-in for Android's media provider (authority "media"), which Robolectric lacks: the rows
 * of MediaStore.Downloads for the files in the public Download folder, as a device indexes them.
 * Query (by display name or all), insert (creates the file) and delete (removes the file).
 */
package nu.draranor.inbrowser.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import nu.draranor.inbrowser.lib.Inbrowser;

/**
 * Lists the download folder's regular files, sorted by name, as MediaStore.Downloads rows whose
 * ids are given per file name on first use and kept in memory; insert creates an empty file,
 * delete removes the file with that id.
 */
public class MediaDownloadsProvider extends ContentProvider {
    private final Map<String, Long> ids = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    private long idOf(String name) {
        if (!ids.containsKey(name)) {
            ids.put(name, nextId++);
        }
        return ids.get(name);
    }

    private File[] files() {
        File[] files = new File(Inbrowser.getDownloadPath()).listFiles(File::isFile);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String[] columns = projection != null ? projection : new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.SIZE, MediaStore.Downloads.DATE_ADDED, MediaStore.Downloads.MIME_TYPE, MediaStore.Downloads.DATA};
        MatrixCursor cursor = new MatrixCursor(columns);
        for (File file : files()) {
            // Unlike the real media provider, the selection text and sort order are ignored; only
            // the first argument is matched, against the file name.
            if (selectionArgs != null && selectionArgs.length > 0 && !file.getName().equals(selectionArgs[0])) {
                continue;
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = value(file, columns[i]);
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    private Object value(File file, String column) {
        switch (column) {
            case MediaStore.Downloads._ID:
                return idOf(file.getName());
            case MediaStore.Downloads.DISPLAY_NAME:
                return file.getName();
            case MediaStore.Downloads.SIZE:
                return file.length();
            case MediaStore.Downloads.DATE_ADDED:
                return file.lastModified() / 1000;
            case MediaStore.Downloads.MIME_TYPE:
                String type = URLConnection.guessContentTypeFromName(file.getName());
                return type == null ? "application/octet-stream" : type;
            case MediaStore.Downloads.DATA:
                return file.getAbsolutePath();
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = values.getAsString(MediaStore.Downloads.DISPLAY_NAME);
        File file = new File(Inbrowser.getDownloadPath(), name);
        try {
            file.getParentFile().mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            return null;
        }
        return ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, idOf(name));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        long id = ContentUris.parseId(uri);
        for (File file : files()) {
            if (idOf(file.getName()) == id && file.delete()) {
                ids.remove(file.getName());
                return 1;
            }
        }
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
