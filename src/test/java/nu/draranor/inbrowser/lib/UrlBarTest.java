/*
 * Tests the URL field: typed text becomes an address load or a search URL built from preferences,
 * the query is shown again on result pages, suggestions merge the local domain table with the
 * remote service, and the engine icon opens a picker. enter() focuses the field, sets the text,
 * fires IME_ACTION_GO and idles so posted work runs. pageLoads() sends onPageStarted and
 * onPageFinished for one URL, as a finished load would.
 */
package nu.draranor.inbrowser.lib;

import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.ListView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.handler.PropertiesHandler;
import nu.draranor.inbrowser.lib.handler.SearchEngineHandler;
import nu.draranor.inbrowser.lib.handler.StorageHandler;
import nu.draranor.inbrowser.lib.model.DomainSuggestion;
import nu.draranor.inbrowser.lib.widget.UrlInputField;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class UrlBarTest extends BrowserTestBase {

    private UrlInputField field() {
        return inbrowser.findViewById(R.id.urltext);
    }

    private void enter(String text) {
        field().requestFocus();
        field().setText(text);
        field().onEditorAction(EditorInfo.IME_ACTION_GO);
        idle();
    }

    private void pageLoads(String url) {
        WebView webView = focusedWebView();
        webView.getWebViewClient().onPageStarted(webView, url, null);
        webView.getWebViewClient().onPageFinished(webView, url);
        idle();
    }

    @Test
    public void typedAddressLoadsAndTypedWordsSearch() {
        // JavaScript off and safe search on must appear as js=0 and safesearch=1 in the search
        // URL.
        prefs().edit().putBoolean("prefJS", false).putBoolean("prefSafesearch", true).commit();
        start();

        enter("example.org");
        assertEquals("http://example.org", lastLoaded(focusedWebView()));

        enter("cats and dogs");
        // Worked example: "cats and dogs" becomes q=cats%20and%20dogs with engine=default, js=0,
        // gl=US and safesearch=1 after HOME_URL_BASE.
        String search = Inbrowser.HOME_URL_BASE + "?engine=default&js=0&q=cats%20and%20dogs&gl=US&safesearch=1";
        assertEquals(search, lastLoaded(focusedWebView()));
        WebView webView = focusedWebView();
        // When the search page starts, the field shows the query words instead of the URL.
        webView.getWebViewClient().onPageStarted(webView, search, null);
        assertEquals("cats and dogs", field().getText().toString());

        // GO on an empty field loads nothing new, so the last load is still the search.
        field().requestFocus();
        field().setText("");
        field().onEditorAction(EditorInfo.IME_ACTION_GO);
        assertEquals(search, lastLoaded(focusedWebView()));

        // The field must not have focus, or the loaded page's URL would not be written into it.
        field().clearFocus();
        webView.loadUrl("https://example.org/a?b=1");
        pageLoads("https://example.org/a?b=1");
        assertEquals("https://example.org/a?b=1", field().getText().toString());
        // The cursor is set back to position 0 and at least three color spans are applied over the
        // URL text.
        assertEquals(0, field().getSelectionEnd());
        assertTrue(field().getText().getSpans(0, field().length(), ForegroundColorSpan.class).length >= 3);
    }

    @Test
    public void suggestionsFromDomainTableAndService() throws Exception {
        prefs().edit().putBoolean("prefDomainSuggestions", true).putBoolean("prefGoogleAutocomplete", true).commit();
        start();
        // Waits until the suggestions endpoint property points at the test server, so the service
        // request reaches it.
        waitFor(() -> PropertiesHandler.getProperty("ib.suggestions.endpoint").startsWith(server.getBaseUrl()));
        // Three domain rows with order values 1 to 3; "other.com" does not start with "exa" and
        // must not be listed.
        StorageHandler.getInstance().getDaoSession().getDomainSuggestionDao().insertInTx(
                new DomainSuggestion("example.com", null, "#000000", 1), new DomainSuggestion("example.org", null, "#000000", 2),
                new DomainSuggestion("other.com", null, "#000000", 3));

        field().requestFocus();
        field().setText("exa");
        ListView list = inbrowser.findViewById(R.id.suggestionsList);
        // More than two entries means the service answer has arrived after the two local matches.
        waitFor(() -> list.getAdapter().getCount() > 2);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add((String) list.getAdapter().getItem(i));
        }
        // Domain matches come first in their stored order, then the three phrases from the
        // service.
        assertEquals(List.of("example.com", "example.org", "example", "exam results", "examples of sentences"), shown);
        assertEquals(View.VISIBLE, inbrowser.findViewById(R.id.suggestionsContainer).getVisibility());
        // Shortening the input to "ex" hides the container, and typing "exa" again shows it.
        field().setText("ex");
        waitFor(() -> inbrowser.findViewById(R.id.suggestionsContainer).getVisibility() == View.GONE);
        field().setText("exa");
        waitFor(() -> inbrowser.findViewById(R.id.suggestionsContainer).getVisibility() == View.VISIBLE);

        View row = list.getAdapter().getView(1, null, list);
        // The add button copies the suggestion into the field with a trailing space and puts the
        // cursor at the end, ready for more typing.
        row.findViewById(R.id.addsuggestionbutton).performClick();
        assertEquals("example.org ", field().getText().toString());
        assertEquals(field().length(), field().getSelectionEnd());

        // Clicking the text of the service suggestion "example" searches for it, so the load has
        // q=example.
        list.getAdapter().getView(2, null, list).findViewById(R.id.searchtext).performClick();
        idle();
        assertTrue(lastLoaded(focusedWebView()).contains("q=example&"));

    }

    @Test
    public void engineIconListsEnginesAndPickingOneIsUsed() {
        start();
        enter("cats");
        WebView webView = focusedWebView();
        webView.getWebViewClient().onPageStarted(webView, lastLoaded(webView), null);
        field().clearFocus();
        idle();
        // After a search page has started and the field lost focus, the right-hand compound
        // drawable shows an engine icon.
        assertNotNull(field().getCompoundDrawables()[2]);

        // The touch lands one pixel inside the right edge, on the icon; both DOWN and UP are
        // needed for the tap to register.
        int x = field().getWidth() - 1;
        field().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 5, 0));
        field().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 5, 0));
        MaterialDialog dialog = latestDialog();
        // The dialog lists every search engine; picking index 2 stores its key in prefSearchengine
        // and puts the same icon instance in the field.
        assertEquals(Inbrowser.getSearchEngines().size(), dialog.getRecyclerView().getAdapter().getItemCount());
        clickRecyclerItem(dialog.getRecyclerView(), 2);

        assertEquals("bing", prefs().getString("prefSearchengine", ""));
        assertSame(Inbrowser.getSearchEngines().get(2).getIcon(), field().getCompoundDrawables()[2]);
        enter("dogs");
        // The next search uses the chosen engine's key, and the icon stays the same after that
        // page loads.
        assertTrue(lastLoaded(focusedWebView()).contains("engine=bing&"));
        pageLoads(lastLoaded(focusedWebView()));
        assertSame(Inbrowser.getSearchEngines().get(2).getIcon(), field().getCompoundDrawables()[2]);
        // The icon lookup by URL must return the exact Drawable of the engine at index 3 for this
        // result-page URL.
        assertSame(Inbrowser.getSearchEngines().get(3).getIcon(), SearchEngineHandler.getSearchEngineIconBasedOnUrl("https://search.yahoo.com/search?p=dogs"));
    }
}
