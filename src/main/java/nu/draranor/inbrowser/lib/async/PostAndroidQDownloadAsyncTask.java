/*
 * Downloads a file from a URL, or decodes a base64 data URL, into the shared Downloads collection
 * through MediaStore, and keeps each running task in a static map keyed by filename. Callers use
 * confirmCreateAndExecute, which asks before replacing an existing download with the same display
 * name, or call createAndExecute directly. The constructor registers the task and posts a
 * "download started" snack event. doInBackground inserts a pending row, copies bytes into it and
 * clears the pending flag; onPostExecute unregisters the task and shows any error as a toast.
 * Cancelling sets a flag under the instance lock, which the copy loop checks before each write,
 * and deletes the MediaStore row.
 */
package nu.draranor.inbrowser.lib.async;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.OkHttpHandler;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * AsyncTask for downloading files from the Internet.
 */

public class PostAndroidQDownloadAsyncTask extends AsyncTask<String, Integer, String> implements DownloadAsyncInterface {

    /**
     * Shared by all instances and changed by the static methods, the constructor and
     * onPostExecute. Keys are the filename argument given to the constructor.
     */
    private static Map<String /* filename */, PostAndroidQDownloadAsyncTask> sTasks;
    /**
     * Bytes read per chunk in the copy loop.
     */
    private static int BUFFER_SIZE;

    static {
        sTasks = new HashMap<>();
        BUFFER_SIZE = 1024;
    }

    private boolean mRunning;
    /**
     * Set by cancelCurrentDownload() and read by the copy loop, both while holding this object's
     * lock; the loop resets it when it returns "canceled".
     */
    private boolean cancelCurrentDownload;
    private String mFileName;
    private URL mUrl;
    /**
     * Stays at the constructor's placeholder until the response arrives, then holds the response's
     * content length, which is -1 when the length is unknown.
     */
    private long mFileSize;
    /**
     * Id of the MediaStore row that doInBackground inserts; cancelCurrentDownload deletes the row
     * with this id. It is 0 until the insert happens.
     */
    private long mUriIdentifier;
    private long mSizeDownloaded;
    /**
     * A non-null value marks failure. The constructor sets it for a duplicate filename so
     * doInBackground stops at once, and onPostExecute shows it as a toast.
     */
    private String mError;
    private Context mContext;
    /**
     * Encoded payload of a data URL; when set, doInBackground decodes it instead of making a
     * network request.
     */
    private String base64Object;


    /**
     * Private, so instances are built only through createAndExecute.
     */
    private PostAndroidQDownloadAsyncTask(final Activity activity, String filename, String url) {
        mRunning = true;
        cancelCurrentDownload = false;
        mFileName = filename;
        // Keeps the application context so that the task holds no reference to the activity
        // itself.
        mContext = activity.getApplicationContext();
        // Placeholder that gives getProgressPercentage a positive divisor before the real length
        // is known.
        mFileSize = 1000000;
        mSizeDownloaded = 0;

        try {
            // If the URL cannot be parsed, the exception is only printed and mUrl stays null.
            mUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        // Base64 data URL: take the image type as extension and keep the encoded payload
        if (!TextUtils.isEmpty(url) && url.startsWith("data:") && url.contains("base64")) {
            // Example: "data:image/png;base64,AAAA" splits into "data:image/png" and
            // "base64,AAAA"; the extension becomes "png", substring(7) drops the seven characters
            // of "base64," to leave "AAAA", and the file is named "untitled.png".
            String[] parts = url.split(";");
            String extension = parts[0].replace("data:image/", "");
            base64Object = parts[1].substring(7);
            mFileName = "untitled." + extension;
        }

        // The check and the registration both use the filename argument, not mFileName, so a data
        // URL task is keyed by the name it was started with. A duplicate is not registered and no
        // snack event is sent.
        if (sTasks.get(filename) != null) {
            mError = mContext.getString(R.string.download_error_alreadydownloading, filename);
            return;
        }
        // Registered before the task executes, so getTask and cancelDownload can find it at once.
        // The snack event that follows carries only text; its other getters return null or 0.
        sTasks.put(filename, this);

        // Download started, send event
        EventHandler.getInstance().sendEvent(EventHandler.SnackEvent.class, new EventHandler.SnackEvent() {
            @Override
            public String getSnackText() {

                return mContext.getResources().getString(R.string.download_started);
            }




            @Override
            public View.OnClickListener getAction() {
                return null;
            }

            @Override
            public String getActionText() {
                return null;
            }

            @Override
            public int getDuration() {
                return 0;
            }

            @Override
            public View getSnackView() {
                return null;
            }
            @Override
            public java.util.UUID getId() {
                return null;
            }
        });
    }

    /**
     * A URL is given, confirm before creating download
     * @param activity a valid Activity context
     * @param url a valid URL to a file
     * @param filename this will be the name of the downloaded file, taken from the URL if null
     */
    public static void confirmCreateAndExecute(final Activity activity, String url, String filename) {

        // Returns without any download if there is no context or no content resolver.
        final Context context = activity.getApplicationContext();
        if (context == null) {
            Log.w("PostAndroidQDownloadAsy", "confirmCreateAndExecute invalid context");
            return;
        }
        final ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            Log.w("PostAndroidQDownloadAsy", "confirmCreateAndExecute invalid content resolver");
            return;
        }

        // A null name is taken from the URL's last path segment.
        if(filename == null) {
            filename = getFilenameFromUrl(url);
        }

        final String finalFilename = filename;
        // Looks up existing Downloads rows with the same display name to decide whether the user
        // must confirm a replacement.
        Cursor existingFiles = contentResolver.query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Downloads._ID },
                MediaStore.Downloads.DISPLAY_NAME + " = ? ",
                new String[] { filename },
                null
        );
        // Moves to the first row so getString(0) can read its _ID; only this first match is used.
        existingFiles.moveToFirst();

        if(existingFiles.getCount() > 0) {
            final String id = existingFiles.getString(0);

            if(TextUtils.isEmpty(id)) {
                Log.w("PostAndroidQDownloadAsy", "listFilesPostAndroid10 invalid id");
                return;
            }

            // On OK the existing row is deleted and the download starts. On cancel nothing is
            // downloaded.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
            builder.title(activity.getString(R.string.download_confirm_replacefile_title));
            builder.content(activity.getString(R.string.download_replace, filename));

            builder.positiveText(R.string.ok);
            builder.negativeText(R.string.cancel);

            builder.callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    if(!TextUtils.isEmpty(id)) {
                        // The row is deleted before the new task is created, so its insert does
                        // not sit beside the old entry.
                        Uri contentUri = ContentUris.withAppendedId(
                                MediaStore.Downloads.EXTERNAL_CONTENT_URI, Long.parseLong(id));

// Remove file from MediaStore.
                        contentResolver.delete(contentUri, null, null);
                    }

                    PostAndroidQDownloadAsyncTask.createAndExecute(activity, finalFilename, url);
                }
            });

            builder.show();
        } else {
            PostAndroidQDownloadAsyncTask.createAndExecute(activity, finalFilename, url);
        }
        // The cursor is closed once show returns, before the user answers; the callback uses only
        // the id string copied out earlier.
        existingFiles.close();



    }

    /**
     * Instantiate and execute download
     *
     * @param activityContext a Activity context.
     * @param filename        this will be the name of the downloaded file
     * @param url             a valid URL to a file
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void createAndExecute(Activity activityContext, String filename, String url) {
        // The constructor may have set mError for a duplicate. The task still runs, doInBackground
        // returns "error" at once, and onPostExecute shows the message.
        final PostAndroidQDownloadAsyncTask newDownload = new PostAndroidQDownloadAsyncTask(activityContext, filename, url);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The thread pool executor lets several downloads run in parallel instead of one after
            // another.
            newDownload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            newDownload.execute();
        }
    }

    /**
     * Get a specific download.
     *
     * @param filename the name the download was started with
     */
    public static PostAndroidQDownloadAsyncTask getTask(String filename) {
        // Returns null if no task is registered under that name.
        return sTasks.get(filename);
    }


    /**
     * Stop a download.
     *
     * @param filename the name the download was started with
     * @return true if the download was cancelled, false if no such download was found.
     */
    public static boolean cancelDownload(String filename) {
        PostAndroidQDownloadAsyncTask task = sTasks.get(filename);
        if (task == null) {
            return false;
        }

        // The task leaves the map at once, so getNumberOfDownloadsRunning drops before the
        // background loop sees the flag.
        task.cancelCurrentDownload();
        sTasks.remove(filename);

        return true;
    }

    public static void cancelAll() {
        // Each task is flagged and its row deleted before the map is emptied.
        for(PostAndroidQDownloadAsyncTask task:sTasks.values()) {
            task.cancelCurrentDownload();
        }
        sTasks.clear();
    }

    /**
     * Stop the download and delete the file if it exists.
     */
    public synchronized void cancelCurrentDownload() {
        PostAndroidQDownloadAsyncTask download = this;
        // The flag is set first, while holding the lock, so the copy loop stops before its next
        // write even if the row delete below is skipped.
        download.cancelCurrentDownload = true;

        Context context = download.mContext.getApplicationContext();
        if (context == null) {
            Log.w("PostAndroidQDownloadAsy", "cancelCurrentDownload invalid context");
            return;
        }
        final ContentResolver contentResolver = context.getContentResolver();
        if (contentResolver == null) {
            Log.w("PostAndroidQDownloadAsy", "cancelCurrentDownload invalid content resolver");
            return;
        }

        // Only on Android Q and later is the row with the stored id deleted. If the insert has not
        // happened yet, the id is still 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Uri contentUri = ContentUris.withAppendedId(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, download.mUriIdentifier);

            // Remove file from MediaStore.
            contentResolver.delete(contentUri, null, null);
        }
    }

    /**
     * Find out how many downloads are in progress.
     *
     * @return int number of downloads in progress
     */
    public static int getNumberOfDownloadsRunning() {
        // Counts registered tasks; a task is removed when it is cancelled or when onPostExecute
        // runs.
        return sTasks.size();
    }

    @Override
    public String getProgressPercentage() {
        if (mFileSize <= 0) {
            return "?";
        }
        // Truncates toward zero. For example, 250000 of 1000000 gives 25.0 and so "25". An unknown
        // length of -1 gives "?".
        return String.valueOf((int) (100.0 * ((double) mSizeDownloaded / (double) mFileSize)));
    }

    @Override
    public Boolean isRunning() {
        return mRunning;
    }

    @Override
    public String getUrl() {
        return mUrl.toString();
    }

    @Override
    protected String doInBackground(String... aurl) {
        // An error set by the constructor means this filename was already downloading, so no file
        // is created.
        if (mError != null){
            return "error";
        }

        if(mContext == null)
            return "error";

        final ContentResolver contentResolver = mContext.getContentResolver();
        if (contentResolver == null) {
            mError = mContext.getString(R.string.download_error_cannotcreatefile);
            return "error";
        }

        Uri newUri;

        Uri baseUri = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
        ContentValues contentValues = new ContentValues();
        OutputStream outputStream;
        Response response;

        try {
            // Data URL path: a pending row is inserted, the decoded bytes are written into it, and
            // the pending flag is cleared to publish the entry. Stream errors here reach the outer
            // catch.
            if(base64Object != null) {
                contentValues.put(MediaStore.DownloadColumns.DISPLAY_NAME, mFileName);
                contentValues.put(MediaStore.DownloadColumns.IS_PENDING, 1);
                newUri = contentResolver.insert(baseUri, contentValues);
                mUriIdentifier = ContentUris.parseId(newUri);
                outputStream = contentResolver.openOutputStream(newUri, "w");
                byte[] data = Base64.decode(base64Object, Base64.DEFAULT);

                outputStream.write(data);
                outputStream.flush();
                outputStream.close();

                contentValues.clear();
                contentValues.put(MediaStore.DownloadColumns.IS_PENDING, 0);
                contentResolver.update(newUri, contentValues, null, null);
                return "done";
            }

            // Shared client from OkHttpHandler; execute() blocks, which is allowed on this
            // background thread.
            OkHttpClient client = OkHttpHandler.getInstance();

            try {
                Request.Builder builder = new Request.Builder();
                builder.url(mUrl);
                Request request = builder.build();

                response = client.newCall(request).execute();
                if (!response.isSuccessful()) {
                    response.close();
                    // An unsuccessful HTTP status becomes an IOException, which the inner
                    // IOException catch maps to the unknown-error message.
                    throw new IOException("Failed to download file: " + response);
                }

                mFileSize = response.body().contentLength();

                String hdr = response.header("Content-disposition");
                if(!TextUtils.isEmpty(hdr)) {
                    // Only headers containing this exact text are used. Everything after
                    // "attachment; filename=", without quotes, becomes the display name, unless
                    // it is empty.
                    if (hdr.contains("attachment;")) {
                        // Example: the header attachment; filename="report.pdf" gives report.pdf.
                        String filename = hdr.replace("attachment; filename=", "").replace("\"", "");

                        if (!TextUtils.isEmpty(filename)) {
                            mFileName = filename;
                        }
                    }
                }

                contentValues.put(MediaStore.DownloadColumns.DISPLAY_NAME, mFileName);
                contentValues.put(MediaStore.DownloadColumns.IS_PENDING, 1);
                // The row is inserted only after header parsing, so it gets the final display
                // name.
                newUri = contentResolver.insert(baseUri, contentValues);
                mUriIdentifier = ContentUris.parseId(newUri);


                outputStream = contentResolver.openOutputStream(newUri, "w");
                // The space check runs after the row is inserted and the stream opened. A
                // too-large file closes both, removes that row and returns "error".
                StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());
                // Free bytes are block size times available blocks; for example, 4096 × 1000 =
                // 4096000. An unknown length of -1 always passes this check.
                long space = (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
                if(mFileSize > space) {
                    mError = mContext.getString(R.string.download_error_nospaceondevice);
                    outputStream.close();
                    response.close();
                    contentResolver.delete(newUri, null, null);
                    return "error";
                }

                try {
                    InputStream input = response.body().byteStream();
                    byte[] data = new byte[PostAndroidQDownloadAsyncTask.BUFFER_SIZE];
                    int len;
                    mSizeDownloaded = 0;

                    // read returns -1 at end of stream, which ends the loop.
                    while ((len = input.read(data)) > 0) {
                        // If current download is flagged as cancelled
                        // close this IO connection and stop the loop.
                        synchronized (this) {
                            // The check and the write share the lock that cancelCurrentDownload
                            // takes, so a cancel cannot land in the middle of a write. On Q and
                            // later the row has already been deleted by cancelCurrentDownload.
                            if (cancelCurrentDownload) {
                                outputStream.close();
                                response.close();
                                cancelCurrentDownload = false;
                                return "canceled";
                            }
                            outputStream.write(data, 0, len);
                        }
                        // Progress counter that getProgressPercentage reads from other threads.
                        mSizeDownloaded += len;
                    }

                    // Close streams
                    outputStream.close();
                    response.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The unfinished row is removed, so no pending entry stays behind.
                    mError = mContext.getString(R.string.download_error_unknownerrorwhiledownloading);
                    response.close();
                    contentResolver.delete(newUri, null, null);
                    outputStream.close();
                    return "error";
                }

                // Clearing IS_PENDING makes the finished file visible in Downloads.
                contentValues.clear();
                contentValues.put(MediaStore.DownloadColumns.IS_PENDING, 0);
                contentResolver.update(newUri, contentValues, null, null);
            } catch(UnknownHostException e) {
                // These catches map exception types to messages; they do not delete any row.
                mError = mContext.getString(R.string.download_error_unkownhost);
                return "error";
            } catch (ProtocolException e) {
                mError = mContext.getString(R.string.download_error_protocolexception);
                return "error";
            } catch (FileNotFoundException e) {
                mError = mContext.getString(R.string.download_error_filenotfound);
                return "error";
            } catch (IOException e) {
                mError = mContext.getString(R.string.download_error_unknown);
                return "error";
            } catch (NullPointerException e) {
                mError = mContext.getString(R.string.download_error_unknown);
                return "error";
            }
        } catch (FileNotFoundException e) {
            // Reached from the data URL path, or from an insert or stream failure outside the copy
            // loop.
            e.printStackTrace();
            mError = mContext.getString(R.string.download_error_cannotcreatefile);
            return "error";
        } catch (IOException e) {
            e.printStackTrace();
            mError = mContext.getString(R.string.download_error_cannotcreatefile);
            return "error";
        }

        // Reached only after a complete network download.
        return "done";
    }

    @Override
    protected void onPostExecute(String unused) {
        // Remove this instance from the list of instances in progress. It is found by value: it was
        // registered under the name it started with, and a rejected duplicate has no entry.
        sTasks.values().remove(this);

        // This instance is no longer running.
        mRunning = false;

        // onPostExecute runs on the main thread, so the toast can be shown here.
        if (mError != null) {
            Toast.makeText(mContext, mError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @param url A URL to a file.
     * @return filename from a URL
     */
    private static String getFilenameFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String name = uri.getLastPathSegment();
        return name == null ? "UnknownFileName" : name;
    }
}
