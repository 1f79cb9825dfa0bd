/*
 * Builds the address-bar suggestion list for one query and hands it to the callback. Local domain
 * suggestions come first, when enabled and the query has no space. If remote suggestions are
 * enabled, an HTTP request is queued on the shared OkHttp client, and its results are appended to
 * the same list before the callback runs on the main thread. All the work starts in the
 * constructor, and any running suggestion request is canceled before the new one is sent.
 */
package nu.draranor.inbrowser.lib.async;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;

import nu.draranor.inbrowser.lib.handler.DomainSuggestionHandler;
import nu.draranor.inbrowser.lib.handler.OkHttpHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.PropertiesHandler;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.SuggestionsCallback;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;

public class SuggestionsAsyncTask {

    /**
     * Shared by the constructor and the network callback; the callback always receives this same
     * list, with domain entries first and remote entries after them.
     */
    private LinkedList<String> results = new LinkedList<String>();
    private SuggestionsCallback<Collection<String>> resultCallback;
    private String SUGGESTION_BASE_URL;
    /**
     * Put on every suggestion request, so that running ones from an earlier query can be found and
     * canceled.
     */
    private String suggestionCallTag = "ibsuggestion";

    public SuggestionsAsyncTask(String query, SuggestionsCallback<Collection<String>> resultCallback) {
        this.resultCallback = resultCallback;
        // A null or empty query returns before anything is collected, so the callback is never
        // invoked.
        if(Strings.isNullOrEmpty(query)) return;
        results.clear();

        if(PreferencesHandler.getInstance().getprefDomainAutocomplete() && !query.contains(" ")) {
            results.addAll((ArrayList<String>) DomainSuggestionHandler.getDomainSuggestion(query));
        }

        if(PreferencesHandler.getInstance().getprefGoogleAutocomplete()) {

            SUGGESTION_BASE_URL = PropertiesHandler.getProperty("ib.suggestions.endpoint");
            String customUserLocale = PreferencesHandler.getInstance().getCustomUserLocale();
            // The configured endpoint is expected to carry "hl=en"; with a locale of "de" it
            // becomes "hl=de", and "&gl=de" is added at the end.
            SUGGESTION_BASE_URL = SUGGESTION_BASE_URL.replace("hl=en", "hl=" + customUserLocale);
            SUGGESTION_BASE_URL = SUGGESTION_BASE_URL + "&gl=" + customUserLocale;

            try {
                final OkHttpClient client = OkHttpHandler.getInstance();
                // These limits are set on the dispatcher of the client from OkHttpHandler, so they
                // apply to every call made through it, not just to suggestions.
                client.dispatcher().setMaxRequests(1);
                client.dispatcher().setMaxRequestsPerHost(1);
                try {
                    // Any exception while scanning, such as a call with no tag, is swallowed so
                    // the new request is still sent.
                    for(Call call : client.dispatcher().runningCalls()) {
                        if(call.request().tag().equals(suggestionCallTag)) call.cancel();
                    }
                } catch(Exception ex) { }
                // The endpoint is used as a format string whose placeholder receives the encoded
                // query, so "new york" is inserted as "new+york".
                String requestString = String.format(SUGGESTION_BASE_URL, URLEncoder.encode(query, "UTF-8"));
                URL requestUrl = new URL(requestString);
                Request request = new Request.Builder().tag(suggestionCallTag).url(requestUrl).build();
                Callback callback = new Callback() {
                    /**
                     * Offline, timed out or refused: the domain suggestions gathered so far are
                     * still shown. A call canceled for a newer query shows nothing.
                     */
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if(call.isCanceled()) return;
                        // OkHttp runs callbacks on a background thread, so the result is posted to
                        // the main looper before the callback sees it.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                resultCallback.call(results);
                            }
                        });
                    }

                    @Override
                    public void onResponse(Call call, final Response response) throws IOException {
                        if(response == null) return;
                        if(response.code() == 200) {
                            String responeString = response.body().string();
                            JSONArray jsonArray = null;
                            try { jsonArray = new JSONArray(responeString); } catch (JSONException e) { e.printStackTrace(); }
                            // A body that is not a JSON array, or has nothing at index 1, ends
                            // here without calling back; the suggestion strings are read from the
                            // second element.
                            if(jsonArray == null || jsonArray.isNull(1)) return;
                            try { jsonArray = jsonArray.getJSONArray(1); } catch (JSONException e) { e.printStackTrace(); }
                            for(int i=0;i<jsonArray.length();i++) {
                                String value = null;
                                try { value = jsonArray.getString(i); } catch (JSONException e) { e.printStackTrace(); }
                                results.add(value);
                            }
                            final Handler mainHandler = new Handler(Looper.getMainLooper());
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    resultCallback.call(results);
                                }
                            });
                        } else {
                            // The unread body is closed here, and a non-200 status then takes the
                            // failure path, so domain suggestions still show.
                            response.close();
                            onFailure(call, new IOException("Suggestions answered " + response.code()));
                        }
                    }
                };
                client.newCall(request).enqueue(callback);
            } catch (Exception ex) {
                Log.e(SuggestionsAsyncTask.class.getName(), "Error getting suggestions", ex);
            }
        } else {
            // Without remote suggestions the callback runs at once on the caller's thread, with
            // only domain suggestions or an empty list.
            resultCallback.call(results);
        }
    }
}
