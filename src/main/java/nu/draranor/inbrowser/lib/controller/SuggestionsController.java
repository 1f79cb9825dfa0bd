/*
 * Keeps a dropdown of search suggestions under the url bar in step with what the user types.
 * sendSuggestion runs on text changes. When the input is longer than two characters, the url bar
 * is focused, the text is new, and fetching is allowed through canSuggestionsStartAsyncTasks, it
 * builds a SuggestionsAsyncTask whose callback feeds updateResult. updateResult copies the results
 * without duplicates into the list the adapter shows and reveals the panel, or hides the panel if
 * nothing came back or focus was lost. Picking a suggestion writes it into the url bar through
 * setTextWithoutTriggerSuggestions.
 */
package nu.draranor.inbrowser.lib.controller;

import android.animation.LayoutTransition;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.adapter.SuggestionAdapter;
import nu.draranor.inbrowser.lib.async.SuggestionsAsyncTask;
import nu.draranor.inbrowser.lib.widget.SuggestionView;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.SuggestionsCallback;

public class SuggestionsController {
    private LinearLayout suggestionView;
    private SuggestionView keywordSuggestionView;
    private SuggestionsAsyncTask suggestionsAsyncTask;
    private TopbarController topbarController;
    /**
     * The adapter is given this same list instance, so it is cleared and refilled in place, never
     * reassigned; notifyDataSetChanged then redraws it.
     */
    private List<String> currentResults;
    private Context context;
    private RelativeLayout webviewholder;
    private ArrayAdapter arrayAdapter;

    public boolean isSuggestionsShowing = false;
    /**
     * Starts true, so nothing is fetched until canSuggestionsStartAsyncTasks(true) is called.
     */
    public boolean isAsyncTaskCanceled = true;
    //needed for not fetching search suggestions again when the query didn't change
    private String lastQuery = "";
    private boolean suggestionSelected;

    public SuggestionsController(RelativeLayout webviewholder, LinearLayout suggestionView, SuggestionView keywordSuggestionView, TopbarController topbarController, Context context)
    {
        this.webviewholder = webviewholder;
        this.keywordSuggestionView=keywordSuggestionView;
        this.suggestionView=suggestionView;
        this.topbarController = topbarController;
        this.context = context;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            keywordSuggestionView.setLayoutTransition(new LayoutTransition());
        }

        currentResults = new LinkedList<>();

        // The first callback appends a space and keeps the panel marked as showing, so typing can
        // continue after the word. The second puts in the exact suggestion, marks the panel hidden
        // and runs the search.
        arrayAdapter = new SuggestionAdapter(this.keywordSuggestionView.getContext(), R.layout.suggestions_layout, currentResults, new Callback<String>() {
                    @Override
                    public void call(String suggestion) {
                        suggestionSelected = true;
                        isSuggestionsShowing = true;
                        topbarController.setTextWithoutTriggerSuggestions(suggestion + " ");
                    }
                }, new Callback<String>() {
                    @Override
                    public void call(String suggestion) {
                        suggestionSelected = true;
                        isSuggestionsShowing = false;
                        topbarController.setTextWithoutTriggerSuggestions(suggestion);
                        topbarController.search();
                    }
                }
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            keywordSuggestionView.setLayoutTransition(new LayoutTransition());
        }

        keywordSuggestionView.setAdapter(arrayAdapter);
    }

    public void sendSuggestion(String urlText)
    {
        suggestionSelected = false; //Whenever they see changes we still didn't select a suggestion
        isSuggestionsShowing = true; //trace whether a menu is being shown

        // This does not return; the length check further down stops any fetch. lastQuery is
        // forgotten, so typing back to a query shown before fetches it again.
        if (urlText.length() <= 2) //hide suggestions for input of two characters or less
        {
            hideSuggestions();
            lastQuery = "";
        }

        // no need to get suggestions when the url bar isn't focused or for the same query
        if (!topbarController.isUrlbarInFocus() || urlText.equals(lastQuery)) {
            return;
        }

        if (!isAsyncTaskCanceled && urlText.length() > 2) {
            lastQuery = urlText;

            arrayAdapter.notifyDataSetChanged();

            // Results arrive through updateResult, which checks url bar focus again because it may
            // have changed during the fetch.
            suggestionsAsyncTask = new SuggestionsAsyncTask(urlText, new SuggestionsCallback<Collection<String>>() {
                @Override
                public void call(Collection<String> data) {
                    updateResult(data);
                }
            });
        }
    }

    public void updateResult(Collection<String> data) {
        // An empty result or a lost focus also empties the list, so stale entries are not shown
        // the next time the panel opens.
        if (data.isEmpty() || !(topbarController.isUrlbarInFocus())) {
            hideSuggestions();
            currentResults.clear();
            arrayAdapter.notifyDataSetChanged();
            return;
        }

        currentResults.clear();
        suggestionSelected = true;
        isSuggestionsShowing = true;
        // Duplicates are dropped and the order of first occurrence is kept: ["a","b","a"] becomes
        // ["a","b"]. contains scans the linked list, so n results cost O(n²).
        for (String result : data) {
            if (!currentResults.contains(result)) {
                currentResults.add(result);
            }
        }

        // The panel is only shown when it is GONE, so an already visible panel is simply
        // refreshed.
        if (suggestionView.getVisibility() == View.GONE) {
            showSearchSuggestions();
        }

        // Scrolls back to the top so the first of the new results is in view.
        keywordSuggestionView.smoothScrollToPosition(0);

        arrayAdapter.notifyDataSetChanged();
    }

    /**
     * Stores the inverse of value: true allows fetches, false blocks them.
     */
    public void canSuggestionsStartAsyncTasks(boolean value) {
        if (value) {
            this.isAsyncTaskCanceled = false;
        } else {
            this.isAsyncTaskCanceled = true;
        }
    }


    public void showSearchSuggestions() {
        suggestionView.setVisibility(View.VISIBLE);
        keywordSuggestionView.setVisibility(View.VISIBLE);
    }

    public void hideSuggestions()
    {
        suggestionView.setVisibility(View.GONE);
        // Hiding also makes the web view holder visible, while showSearchSuggestions leaves the
        // holder as it is.
        webviewholder.setVisibility(View.VISIBLE);
        suggestionSelected = true;
        isSuggestionsShowing = false;
    }
}
