/*
 * Fetches a comma-separated domain list from the URL in the "ib.domains.path" property, using the
 * shared OkHttp client, and replaces all stored DomainSuggestion rows with it. A separate method
 * answers prefix lookups against those stored rows. The reload is asynchronous: parsing, storage
 * and result snackbars happen in OkHttp's callback, not in the caller. OkHttpHandler.init must
 * have run first, or getInstance throws before any request is made.
 */
package nu.draranor.inbrowser.lib.handler;

import android.app.Activity;
import android.support.design.widget.Snackbar;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import nu.draranor.inbrowser.lib.model.DomainSuggestion;
import nu.draranor.inbrowser.lib.model.DomainSuggestionDao;
import nu.draranor.inbrowser.util.Utils;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * This class handles reading of wordlist, and ability to find domainsuggestions matching
 */
public class DomainSuggestionHandler {
    private static String TAG = "DomainSuggestionHandler";

    /**
     * silent only suppresses the progress dialog; the result snackbars are still shown. Because
     * silent is unboxed, it must not be null.
     */
    public static void reloadDomainSuggestions(Activity activity, Boolean silent) {
        OkHttpClient client = OkHttpHandler.getInstance();
        Request request = new Request.Builder()
                .url(PropertiesHandler.getProperty("ib.domains.path"))
                .header("Content-Type", "text/html;charset=utf-8")
                .header("Accept", "text/html")
                .header("Accept-Encoding", "identity")
                .build();
        final MaterialDialog dialogProgressbar = new MaterialDialog.Builder(activity)
                .title("Domain Suggestions")
                .content("Fetching and caching domain suggestions.")
                .progress(true, 0)
                .progressIndeterminateStyle(true)
                .build();

        if (!silent) dialogProgressbar.show();
        // enqueue returns at once, and OkHttp calls back on its own worker thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Also reached from onResponse when the status is unsuccessful or no row parses.
                e.printStackTrace();
                dialogProgressbar.dismiss();
                Utils.showSnackBar("Domain suggestions could not be loaded.", Snackbar.LENGTH_SHORT, null);
            }

            @Override
            public void onResponse(Call call, Response httpResponse) throws IOException {
                String responseString = httpResponse.body().string();

                // Rows are split on the platform line separator. Each row needs at least three
                // comma-separated fields, and the trimmed third must parse as a long, e.g. "x,y,
                // 42" gives 42. Other rows (a blank line, an error page) are skipped.
                String[] domainRows = responseString.split(System.getProperty("line.separator"));

                // Sized for the worst case, where every row parses. Only the first modelIndex
                // slots are filled.
                DomainSuggestion[] insertModels = new DomainSuggestion[domainRows.length];
                int modelIndex = 0;
                for (String s : domainRows) {
                    String[] parts = s.split(",");
                    try {
                        // A row with fewer than three fields throws
                        // ArrayIndexOutOfBoundsException, and a bad number throws
                        // NumberFormatException. Both are caught, so the row is dropped and
                        // modelIndex does not advance.
                        insertModels[modelIndex] = new DomainSuggestion(parts[1], null, parts[0], Long.parseLong(parts[2].trim()));
                        modelIndex++;
                    } catch (RuntimeException ignored) {
                    }
                }
                // The check runs after parsing and before deletion. A failed status, or a body
                // with no usable rows, therefore leaves the previous suggestions in place.
                if (!httpResponse.isSuccessful() || modelIndex == 0) {
                    onFailure(call, new IOException("No domain list: " + httpResponse.code()));
                    return;
                }

                // The existing suggestions are replaced, not merged, and all parsed rows are
                // inserted in one transaction.
                StorageHandler.getInstance().getDaoSession().getDomainSuggestionDao().deleteAll();
                // copyOf trims the array to the parsed rows. For example, 10 rows with 8 good
                // gives 8 inserts and no null slots.
                StorageHandler.getInstance().getDaoSession().getDomainSuggestionDao().insertInTx(Arrays.copyOf(insertModels, modelIndex));
                dialogProgressbar.dismiss();

                Log.d(TAG, "Total domains: " + StorageHandler.getInstance().getDaoSession().getDomainSuggestionDao().count());

                Utils.showSnackBar("Domain suggestions has been loaded.", Snackbar.LENGTH_SHORT, null);
            }
        });
    }


    /**
     * Returns at most three stored URLs starting with searchString, in ascending Id order. The
     * match uses SQL LIKE, so any % or _ in the input acts as a wildcard. An empty string matches
     * the first three rows. No match gives an empty collection.
     */
    public static Collection<String> getDomainSuggestion(String searchString) {
        final Collection<String> results = new ArrayList<>();
        //  select where url starts with
        List<DomainSuggestion> suggestions = StorageHandler.getInstance().getDaoSession().getDomainSuggestionDao()
                .queryBuilder().where(DomainSuggestionDao.Properties.Url.like(searchString + "%"))
                .orderAsc(DomainSuggestionDao.Properties.Id)
                .limit(3)
                .list();

        for (DomainSuggestion ds : suggestions) {
            results.add(ds.getUrl());
        }
        return results;
    }
}
