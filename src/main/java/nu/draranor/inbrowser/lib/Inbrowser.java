/*
 * Runs the browser's main screen. onCreate builds everything in a fixed order: preferences, theme,
 * language and window flags come before the layout, then the toolbar and drawers, the topbar and
 * tab controller, pull-to-refresh, suggestions, the menu and tab lists, the restored and fresh
 * tabs, and the optional read-URL receiver and Tor check. A static reference to the live instance
 * lets static helpers such as closeMenus and getToolbarHeight reach it. onStop ends the session,
 * through a delayed alarm or through Terminator, unless mStartingActivity marks a chooser the app
 * opened itself. Back unwinds fullscreen video first, then an overlaid fragment, then page
 * history.
 */
package nu.draranor.inbrowser.lib;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.adapter.TabListAdapter;
import nu.draranor.inbrowser.lib.async.CheckForTorAsyncTask;
import nu.draranor.inbrowser.lib.broadcast.DelayedExitReciever;
import nu.draranor.inbrowser.lib.broadcast.ReadURLBroadcastReciever;
import nu.draranor.inbrowser.lib.controller.SuggestionsController;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.controller.TopbarController;
import nu.draranor.inbrowser.lib.fragment.DownloadsPostAndroidQFragment;
import nu.draranor.inbrowser.lib.fragment.OrbotFragment;
import nu.draranor.inbrowser.lib.fragment.SettingsFragment;
import nu.draranor.inbrowser.lib.handler.ActivityHandler;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.MenuHandler;
import nu.draranor.inbrowser.lib.handler.OkHttpHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.PropertiesHandler;
import nu.draranor.inbrowser.lib.handler.StorageHandler;
import nu.draranor.inbrowser.lib.handler.TabHistoryDatabaseHandler;
import nu.draranor.inbrowser.lib.handler.TabPopupHandler;
import nu.draranor.inbrowser.lib.handler.UploadHandler;
import nu.draranor.inbrowser.lib.model.SearchEngine;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabItem;
import nu.draranor.inbrowser.lib.widget.SuggestionView;
import nu.draranor.inbrowser.lib.widget.UrlInputField;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.FragmentUtils;
import nu.draranor.inbrowser.util.Tor;
import nu.draranor.inbrowser.util.Utils;

/**
 * The browser's main screen: the URL bar, the focused tab's page, the side menu and the tab
 * drawer.
 */
public class Inbrowser extends AppCompatActivity {

    public static final String HOME_DOMAIN = "start.draranor.example";
    public static final String HOME_URL_BASE = "https://" + HOME_DOMAIN + "/";
    /**
     * Same string as HOME_URL_BASE. The help, changelog and Tor pages are built by appending a
     * path and a lang query to the base.
     */
    public static final String HOME_URL = HOME_URL_BASE;
    public static final String[] HOME_DOMAINS = {HOME_DOMAIN};
    public static final String[] SEARCH_DOMAINS = {HOME_DOMAIN};
    public static final String LASTPASS_READ_URL_ACTION = "lastpass.intent.action.READ_URL";

    /**
     * Read by onBackPressed. While it is true, Back hides the custom video view instead of
     * navigating.
     */
    public static boolean videoPlaying = false;
    public static boolean isPipVideo = false;
    /**
     * Set while the app's own chooser is open, so leaving for it does not end the session.
     */
    public static boolean mStartingActivity = false;
    /**
     * Filled once per onCreate from WebSettings, before any tab is created.
     */
    public static String systemWebviewDefaultAgent;

    /**
     * The live activity that the static helpers use. Each helper falls back to a default or does
     * nothing while it is null.
     */
    private static Inbrowser current;
    /**
     * Starts empty and is rebuilt on every onCreate. getSearchDefaultEngine needs at least one
     * entry, so it needs onCreate to have run.
     */
    private static ArrayList<SearchEngine> searchEngines = new ArrayList<>();

    public BrowserVersion.Version browserVersion;

    private DrawerLayout drawerLayout;
    private TopbarController topbarController;
    private TabController tabController;
    private TabListAdapter tabListAdapter;
    private TabPopupHandler tabPopupHandler;
    private ReadURLBroadcastReciever readURLBroadcastReciever;
    private EventHandler.EventListener<EventHandler.FullscreenChangeEvent> fullscreenListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, so getToolbarHeight, which runs later in this method for the refresh spinner,
        // resolves through this instance.
        current = this;
        browserVersion = BrowserVersion.getVersion();
        // Must come before getInstance and every preference read below.
        PreferencesHandler.initalize(this);
        PreferencesHandler preferences = PreferencesHandler.getInstance();
        // Set before super.onCreate, so the activity is made in the chosen theme at once.
        AppCompatDelegate.setDefaultNightMode(preferences.getPrefThemeMode());
        super.onCreate(savedInstanceState);
        // Any value other than "auto" is used as a language code, so "de" becomes new
        // Locale("de"). It is applied before setContentView, so the layout inflates with those
        // strings.
        if (!preferences.getprefLanguage().equals("auto")) {
            Configuration configuration = getResources().getConfiguration();
            configuration.setLocale(new Locale(preferences.getprefLanguage()));
            getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        }
        if (preferences.getPrefSecure()) {
            // FLAG_SECURE keeps the window out of screenshots and shows it blank in the recent
            // apps list.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
        // Only the starting state. Later changes arrive through fullscreenListener.
        setFullscreen(preferences.getprefFullscreen());
        setContentView(R.layout.activity_inbrowser);

        systemWebviewDefaultAgent = WebSettings.getDefaultUserAgent(this);
        searchEngines = buildSearchEngines();
        // The HTTP client is given the app cache directory.
        OkHttpHandler.init(getCacheDir());
        PropertiesHandler.init(this);
        StorageHandler.init(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The title is hidden and the up button is shown, so the drawer toggle can draw its icon
        // there.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        drawerLayout = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_menu, R.string.close_menu);
        drawerLayout.addDrawerListener(drawerToggle);
        // Matches the toggle icon to the drawer's current open or closed state.
        drawerToggle.syncState();
        if (preferences.getprefDisableDrawerSwipe()) {
            // Locks both drawers against the edge swipe. openDrawer from code, as the tabs button
            // uses, still opens them.
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        View contentFrame = findViewById(R.id.content_frame);
        // Registers this activity with its content frame. onDestroy undoes this with
        // inactivateActivity.
        ActivityHandler.activateActivity(this, contentFrame);

        RelativeLayout webviewHolder = findViewById(R.id.webviewholder);
        UrlInputField urlInput = findViewById(R.id.urltext);
        RelativeLayout tabsButtonHolder = findViewById(R.id.tabsButtonHolder);
        topbarController = new TopbarController(this);
        topbarController.setRootView(contentFrame, webviewHolder, urlInput, tabsButtonHolder,
                (ProgressBar) findViewById(R.id.progressBar), getSupportActionBar(), drawerToggle);
        if (preferences.getprefKeyboardSuggestions()) {
            topbarController.allowUrlInputSuggestions();
        }

        TabHistoryDatabaseHandler historyHandler = new TabHistoryDatabaseHandler(this);
        tabController = new TabController(this, historyHandler, topbarController, webviewHolder, getSupportActionBar());
        // The preferences handler gets the same controller, so settings changes can reach the open
        // tabs.
        preferences.setTabController(tabController);

        // Pulling down reloads the focused tab, unless its page is scrolled down. The spinner comes
        // to rest below the toolbar.
        final SwipeRefreshLayout swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setEnabled(preferences.getPrefSwipeToRefresh());
        // The spinner's resting point is moved down by the toolbar height. For example, a 56dp
        // action bar on a 3x screen adds 168 px.
        swipeRefresh.setProgressViewEndTarget(false, getToolbarHeight() + swipeRefresh.getProgressViewEndOffset());
        swipeRefresh.setOnChildScrollUpCallback(new SwipeRefreshLayout.OnChildScrollUpCallback() {
            @Override
            public boolean canChildScrollUp(SwipeRefreshLayout parent, View child) {
                WebView webView = tabController.getCurrentFocusedTabWebview();
                // True means the page can still scroll up, so the pull scrolls the page instead of
                // refreshing. A missing WebView counts as being at the top.
                return webView != null && webView.getScrollY() > 0;
            }
        });
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is dismissed at once instead of following the page load.
                swipeRefresh.setRefreshing(false);
                WebView webView = tabController.getCurrentFocusedTabWebview();
                if (webView != null) {
                    webView.reload();
                }
            }
        });

        SuggestionsController suggestionsController = new SuggestionsController(webviewHolder,
                (LinearLayout) findViewById(R.id.suggestionsContainer), (SuggestionView) findViewById(R.id.suggestionsList), topbarController, this);
        // Lets the suggestions controller start its background lookups.
        suggestionsController.canSuggestionsStartAsyncTasks(true);
        topbarController.setSuggestionsController(suggestionsController);
        urlInput.setSuggestionsController(suggestionsController);

        ((ListView) findViewById(R.id.menuList)).setAdapter(new MenuHandler(this, drawerLayout).buildMenuAdapter());

        tabPopupHandler = new TabPopupHandler(this);
        // Starts with an empty list. updateTablist fills it from the tab controller.
        tabListAdapter = new TabListAdapter(this, drawerLayout, new ArrayList<Tab>(), tabController, tabPopupHandler);
        ((ListView) findViewById(R.id.tabsList)).setAdapter(tabListAdapter);
        tabsButtonHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshes the list before it is shown. The drawer may otherwise still show the
                // history list or stale tabs.
                updateTablist();
                showTabListUi();
                drawerLayout.openDrawer(GravityCompat.END);
            }
        });
        findViewById(R.id.newTabButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a new tab on the home URL, then refreshes the list and closes the drawers.
                tabController.addTab(HOME_URL, false, false);
                updateTablist();
                closeMenus();
            }
        });

        // Tabs are restored from the history database for the POCKETBROWSER version or when run in
        // background is on. Each keeps its saved tab id and creation date and gets an empty title.
        if (browserVersion == BrowserVersion.Version.POCKETBROWSER || preferences.getprefBackground()) {
            for (TabItem item : historyHandler.getHistory()) {
                tabController.addHistoryTab(item.getUrl(), true, false, item.getTabId(), "", item.getDateCreated());
            }
        }
        // Always added after any restored tabs, so at least one tab exists once onCreate ends.
        tabController.addTab(HOME_URL, false, false);
        updateTablist();

        // Kept in a field so onDestroy can deregister the same object.
        fullscreenListener = new EventHandler.EventListener<EventHandler.FullscreenChangeEvent>() {
            @Override
            public void onEvent(EventHandler.FullscreenChangeEvent event) {
                setFullscreen(event.useFullscreen());
            }
        };
        EventHandler.getInstance().registerListener(EventHandler.FullscreenChangeEvent.class, fullscreenListener);

        if (preferences.getprefLastpass()) {
            readURLBroadcastReciever = new ReadURLBroadcastReciever(tabController, getPackageName());
            // From TIRAMISU on, registering needs an explicit export flag. RECEIVER_EXPORTED lets
            // broadcasts from other apps reach the receiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(readURLBroadcastReciever, new IntentFilter(LASTPASS_READ_URL_ACTION), Context.RECEIVER_EXPORTED);
            } else {
                registerReceiver(readURLBroadcastReciever, new IntentFilter(LASTPASS_READ_URL_ACTION));
            }
        }

        // The check runs only when the Tor preference is "enabled" or "forced", and it probes
        // HOME_URL. The result arrives asynchronously, so isFinishing guards against showing a
        // fragment on a closing activity.
        if (preferences.getprefTor().equals("enabled") || preferences.getprefTor().equals("forced")) {
            new CheckForTorAsyncTask(this, new Callback<Boolean>() {
                @Override
                public void call(Boolean torReachable) {
                    if (!torReachable && !isFinishing()) {
                        FragmentUtils.showFragment("InBrowserFragment", OrbotFragment.newInstance(getCurrentLanguage(), Tor.isOrbotRunning()), false,
                                getSupportFragmentManager(), R.anim.scale_and_fade_in, R.anim.scale_and_fade_out, Inbrowser.this);
                    }
                }
            }).execute(HOME_URL);
        }
    }

    /**
     * Order matters. Index 0 is the default entry that getSearchDefaultEngine returns, and only it
     * omits the fourth domain argument.
     */
    private ArrayList<SearchEngine> buildSearchEngines() {
        ArrayList<SearchEngine> engines = new ArrayList<>();
        engines.add(new SearchEngine("default", getString(R.string.searchengine_default), ContextCompat.getDrawable(this, R.drawable.ic_engine_default)));
        engines.add(new SearchEngine("google", "Google", ContextCompat.getDrawable(this, R.drawable.ic_engine_google), "google."));
        engines.add(new SearchEngine("bing", "Bing", ContextCompat.getDrawable(this, R.drawable.ic_engine_bing), "bing.com"));
        engines.add(new SearchEngine("yahoo", "Yahoo", ContextCompat.getDrawable(this, R.drawable.ic_engine_yahoo), "yahoo.com"));
        engines.add(new SearchEngine("duckduckgo", "DuckDuckGo", ContextCompat.getDrawable(this, R.drawable.ic_engine_duckduckgo), "duckduckgo.com"));
        return engines;
    }

    /**
     * Called from onCreate and from each FullscreenChangeEvent.
     */
    private void setFullscreen(boolean fullscreen) {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public static ArrayList<SearchEngine> getSearchEngines() {
        return searchEngines;
    }

    /**
     * Throws if the list is empty, which it is before the first onCreate.
     */
    public static SearchEngine getSearchDefaultEngine() {
        return searchEngines.get(0);
    }

    /**
     * The public Download folder, ending in "/".
     */
    public static String getDownloadPath() {
        // For example, with external storage at /storage/emulated/0 this returns
        // "/storage/emulated/0/Download/".
        return new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/";
    }

    /**
     * Resolves actionBarSize from the live activity's theme and converts it to pixels. Returns 0
     * when there is no live activity or the attribute does not resolve.
     */
    public static int getToolbarHeight() {
        TypedValue value = new TypedValue();
        if (current != null && current.getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, current.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static void closeMenus() {
        if (current != null) {
            current.drawerLayout.closeDrawers();
        }
    }

    /**
     * "auto" maps to the device language, for example "en". Any other stored code is returned as
     * it is. The result feeds the lang= query of the help pages.
     */
    public static String getCurrentLanguage() {
        String language = PreferencesHandler.getInstance().getprefLanguage();
        return language.equals("auto") ? Locale.getDefault().getLanguage() : language;
    }

    public TabController getTabController() {
        return tabController;
    }

    public TabListAdapter getTabListAdapter() {
        return tabListAdapter;
    }

    public void updateTablist() {
        tabListAdapter.update();
    }

    /**
     * The tab drawer holds two lists. These two methods show exactly one of them.
     */
    public void showTabListUi() {
        findViewById(R.id.tabsList).setVisibility(View.VISIBLE);
        findViewById(R.id.tabsHistoryList).setVisibility(View.GONE);
    }

    public void showTabListHistoryUi() {
        findViewById(R.id.tabsList).setVisibility(View.GONE);
        findViewById(R.id.tabsHistoryList).setVisibility(View.VISIBLE);
    }

    /**
     * Reuses the focused tab. The support, changelog and Tor FAQ entries open new tabs instead.
     */
    public void gotoStartUrl() {
        tabController.openUrlInCurrentTab(HOME_URL);
    }

    public void gotoPreferences() {
        // Settings, downloads and the Tor fragment all use the same "InBrowserFragment" tag and
        // the same animations.
        FragmentUtils.showFragment("InBrowserFragment", SettingsFragment.newInstance(), false, getSupportFragmentManager(), R.anim.scale_and_fade_in, R.anim.scale_and_fade_out, this);
    }

    public void gotoDownloads() {
        FragmentUtils.showFragment("InBrowserFragment", DownloadsPostAndroidQFragment.newInstance(getDownloadPath()), false, getSupportFragmentManager(), R.anim.scale_and_fade_in, R.anim.scale_and_fade_out, this);
    }

    public void gotoSupport() {
        // With language "fr" this opens HOME_URL_BASE + "help?lang=fr".
        tabController.addTab(HOME_URL_BASE + "help?lang=" + getCurrentLanguage(), false, false);
    }

    public void gotoChangelog() {
        tabController.addTab(HOME_URL_BASE + "changelog?lang=" + getCurrentLanguage(), false, false);
    }

    public void gotoTorFaq() {
        tabController.addTab(HOME_URL_BASE + "tor?lang=" + getCurrentLanguage(), false, false);
    }

    public void menuCopyUrl(String url) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("URL", url));
    }

    public void menuShareUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // Set before the chooser starts, so the onStop it causes does not end the session.
        // onResume clears it again.
        mStartingActivity = true;
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Starts another app. While Terminator is enabled the user is told first that leaving ends the
     * session. The message is shown when no app takes the intent.
     */
    public void confirmedStartActivity(final Intent intent, final String message) {
        // With Terminator off, leaving does not wipe anything, so no confirmation is needed.
        if (!Terminator.isEnabled()) {
            startActivityOrTell(intent, message);
        } else {
            new MaterialDialog.Builder(this)
                    .title(getString(R.string.leaving_inbrowser_title, getString(R.string.app_name)))
                    .content(getString(R.string.leaving_inbrowser, getString(R.string.app_name)))
                    .positiveText(R.string.ok)
                    .negativeText(R.string.cancel)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            startActivityOrTell(intent, message);
                        }
                    })
                    .show();
        }
    }

    private void startActivityOrTell(Intent intent, String message) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // A missing handler app is reported with the caller's message instead of crashing.
            Utils.showSnackBar(message, -1, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results of the file upload picker are handled here.
        if (requestCode != UploadHandler.REQUEST_CODE) {
            return;
        }
        // A cancelled pick or an empty result gives null, which tells the page that nothing was
        // chosen.
        Uri picked = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (UploadHandler.fileuploadCallbackKitKatPlus != null) {
            // The newer callback takes an array, so a single pick becomes a one-element array.
            // Each callback is cleared after use because a file request must be answered only
            // once.
            UploadHandler.fileuploadCallbackKitKatPlus.onReceiveValue(picked == null ? null : new Uri[]{picked});
            UploadHandler.fileuploadCallbackKitKatPlus = null;
        }
        if (UploadHandler.fileuploadCallbackPreKitKat != null) {
            UploadHandler.fileuploadCallbackPreKitKat.onReceiveValue(picked);
            UploadHandler.fileuploadCallbackPreKitKat = null;
        }
    }

    /**
     * Back leaves fullscreen video first, then closes a screen shown over the page, then goes back
     * in the page's history.
     */
    @Override
    public void onBackPressed() {
        Tab focused = tabController.getFocusedTab();
        // Leaving fullscreen video takes priority over every other use of Back.
        if (videoPlaying && focused != null) {
            focused.getChromeClient().onHideCustomView();
            return;
        }
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Only a fragment that is not on the back stack is removed here. With back stack entries
        // it falls through, and super.onBackPressed pops them.
        if (fragment != null && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            getSupportFragmentManager().beginTransaction().remove(fragment).commit();
            return;
        }
        WebView webView = tabController.getCurrentFocusedTabWebview();
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return;
        }
        // Nothing else to undo, so the default handling runs: it pops the back stack or finishes.
        super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mStartingActivity = false;
        // Pairs with setKillingActivity in onStop. Each resume hands this activity to
        // DelayedExitReciever again.
        DelayedExitReciever.setCancelExit(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Both controllers are paused on every pause, including when a chooser is opening.
        tabController.onPause();
        topbarController.onPause();
    }

    /**
     * Leaving the browser ends the session: after the chosen delay when it runs in background,
     * at once while Terminator is enabled. The app's own choosers do not count as leaving.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A chooser the app opened itself is not counted as leaving.
        if (mStartingActivity) {
            return;
        }
        PreferencesHandler preferences = PreferencesHandler.getInstance();
        // The delay is in milliseconds. A delay of 60000 fires the exit broadcast one minute after
        // leaving. The fixed request code 0 means repeated stops reuse one PendingIntent, so the
        // new alarm replaces the earlier one.
        if (preferences.getprefBackground() && preferences.getRibDelay() > 0) {
            DelayedExitReciever.setKillingActivity(this);
            PendingIntent exit = PendingIntent.getBroadcast(this, 0, new Intent(this, DelayedExitReciever.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis() + preferences.getRibDelay(), exit);
        } else if (Terminator.isEnabled()) {
            Terminator.clearCache(this, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Non-null only when the receiver was registered in onCreate.
        if (readURLBroadcastReciever != null) {
            unregisterReceiver(readURLBroadcastReciever);
            ReadURLBroadcastReciever.clearRecivers(this);
        }
        EventHandler.getInstance().deRegisterListener(fullscreenListener);
        ActivityHandler.inactivateActivity(this);
        tabPopupHandler.dispose();
        // A newer instance may already have set current in its own onCreate, so it is cleared only
        // when it still points here.
        if (current == this) {
            current = null;
        }
        super.onDestroy();
    }
}
