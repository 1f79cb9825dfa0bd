/*
 * Supplies configuration strings from a static Properties table. init fills in built-in defaults,
 * overlays the app-private file main.properties if it exists, then starts a
 * DownloadPropertiesAsyncTask against the ib.config.path value. When that task reports success,
 * the same file is loaded again. Later loads override earlier values for the same key, and keys
 * not in the file keep their defaults.
 */
package nu.draranor.inbrowser.lib.handler;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import nu.draranor.inbrowser.lib.async.DownloadPropertiesAsyncTask;
import nu.draranor.inbrowser.util.Callback;

public class PropertiesHandler {

    /**
     * Null until init runs; getProperty checks for that.
     */
    private static Properties properties;

    public static void init(Context context) {
        properties = new Properties();
        // Built-in defaults, overridden by any matching keys loaded from main.properties.
        properties.setProperty("ib.config.path", "https://config-service.example/config");
        properties.setProperty("ib.domains.path", "https://domains-service.example/domains");
        properties.setProperty("ib.suggestions.endpoint", "http://www.google.com/complete/search?hl=en&client=android&q=%s");
        properties.setProperty("ib.search.yahoo", "http://config-service.example/?engine=yahoo");


        if (doesLocalFileExist(context)) {
            initProperties(context);
        }
        loadAndInitRemoteProperties(context);
    }

    /**
     * Returns the empty string both before init and for unknown keys, never null.
     */
    public static String getProperty(String key) {
        if (properties == null) {
            return "";
        }

        String value = properties.getProperty(key);
        return value == null ? "" : value;
    }

    private static void loadAndInitRemoteProperties(final Context context) {
        new DownloadPropertiesAsyncTask(context, new Callback<Boolean>() {
            @Override
            public void call(Boolean arg) {
                // Only a true result reloads the file; false leaves the current values untouched.
                if (arg) {
                    initProperties(context);
                }
            }
        }).execute(properties.getProperty("ib.config.path"));
    }

    private static void initProperties(Context context) {
        // try-with-resources closes the stream even if load fails; an IOException is logged and
        // the values already loaded are kept.
        try (InputStream in = context.openFileInput("main.properties")) {
            properties.load(in);
        } catch (IOException e) {
            Log.e(PropertiesHandler.class.getName(), "Error init properties");
        }
    }

    private static boolean doesLocalFileExist(Context context) {
        try {
            // Only FileNotFoundException counts as absent; any other IOException while closing
            // still reports the file as present.
            context.openFileInput("main.properties").close();
        } catch (FileNotFoundException e) {
            return false;
        } catch (IOException ignored) {
        }
        return true;
    }
}
