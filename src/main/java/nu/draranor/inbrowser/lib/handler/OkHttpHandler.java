/*
 * Holds one OkHttpClient for the process. init builds it once from the Tor preference: "forced",
 * or "enabled" with Orbot running, routes through an HTTP proxy on localhost port 8118 with a
 * one-second connect timeout. Otherwise it uses default settings. getInstance returns the client
 * or throws if init has not built it.
 */
package nu.draranor.inbrowser.lib.handler;

import android.os.Build;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.concurrent.TimeUnit;

import nu.draranor.inbrowser.util.Tor;

import okhttp3.OkHttpClient;

public class OkHttpHandler {
    private static File httpCacheDir;
    private static OkHttpClient client;

    public static void init(File cacheDir) {
        // Runs only once: later calls keep the first client even if the Tor preference changes. On
        // FROYO or lower no client is built, so getInstance throws.
        if(client != null || Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO)
            return;

        httpCacheDir = cacheDir;

        OkHttpClient.Builder okHttpBuilder;

        if(PreferencesHandler.getInstance().getprefTor().equals("forced") || (PreferencesHandler.getInstance().getprefTor().equals("enabled") && Tor.isOrbotRunning())){
            // createUnresolved defers resolving "localhost" until connect time.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("localhost", 8118));
            okHttpBuilder = new OkHttpClient.Builder()
                    .proxy(proxy)
                    .connectTimeout(1, TimeUnit.SECONDS);
        }else{
            okHttpBuilder = new OkHttpClient.Builder();
        }

        // Redirects are followed, including those that switch between HTTP and HTTPS.
        okHttpBuilder.followRedirects(true);
        okHttpBuilder.followSslRedirects(true);

        if("release".equals("debug"))
            okHttpBuilder.addInterceptor(new OkHttpLoggingInterceptor());

        client = okHttpBuilder.build();
    }

    public static OkHttpClient getInstance() {
        if (client == null) {
            throw new NullPointerException("Please initialize " + OkHttpClient.class.getSimpleName());
        }
        return client;
    }
}
