/*
 * Checks the side menu, the settings screen and page gestures on the main activity. The helpers
 * make Robolectric run the real drawer, spinner and theme code: pickMenu and pullDown draw frames
 * so that animations advance, and the reflection in pullDown moves the view's drawing time
 * forward. The settings tests follow each change from its preference through to the WebView
 * settings of the tabs. The listener test shows that settings screens closed earlier stop reacting
 * to changes. The theme test uses a brightness check on actual colours to confirm a dark theme
 * from the first launch.
 */
package nu.draranor.inbrowser.lib;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatDelegate;
import android.util.TypedValue;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.fragment.DownloadsPostAndroidQFragment;
import nu.draranor.inbrowser.lib.fragment.HeadersFragment;
import nu.draranor.inbrowser.lib.fragment.SettingsFragment;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.model.MenuModel;
import nu.draranor.inbrowser.lib.model.Tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuSettingsTest extends BrowserTestBase {

    /**
     * The adapter's order is the drawer's order, so the index passed to pickMenu refers to this
     * list.
     */
    private List<String> menuTitles() {
        ListView menu = inbrowser.findViewById(R.id.menuList);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            titles.add(((MenuModel) menu.getAdapter().getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /**
     * Opens the drawer without animation and clicks the row view the adapter builds for the
     * position, which fires its listener. It then draws frames until the drawer has closed.
     */
    private void pickMenu(int position) {
        DrawerLayout drawer = inbrowser.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ListView menu = inbrowser.findViewById(R.id.menuList);
        menu.getAdapter().getView(position, null, menu).performClick();
        // The drawer slides shut as frames are drawn.
        for (int frame = 0; frame < 40 && drawer.isDrawerOpen(GravityCompat.START); frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            // Drawing the decor view into a 1×1 bitmap is what advances the drawer's closing
            // animation.
            inbrowser.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    private Fragment shown() {
        return inbrowser.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }



    @Test
    public void sideMenuEntriesOpenTheirTargets() {
        start();
        // Five entries are shown with Tor off; enabling it adds a sixth at index 5.
        assertEquals(List.of("Start page", "Settings", "InBrowser Help", "Changelog", "Downloads"), menuTitles());

        // A different page is loaded first, so Start page has to load the home URL again.
        focusedWebView().loadUrl("https://example.com/");
        pickMenu(0);
        assertEquals(Inbrowser.HOME_URL, lastLoaded(focusedWebView()));
        pickMenu(1);
        assertTrue(shown() instanceof SettingsFragment);
        inbrowser.onBackPressed();
        idle();
        pickMenu(4);
        assertTrue(shown() instanceof DownloadsPostAndroidQFragment);
        inbrowser.onBackPressed();
        idle();
        pickMenu(2);
        assertTrue(inbrowser.getTabController().getCurrentURL().startsWith(Inbrowser.HOME_URL_BASE + "help"));
        pickMenu(3);
        assertTrue(inbrowser.getTabController().getCurrentURL().startsWith(Inbrowser.HOME_URL_BASE + "changelog"));

        // With prefTor enabled and no Tor reachable, the sixth entry reads "Tor is inactive" and
        // leads to the tor page under HOME_URL_BASE.
        prefs().edit().putString("prefTor", "enabled").commit();
        start();
        assertEquals("Tor is inactive", menuTitles().get(5));
        pickMenu(5);
        assertTrue(inbrowser.getTabController().getCurrentURL().startsWith(Inbrowser.HOME_URL_BASE + "tor"));
    }

    @Test
    public void settingsShowSummariesAndChangesReachTheTabs() throws Exception {
        start();
        SettingsFragment settings = openSettings();
        assertEquals("Settings", ((Toolbar) settings.getView().findViewById(R.id.settings_toolbar)).getTitle().toString());
        // The main toolbar is hidden while the settings screen is open.
        assertEquals(View.GONE, inbrowser.findViewById(R.id.toolbar).getVisibility());
        // Summaries take the form "[current value] description".
        assertEquals("[Light] Colours of the browser", settings.findPreference("prefTheme").getSummary().toString());
        assertEquals("[100%] Size of the text on pages", settings.findPreference("prefTextZoom").getSummary().toString());

        // One click switches JavaScript off on every tab, not just the focused one.
        clickPreference(settings, "prefJS");
        for (Tab tab : inbrowser.getTabController().getTabs()) {
            assertFalse(tab.getWebView().getSettings().getJavaScriptEnabled());
        }

        clickPreference(settings, "prefTextZoom");
        MaterialDialog zoom = latestDialog();
        SeekBar seekBar = zoom.getCustomView().findViewById(R.id.seekbar_textcontrol);
        // The seek bar does not keep 37; it holds 35, and the label shows the same value.
        seekBar.setProgress(37);
        assertEquals(35, seekBar.getProgress());
        assertEquals("35%", ((TextView) zoom.getCustomView().findViewById(R.id.seekbar_textcontrol_value)).getText().toString());
        press(zoom, DialogAction.POSITIVE);
        assertEquals(35, prefs().getInt("prefTextZoom", 0));
        assertEquals("[35%] Size of the text on pages", settings.findPreference("prefTextZoom").getSummary().toString());
        // The new zoom is stored, reflected in the summary and applied to the focused WebView.
        assertEquals(35, focusedWebView().getSettings().getTextZoom());

        clickPreference(settings, "prefAgent");
        MaterialDialog agents = latestDialog();
        RecyclerView list = agents.getRecyclerView();
        layout(list);
        // Row 6 holds the custom agent. The list is laid out again after the radio click so that
        // its custom text field can be reached.
        list.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.agent_radio).performClick();
        layout(list);
        ((EditText) list.findViewHolderForAdapterPosition(6).itemView.findViewById(R.id.agent_custom)).setText("MyAgent/2.0");
        press(agents, DialogAction.POSITIVE);
        // The custom text is stored both as the custom agent and as the selected agent, and the
        // WebView uses it.
        assertEquals("MyAgent/2.0", prefs().getString("prefCustomAgent", ""));
        assertEquals("MyAgent/2.0", prefs().getString("prefAgent", ""));
        assertEquals("MyAgent/2.0", focusedWebView().getSettings().getUserAgentString());

        ((ListPreference) settings.findPreference("prefTheme")).setValue("dark");
        idle();
        assertEquals("[Dark] Colours of the browser", settings.findPreference("prefTheme").getSummary().toString());
        assertEquals(inbrowser.getString(R.string.restart_required), snackbarText());
    }

    @Test
    public void settingsClosedBeforeNoLongerReactToChanges() throws Exception {
        start();
        // Opening and closing settings three times leaves earlier fragments behind.
        for (int i = 0; i < 3; i++) {
            openSettings();
            inbrowser.onBackPressed();
            idle();
        }
        final List<String> notices = new ArrayList<>();
        // The listener is registered after the closes. Exactly one notice must arrive, so a closed
        // settings screen that still reacted would add extra notices.
        EventHandler.getInstance().registerListener(EventHandler.SnackEvent.class,
                (EventHandler.EventListener<EventHandler.SnackEvent>) event -> notices.add(event.getSnackText()));
        clickPreference(openSettings(), "prefSecure");
        assertEquals(List.of(inbrowser.getString(R.string.restart_required)), notices);
    }

    @Test
    public void customHeadersAreSentWhenSwitchedOn() throws Exception {
        start();
        SettingsFragment settings = openSettings();
        // This opens the HeadersFragment under the tag "headerFragment", where a header is typed
        // in and added.
        clickPreference(settings, "customHeaders");
        View headers = inbrowser.getSupportFragmentManager().findFragmentByTag("headerFragment").getView();
        ((EditText) headers.findViewById(R.id.header_key)).setText("X-Test");
        ((EditText) headers.findViewById(R.id.header_value)).setText("yes");
        headers.findViewById(R.id.header_add).performClick();
        idle();

        WebView webView = focusedWebView();
        // Calling the client directly makes the WebView load the URL. The shadow records the extra
        // headers passed with that load.
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/");
        assertEquals("yes", shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Test"));

        ListView list = headers.findViewById(R.id.headers_list);
        ((android.widget.CompoundButton) list.getAdapter().getView(0, null, list).findViewById(R.id.header_enabled)).setChecked(false);
        webView.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.com/next");
        assertNull(shadowOf(webView).getLastAdditionalHttpHeaders().get("X-Test"));

        list.getAdapter().getView(0, null, list).findViewById(R.id.header_remove).performClick();
        // Removing the only header leaves an empty set in prefCustomHeaders, while the headers
        // screen stays open until its back arrow is tapped.
        assertTrue(prefs().getStringSet("prefCustomHeaders", null).isEmpty());
        assertTrue(inbrowser.getSupportFragmentManager().findFragmentByTag("headerFragment") instanceof HeadersFragment);
        tapBackArrow(headers.findViewById(R.id.headers_toolbar));
        assertNull(inbrowser.getSupportFragmentManager().findFragmentByTag("headerFragment"));
    }

    /**
     * Pulls down on the page from its top and lets the spinner settle; returns the reloads seen.
     */
    private int pullDown() throws Exception {
        // The touch goes down at y 60, moves in steps of 20 to y 440 and is released there, a pull
        // of 380 pixels. All the events share one timestamp.
        SwipeRefreshLayout swipe = inbrowser.findViewById(R.id.swipeRefresh);
        long time = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100, 60, 0));
        for (int y = 80; y <= 440; y += 20) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100, 440, 0));
        // The spinner's real animation ends on the frames drawn here, each at the current time.
        Field attached = View.class.getDeclaredField("mAttachInfo");
        attached.setAccessible(true);
        Object attachInfo = attached.get(swipe);
        Field drawingTime = attachInfo.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        for (int frame = 0; frame < 20; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawingTime.setLong(attachInfo, SystemClock.uptimeMillis());
            inbrowser.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
        // The reload count of the focused WebView accumulates, so successive calls in one test
        // return running totals.
        return shadowOf(focusedWebView()).getReloadInvocations();
    }

    @Test
    public void swipeToRefreshReloadsThePageAtItsTop() throws Exception {
        // Real view animations are needed for the refresh spinner to run and finish.
        ShadowView.setUseRealViewAnimations(true);
        start();
        // The totals run 1, 1, 2: the pull at the top reloads, the one after scrolling 300 pixels
        // does not, and the pull back at the top reloads again.
        assertEquals(1, pullDown());
        focusedWebView().scrollTo(0, 300);
        assertEquals(1, pullDown());
        focusedWebView().scrollTo(0, 0);
        assertEquals(2, pullDown());

        prefs().edit().putBoolean("prefSwipeToRefresh", false).commit();
        start();
        // After the new launch with swipe-to-refresh off, the focused WebView records no reload.
        assertEquals(0, pullDown());
    }

    /**
     * The weights sum to 1000, so the threshold means a weighted brightness below 128 of 255.
     * White gives 255000 and is not dark; black gives 0 and is.
     */
    private static boolean dark(int color) {
        return Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114 < 128000;
    }

    /**
     * Works only for plain colour backgrounds; any other drawable fails the cast.
     */
    private static int background(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void darkThemeDrawsTheScreensLightOnDarkFromTheStart() throws Exception {
        // The default night mode is static in AppCompatDelegate, so it is reset here to leave
        // prefTheme alone to decide the theme.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        prefs().edit().putString("prefTheme", "dark").commit();
        final List<Activity> created = new ArrayList<>();
        // Every created activity is recorded. Finding only inbrowser in the list shows that the
        // dark theme applies without the activity being created again.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { created.add(activity); }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
        start();
        assertEquals(List.of(inbrowser), created);
        TypedValue light = new TypedValue();
        inbrowser.getTheme().resolveAttribute(R.attr.isLightTheme, light, true);
        // An isLightTheme value of 0 means the resolved theme is dark.
        assertEquals(0, light.data);
        assertTrue(dark(background(inbrowser.getWindow().getDecorView())));
        assertTrue(dark(background(inbrowser.findViewById(R.id.content_frame))));
        assertFalse(dark(((TextView) inbrowser.findViewById(R.id.urltext)).getCurrentTextColor()));
        ListView tabs = inbrowser.findViewById(R.id.tabsList);
        View row = tabs.getAdapter().getView(0, null, tabs);
        assertTrue(dark(background(row)));
        assertFalse(dark(((TextView) row.findViewById(R.id.tab_title)).getCurrentTextColor()));

        SettingsFragment settings = openSettings();
        assertTrue(dark(background(settings.getView())));
        layout(settings.getListView());
        // The first preference row is laid out before its title colour is read.
        assertFalse(dark(((TextView) settings.getListView().getChildAt(0).findViewById(android.R.id.title)).getCurrentTextColor()));
    }

    @Test
    public void licenceEntryOpensInANewTabAndLeavesSettings() throws Exception {
        start();
        SettingsFragment settings = openSettings();
        clickPreference(settings, "static_licence");
        // The licence page opens as a local asset in a second tab. Settings close and the main
        // toolbar shows again.
        assertEquals("file:///android_asset/licenses.html", inbrowser.getTabController().getCurrentURL());
        assertEquals(2, inbrowser.getTabController().getTabs().size());
        assertNull(shown());
        assertEquals(View.VISIBLE, inbrowser.findViewById(R.id.toolbar).getVisibility());
    }
}
