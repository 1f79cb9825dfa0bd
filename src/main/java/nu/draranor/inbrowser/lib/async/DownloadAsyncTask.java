/*
 * Downloads one file per task into the app's download folder and keeps a static registry of the
 * tasks, keyed by file name. The private constructor checks the URL (or a base64 data URL),
 * creates the target file and registers the task, recording any failure in mError instead of
 * throwing. confirmCreateAndExecute is the entry point and asks before replacing an existing file.
 * doInBackground sends an OkHttp GET, may rename the target from Content-Disposition, checks free
 * space and streams the body, or decodes the base64 data, and returns "done", "canceled" or
 * "error". onPostExecute unregisters the task, deletes unfinished files and reports the outcome,
 * while UI-thread cancel requests reach the copy loop through a synchronized flag.
 */
package nu.draranor.inbrowser.lib.async;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.OkHttpHandler;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.PermissionUtil;
import nu.draranor.inbrowser.util.Utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadAsyncTask extends AsyncTask<String, Integer, String> implements DownloadAsyncInterface {

    /**
     * Shared by all tasks. An entry is added at the end of a successful constructor and removed by
     * onPostExecute, cancelDownload or cancelAll. Its size is the count of running downloads, and
     * its keys are the names used for the duplicate check.
     */
    private static Map<String, DownloadAsyncTask> sTasks = new HashMap<>();
    private static int BUFFER_SIZE = 1024;
    private final Inbrowser inbrowser;
    /**
     * Set by cancelCurrentDownload and read inside the copy loop, both under this object's lock;
     * the loop clears it again when it stops.
     */
    private boolean cancelCurrentDownload = false;
    /**
     * Replaced by the response body's length before the copy; OkHttp reports -1 when the length is
     * unknown, which getProgressPercentage shows as "?".
     */
    private long mFileSize = 1000000;
    /**
     * True only after the request succeeded and the size fit in free space; onPostExecute uses it
     * to tell a failed copy from an earlier error.
     */
    private boolean mDoDownload = false;
    private long mSizeDownloaded = 0;
    private boolean mRunning = true;
    private URL mUrl;
    private File mFile;
    private String mFileName;
    private String mError;
    /**
     * The text after "base64," of a data URL; set only when the URL could not be parsed as a
     * java.net.URL.
     */
    private String base64Object;
    private Context mContext;
    private String browserName;

    /**
     * Each check that fails sets mError and returns early, leaving the task unregistered.
     * doInBackground then returns "error" at once, and onPostExecute shows mError as a toast. Only
     * a task that passes every check is put into sTasks.
     */
    @SuppressWarnings("ConstantConditions")
    private DownloadAsyncTask(final Activity activity, String fileName, String url) {
        inbrowser = (Inbrowser) activity;
        mContext = activity.getApplicationContext();

        BrowserVersion.getVersion();
        browserName = BrowserVersion.getVersionname();

        try {

            mUrl = new URL(url);
            mFileName = fileName;
            if(TextUtils.isEmpty(mFileName)) {
                mFileName = getFilenameFromUrl(url);
            }

            Log.d("Downloader", "Filename: " + mFileName);

        } catch (MalformedURLException e) {

            // A data URL such as data:image/png;base64,AAAA splits on ';' into data:image/png and
            // base64,AAAA. The image type becomes png, substring(7) drops the seven characters of
            // "base64,", and the name becomes untitled.png. mUrl stays null in this case.
            if(!TextUtils.isEmpty(url) && url.contains("base64")) {
                String[] split = url.split(";");
                String imageType = split[0].replace("data:image/", "");
                base64Object = split[1].substring(7);
                mFileName = "untitled." + imageType;
            } else {
                mError = mContext.getString(R.string.download_error_malformedurl);
                return;
            }
        }

        try {
            // mkdirs returns false rather than throwing when the folder exists or cannot be made,
            // so only a thrown exception reaches this error.
            new File(Inbrowser.getDownloadPath()).mkdirs();
        } catch (Exception e) {
            mError = mContext.getString(R.string.download_error_cannotcreatefolder);
            return;
        }

        // Two tasks may not share a name. The second gets an error and is never registered, so its
        // onPostExecute leaves the first task's entry and file alone.
        if (sTasks.get(mFileName) != null) {
            mError = mContext.getString(R.string.download_error_alreadydownloading, mFileName);
            return;
        }


        File file = new File(Inbrowser.getDownloadPath() + mFileName);
        // Rejects names that resolve outside the download folder, such as one containing ../.
        if (!isInsideDownloadPath(file)) {
            mError = mContext.getString(R.string.download_error_cannotcreatefile);
            return;
        }
        mFile = file;
        try {
            // createNewFile leaves an existing file as it is; a file being replaced is truncated
            // only later, when FileOutputStream opens it.
            mFile.createNewFile();
        } catch (IOException e) {
            mError = mContext.getString(R.string.download_error_cannotcreatefile);
            return;
        }

        sTasks.put(mFileName, this);

        // Posts a snack event that carries only the start text; every other field is null or 0.
        EventHandler.getInstance().sendEvent(EventHandler.SnackEvent.class,
                new EventHandler.SnackEvent() {

                    @Override
                    public String getSnackText() {
                        return mContext.getResources().getString(R.string.download_started);
                    }

                    @Override
                    public android.view.View.OnClickListener getAction() {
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
                    public UUID getId() {
                        return null;
                    }

                    @Override
                    public android.view.View getSnackView() {
                        return null;
                    }
                });
    }

    /**
     * Entry point from the UI. It asks for the storage permission when missing and goes on without
     * waiting for the answer. The name checked is fileName or, if that is null, the URL's last
     * path segment. If that file exists, a dialog runs createAndExecute on OK; otherwise it runs
     * at once.
     */
    public static void confirmCreateAndExecute(final Activity activity, final String url,
                                               final String fileName) {


        if(!PermissionUtil.hasSelfPermission(activity, PermissionUtil.WRITE_EXTERNAL_STORAGE_PERMISSION)) {
            PermissionUtil.requestDownloadPermissions(activity);
        }

        String tempFileName = fileName;
        if (fileName == null) {
            tempFileName = getFilenameFromUrl(url);
        }

        File file = new File(Inbrowser.getDownloadPath() + tempFileName);
        if(!file.exists() && fileName != null) {
            file = new File(Inbrowser.getDownloadPath() + fileName);
            if(file.exists()) {
                tempFileName = fileName;
            }
        }

        if (!file.exists()) {
            // The original fileName, possibly null, is passed on; the constructor derives the same
            // fallback name from the URL.
            createAndExecute(activity, fileName, url);
        } else {
            new MaterialDialog.Builder(activity)
                    .title(activity.getString(R.string.download_confirm_replacefile_title))
                    .content(activity.getString(R.string.download_replace, tempFileName))
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            createAndExecute(activity, fileName, url);
                        }
                    })
                    .show();
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static void createAndExecute(Activity activity, String fileName, String url) {
        DownloadAsyncTask task = new DownloadAsyncTask(activity, fileName, url);
        // From API 11, execute() runs tasks one at a time on a serial executor; the thread pool
        // lets several downloads run side by side.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(THREAD_POOL_EXECUTOR);
        } else {
            task.execute();
        }
    }

    @Override
    protected String doInBackground(String... param) {

        // Constructor failures stop here; onPostExecute reports the stored mError.
        if (mError != null) {
            return "error";
        }
        Response response = null;

        OkHttpClient instance = OkHttpHandler.getInstance();

        try {
            // For a data URL mUrl is null, so building the request throws a NullPointerException.
            // The empty catch below swallows it and leaves mDoDownload false, so the base64 branch
            // runs.
            response = instance.newCall(new Request.Builder().url(mUrl).build()).execute();

            // A non-2xx status is turned into a plain IOException, so the generic catch records
            // download_error_unknown.
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Failed to download file: " + response);
            }

            Log.d("Downloader", response.headers().toString());
            Log.d("Downloader", "statusCode = " + response.code());

            mFileSize = response.body().contentLength();

            String contentDisposition = response.header("Content-disposition");
            Log.d("Downloader", "fileName = " + contentDisposition);
            // The header name is used only when the header contains this exact token; quotes around
            // the name are dropped. The file is switched, but the sTasks key stays mFileName.
            if(!TextUtils.isEmpty(contentDisposition) && contentDisposition.contains("attachment;")) {
                String fileName = contentDisposition.replace("attachment; filename=", "").replace("\"", "");
                Log.d("Downloader", "fileName = " + fileName);
                if(!TextUtils.isEmpty(fileName)) {
                    File headerFile = new File(Inbrowser.getDownloadPath() + fileName);
                    // The header's name must also resolve inside the download folder; otherwise
                    // the file made by the constructor is kept.
                    if (isInsideDownloadPath(headerFile)) {
                        // The empty file made by the constructor is removed and the header's file
                        // created in its place; both logged booleans are just the results of those
                        // calls.
                        boolean deleted = mFile.delete();
                        Log.d("Downloader", "deleted = " + deleted);
                        mFile = headerFile;
                        deleted = mFile.createNewFile();
                        Log.d("Downloader", "deleted = " + deleted);
                    }
                }
            }

            StatFs stat = new StatFs(Inbrowser.getDownloadPath());
            // Both StatFs getters return int, so the cast keeps the product in long: 1,000,000
            // blocks of 4096 bytes is 4,096,000,000, beyond the int range.
            long remainingMemory = (long) stat.getBlockSize() * stat.getAvailableBlocks();

            // An unknown length (-1) never exceeds the free space, so such bodies are downloaded.
            // A body too large sets mError and closes the response, which leads to "error" below.
            if (mFileSize > remainingMemory) {
                mError = mContext.getString(R.string.download_error_nospaceondevice);
                response.close();
            } else {
                mDoDownload = true;
            }

        } catch (UnknownHostException e) {
            mError = mContext.getString(R.string.download_error_unkownhost);
        } catch (ProtocolException e) {
            mError = mContext.getString(R.string.download_error_protocolexception);
        } catch (FileNotFoundException e) {
            mError = mContext.getString(R.string.download_error_filenotfound);
        } catch (IOException e) {
            mError = mContext.getString(R.string.download_error_unknown);
        } catch(NullPointerException ignored) {
        }

        if (mDoDownload) {
            FileOutputStream os = null;
            try {
                Log.d("Downloader", "Filelength: " + mFileSize);
                os = new FileOutputStream(mFile);
                InputStream is = response.body().byteStream();
                byte b[] = new byte[BUFFER_SIZE];
                mSizeDownloaded = 0;
                int read;
                // read returns -1 at end of stream, so the loop copies chunks of up to BUFFER_SIZE
                // bytes until then.
                while ((read = is.read(b)) > 0) {
                    // synchronized so a cancel request cannot interleave with a write
                    synchronized (this) {
                        // The cancel path closes the stream and resets the flag. The partial file
                        // was deleted by cancelCurrentDownload.
                        if (cancelCurrentDownload) {
                            os.close();
                            response.close();
                            cancelCurrentDownload = false;
                            return "canceled";
                        }

                        os.write(b, 0, read);
                    }
                    // Counted after each written chunk for getProgressPercentage.
                    mSizeDownloaded += read;
                }
                os.close();
                response.close();
                return "done";
            } catch (Exception e) {
                e.printStackTrace();
                response.close();
                try {
                    if (os != null) os.close();
                } catch (IOException ignored) {
                }
                return "error";
            }
        } else if (base64Object != null) {
            try {
                FileOutputStream os = new FileOutputStream(mFile);
                os.write(Base64.decode(base64Object, Base64.DEFAULT));
                os.flush();
                os.close();
                return "done";
            } catch (IOException e) {
                e.printStackTrace();
                return "error";
            }
        } else {
            // Reached when the request failed or space ran out; in those cases mError already
            // holds the message.
            return "error";
        }
    }

    /**
     * Whole percent, truncated: 250 of 1000 bytes gives 25.0 and then "25". A size of 0 or -1
     * gives "?".
     */
    public String getProgressPercentage() {
        if (mFileSize <= 0) {
            return "?";
        }
        double percentage = (double) (mSizeDownloaded) / (double) (mFileSize) * 100.0;
        return String.valueOf((int) percentage);
    }

    @Override
    protected void onPostExecute(String result) {
        // From here on isRunning reports false.
        mRunning = false;
        // Only a task still registered removes its entry and, unless the result is "done", its
        // file. A task rejected as a duplicate never was; a canceled one has already deleted its
        // file, and the name may now belong to a new download.
        boolean registered = sTasks.get(mFileName) == this;
        if (registered) {
            sTasks.remove(mFileName);
        }

        if (result != "done" && mFile != null && registered) {
            mFile.delete();
        }
        Log.d("Downloader", "Result: " + result);
        // A recorded error takes precedence and is shown as a toast; the snackbars below appear
        // only when mError is null.
        if (mError != null) {
            Toast.makeText(mContext, mError, Toast.LENGTH_LONG).show();
        } else {
            if (result == "done") {
                EventHandler.getInstance().sendEvent(EventHandler.SnackEvent.class,
                        new EventHandler.SnackEvent() {
                            @Override
                            public String getSnackText() {
                                return mContext.getString(R.string.download_completed,
                                        Utils.abbreviateString(mFileName, 45));
                            }

                            @Override
                            public android.view.View.OnClickListener getAction() {
                                return new  View.OnClickListener() {

                                    @Override
                                    public void onClick(View view) {
                                        // The snackbar action opens the downloads screen of the
                                        // activity that started the task.
                                        inbrowser.gotoDownloads();
                                    }
                                };
                            }

                            @Override
                            public String getActionText() {
                                return inbrowser.getResources().getString(R.string.downloads);
                            }

                            @Override
                            public int getDuration() {
                                return 0;
                            }

                            @Override
                            public UUID getId() {
                                return null;
                            }

                            @Override
                            public android.view.View getSnackView() {
                                return null;
                            }
                        });

            } else if (result == "error" && mDoDownload) {
                // Only a failure during the copy gets this snackbar; errors before the copy carry
                // mError and were already shown as a toast.
                Utils.showSnackBar(mContext.getString(R.string.download_error_unknownerrorwhiledownloading), -1,
                        null);
            } else if (result == "canceled") {
                Utils.showSnackBar(mContext.getString(R.string.download_canceled), -1, null);
            }
        }
    }

    /**
     * Called from another thread while the copy loop runs. The shared lock makes the flag visible
     * before the next chunk is written, and the file is deleted right away.
     */
    public synchronized void cancelCurrentDownload() {
        cancelCurrentDownload = true;
        mFile.delete();
    }

    public static DownloadAsyncTask getTask(String mFileName) {
        return sTasks.get(mFileName);
    }

    public static int getNumberOfDownloadsRunning() {
        return sTasks.size();
    }

    /**
     * Returns false when no task has this name. Otherwise it cancels and unregisters at once,
     * freeing the name for a new download before the old task has stopped.
     */
    public static boolean cancelDownload(String fileName) {
        DownloadAsyncTask task = sTasks.get(fileName);
        if (task == null) {
            return false;
        } else {
            task.cancelCurrentDownload();
            sTasks.remove(fileName);
            return true;
        }
    }

    /**
     * Flags every task and deletes its file, then empties the registry.
     */
    public static void cancelAll() {
        for (DownloadAsyncTask task : sTasks.values()) {
            task.cancelCurrentDownload();
        }
        sTasks.clear();
    }

    public Boolean isRunning() {
        return mRunning;
    }

    public String getUrl() {
        return mUrl.toString();
    }

    /**
     * Canonical paths resolve .. and symbolic links before the comparison. The separator is
     * appended so that base /d accepts /d/x but not the sibling /dx; the folder itself also fails.
     */
    private static boolean isInsideDownloadPath(File file) {
        try {
            String base = new File(Inbrowser.getDownloadPath()).getCanonicalPath();
            String target = file.getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    private static String getFilenameFromUrl(String url) {
        Uri uri = Uri.parse(url);
        String result = uri.getLastPathSegment();
        return result == null ? "UnknownFileName" : result;
    }
}
