/*
 * Shows the overflow popup for one row of the tab list and carries out the chosen action on that
 * row's tab. The actions are closing it, closing the others after a confirmation dialog, copying
 * or sharing its URL, listing its back/forward history, or choosing a user agent.
 * tabsOverflowButton turns the tapped button into a list position, and showTabPopupMenu keeps that
 * position in its listeners. The listeners look the tab up through the Inbrowser activity's
 * adapter when an item is picked. All listeners share the activity reference: repose swaps it, and
 * after dispose clears it, menu clicks return false.
 */
package nu.draranor.inbrowser.lib.handler;

import android.support.design.widget.Snackbar;
import android.support.v7.widget.PopupMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.adapter.TabHistoryAdapter;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabsHistoryItem;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Utils;

public class TabPopupHandler {

    private Inbrowser inbrowser;

    public TabPopupHandler(Inbrowser _inbrowser) {
        this.inbrowser = _inbrowser;
    }

    public void repose(Inbrowser _inbrowser) {
        this.inbrowser = _inbrowser;
    }

    public void dispose() {
        this.inbrowser = null;
    }

    /**
     * Assumes the button sits directly in the row view and that the row's parent's parent is the
     * ListView, so getPositionForView gives the row's adapter position. Any exception, such as a
     * ClassCastException when the nesting differs, is printed and no popup is shown.
     */
    public void tabsOverflowButton(View imageButton) {
        try
        {
            final View v = (View)imageButton.getParent();

            final int position = ((ListView)v.getParent().getParent()).getPositionForView(v);

            showTabPopupMenu(imageButton, R.menu.tab_overflow_menu, position);


        } catch (Exception e){ e.printStackTrace();}
    }

    /**
     * The tab is resolved from finalPosition at click time, so the menu acts on whatever tab then
     * sits at that position. Returning false marks the click unhandled: no activity, no adapter,
     * no tab or tab ID, or closing others with a single tab.
     */
    private void showTabPopupMenu(final View finalView, int rMenu, final int finalPosition) {
        PopupMenu pm = new PopupMenu(finalView.getContext(), finalView);
        pm.getMenuInflater().inflate(rMenu, pm.getMenu());
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                if (inbrowser == null || inbrowser.getTabListAdapter() == null) return false;
                final Tab tab = inbrowser.getTabListAdapter().getItem(finalPosition);
                if (tab == null || tab.getTabId() == null) return false;

                if (item.getItemId() == R.id.tabCloseMenu) {
                    inbrowser.getTabController().closeTab(tab.getTabId(), false);
                } else if (item.getItemId() == R.id.tabCloseOthersMenu) {
                    if (inbrowser.getTabListAdapter().getCount() == 1) return false;
                    String incogAddition = "";
                    // The incognito notice, formatted with the app name, is appended for every
                    // browser version except POCKETBROWSER.
                    if (inbrowser.browserVersion != BrowserVersion.Version.POCKETBROWSER) {
                        incogAddition = finalView.getContext().getResources().getString(R.string.close_tab_incognito_notice,finalView.getContext().getResources().getString(R.string.app_name));
                    }
                    new MaterialDialog.Builder(finalView.getContext())
                            .title(inbrowser.getTabListAdapter().getItem(finalPosition).getTitle())
                            .content(finalView.getContext().getResources().getString(R.string.close_other_tabs) + incogAddition)
                            .positiveText(R.string.yes)
                            .negativeText(R.string.no)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    // The tab is fetched again from finalPosition when Yes is
                                    // pressed, and its ID goes to closeAllTabs as a one-element
                                    // list.
                                    inbrowser.getTabController().closeAllTabs(Arrays.asList(
                                            inbrowser.getTabListAdapter().getItem(finalPosition).getTabId()
                                    ));
                                }

                                @Override
                                public void onNegative(MaterialDialog dialog) {

                                }
                            })
                            .show();
                } else if (item.getItemId() == R.id.tabCopyPageUrl) {
                    Utils.setCustomLogEvent("TabMenu", new HashMap<String, String>() {{
                        put("Option", "Copy Page Url");
                    }});
                    inbrowser.menuCopyUrl(tab.getUrl());
                } else if (item.getItemId() == R.id.tabShareUrl) {
                    Utils.setCustomLogEvent("TabMenu", new HashMap<String, String>() {{
                        put("Option", "Share Page Url");
                    }});
                    inbrowser.menuShareUrl(tab.getUrl());
                } else if (item.getItemId() == R.id.tabHistory) {
                    Utils.setCustomLogEvent("TabMenu", new HashMap<String, String>() {{
                        put("Option", "Tab History");
                    }});
                    // copyBackForwardList returns a snapshot of the WebView history; a size of 1
                    // means only the current page is there, so a snackbar replaces the list.
                    WebBackForwardList list = tab.getWebView().copyBackForwardList();
                    if (list.getSize() == 1) {
                        Utils.showSnackBar(inbrowser.getString(R.string.no_history_available_for_tab), Snackbar.LENGTH_SHORT, null);
                    } else {

                        ArrayList<TabsHistoryItem> rows = new ArrayList<>();

                        final TabHistoryAdapter adapter = new TabHistoryAdapter(finalView.getContext(), rows);

                        // history entries whose url contains one of these are left out
                        List<String> excludes = Arrays.asList("r.search.yahoo.com");

                        // Walks from the last index down to 0 so the newest entry comes first; a
                        // history of A, B, C is shown as C, B, A.
                        for (int i = list.getSize() - 1; i >= 0; i--) {
                            WebHistoryItem historyItem = list.getItemAtIndex(i);
                            boolean excluded = false;
                            for (String e : excludes) {
                                // Substring match on the whole URL, so an exclude string anywhere
                                // in it drops the entry.
                                if (historyItem.getUrl().contains(e))
                                    excluded = true;
                            }
                            if (!excluded)
                                adapter.add(new TabsHistoryItem(historyItem.getTitle(), historyItem.getUrl(), historyItem.getFavicon()));
                        }

                        inbrowser.showTabListHistoryUi();
                        ListView listTabs = (ListView) inbrowser.findViewById(R.id.tabsHistoryList);
                        listTabs.setAdapter(adapter);
                        listTabs.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> parent, final View view,
                                                    int position, long id) {
                                // Picking an entry loads its URL in the same tab's WebView, found
                                // again by finalPosition, then returns to the tab list view.
                                inbrowser.getTabListAdapter().getItem(finalPosition).getWebView().loadUrl(adapter.getUrl(position));
                                inbrowser.showTabListUi();
                            }
                        });
                    }
                } else if (item.getItemId() == R.id.tabChangeAgent) {
                    // The agent choice itself is applied by UserAgentHandler for this tab's ID.
                    UserAgentHandler.openAgentMenu(inbrowser.getTabListAdapter().getItem(finalPosition).getTabId(), inbrowser, inbrowser.getTabController());
                }
                return true;
            }
        });
        pm.show();
    }
}
