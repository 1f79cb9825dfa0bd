/*
 * Downloads a properties file on a background thread, writes it to private app storage, and
 * reports the outcome on the main thread. doInBackground does the blocking request and the write,
 * and onPostExecute hands its Boolean to the callback.
 */
package nu.draranor.inbrowser.lib.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;

import nu.draranor.inbrowser.lib.handler.OkHttpHandler;
import nu.draranor.inbrowser.util.Callback;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Fetches the remote configuration from the URL it is executed with and stores it as
 * main.properties in the app's files folder. The callback gets true only when it was stored.
 */
public class DownloadPropertiesAsyncTask extends AsyncTask<String, Void, Boolean> {
    private final Context context;
    private final Callback<Boolean> callback;

    public DownloadPropertiesAsyncTask(Context context, Callback<Boolean> callback) {
        // The application context is kept so that the task, which can outlive the screen that
        // started it, holds no reference to an activity.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // Only params[0] is used; a missing or malformed URL throws, lands in the catch and gives
        // false. Try-with-resources closes the response.
        try (Response response = OkHttpHandler.getInstance().newCall(new Request.Builder().url(params[0]).build()).execute()) {
            if (response.code() != 200) {
                return false;
            }
            // The whole body is read into memory before the file is opened, so a failed read
            // leaves any earlier main.properties untouched.
            byte[] body = response.body().bytes();
            try (FileOutputStream out = context.openFileOutput("main.properties", Context.MODE_PRIVATE)) {
                out.write(body);
            }
            return true;
        } catch (Exception e) {
            Log.d(DownloadPropertiesAsyncTask.class.getName(), "Remote properties not loaded: " + e.getMessage());
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean stored) {
        callback.call(stored);
    }
}
