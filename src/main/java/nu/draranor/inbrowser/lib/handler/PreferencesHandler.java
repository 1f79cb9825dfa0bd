/*
 * Caches the app's default SharedPreferences as typed fields and refreshes them whenever a
 * preference changes. initalize creates the single shared instance and must run before getInstance
 * is used. The constructor registers the instance as a change listener and calls reload. reload
 * reads every key with its default, rebuilds the custom-header map, logs the values, broadcasts
 * the fullscreen setting through EventHandler and adjusts Terminator. The setters commit straight
 * to SharedPreferences, so a changed value comes back through onSharedPreferenceChanged, which
 * reloads again and asks the TabController, if one is set, to reapply settings to all tabs.
 */
package nu.draranor.inbrowser.lib.handler;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import nu.draranor.inbrowser.lib.Terminator;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.model.HeaderItem;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Strings;

public class PreferencesHandler implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Static and overwritten by every constructor call, so the latest instance's preferences
     * object is used by all instances.
     */
    private static SharedPreferences mPrefs;
    private TabController tabController;
    private BrowserVersion.Version browserVersion;

    private boolean prefIncognito;
    /**
     * Set only in the POCKETBROWSER branch of reload; on other versions it keeps whatever it last
     * held, false at first.
     */
    private boolean pb_incognito;
    private boolean prefFullscreen;
    private boolean prefPlugins;
    private boolean prefJS;
    private String prefLang;
    private String prefAgent;
    private boolean prefZoomControl;
    private boolean prefLastpass;
    private boolean prefBackground;
    private boolean prefLoadImages;
    private boolean prefKeyboardSuggestions;
    private boolean prefGoogleAutocomplete;
    private boolean prefDisableDrawerSwipe;
    private boolean prefPanopticlick;
    private boolean prefHttpserrors;
    private boolean prefAutohideAddressbar;
    private String prefTor;
    private boolean prefTextreflow;
    private String prefSearchengine;
    private String prefRibDelay;
    private boolean prefDNT;
    private boolean prefSafesearch;
    private String prefTheme;
    private String prefCustomLanguage;
    private Integer prefTextZoom;
    private String prefCustomAgent;
    private boolean prefDomainSuggestions;
    private boolean prefHideReferer;
    private boolean prefSecure;
    private boolean prefSwipeToRefresh;
    /**
     * Custom headers keyed by HeaderItem.getKey; null when running below Honeycomb, because reload
     * builds it only there.
     */
    private Map<String, HeaderItem> prefCustomHeaders;
    private boolean prefGeneraltrends;

    /**
     * Set by initalize; getInstance returns null until that has run.
     */
    private static PreferencesHandler instance;
    private Context context;

    public void reload() {
        browserVersion = BrowserVersion.getVersion();
        // Incognito is forced off on every reload and turned back on only for POCKETBROWSER below,
        // so other versions never report it as on.
        prefIncognito = false;
        prefPlugins = mPrefs.getBoolean("prefPlugins", true);
        prefJS = mPrefs.getBoolean("prefJS", true);

        if(browserVersion == BrowserVersion.Version.POCKETBROWSER) {

            // Background running defaults to on for POCKETBROWSER and to off for every other
            // version.
            prefBackground = mPrefs.getBoolean("prefBackground", true);
            prefIncognito = mPrefs.getBoolean("prefIncognito", false);
            pb_incognito = prefIncognito;
        } else {
            prefBackground = mPrefs.getBoolean("prefBackground", false);
        }

        // Stored as a string and parsed on each getRibDelay call; the default "0" gives a delay of
        // 0.
        prefRibDelay = mPrefs.getString("prefRibDelay", "0");
        prefFullscreen = mPrefs.getBoolean("prefFullscreen", false);
        prefSafesearch = mPrefs.getBoolean("prefSafesearch", false);

        prefLang = mPrefs.getString("prefLang", "auto");
        prefTor = mPrefs.getString("prefTor", "disabled");
        prefAgent = mPrefs.getString("prefAgent", "default");
        prefCustomAgent = mPrefs.getString("prefCustomAgent", "");
        prefTheme = mPrefs.getString("prefTheme", "light");
        prefZoomControl = mPrefs.getBoolean("prefZoomControl", false);
        prefLastpass = mPrefs.getBoolean("prefLastpass", false);
        prefLoadImages = mPrefs.getBoolean("prefLoadImages", true);
        prefKeyboardSuggestions = mPrefs.getBoolean("prefKeyboardSuggestions", false);
        prefGoogleAutocomplete = mPrefs.getBoolean("prefGoogleAutocomplete", false);
        prefDisableDrawerSwipe = mPrefs.getBoolean("prefDisableDrawerSwipe", false);
        prefPanopticlick = mPrefs.getBoolean("prefPanopticlick", false);
        prefHttpserrors = mPrefs.getBoolean("prefHttpserrors", false);
        prefAutohideAddressbar = mPrefs.getBoolean("prefAutohideAddressbar", false);
        prefTextreflow = mPrefs.getBoolean("prefTextreflow", false);
        prefDNT = mPrefs.getBoolean("prefDNT", false);
        prefDomainSuggestions = mPrefs.getBoolean("prefDomainSuggestions", false);
        prefHideReferer = mPrefs.getBoolean("prefHideReferer", true);
        prefSecure = mPrefs.getBoolean("prefSecure", false);
        prefSwipeToRefresh = mPrefs.getBoolean("prefSwipeToRefresh", true);
        prefSearchengine = mPrefs.getString("prefSearchengine", "default");
        prefCustomLanguage = mPrefs.getString("prefCustomLanguage", "auto");
        // Defaults to 100 when the key has never been written.
        prefTextZoom = mPrefs.getInt("prefTextZoom", 100);
        prefGeneraltrends = mPrefs.getBoolean("prefGeneraltrends", true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // A fresh map replaces the old one on each reload, so headers deleted from storage
            // disappear from it.
            prefCustomHeaders = new HashMap<>();

           // Each stored string is one header serialised by HeaderItem.toJSON in
           // saveCustomHeaders; two entries with the same key leave whichever the set yields last.
           for(String strItem : mPrefs.getStringSet("prefCustomHeaders", new HashSet<String>())) {
               HeaderItem item = HeaderItem.parse(strItem);
               prefCustomHeaders.put(item.getKey(), item);
            }
        }

        Log.d("IBPreferences", "Zoom pref: " + prefZoomControl);
        Log.d("IBPreferences", "JS pref: " + prefJS);
        Log.d("IBPreferences", "Lang pref: " + prefLang);
        Log.d("IBPreferences", "Plugin pref: " + prefPlugins);
        Log.d("IBPreferences", "Lastpass pref: " + prefLastpass);
        Log.d("IBPreferences", "Load Images pref: " + prefLoadImages);
        Log.d("IBPreferences", "Google Autocomplete pref: " + prefGoogleAutocomplete);
        Log.d("IBPreferences", "Panopticlick pref: " + prefPanopticlick);
        Log.d("IBPreferences", "HTTPS errors pref: " + prefHttpserrors);
        Log.d("IBPreferences", "Autohide addressbar pref: " + prefAutohideAddressbar);
        Log.d("IBPreferences", "Tor support pref: " + prefTor);
        Log.d("IBPreferences", "Agent pref: " + prefAgent);
        Log.d("IBPreferences", "Textreflow pref: " + prefTextreflow);
        Log.d("IBPreferences", "Searchengine pref: " + prefSearchengine);
        Log.d("IBPreferences", "Ribdelay pref: " + prefRibDelay);
        Log.d("IBPreferences", "customLocale pref: " + prefCustomLanguage);
        Log.d("IBPreferences", "DNT pref: " + prefDNT);
        Log.d("IBPreferences", "GeneralTrends: " + prefGeneraltrends);
        Log.d("IBPreferences", "TextZoom: " + prefTextZoom);
        Log.d("IBPreferences", "Theme: " + prefTheme);
        Log.d("IBPreferences", "SwipeToRefresh: " + prefSwipeToRefresh);
        Log.d("IBPreferences", "Hide Referer: " + prefHideReferer);

        if(browserVersion == BrowserVersion.Version.POCKETBROWSER) {
            Log.d("IBPreferences", "Incognito pref: " + prefIncognito);
        } else {
            Log.d("IBPreferences", "Background pref: " + prefBackground);
        }
        Log.d("IBPreferences", "Fullscreen pref: " + prefFullscreen);
        Log.d("IBPreferences", "Safesearch pref: " + prefSafesearch);

        try {
            // Broadcasts the current fullscreen choice with a null id; any exception from the
            // event system is ignored so that reload always finishes.
            EventHandler.getInstance().sendEvent(EventHandler.FullscreenChangeEvent.class, new EventHandler.FullscreenChangeEvent() {
                @Override
                public boolean useFullscreen() {
                    return prefFullscreen;
                }

                @Override
                public UUID getId() {
                    return null;
                }
            });
        } catch (Exception e) {
            //pass
        }

        // With a delay of 0, Terminator is enabled exactly when background running is off; any
        // other delay leaves Terminator as it was.
        if (getRibDelay() == 0) {
            Terminator.setEnabled(!prefBackground);
        }

        // Runs after the delay check, so POCKETBROWSER always ends with Terminator disabled,
        // whatever the delay and background settings are.
        if(browserVersion == BrowserVersion.Version.POCKETBROWSER) {
            Terminator.setEnabled(false);
        }
    }

    public static void initalize(Context context) {
        instance = new PreferencesHandler(context);
    }

    /**
     * Registering before reload means edits made during construction are reported to this instance
     * as well.
     */
    public PreferencesHandler(Context context) {
        this.context = context;

        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        reload();
    }

    public static PreferencesHandler getInstance() {
        return instance;
    }

    public void setTabController(TabController tabController) {
        this.tabController = tabController;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every change, whatever its key, reloads all cached fields.
        reload();

        if (key.equals("prefBackground")) {
            // Runs after reload, so a change to prefBackground overrides reload's Terminator
            // choice, including the POCKETBROWSER override, and ignores the rib delay.
            Terminator.setEnabled(!mPrefs.getBoolean("prefBackground", false));
        }

        // tabController is set later through setTabController; until then, changes only refresh
        // the cached fields.
        if(tabController != null) {
            tabController.reloadAllTabSettings();
        }
    }

    public String getprefLanguage() {
        return prefLang;
    }

    public String getPrefCustomLanguage() {return prefCustomLanguage;}

    public String getprefTor() {
        return prefTor;
    }

    public String getPrefAgent() {
        return prefAgent;
    }

    public String getPrefCustomAgent() {
        return prefCustomAgent;
    }

    public Integer getPrefTextZoom() {
        return prefTextZoom;
    }

    public boolean getprefJS() {
        return prefJS;
    }

    public boolean getprefLastpass() {
        return prefLastpass;
    }

    public boolean getprefSafesearch() {
        return prefSafesearch;
    }

    public boolean getpb_incognito() { return pb_incognito; }

    public boolean getprefFullscreen() {
        return prefFullscreen;
    }

    public boolean getprefZoomControl() {
        return prefZoomControl;
    }

    public boolean getprefPlugins() {
        return prefPlugins;
    }

    public boolean getprefBackground() {
        return prefBackground;
    }

    public boolean getprefLoadImages() {
        return prefLoadImages;
    }

    public boolean getprefKeyboardSuggestions() {
        return prefKeyboardSuggestions;
    }

    public boolean getprefGoogleAutocomplete() { return prefGoogleAutocomplete; }

    public boolean getprefDisableDrawerSwipe() { return prefDisableDrawerSwipe; }

    public boolean getPrefPanopticlick() { return  prefPanopticlick;}

    public boolean getPrefHttpserrors() { return  prefHttpserrors;}

    public boolean getPrefAutohideAddressbar() { return  prefAutohideAddressbar;}

    public boolean getPrefTextreflow() { return  prefTextreflow;}

    public boolean prefGeneraltrends() { return prefGeneraltrends;}

    public boolean getPrefDNT() { return  prefDNT;}

    public boolean getPrefSecure() { return  prefSecure;}

    public boolean getPrefHideReferer() { return  prefHideReferer;}

    public boolean getPrefSwipeToRefresh() { return  prefSwipeToRefresh;}

    public String getPrefSearchEngine() {
        return prefSearchengine;
    }

    public String getCustomUserLocale() {
        // For "auto", the system locale string is used only if it has a country part: "sv_SE" is
        // returned as-is, while a bare "sv" falls back to "en_US".
        if (getPrefCustomLanguage().equals("auto")) {

            if (!Strings.isNullOrEmpty(Resources.getSystem().getConfiguration().locale.toString()) &&
                    Resources.getSystem().getConfiguration().locale.toString().contains("_")) {
                return Resources.getSystem().getConfiguration().locale.toString();
            }
            return "en_US";

        } else {
            return getPrefCustomLanguage();
        }
    }

    public int getRibDelay() {
        // Throws NumberFormatException if the stored string is not an integer, for example "1.5".
        return Integer.parseInt(prefRibDelay);
    }

    public Integer getPrefThemeMode() {
            // Maps the stored theme name to an AppCompatDelegate night mode; any name other than
            // the four listed falls through to MODE_NIGHT_NO.
            if (prefTheme.equals("light")) {
                return AppCompatDelegate.MODE_NIGHT_NO;
            } else if (prefTheme.equals("dark")) {
                return AppCompatDelegate.MODE_NIGHT_YES;
            } else if (prefTheme.equals("system")) {
                return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            } else if (prefTheme.equals("auto")) {
                return AppCompatDelegate.MODE_NIGHT_AUTO;
            }
        return AppCompatDelegate.MODE_NIGHT_NO;
    }

    public void setPrefTextZoom(Integer integer) {
        // commit writes synchronously, and a changed value then triggers
        // onSharedPreferenceChanged, which reloads before the next read of the getters.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putInt("prefTextZoom", integer);
        editor.commit();
    }

    public void setPrefSearchengine(String engine) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("prefSearchengine", engine);
        editor.commit();
    }

    public void setPrefAgent(String engine) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("prefAgent", engine);
        editor.commit();
    }

    public boolean getprefDomainAutocomplete() {
        return prefDomainSuggestions;
    }

    public void setPrefCustomAgent(String agent) {
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString("prefCustomAgent", agent);
        editor.commit();
    }

    public Map<String, HeaderItem> getPrefCustomHeaders() {
        return prefCustomHeaders;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void saveCustomHeaders(List<HeaderItem> items) {
        // Passing null re-saves the headers currently cached in prefCustomHeaders.
        items =  items == null ? new ArrayList<HeaderItem>(prefCustomHeaders.values()) : items;
        // Each item is stored as its JSON text, the form reload parses back through
        // HeaderItem.parse; identical JSON strings collapse into one entry.
        Set<String> stringItems = new HashSet<>();
        for (HeaderItem item : items) {
            stringItems.add(item.toJSON());
        }

        SharedPreferences.Editor editor = mPrefs.edit();
        // Replaces the whole stored set, so headers left out of items are dropped from storage.
        editor.putStringSet("prefCustomHeaders", stringItems);
        editor.commit();
    }
}
