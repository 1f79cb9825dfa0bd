/*
 * Chooses the active search engine and its icon from the list in Inbrowser, and shows a dialog for
 * picking one. The choice is stored as the engine's key through PreferencesHandler, so
 * getCurrentSearchEngine reflects it right after the dialog saves it. Icon lookup checks the page
 * URL against each engine's domain list, then falls back to the current engine.
 */
package nu.draranor.inbrowser.lib.handler;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.HashMap;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.adapter.SearchEngineItemAdapter;
import nu.draranor.inbrowser.lib.model.SearchEngine;
import nu.draranor.inbrowser.lib.widget.UrlInputField;
import nu.draranor.inbrowser.util.Utils;

public class SearchEngineHandler {

    public static SearchEngine getCurrentSearchEngine() {
        // Starts from the default engine, so a stored key that matches no listed engine still
        // yields the default.
        SearchEngine selected = Inbrowser.getSearchDefaultEngine();
        String selectedKey = PreferencesHandler.getInstance().getPrefSearchEngine();

        for (SearchEngine entry : Inbrowser.getSearchEngines()) {
            if(selectedKey.equals(entry.getKey())) {
                selected = entry;
                break;
            }
        }

        return selected;
    }

    public static Drawable getSearchEngineIconBasedOnUrl(String url) {
        for (SearchEngine engine : Inbrowser.getSearchEngines()) {
            // Plain substring match, with the first engine in list order winning; a domain string
            // that appears anywhere in the URL, including its query, counts as a match.
            for(String domain : engine.getObfuscationDomains()) {
                if (url.contains(domain))
                    return engine.getIcon();
            }
        }
        return getCurrentSearchEngine().getIcon();
    }


    public static void showSearchEngineOptions(Context context, final UrlInputField input) {

        final SearchEngineItemAdapter adapter = new SearchEngineItemAdapter(context, Inbrowser.getSearchEngines());

        final MaterialDialog searchEngineDialog = new MaterialDialog.Builder(context)
            .title(R.string.searchengine_title)
            .adapter(adapter, null)
            .dismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface arg0) {
                    input.showCursor();
                }
            }).show();

        // The callback is attached after the dialog is shown; index is a position in
        // Inbrowser.getSearchEngines, which is also the list given to the adapter.
        adapter.setCallback(new SearchEngineItemAdapter.Callback() {
            @Override
            public void onItemClicked(final int index) {
                // Saving the key commits the preference, which makes PreferencesHandler reload
                // before getCurrentSearchEngine is next called.
                PreferencesHandler.getInstance().setPrefSearchengine(Inbrowser.getSearchEngines().get(index).getKey());
                Utils.setCustomLogEvent("SearchEngine", new HashMap() {{put("Settings", Inbrowser.getSearchEngines().get(index).getKey());}});
                input.showSearch();
                // Dismissing the dialog also fires the dismiss listener, so showCursor runs from
                // both places.
                searchEngineDialog.dismiss();
                input.showCursor();
            }
        });

    }

}
