/*
 * Exercises the tab drawer: its rows, selecting a tab and each entry of a row's overflow menu
 * (close, close others, copy, share, tab history, change user agent). The helpers lay the list out
 * again before every row read, since the adapter's changes only turn into child views on the next
 * layout. tabMenu opens a row's popup and clicks an entry by its visible label, so those strings
 * have to match the menu text.
 */
package nu.draranor.inbrowser.lib;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.res.ResourcesCompat;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.List;


import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.handler.UserAgentHandler;
import nu.draranor.inbrowser.lib.model.Tab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TabsTest extends BrowserTestBase {


    /**
     * Laid out on every call because closing or opening tabs changes the adapter, and new rows
     * exist only after layout.
     */
    private ListView tabList() {
        ListView list = inbrowser.findViewById(R.id.tabsList);
        layout(list);
        return list;
    }

    private View row(int position) {
        return tabList().getChildAt(position);
    }

    /**
     * The entry is picked by its displayed title, so a renamed menu item breaks these tests.
     */
    private void tabMenu(int position, String entry) throws Exception {
        row(position).findViewById(R.id.tabsOverflowButton).performClick();
        clickPopupItem(entry);
    }

    private String counter() {
        return ((TextView) inbrowser.findViewById(R.id.opentabsbuttonCounter)).getText().toString();
    }

    @Test
    public void drawerListsTabsAndSelectingOneFocusesIt() throws Exception {
        start();
        openTab("https://example.com/");
        assertEquals("2", counter());
        assertEquals(2, tabList().getChildCount());
        assertEquals("example.com/", ((TextView) row(1).findViewById(R.id.tab_url)).getText().toString());
        // The row background has to be a plain ColorDrawable, else the cast fails, and its color
        // must equal bg_gray.
        assertEquals(ResourcesCompat.getColor(inbrowser.getResources(), R.color.bg_gray, null), ((ColorDrawable) row(1).getBackground()).getColor());

        // Clicking the home row swaps the holder's only child to the home WebView and makes that
        // tab focused; idle() runs the posted switch.
        row(0).performClick();
        idle();
        Tab home = inbrowser.getTabController().getTabs().get(0);
        RelativeLayout holder = inbrowser.findViewById(R.id.webviewholder);
        assertEquals(1, holder.getChildCount());
        assertSame(home.getWebView(), holder.getChildAt(0));
        assertSame(home, inbrowser.getTabController().getFocusedTab());

        tabList();
        row(1).performClick();
        // Selecting the second row writes its full URL, scheme included, into the URL field.
        assertEquals("https://example.com/", ((TextView) inbrowser.findViewById(R.id.urltext)).getText().toString());

        // Drawing a row again does not add another row callback to its tab.
        Field field = Tab.class.getDeclaredField("titleUpdatedCallbacks");
        field.setAccessible(true);
        List<?> callbacks = (List<?>) field.get(inbrowser.getTabController().getTabs().get(1));
        ListView list = tabList();
        View second = list.getChildAt(1);
        list.getAdapter().getView(1, second, list);
        int drawn = callbacks.size();
        for (int i = 0; i < 3; i++) {
            list.getAdapter().getView(1, second, list);
        }
        assertEquals(drawn, callbacks.size());
    }

    @Test
    public void closingAsksAndCloseOthersKeepsOneTab() throws Exception {
        start();
        openTab("https://example.com/");
        openTab("https://example.net/");
        openTab("https://example.org/");
        assertEquals("4", counter());

        // Close only asks first, so there are still 4 tabs until the dialog is accepted.
        tabMenu(1, "Close");
        assertEquals(4, inbrowser.getTabController().getTabs().size());
        press(latestDialog(), DialogAction.POSITIVE);
        assertEquals("3", counter());
        // After the tab at index 1 is closed, the following tab moves up to index 1.
        Tab net = inbrowser.getTabController().getTabs().get(1);
        assertEquals("https://example.net/", net.getUrl());

        // A page starting in one tab changes only that tab's row, also after the rows were reused.
        ListView list = tabList();
        // Only row 1 may switch to the waiting text; every other row must keep its title, which
        // fails if reused rows stay bound to the wrong tab.
        net.getWebView().getWebViewClient().onPageStarted(net.getWebView(), "https://example.net/next", null);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.tab_title);
            assertEquals(i == 1, inbrowser.getString(R.string.waiting_for_short).equals(title.getText().toString()));
        }

        // Close others on the remaining tab leaves only that tab.
        tabMenu(1, "Close others");
        press(latestDialog(), DialogAction.POSITIVE);
        assertEquals(1, inbrowser.getTabController().getTabs().size());
        assertEquals("https://example.net/", inbrowser.getTabController().getTabs().get(0).getUrl());

        // Closing the last tab still leaves one tab, now focused on HOME_URL, with the counter
        // back at "1".
        tabMenu(0, "Close");
        press(latestDialog(), DialogAction.POSITIVE);
        assertEquals(1, inbrowser.getTabController().getTabs().size());
        assertEquals(Inbrowser.HOME_URL, inbrowser.getTabController().getFocusedTab().getUrl());
        assertEquals("1", counter());
    }

    @Test
    public void copyAndShareTheTabUrl() throws Exception {
        start();
        openTab("https://example.com/");
        tabMenu(1, "Copy URL");
        ClipboardManager clipboard = (ClipboardManager) inbrowser.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy URL places the tab's URL as the first item of the primary clip.
        assertEquals("https://example.com/", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tabMenu(1, "Share URL");
        // Share URL starts an ACTION_CHOOSER whose wrapped Intent carries the URL as EXTRA_TEXT.
        Intent chooser = shadowOf(inbrowser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("https://example.com/", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void tabHistoryListsPagesNewestFirstAndLoadsThePick() throws Exception {
        start();
        WebView webView = focusedWebView();
        // With only the home page in the WebView history, Tab history shows the
        // no_history_available_for_tab snackbar instead of a list.
        shadowOf(webView).pushEntryToHistory(Inbrowser.HOME_URL);
        tabMenu(0, "Tab history");
        idle();
        assertEquals(inbrowser.getString(R.string.no_history_available_for_tab), snackbarText());

        // Four entries are now in the history, but one of them is left out, so the list holds
        // three rows, newest first.
        shadowOf(webView).pushEntryToHistory("https://example.com/1");
        shadowOf(webView).pushEntryToHistory("https://r.search.yahoo.com/x");
        shadowOf(webView).pushEntryToHistory("https://example.com/2");
        tabMenu(0, "Tab history");
        ListView history = inbrowser.findViewById(R.id.tabsHistoryList);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals(3, history.getAdapter().getCount());
        // Position 2 is the home page, shown without its scheme, and position 0 is the latest
        // page.
        assertEquals("start.draranor.example/", ((TextView) history.getAdapter().getView(2, null, history).findViewById(R.id.tab_url)).getText().toString());
        assertEquals("example.com/2", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.tab_url)).getText().toString());

        // Picking position 1 loads that entry in the WebView and brings the tab list back into
        // view.
        history.performItemClick(null, 1, 1);
        assertEquals("https://example.com/1", lastLoaded(webView));
        assertEquals(View.VISIBLE, inbrowser.findViewById(R.id.tabsList).getVisibility());
    }

    @Test
    public void changingTheAgentOfFocusedAndOtherTabs() throws Exception {
        // The custom agent is stored before start() so that it appears as the last choice in the
        // agent dialog.
        prefs().edit().putString("prefCustomAgent", "MyAgent/1.0").commit();
        start();
        openTab("https://example.com/");
        String firefox = UserAgentHandler.getUserAgentString("firefox");

        tabMenu(1, "Change user agent");
        // Choice 2 on the focused tab takes effect at once on its WebView settings.
        clickRecyclerItem(latestDialog().getRecyclerView(), 2);
        assertEquals(firefox, focusedWebView().getSettings().getUserAgentString());

        tabMenu(0, "Change user agent");
        // On the unfocused home tab the same choice is only stored as its tab agent; it reaches
        // the WebView settings once the tab gets focus.
        clickRecyclerItem(latestDialog().getRecyclerView(), 2);
        Tab home = inbrowser.getTabController().getTabs().get(0);
        assertEquals(firefox, home.getTabAgent());
        home.setFocus();
        assertEquals(firefox, home.getWebView().getSettings().getUserAgentString());

        tabMenu(0, "Change user agent");
        // The dialog offers 7 agents, and the last, index 6, is the custom value from
        // prefCustomAgent; the snackbar text then ends with that value.
        assertEquals(7, latestDialog().getRecyclerView().getAdapter().getItemCount());
        clickRecyclerItem(latestDialog().getRecyclerView(), 6);
        assertEquals("MyAgent/1.0", focusedWebView().getSettings().getUserAgentString());
        assertTrue(snackbarText().endsWith("MyAgent/1.0"));
    }
}
