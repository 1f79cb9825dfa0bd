/*
 * Base for the app's Robolectric tests. Before each test it clears static state that would
 * otherwise carry over from the previous test, starts a local file server, writes main.properties
 * so the app reads its config from that server, registers a media content provider, and gives the
 * download path free space. Subclasses then build the Inbrowser activity with start(), drive the
 * main looper with idle() or waitFor(), and reach into dialogs, popups, preferences, toolbars and
 * snackbars through the helpers below; the server is stopped after each test.
 */
package nu.draranor.inbrowser.lib;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.preference.Preference;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.broadcast.DelayedExitReciever;
import nu.draranor.inbrowser.lib.handler.EventHandler;
import nu.draranor.inbrowser.lib.handler.OkHttpHandler;
import nu.draranor.inbrowser.lib.fragment.SettingsFragment;
import nu.draranor.inbrowser.lib.handler.StorageHandler;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.stubs.MediaDownloadsProvider;
import nu.draranor.inbrowser.stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does the host's part for each test, as the start example does: the stand-in server and media
 * provider, settings pointed at them, and a fresh set of the app's singletons.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BrowserTestBase {
    /**
     * Serves the files under served; its base URL goes into main.properties.
     */
    protected StubServer server;
    protected File served;
    /**
     * Set by start(); calling start() again replaces both, so references taken earlier still point
     * at the old activity.
     */
    protected ActivityController<Inbrowser> controller;
    protected Inbrowser inbrowser;

    @Before
    public void setUpHost() throws Exception {
        // Static fields outlive a single test, so singletons and flags are set back by reflection
        // before anything is built; otherwise one test would see objects made in the one before.
        reset(EventHandler.class, "instance", null);
        reset(OkHttpHandler.class, "client", null);
        reset(StorageHandler.class, "instance", null);
        reset(DelayedExitReciever.class, "killingActivity", null);
        reset(DelayedExitReciever.class, "canceled", false);
        Terminator.setEnabled(true);
        // With real view animations off, views take their end state at once.
        ShadowView.setUseRealViewAnimations(false);
        Inbrowser.mStartingActivity = false;
        Inbrowser.videoPlaying = false;
        DownloadAsyncTask.cancelAll();

        // served sits under the app's cache folder and is created when missing.
        served = new File(RuntimeEnvironment.getApplication().getCacheDir(), "served");
        served.mkdirs();
        server = new StubServer(served);
        // Mode 0 is MODE_PRIVATE, which truncates, so each test writes main.properties afresh with
        // the config path under this test's server.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("main.properties", 0)) {
            out.write(("ib.config.path=" + server.getBaseUrl() + "/config\n").getBytes());
        }
        Robolectric.setupContentProvider(MediaDownloadsProvider.class, "media");
        // Registers counts for the download path, so free-space queries on it get these numbers.
        ShadowStatFs.registerStats(Inbrowser.getDownloadPath(), 100000, 100000, 100000);
    }

    @After
    public void stopHost() {
        server.stop();
    }

    /**
     * Passing null as the object makes Field.set write the static field; setAccessible allows
     * private fields.
     */
    private static void reset(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * setup() runs create, start, postCreate, resume and visible; idle() then runs the work the
     * activity posted while starting.
     */
    protected Inbrowser start() {
        controller = Robolectric.buildActivity(Inbrowser.class).setup();
        inbrowser = controller.get();
        idle();
        return inbrowser;
    }

    protected void idle() {
        // Runs every task on the main looper that is due now; delayed tasks that are not yet due
        // stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds, while background work goes on.
     */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up with a failure after 10 seconds; sleeping between rounds lets other threads
        // progress, and idle() runs what they post back.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /**
     * Opens a tab the way the app's own parts do, through a NewTabEvent; it becomes the focused tab.
     */
    protected Tab openTab(final String url) {
        EventHandler.getInstance().sendEvent(EventHandler.NewTabEvent.class, new EventHandler.NewTabEvent() {
            @Override
            public String getUrl() {
                return url;
            }

            @Override
            public UUID getId() {
                return UUID.randomUUID();
            }
        });
        // The tab list is updated and the looper idled, so the new tab is in place before the
        // focused tab is read.
        inbrowser.updateTablist();
        idle();
        return inbrowser.getTabController().getFocusedTab();
    }

    protected SettingsFragment openSettings() {
        inbrowser.gotoPreferences();
        idle();
        // The fragment is found only because idle() has already run the commit that added it to
        // content_frame.
        return (SettingsFragment) inbrowser.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Taps a preference of the settings screen.
     */
    protected void clickPreference(SettingsFragment settings, String key) throws Exception {
        // performClick is not public on the support Preference, so it is called by reflection; an
        // unknown key gives a null preference and invoke then throws.
        Method performClick = Preference.class.getDeclaredMethod("performClick");
        performClick.setAccessible(true);
        performClick.invoke(settings.findPreference(key));
        idle();
    }

    /**
     * Installs another app on the device whose activity takes intents matching the filter.
     */
    protected void installApp(IntentFilter filter) {
        // A fixed component of another package. The filter passed in gains CATEGORY_DEFAULT,
        // because implicit intents for startActivity only match filters that have it.
        ComponentName app = new ComponentName("org.example.app", "org.example.app.Main");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(inbrowser.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(inbrowser.getPackageManager()).addIntentFilterForActivity(app, filter);
    }

    /**
     * Checks that the toolbar's back arrow is tinted like the settings screen's, then taps it.
     */
    protected void tapBackArrow(Toolbar toolbar) {
        // The arrow must carry the same colorPrimary SRC_ATOP filter that
        // FragmentUtils.showBackArrow sets.
        assertEquals(new PorterDuffColorFilter(ContextCompat.getColor(inbrowser, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP),
                toolbar.getNavigationIcon().getColorFilter());
        // The navigation button is taken to be the toolbar's only ImageButton child; every
        // ImageButton found is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    protected WebView focusedWebView() {
        return inbrowser.getTabController().getCurrentFocusedTabWebview();
    }

    protected String lastLoaded(WebView webView) {
        // The last URL handed to the WebView, as recorded by its shadow; nothing is fetched.
        return shadowOf(webView).getLastLoadedUrl();
    }

    protected MaterialDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one is of another kind.
        return dialog instanceof MaterialDialog ? (MaterialDialog) dialog : null;
    }

    protected void press(MaterialDialog dialog, DialogAction action) {
        dialog.getActionButton(action).performClick();
        idle();
    }

    /**
     * The text shown by the latest snackbar, or null when none is shown.
     */
    protected String snackbarText() {
        // Searches the whole window from its decor view, so a snackbar anywhere in the activity is
        // found.
        View view = findSnackbarText(inbrowser.getWindow().getDecorView());
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /**
     * Lays the view out on a large screen, so lists create their rows.
     */
    protected static void layout(View view) {
        // Width exactly 1000 px and height up to 3000 px, so a RecyclerView binds rows for the
        // positions tests click.
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1000, view.getMeasuredHeight());
    }

    protected void clickRecyclerItem(RecyclerView list, int position) {
        layout(list);
        // findViewHolderForAdapterPosition gives null for a row that was not laid out, and this
        // line then throws.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }

    /**
     * Picks the entry with this title in the popup menu shown last.
     */
    protected void clickPopupItem(String title) throws Exception {
        // A popup is its own window root outside the activity's view tree, so the private mViews
        // list of WindowManagerGlobal is read by reflection and its newest root is taken as the
        // popup.
        Field views = Class.forName("android.view.WindowManagerGlobal").getDeclaredField("mViews");
        views.setAccessible(true);
        Object global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null);
        List<View> roots = (List<View>) views.get(global);
        ListView list = findList(roots.get(roots.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are MenuItems, matched on their exact title text.
            if (title.equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                // performItemClick with a null view and the position as id fires the list's item
                // click listener.
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no popup entry " + title);
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private View findSnackbarText(View view) {
        // Matches the design library's snackbar_text id.
        if (view.getId() == android.support.design.R.id.snackbar_text) {
            return view;
        }
        if (view instanceof ViewGroup) {
            // Children are walked from the last one, which is drawn on top, so a newer snackbar is
            // found before an older one still in the tree.
            for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
                View found = findSnackbarText(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
