/*
 * Downloads a URL, or an inline base64 data URL, into the app's download folder on a background
 * thread, and reports start, completion, failure or cancel through snackbars or a toast. The
 * constructor resolves the target name, creates an empty placeholder file and registers the task
 * in a static map keyed by that name. A failed construction step stores a message in mError, which
 * makes doInBackground return "error" at once. doInBackground fetches with the shared OkHttp
 * client, may switch to a header-supplied name, checks free space and streams the body;
 * onPostExecute unregisters the task and deletes the file on failure. The static cancel methods
 * set a flag that the copy loop reads under the task's lock.
 */
package nu.draranor.inbrowser.lib.async;

import android.Manifest;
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

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.OkHttpHandler;
import nu.draranor.inbrowser.util.PermissionUtil;
import nu.draranor.inbrowser.util.Utils;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PreAndroidQDownloadAsyncTask extends AsyncTask<String, Integer, String> implements DownloadAsyncInterface{

	/**
	 * Bytes read per loop pass; each chunk is written under the task lock, so the cancel flag is
	 * checked once per chunk.
	 */
	private static int BUFFER_SIZE = 1024;
	/**
	 * Keyed by the target file name. An entry is added only at the end of a constructor that hit
	 * no error, and is removed by onPostExecute or by the cancel methods.
	 */
	private static Map<String,PreAndroidQDownloadAsyncTask> sTasks = new HashMap<String, PreAndroidQDownloadAsyncTask>();
	private Context mContext;
	private String mError;
    private URL mUrl;
    private String mFileName;
    private File mFile;
    private String base64Object;
    /**
     * Set by cancelCurrentDownload() and read and reset in the copy loop, both under this object's
     * lock.
     */
    private boolean cancelCurrentDownload = false;
    
    /**
     * Used by getProgressPercentage until the response arrives. It is then replaced by the body
     * length, which OkHttp reports as -1 when unknown, so progress becomes "?".
     */
    private long mFileSize = 1000000;
    /**
     * True only after a successful response with enough free space. It selects the streaming
     * branch and the "error while downloading" snackbar.
     */
    private boolean mDoDownload = false;
    
    private long mSizeDownloaded = 0;
    private final Inbrowser inbrowser;

	/**
	 * True from construction, even for a task whose constructor failed, until onPostExecute runs.
	 */
	private boolean mRunning = true;

    /**
     * Steps run in order, and each failing step sets mError and returns early. Later steps,
     * including registration and the start snackbar, are then skipped, and onPostExecute shows the
     * message as a toast.
     */
    private PreAndroidQDownloadAsyncTask(final Activity activity, String fileName, String url) {
    	super();
    	this.inbrowser = (Inbrowser) activity;
    	mContext = activity.getApplicationContext();
		try {
            // java.net.URL has no handler for the data scheme, so a data URL lands in the catch
            // below and mUrl stays null.
            mUrl = new URL(url);
            mFileName = fileName;
            if (TextUtils.isEmpty(mFileName))
            	mFileName = getFilenameFromUrl(url);
            Log.d("Downloader", "Filename: "+ mFileName);
        } catch (MalformedURLException e) {
            // Base64 object.
            if (!TextUtils.isEmpty(url) && url.contains("base64")) { 
            	// Example: "data:image/png;base64,XYZ" splits into "data:image/png" and
            	// "base64,XYZ". The first becomes "png", substring(7) drops "base64," and leaves
            	// "XYZ", and the name is "untitled.png".
            	String[] bits = url.split(";");
            	String content = bits[0].replace("data:image/", "");
            	base64Object = bits[1].substring(7);
            	
            	mFileName = "untitled."+content;
            } else {
                mError = mContext.getString(R.string.download_error_malformedurl);
                return;
            }
        }
        try {
            // mkdirs reports an existing folder by returning false rather than throwing, so only
            // an exception counts as failure here.
            new File(Inbrowser.getDownloadPath()).mkdirs();
        } catch (Exception e) {
        	// Creating folder failed
            mError = mContext.getString(R.string.download_error_cannotcreatefolder);
            return;
        }        

        // File already downloading
        if (sTasks.get(mFileName) != null) {
            // Returning before sTasks.put leaves the running task's entry untouched. This rejected
            // task's onPostExecute then sees it is not registered and leaves the file alone.
            mError = mContext.getString(R.string.download_error_alreadydownloading, mFileName);
            return;
        }
        // The name is appended directly to the download path with no separator added.
        File file = new File(Inbrowser.getDownloadPath()+mFileName);
        try {
            // Rejects names such as "../x" whose canonical path falls outside the download folder.
            if (!isInsideDownloadPath(file)) {
                mError = mContext.getString(R.string.download_error_cannotcreatefile);
                return;
            }
            mFile = file;
            // createNewFile returns false for an existing file. That file is kept and later
            // truncated when the FileOutputStream opens it.
            mFile.createNewFile();
        } catch (IOException  e) {
            mError = mContext.getString(R.string.download_error_cannotcreatefile);
            return;
        }
        sTasks.put(mFileName, this);
        EventHandler.getInstance().sendEvent(EventHandler.SnackEvent.class,new EventHandler.SnackEvent(){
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
     * The permission request does not block, so the method continues whatever its outcome.
     */
    public static void confirmCreateAndExecute(final Activity activity, final String url, final String fileName) {
    	//If permissions not allowed show the dialog
        if (!PermissionUtil.hasSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        	PermissionUtil.requestDownloadPermissions(activity);
        }
		// A null fileName falls back to the URL's last path segment, so a URL ending in
		// /a/report.pdf gives "report.pdf". The constructor makes the same choice for an empty
		// name.
		String lFileName = fileName==null?getFilenameFromUrl(url):fileName;
        File file = new File(Inbrowser.getDownloadPath()+lFileName);
        if (!file.exists() && fileName != null) {
        	file = new File(Inbrowser.getDownloadPath()+fileName);
        	if (file.exists())
        		lFileName = fileName;
        }
        // A new name starts at once. An existing file asks for confirmation, and only the positive
        // button starts the download, passing the original fileName so the constructor resolves
        // the name again.
        if (!file.exists()) {
        	createAndExecute(activity, fileName, url);
        } else {
        	MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        	builder.title(activity.getString(R.string.download_confirm_replacefile_title));
        	builder.content(activity.getString(R.string.download_replace,lFileName));
        	builder.positiveText(R.string.ok);
			builder.negativeText(R.string.cancel);
			builder.callback(new MaterialDialog.ButtonCallback(){
		        @Override
				public void onPositive(MaterialDialog dialog) {
		        	createAndExecute(activity,fileName,url);
		        }
			});
			builder.show();
        }
    }

    @TargetApi(11)
	public static void createAndExecute(Activity activity, String fileName, String url) {
    	AsyncTask<String,Integer,String> task = new PreAndroidQDownloadAsyncTask(activity,fileName,url);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            task.execute();
    }

    @Override
    protected String doInBackground(String... sUrl) {
    	Response response = null;
        // Construction failed; mError already holds the message for onPostExecute.
        if (mError != null) return "error";
        OkHttpClient httpClient = OkHttpHandler.getInstance();
        try {
            Request request;
            Request.Builder builder = new Request.Builder();
            builder.url(mUrl);

            request = builder.build();
            response = httpClient.newCall(request).execute();

            if (!response.isSuccessful()) {
                response.close();
                // Caught by the IOException handler below, so any non-2xx status shows the generic
                // unknown-error message.
                throw new IOException("Failed to download file: " + response);
            }
            Headers allHeaders = response.headers();
            Log.d("Downloader", allHeaders.toString());
            int statusCode = response.code();
            Log.d("Downloader", "statusCode = " + statusCode);
            
            // Finds file length if available.
            String fileLength = Long.toString(response.body().contentLength());
            mFileSize = Long.parseLong(fileLength);
            
            // Checks file name from response header.
            String fileName = response.header("Content-disposition");
            Log.d("Downloader", "fileName = " + fileName);
            // A header name replaces the target only if it resolves inside the download path; quotes
            // around it are dropped. The empty placeholder created in the constructor is deleted
            // first. mFileName, the key in sTasks, stays unchanged.
            if (!TextUtils.isEmpty(fileName) && fileName.contains("attachment;")) {
            	// Only this exact prefix and the quotes are stripped, so 'attachment;
            	// filename="report.pdf"' gives "report.pdf", while other forms keep their
            	// remaining text in the name.
            	fileName = fileName.replace("attachment; filename=", "").replace("\"", "");
            	Log.d("Downloader", "fileName = " + fileName);
            	if (!TextUtils.isEmpty(fileName)) {
	            	File headerFile = new File(Inbrowser.getDownloadPath()+fileName);
	            	if (isInsideDownloadPath(headerFile)) {
		            	boolean deleted = mFile.delete();
		            	Log.d("Downloader", "deleted = " + deleted);
		            	mFile = headerFile;
		            	boolean created = mFile.createNewFile();
		            	Log.d("Downloader", "deleted = " + created);
	            	}
            	}
            }
            StatFs stat = new StatFs(Inbrowser.getDownloadPath());
            // Both factors are cast to long before multiplying. For example, 4096 × 1,000,000
            // blocks is 4,096,000,000, which exceeds the int range. A length of -1 always passes
            // this check.
            long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
            if (mFileSize > bytesAvailable){
                mError = mContext.getString(R.string.download_error_nospaceondevice);
                response.close();
            } else {
            	mDoDownload=true;
            }
        } catch (UnknownHostException e) {
            mError = mContext.getString(R.string.download_error_unkownhost);
        } catch (ProtocolException e) {
            mError = mContext.getString(R.string.download_error_protocolexception);
        } catch (FileNotFoundException e) {
            mError = mContext.getString(R.string.download_error_filenotfound);
        } catch (IOException e) {
            mError = mContext.getString(R.string.download_error_unknown);
        } catch (NullPointerException e) {
        	
        }
        
        // mDoDownload is set only at the end of the successful request path. When it stays false,
        // a base64 payload is decoded instead, and anything else returns "error".
        if (mDoDownload){
            FileOutputStream fos = null;
            try {

                Log.d("Downloader", "Filelength: "+mFileSize);
                fos = new FileOutputStream(mFile);
                InputStream is = response.body().byteStream();
                byte data[] = new byte[BUFFER_SIZE];
                int count;
                mSizeDownloaded = 0;
                // read returns -1 at the end of the stream, which ends the loop.
                while ( (count = is.read(data)) > 0) {
                	// Sharing the lock with cancelCurrentDownload() means a cancel lands between
                	// chunk writes, never during one.
                	synchronized (this) {
                		if (cancelCurrentDownload) {
                			fos.close();
                			response.close();
                			cancelCurrentDownload = false;
                			// The file was already deleted by cancelCurrentDownload(), and the
                			// cancel methods removed the map entry, so onPostExecute leaves both
                			// alone.
                			return "canceled";
                		} else {
		                    fos.write(data, 0, count);
                		}
					} // Synchronized
                	// Updated outside the lock; getProgressPercentage reads it while the loop
                	// runs.
                	mSizeDownloaded +=count;
                }
                fos.close();
                response.close();
                return "done";
            } catch (Exception e) {
            	e.printStackTrace();
            	response.close();
            	try {
            		if (fos != null) fos.close();
            	} catch (IOException ignored) {
            	}
                return "error";
            }
        } else if (base64Object != null) {
            try {
                FileOutputStream fos = new FileOutputStream(mFile);
                // The whole payload is decoded and written in one call, with no progress updates.
                fos.write(Base64.decode(base64Object, Base64.DEFAULT));
                fos.flush();
                fos.close();
                return "done";
            } catch (IOException e) {
            	e.printStackTrace();
                return "error";
            }
        } else {
        	return "error";
        }
    }

    @Override
    protected void onPostExecute(String result) {
    	// Runs on the UI thread after doInBackground, so the map, file cleanup and messages are
    	// handled here.
    	mRunning = false;
    	// Only a task still registered removes its entry and, for any result other than "done", its
    	// partial or placeholder file. A task rejected as a duplicate never was; a canceled one has
    	// already deleted its file, and the name may now belong to a new download.
    	boolean registered = sTasks.get(mFileName) == this;
    	if (registered) {
    		sTasks.remove(mFileName);
    	}
    	if (result != "done" && mFile != null && registered) {
    		mFile.delete();
    	}
        Log.d("Downloader", "Result: "+result);
        // A stored message takes precedence: only the toast is shown, and no snackbar.
        if (mError != null) {
        	Toast.makeText(mContext, mError, Toast.LENGTH_LONG).show();
        } else {
            // Results are compared by reference. This matches because doInBackground returns
            // literals, and equal literals are the same interned object.
            if (result == "done") {
            	EventHandler.getInstance().sendEvent(EventHandler.SnackEvent.class,new EventHandler.SnackEvent(){
					@Override
					public String getSnackText() {
						return mContext.getString(R.string.download_completed,Utils.abbreviateString(mFileName, 45));
					}
					@Override
					public View.OnClickListener getAction() {
						return new View.OnClickListener(){
							@Override
							public void onClick(View v) {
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
					public View getSnackView() {
						return null;
					}
					@Override
					public java.util.UUID getId() {
						return null;
					}
                });
            } else if (result == "error" && mDoDownload) {
            	// Shown only when streaming had started. An "error" result with no message and no
            	// stream shows nothing.
            	Utils.showSnackBar(mContext.getString(R.string.download_error_unknownerrorwhiledownloading), -1, null);
            } else if (result == "canceled") { 
            	Utils.showSnackBar(mContext.getString(R.string.download_canceled), -1, null);
            }
        }
    }
    
    /**
     * Deletes the file immediately. The running loop notices the flag on its next chunk and
     * returns "canceled".
     */
    public synchronized void cancelCurrentDownload() {
		cancelCurrentDownload = true;
		mFile.delete();
	}
    
    public static  PreAndroidQDownloadAsyncTask getTask(String fileName) {
    	return sTasks.get(fileName);
    }
    
    public static int getNumberOfDownloadsRunning() {
    	return sTasks.size();
    }
    
    /**
     * Cancel download for a given filename
     */
    public static boolean cancelDownload(String fileName) {
    	// An unknown name returns false. Removing the entry frees the name for a new download
    	// right away.
    	PreAndroidQDownloadAsyncTask task = sTasks.get(fileName);
    	if (task == null) {
    		return false;
    	} else {
    		task.cancelCurrentDownload();
    	}
    	sTasks.remove(fileName);
    	return true;
    }
    
    public static void cancelAll() {
    	// Each task gets the flag and its file is deleted, then the whole registry is emptied at
    	// once.
    	for (PreAndroidQDownloadAsyncTask dlTask : sTasks.values()) {
    		dlTask.cancelCurrentDownload();
    	}
    	sTasks.clear();
    }
    
    /**
     * If download size cannot be calculated this will return ?
     * @return String containing download progress percentage as a number or ?
     */
    @Override
    public String getProgressPercentage() {

    	// Example: 250,000 of 1,000,000 bytes gives "25". Before the response, the initial
    	// 1,000,000 is the divisor.
    	if (mFileSize > 0)
    		return String.valueOf((int)(((double)mSizeDownloaded/(double)mFileSize)*100.0));
    	
		return "?";
	}
    
    /**
     * Check if Task is running.
     * @return boolean is running
     */
    @Override
    public Boolean isRunning() {
		return mRunning ;
	}
    
    /**
     * Returns an url to the file being downloaded.
     * @return String URL
     */
    @Override
    public String getUrl() {
		return mUrl.toString();
	}

    private static boolean isInsideDownloadPath(File file) throws IOException {
    	// Canonical paths resolve ".." and symbolic links before comparing.
    	String base = new File(Inbrowser.getDownloadPath()).getCanonicalPath();
    	String path = file.getCanonicalPath();
    	// A trailing separator is ensured so that a sibling such as "Downloads2" does not match
    	// "Downloads". The folder itself does not count as inside.
    	return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    }

    private static String getFilenameFromUrl(String url) {
    	// getLastPathSegment gives null for a URL with no path segments, such as a bare host, so a
    	// fixed placeholder name is used.
    	String filename = Uri.parse(url).getLastPathSegment();
    	if (filename == null) {
    		filename = "UnknownFileName";
    	}
    	return filename;
    }
}
