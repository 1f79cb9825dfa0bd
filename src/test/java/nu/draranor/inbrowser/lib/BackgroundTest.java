/*
 * Robolectric tests of what happens to the session when the app leaves the foreground: tabs
 * running in the background are saved and restored, cookies and history are wiped on leaving
 * unless the app's own chooser took focus, a delayed exit is carried out by an alarm and cancelled
 * on return, and the read-URL broadcast is answered with the current page and can send a fill
 * script back.
 */
package nu.draranor.inbrowser.lib;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.handler.TabHistoryDatabaseHandler;
import nu.draranor.inbrowser.lib.model.Tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundTest extends BrowserTestBase {


    /**
     * A new handler on each call, so every assertion reads what is stored at that moment.
     */
    private TabHistoryDatabaseHandler history() {
        return new TabHistoryDatabaseHandler(inbrowser);
    }

    @Test
    public void tabsRunningInBackgroundAreRestoredAndForgottenOnClose() {
        // The preference is written with commit before the activity is built, so it is already
        // stored when the activity starts.
        prefs().edit().putBoolean("prefBackground", true).commit();
        start();
        Tab second = openTab("https://example.com/");
        WebView webView = second.getWebView();
        // onPageFinished is called directly, since nothing is loaded over the network; afterwards
        // the tab's URL and title must be the first history row.
        webView.getWebViewClient().onPageFinished(webView, "https://example.com/");
        assertEquals("https://example.com/", history().getHistory().get(0).getUrl());
        assertEquals(webView.getTitle(), history().getHistory().get(0).getTitle());

        // A second start builds a new activity over the same storage; the saved tab must come back
        // beside the home tab, and the home tab keeps focus.
        start();
        Tab restored = null;
        for (Tab tab : inbrowser.getTabController().getTabs()) {
            if (tab.getTabId().equals(second.getTabId())) {
                restored = tab;
            }
        }
        // restored stays null, and this line throws, if no tab with the saved id came back.
        assertEquals("https://example.com/", restored.getUrl());
        assertEquals(2, inbrowser.getTabController().getTabs().size());
        assertEquals(Inbrowser.HOME_URL, inbrowser.getTabController().getCurrentURL());

        // Closing the restored tab must also remove its history row.
        inbrowser.getTabController().closeTab(restored.getTabId(), true);
        assertTrue(history().getHistory().isEmpty());
    }

    @Test
    public void leavingWipesTheSessionUnlessTheAppsOwnChooserOpens() {
        start();
        // The cookie is the session state that a wipe clears.
        CookieManager.getInstance().setCookie("https://example.com", "session=1");
        // Sharing opens the app's own chooser, so the stop that follows is not treated as leaving:
        // the cookie survives and the activity keeps running.
        inbrowser.menuShareUrl("https://example.com/");
        controller.pause().stop();
        assertEquals("session=1", CookieManager.getInstance().getCookie("https://example.com"));
        assertFalse(inbrowser.isFinishing());

        // A plain return and leave, with nothing opened by the app, clears cookies and history and
        // finishes the activity.
        controller.restart().resume().pause().stop();
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
        assertTrue(history().getHistory().isEmpty());
        assertTrue(inbrowser.isFinishing());

        start();
        CookieManager.getInstance().setCookie("https://example.com", "session=2");
        // Leaving by back also clears cookies when the activity stops.
        inbrowser.onBackPressed();
        controller.pause().stop();
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));
    }

    /**
     * Runs the pending delayed-exit alarm now instead of waiting for it.
     */
    private void fireAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The next alarm must lie more than 4000 ms ahead, so it was scheduled with a delay and
        // was not set to fire at once.
        assertTrue(alarm.getTriggerAtMs() - System.currentTimeMillis() > 4000);
        // Sending the alarm's PendingIntent delivers its broadcast; idle() then runs the
        // receiver's work on the main looper.
        alarm.operation.send();
        idle();
    }

    @Test
    public void delayedExitAfterLeavingAndItsCancelOnReturn() throws Exception {
        // With background running on and a delay set, leaving schedules an exit instead of wiping
        // at once.
        prefs().edit().putBoolean("prefBackground", true).putString("prefRibDelay", "5000").commit();
        start();
        controller.pause().stop();
        // Coming back before the alarm cancels the exit and says so in a snackbar; firing the old
        // alarm afterwards must not finish the activity.
        controller.restart().resume();
        idle();
        assertEquals(inbrowser.getString(R.string.rib_delayed_exit_canceled), snackbarText());
        fireAlarm();
        assertFalse(inbrowser.isFinishing());

        CookieManager.getInstance().setCookie("https://example.com", "session=1");
        // Leaving by back this time keeps the cookie until the alarm fires; then a toast names the
        // app and the cookie is gone.
        inbrowser.onBackPressed();
        controller.pause().stop();
        assertEquals("session=1", CookieManager.getInstance().getCookie("https://example.com"));
        fireAlarm();
        assertEquals(inbrowser.getString(R.string.rib_delayed_exited, inbrowser.getString(R.string.app_name)), ShadowToast.getTextOfLatestToast());
        assertNull(CookieManager.getInstance().getCookie("https://example.com"));

        // A fresh start after the delayed exit must not show the cancel snackbar again.
        start();
        assertNull(snackbarText());
    }

    /**
     * Sends the read-URL action as an ordered broadcast and returns the result extras the app's
     * receiver filled in; the final receiver runs after all others, during idle().
     */
    private Bundle askForUrl() {
        final List<Bundle> results = new ArrayList<>();
        inbrowser.sendOrderedBroadcast(new Intent(Inbrowser.LASTPASS_READ_URL_ACTION), null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(getResultExtras(true));
            }
        }, null, 0, null, null);
        idle();
        return results.get(0);
    }

    @Test
    public void lastPassGetsTheUrlAndFillsThePage() {
        prefs().edit().putBoolean("prefLastpass", true).commit();
        start();
        Bundle result = askForUrl();
        // The answer holds the current URL, an autofill flag, and in "i" an action name under the
        // app's package to which a fill script can be sent.
        assertEquals(Inbrowser.HOME_URL, result.getString("url"));
        assertTrue(result.getBoolean("autofill"));
        assertTrue(result.getString("i").startsWith(inbrowser.getPackageName() + "."));

        // A broadcast to that action carrying a script extra must be loaded into the focused tab's
        // WebView.
        inbrowser.sendBroadcast(new Intent(result.getString("i")).putExtra("script", "javascript:fill()"));
        idle();
        assertEquals("javascript:fill()", lastLoaded(focusedWebView()));

        // With a new tab added from an empty URL, the URL in the answer becomes "error".
        inbrowser.getTabController().addTab("", false, false);
        assertEquals("error", askForUrl().getString("url"));
    }
}
