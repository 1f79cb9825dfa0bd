/*
 * Checks in the background whether Tor is reachable, shows a progress dialog meanwhile, and
 * reports the answer through a Callback. On API 23 and newer it fetches the home domain's config
 * page through an HTTP proxy on localhost port 8118, and only a 200 reply counts as success. On
 * older versions it looks for a running process at the Tor app's binary path instead. onPreExecute
 * shows the dialog, doInBackground runs the check, and onPostExecute passes the result to the
 * callback and dismisses the dialog; cancelling the dialog cancels the task and reports false
 * instead.
 */
package nu.draranor.inbrowser.lib.async;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.Network;
import nu.draranor.inbrowser.util.TorServiceUtils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class CheckForTorAsyncTask extends AsyncTask<String, Void, Boolean> {
    private final Context context;
    private final Callback<Boolean> callback;
    /**
     * Created in onPreExecute and dismissed in onPostExecute, so only the UI thread touches it.
     */
    private MaterialDialog dialog;

    public CheckForTorAsyncTask(Context context, Callback<Boolean> callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... params) {
        // A null first argument or context means false before any network work; params[0] is only
        // checked, never used further.
        if(params[0] == null || context == null) {
            return false;
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final String TEST_PROXY_URL = "https://" + Inbrowser.HOME_DOMAIN + "/config";
            // Checks for any connection first, so being offline returns false at once rather than
            // waiting on the 3-second proxy connect timeout.
            if (Network.internetConnectionAvailable(1000)) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 8118));
                OkHttpClient client = new OkHttpClient.Builder()
                        .proxy(proxy)
                        .connectTimeout(3, TimeUnit.SECONDS)
                        .build();

                Request request = new Request.Builder()
                        .url(TEST_PROXY_URL).build();

                Response response = null;
                // Any IOException, such as a refused proxy or a timeout, leaves response null,
                // which makes the result false.
                try {
                    response = client.newCall(request).execute();
                } catch (IOException e) {
                    Log.d("Tor", "Tor proxy error: " + e.getMessage());
                }
                // The response is closed before its code is read; code() still works because the
                // status line was already parsed when execute returned.
                if (response != null) {
                    response.close();
                }

                return response != null && response.code() == 200;
            } else {
                return false;
            }
        } else {
            // Before API 23, Tor counts as running when a process for this binary path is found;
            // -1 means none was.
            String torPath = "/data/data/org.torproject.android/app_bin/tor";
            return TorServiceUtils.findProcessId(torPath) != -1;
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        dialog = new MaterialDialog.Builder(context)
                .title(context.getString(R.string.tor_checking))
                .content(context.getString(R.string.tor_support_enabled))
                .progress(true, 0)
                .canceledOnTouchOutside(true)
                .negativeText(context.getString(R.string.cancel))
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The check is stopped, so onPostExecute does not call back a second time.
                        cancel(true);
                        callback.call(false);
                    }
                })
                .show();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        // The callback runs before the dismiss, and a failing dismiss is swallowed so it cannot
        // throw on the UI thread.
        callback.call(aBoolean);
        try {
            dialog.dismiss();
        } catch(Exception ignored) {

        }
    }
    
}
