/*
 * Drives the browser's WebViewClient and WebChromeClient callbacks by hand and checks what reaches
 * the activity: the progress bar and tab row, confirmation dialogs for links to other apps, error
 * pages, SSL and HTTP-auth prompts, the fullscreen video overlay and the file chooser. Each test
 * calls start() from the shared base, takes a WebView, then invokes callbacks directly in the
 * order a real page load would produce them. Dialog steps depend on latestDialog() returning the
 * dialog opened by the call just before, so every press has to follow its triggering callback
 * immediately.
 */
package nu.draranor.inbrowser.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.fragment.VideoFragment;
import nu.draranor.inbrowser.lib.handler.TabHistoryDatabaseHandler;
import nu.draranor.inbrowser.lib.model.Tab;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PageTest extends BrowserTestBase {


    /**
     * The client is read from whichever WebView has focus at the moment of the call, so it follows
     * focus changes made earlier in a test.
     */
    private WebViewClient client() {
        return focusedWebView().getWebViewClient();
    }

    /**
     * Goes through the Robolectric shadow of the given WebView, so a callback can be aimed at a
     * chosen tab rather than only the focused one.
     */
    private WebChromeClient chrome(WebView webView) {
        return shadowOf(webView).getWebChromeClient();
    }

    /**
     * A ListView creates its child views only during layout, so the list is laid out before
     * reading a row; without it getChildAt would return null.
     */
    private View row(int position) {
        ListView list = inbrowser.findViewById(R.id.tabsList);
        layout(list);
        return list.getChildAt(position);
    }

    @Test
    public void progressTitleAndFaviconReachTheBarAndTheRow() {
        // The preference is written before start() so that it is read while the activity starts.
        prefs().edit().putBoolean("prefBackground", true).commit();
        start();
        WebView home = focusedWebView();
        Tab second = openTab("https://example.com/");
        ProgressBar progress = inbrowser.findViewById(R.id.progressBar);

        // Progress of 50 from the second tab moves the bar and makes it visible, while 80 from the
        // home tab must leave the bar at 50.
        chrome(second.getWebView()).onProgressChanged(second.getWebView(), 50);
        assertEquals(50, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        chrome(home).onProgressChanged(home, 80);
        assertEquals(50, progress.getProgress());

        // The row view is kept across the next calls, so the spinner and title checks prove the
        // same row updates in place.
        View row = row(1);
        client().onPageStarted(second.getWebView(), "https://example.com/", null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tab_spinner).getVisibility());
        assertEquals(inbrowser.getString(R.string.waiting_for_short), ((TextView) row.findViewById(R.id.tab_title)).getText().toString());
        chrome(second.getWebView()).onReceivedTitle(second.getWebView(), "Example Domain");
        assertEquals("Example Domain", ((TextView) row.findViewById(R.id.tab_title)).getText().toString());
        client().onPageFinished(second.getWebView(), "https://example.com/");
        // After the page finishes, the row is fetched again, its spinner is hidden and the
        // progress bar is gone.
        assertEquals(View.GONE, row(1).findViewById(R.id.tab_spinner).getVisibility());
        assertEquals(View.GONE, progress.getVisibility());
        // Finishing the load also records the page, so the URL is the first entry read back from
        // the tab history database.
        assertEquals("https://example.com/", new TabHistoryDatabaseHandler(inbrowser).getHistory().get(0).getUrl());
    }

    /**
     * Accepts the latest confirmation dialog and returns the Intent the activity then started;
     * Robolectric returns null when nothing was started.
     */
    private Intent confirmAndStart() {
        press(latestDialog(), DialogAction.POSITIVE);
        return shadowOf(inbrowser).getNextStartedActivity();
    }

    @Test
    public void linksToOtherAppsAndErrors() {
        start();
        WebView webView = focusedWebView();

        // A mailto link is taken over by the browser (true), and after confirmation the Intent
        // carries the address both as data and as the EXTRA_EMAIL array.
        assertTrue(client().shouldOverrideUrlLoading(webView, "mailto:someone@example.com"));
        Intent mail = confirmAndStart();
        assertEquals("mailto:someone@example.com", mail.getData().toString());
        assertArrayEquals(new String[]{"mailto:someone@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

        client().shouldOverrideUrlLoading(webView, "callto:123");
        assertEquals("tel:123", confirmAndStart().getData().toString());
        client().shouldOverrideUrlLoading(webView, "default://example.org/page");
        assertEquals("http://example.org/page", confirmAndStart().getData().toString());
        // An https link also returns true, but it is loaded into the same WebView instead of
        // leaving the browser.
        assertTrue(client().shouldOverrideUrlLoading(webView, "https://example.org/next"));
        assertEquals("https://example.org/next", lastLoaded(webView));

        // Registering an app for the market scheme lets the link resolve to an activity; two
        // dialogs follow, the start_activity one and then the confirmation accepted by
        // confirmAndStart.
        IntentFilter store = new IntentFilter(Intent.ACTION_VIEW);
        store.addDataScheme("market");
        installApp(store);
        client().shouldOverrideUrlLoading(webView, "market://details?id=org.example");
        assertEquals(inbrowser.getString(R.string.start_activity), latestDialog().getTitleView().getText().toString());
        press(latestDialog(), DialogAction.POSITIVE);
        assertEquals("market://details?id=org.example", confirmAndStart().getData().toString());

        // With no app for the scheme, idle() lets the snackbar be posted before its text is read.
        client().shouldOverrideUrlLoading(webView, "nothing://here");
        idle();
        assertEquals(inbrowser.getString(R.string.unable_to_open_activity), snackbarText());

        // Mapping the mp4 extension to a video type makes the link open a VideoFragment in
        // content_frame instead of loading in the WebView.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp4", "video/mp4");
        client().shouldOverrideUrlLoading(webView, "https://example.com/clip.mp4");
        idle();
        assertTrue(inbrowser.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof VideoFragment);

        // A host-lookup failure on the home URL loads the bundled no_connection page; on any other
        // URL the error page gets the error code and the failing URL percent-encoded, so "&"
        // becomes %26 and "#" becomes %23.
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", Inbrowser.HOME_URL_BASE + "?q=a");
        assertEquals("file:///android_asset/no_connection.html", lastLoaded(webView));
        client().onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "lookup", "https://example.com/?a=1&b=2#top");
        assertEquals("https://error-page.example/error.jsp?id=-2&url=https%3A%2F%2Fexample.com%2F%3Fa%3D1%26b%3D2%23top", lastLoaded(webView));
        client().onPageStarted(webView, "file:///sdcard/a.html?b=1", null);
        assertEquals("https://error-page.example/error.jsp?id=-55&url=file%3A%2F%2F%2Fsdcard%2Fa.html%3Fb%3D1", lastLoaded(webView));
    }

    /**
     * Records, in call order, which of proceed and cancel the browser chose, so both answers can
     * be checked on one handler.
     */
    private static class Answers extends SslErrorHandler {
        final List<String> calls = new ArrayList<>();

        @Override
        public void proceed() {
            calls.add("proceed");
        }

        @Override
        public void cancel() {
            calls.add("cancel");
        }
    }

    @Test
    public void sslErrorsAskAndHttpAuthHandsOverTheCredentials() {
        // prefHttpserrors is set before start() so that the SSL callbacks below open a dialog.
        prefs().edit().putBoolean("prefHttpserrors", true).commit();
        start();
        WebView webView = focusedWebView();
        Answers answers = new Answers();
        SslError error = new SslError(SslError.SSL_EXPIRED, (android.net.http.SslCertificate) null, "https://example.com/");
        // The same handler and error are reported twice: accepting the first dialog must call
        // proceed, declining the second must call cancel.
        client().onReceivedSslError(webView, answers, error);
        press(latestDialog(), DialogAction.POSITIVE);
        client().onReceivedSslError(webView, answers, error);
        press(latestDialog(), DialogAction.NEGATIVE);
        assertEquals(List.of("proceed", "cancel"), answers.calls);

        final List<String> credentials = new ArrayList<>();
        // Stores "username:password" on proceed and "cancel" on cancel, so the list shows exactly
        // what the auth dialog handed over.
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String username, String password) {
                credentials.add(username + ":" + password);
            }

            @Override
            public void cancel() {
                credentials.add("cancel");
            }
        };
        client().onReceivedHttpAuthRequest(webView, handler, "example.com", "members");
        // The username and password fields live in the dialog's custom view and are filled before
        // pressing positive.
        MaterialDialog auth = latestDialog();
        ((EditText) auth.getCustomView().findViewById(R.id.username_edit)).setText("alice");
        ((EditText) auth.getCustomView().findViewById(R.id.password_edit)).setText("secret");
        press(auth, DialogAction.POSITIVE);
        // A second request dismissed with the negative button must reach cancel, giving the two
        // entries checked below.
        client().onReceivedHttpAuthRequest(webView, handler, "example.com", "members");
        press(latestDialog(), DialogAction.NEGATIVE);
        assertEquals(List.of("alice:secret", "cancel"), credentials);
    }

    @Test
    public void fullscreenVideoCoversTheWindowUntilBack() {
        start();
        WebView webView = focusedWebView();
        View video = new View(inbrowser);
        // A one-element array is used because the lambda may only capture effectively final
        // locals.
        final boolean[] hidden = {false};
        // Showing the custom view must attach it straight to the window's decor view at full
        // height.
        chrome(webView).onShowCustomView(video, () -> hidden[0] = true);
        ViewGroup decor = (ViewGroup) inbrowser.getWindow().getDecorView();
        assertSame(decor, video.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.getLayoutParams().height);

        // Back must detach the video and run the hide callback, without finishing the activity or
        // changing the focused WebView.
        inbrowser.onBackPressed();
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertTrue(!inbrowser.isFinishing());
        assertSame(webView, focusedWebView());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        start();
        WebView webView = focusedWebView();
        final List<Object> received = new ArrayList<>();
        // Records the first picked Uri, or "none" when the page is handed null.
        ValueCallback<Uri[]> callback = value -> received.add(value == null ? "none" : value[0]);
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };

        chrome(webView).onShowFileChooser(webView, callback, params);
        // The started activity is a chooser whose wrapped Intent carries the accept type, and its
        // request code must be 2048.
        ShadowActivity.IntentForResult chooser = shadowOf(inbrowser).getNextStartedActivityForResult();
        assertEquals(2048, chooser.requestCode);
        assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        Uri picked = Uri.parse("content://org.example.files/1");
        // Returning RESULT_OK with a data Uri must pass that Uri to the callback.
        shadowOf(inbrowser).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        chrome(webView).onShowFileChooser(webView, callback, params);
        // A cancelled second chooser with no data must pass null, which the callback records as
        // "none".
        shadowOf(inbrowser).receiveResult(shadowOf(inbrowser).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(picked, "none"), received);
    }
}
