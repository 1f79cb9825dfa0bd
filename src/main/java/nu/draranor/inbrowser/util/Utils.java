/*
 * Assorted helpers: shortening text, building the extra request headers from the current
 * preferences, splitting a locale, renaming a file strictly, logging events and posting a snackbar
 * event. generateHeaders reads PreferencesHandler on every call, so a changed setting applies to
 * the next load.
 */
package nu.draranor.inbrowser.util;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.model.HeaderItem;

public class Utils {

    /**
     * Cuts a text to at most maxLength characters, ending it with "..." when it was longer.
     */
    public static String abbreviateString(String text, int maxLength) {
        // Null passes through. For maxLength 10 and a 15-character text, 7 characters plus "..."
        // give exactly 10; a longer text needs maxLength of at least 3, or substring gets a
        // negative end.
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, maxLength - 3) + "...";
    }

    /**
     * The extra headers sent with every load: Do Not Track when asked for, and each enabled
     * custom header.
     */
    public static Map<String, String> generateHeaders() {
        // A new map on each call, so callers may change it freely.
        Map<String, String> headers = new HashMap<>();
        PreferencesHandler preferences = PreferencesHandler.getInstance();
        if (preferences.getPrefDNT()) {
            headers.put("DNT", "1");
        }
        // Disabled entries and ones without a key are left out; entries sharing a key overwrite
        // one another, and a custom DNT header replaces the built-in one since it is put later.
        if (preferences.getPrefCustomHeaders() != null) {
            for (HeaderItem item : preferences.getPrefCustomHeaders().values()) {
                if (item.isEnabled() && !Strings.isNullOrEmpty(item.getKey())) {
                    headers.put(item.getKey(), item.getValue());
                }
            }
        }
        return headers;
    }

    /**
     * The country of a language_COUNTRY locale, e.g. "en_US" gives "US". A locale without a
     * country is returned as it is.
     */
    public static String getCountryFromCustomLocale(String locale) {
        // Only the first underscore splits, so "zh_Hant_TW" gives "Hant_TW".
        int index = locale.indexOf('_');
        return index < 0 ? locale : locale.substring(index + 1);
    }

    public static void renameFile(File from, File to) throws IOException {
        // An existing target is never overwritten; a failed rename, which File.renameTo reports
        // only as false, becomes an IOException.
        if (to.exists() || !from.renameTo(to)) {
            throw new IOException("Cannot rename " + from + " to " + to);
        }
    }

    /**
     * Stand-in for the analytics service, which is not part of this build: the event is only
     * logged.
     */
    public static void setCustomLogEvent(String name, Map attributes) {
        // attributes is printed through its toString, and null prints as "null".
        Log.d("InBrowserEvent", name + " " + attributes);
    }

    /**
     * Sends a SnackEvent from the main thread, so it may be called from any thread.
     */
    public static void showSnackBar(final String text, final int duration, final View view) {
        // A new main-looper Handler on each call; the event goes out on a later pass of the loop
        // even when this is called from the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                EventHandler.getInstance().sendEvent(EventHandler.SnackEvent.class, new EventHandler.SnackEvent() {
                    @Override
                    public String getSnackText() {
                        return text;
                    }

                    @Override
                    public String getActionText() {
                        // No action text, action or id is given: only text, duration and target
                        // view.
                        return null;
                    }

                    @Override
                    public int getDuration() {
                        return duration;
                    }

                    @Override
                    public View.OnClickListener getAction() {
                        return null;
                    }

                    @Override
                    public View getSnackView() {
                        return view;
                    }

                    @Override
                    public UUID getId() {
                        return null;
                    }
                });
            }
        });
    }
}
