/*
 * Lets the user pick a user agent for one tab and maps the pick to the agent string the tab uses.
 * openAgentMenu lists the labels from R.array.agentOptions, plus the saved custom agent when one
 * is set. On a click it maps the index to a value from R.array.agentValues and turns that into a
 * full string with getUserAgentString. It then stores the string on the target tab.
 */
package nu.draranor.inbrowser.lib.handler;

import android.app.Activity;
import android.content.Context;
import android.support.design.widget.Snackbar;
import android.text.TextUtils;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.adapter.ButtonItemAdapter;
import nu.draranor.inbrowser.lib.controller.TabController;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.util.Utils;

public class UserAgentHandler {
    public static void openAgentMenu(final UUID tabId, final Activity activity, final TabController tabController) {
        // The custom agent, when set, is appended after the labels, so its index is one past the
        // last of them.
        List<String> agents = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.agentOptions)));

        String customAgent = PreferencesHandler.getInstance().getPrefCustomAgent();
        Log.d("Inbrowser", "customAgent = " + customAgent);
        if (!TextUtils.isEmpty(customAgent)){
            agents.add(customAgent);
        }

        ButtonItemAdapter agentAdapter = new ButtonItemAdapter(activity, agents.toArray(new CharSequence[agents.size()]));
        final MaterialDialog agentDialog = new MaterialDialog.Builder(activity)
                .title(R.string.useragent_pref_title)
                .adapter(agentAdapter, null)
                .show();
        final Context context = activity.getBaseContext();
        agentAdapter.setCallback(new ButtonItemAdapter.Callback() {
            @Override
            public void onItemClicked(int i) {
                // Rebuilds the same label list inside the callback so that index i matches the row
                // that was shown.
                List<String> agents = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(R.array.agentOptions)));
                PreferencesHandler preferencesHandler = PreferencesHandler.getInstance();
                String customAgentString = preferencesHandler.getPrefCustomAgent();
                if (!TextUtils.isEmpty(customAgentString)){
                    agents.add(customAgentString);
                }

                String[] agentValues = context.getResources().getStringArray(R.array.agentValues);
                String agent = customAgentString;
                // Indexes past the end of agentValues belong to the appended custom agent, so
                // agent stays the custom string; with six values, i = 6 selects it.
                if (i < agentValues.length){
                    agent = agentValues[i];
                }
                Utils.showSnackBar(context.getText(R.string.active_agent) + ": " + agents.get(i), Snackbar.LENGTH_SHORT, null);
                // For the focused tab the agent goes to its live WebView through the controller
                // and is also stored on the tab; any other tab with this ID only has its stored
                // agent changed.
                if (tabController.getFocusedTab().getTabId() == tabId) {
                    tabController.setUserAgent(getUserAgentString(agent), tabController.getCurrentFocusedTabInbrowserWebview());
                    tabController.getFocusedTab().setTabAgent(getUserAgentString(agent));
                } else {
                    for (Tab tab : tabController.getTabs()) {
                        if (tab.getTabId() == tabId)
                            tab.setTabAgent(getUserAgentString(agent));
                    }
                }
                Utils.setCustomLogEvent("UserAgent", new HashMap<String, Object>() {{
                    put("Agent", agents.get(i));
                }});
                agentDialog.dismiss();
            }
        });
    }

    /**
     * method to compare useragent strings on preference selection
     */
    public static String getUserAgentString(String value) {
        // "default" yields null, and any unmatched value, including a custom string passed from
        // the dialog, yields the saved custom agent from preferences. value must not be null,
        // since equals is called on it.
        String ua = null;

        // check the value to set correct user agent
        if (value.equals ("default")) {
            ua = null;
        } else if (value.equals ("chrome")) {
            ua = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/54.0.2840.99 Safari/537.36";
        } else if (value.equals ("firefox")) {
            ua = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:50.0) Gecko/20100101 Firefox/50.0";
        } else if (value.equals ("ie")) {
            ua = "Mozilla/5.0 (Windows NT 6.3; Trident/7.0; rv:11.0) like Gecko";
        } else if (value.equals ("safariipad")) {
            ua = "Mozilla/5.0 (iPad; CPU OS 10_1 like Mac OS X) AppleWebKit/602.2.14 (KHTML, like Gecko) Version/10.0 Mobile/14B71 Safari/602.1";
        } else if (value.equals ("safariiphone")) {
            ua = "Mozilla/5.0 (iPhone; CPU iPhone OS 10_1_1 like Mac OS X) AppleWebKit/602.2.14 (KHTML, like Gecko) Version/10.0 Mobile/14B150 Safari/602.1";
        } else {
            ua  = PreferencesHandler.getInstance().getPrefCustomAgent();
        }

        return ua;
    }
}
