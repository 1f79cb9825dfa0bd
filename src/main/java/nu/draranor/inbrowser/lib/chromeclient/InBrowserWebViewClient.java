/*
 * Handles navigation and loading events for one browser tab. It decides which URLs go to other
 * apps and loads the rest itself with extra headers. It answers SSL, network and HTTP auth
 * failures with dialogs or error pages. Page start and finish update the Tab model, the
 * page-changed callback and the top bar, but the top bar only when the view is the one it
 * currently shows. A finished page may also be recorded in history under the tab's UUID, and
 * dispose removes that record, so it belongs after the tab's last page event.
 */
package nu.draranor.inbrowser.lib.chromeclient;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.MimeTypeMap;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.UUID;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.controller.TopbarController;
import nu.draranor.inbrowser.lib.fragment.OrbotFragment;
import nu.draranor.inbrowser.lib.handler.DownloadHandler;
import nu.draranor.inbrowser.lib.handler.PreferencesHandler;
import nu.draranor.inbrowser.lib.handler.TabHistoryDatabaseHandler;
import nu.draranor.inbrowser.lib.model.Tab;
import nu.draranor.inbrowser.lib.model.TabData;
import nu.draranor.inbrowser.lib.widget.InbrowserWebview;
import nu.draranor.inbrowser.util.BrowserVersion;
import nu.draranor.inbrowser.util.Callback;
import nu.draranor.inbrowser.util.FragmentUtils;
import nu.draranor.inbrowser.util.Strings;
import nu.draranor.inbrowser.util.Tor;
import nu.draranor.inbrowser.util.UrlUtils;
import nu.draranor.inbrowser.util.Utils;

/**
 * WebViewClient for broser instance
 *
 */
public class InBrowserWebViewClient extends WebViewClient {
    private static final String TAG = "InBrowserWebViewClient";

    /**
     * Shared platform singleton, used to map a URL's file extension to a MIME type before any
     * scheme checks run.
     */
    private MimeTypeMap mMimeTypeMap;
    private DownloadHandler downloadhandler;
    private TabHistoryDatabaseHandler historyHandler;
    private Tab tab;
    private Inbrowser inbrowser;
    /**
     * Captured once in the constructor; history updates and dispose both key on this value rather
     * than asking the tab again.
     */
    private UUID tabId;
    private TopbarController topbarController;
    private Callback<TabData> onPageChangedCallback;

    public InBrowserWebViewClient(Tab tab, Inbrowser inbrowser, TopbarController topbarController, TabHistoryDatabaseHandler historyHandler, Callback<TabData> onPageChangedCallback) {
        super();
        mMimeTypeMap = MimeTypeMap.getSingleton();
        this.tab = tab;
        this.inbrowser = inbrowser;
        this.topbarController = topbarController;
        this.historyHandler = historyHandler;
        this.onPageChangedCallback = onPageChangedCallback;
        tabId = tab.getTabId();
        // Receives links whose extension maps to a video MIME type instead of the WebView loading
        // them.
        downloadhandler = new DownloadHandler(inbrowser);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // A null or empty URL is swallowed, because returning true means nothing gets loaded.
        if (Strings.isNullOrEmpty(url)){
            return true;
        }

        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(url);

        String mimetype = mMimeTypeMap.getMimeTypeFromExtension(fileExtension);

        if (!Strings.isNullOrEmpty(mimetype) && (mimetype.startsWith("video"))) {
            downloadhandler.contentHandler(url, mimetype);
            return true;
        }

        if (url.startsWith("default://")) {
            String url2 = "http://" + url.substring("default://".length());

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url2));

            inbrowser.confirmedStartActivity(intent, inbrowser.getResources().getString(R.string.no_browser));
            return true;
        }

        if (url.startsWith("mailto:")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setType("message/rfc822");
            // Mail to this one address gets a subject made of the app name plus " Advertisement".
            if (url.startsWith("mailto:ads@publisher.example")) {
                String subject = inbrowser.getResources().getString(R.string.app_name);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject + " Advertisement");
            }
            // The whole mailto URL, scheme included, is passed as the recipient.
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url});

            intent.setData(Uri.parse(url));

            inbrowser.confirmedStartActivity(intent, inbrowser.getResources().getString(R.string.no_email_app));
            return true;
        }

        if (url.startsWith("tel:") || url.startsWith("callto:")) {
            String url_mod = url;
            if (url.startsWith("callto:")) {
                // "callto:123" becomes "tel:123"; replace acts on every occurrence in the string.
                url_mod = url.replace("callto:", "tel:");
            }

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url_mod));
            inbrowser.confirmedStartActivity(intent, inbrowser.getResources().getString(R.string.no_email_app));
            return true;
        }

        //If aboout: blank then do not do anything
        if (url.contains("about:")) {
            // Because this uses contains, any URL with "about:" anywhere in it is dropped here,
            // not only URLs whose scheme is about.
            return true;
        }

        //Intercept url that is not valid/known to external app if exist
        if (!URLUtil.isValidUrl(url) && !url.startsWith("data:")) {
            // Reached for schemes that URLUtil does not accept; data: is excluded here so it falls
            // through to the base class below.
            final Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);

            Log.d(TAG, "uri: " + uri);

            // Stays null when resolveActivity finds no handler, because the chained field access
            // then throws and is caught below; null selects the snackbar branch.
            String activityPackage = null;
            String url_output = url; //fallback if beautify fails
            try {
                // check if there is an appropriate app to
                // handle action
                activityPackage = inbrowser.getApplicationContext().getPackageManager()
                        .resolveActivity(intent,
                                PackageManager.MATCH_DEFAULT_ONLY).activityInfo.packageName;

                // make url readable
                try {
                    // Decoding turns percent escapes into readable text for the dialog, and the
                    // result is then cut to 100 characters.
                    url_output = URLDecoder.decode(url, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    url_output = url;
                }
                url_output = Utils.abbreviateString(url_output, 100);
            } catch (Exception e) {
                //NULL-POINTER ON ACTIVITYINFO.PACKAGENAME
                url_output = null;
            } //uri und intent wurden nicht erkannt

            if (activityPackage == null) {
                // -1: short snackbar duration
                Utils.showSnackBar(inbrowser.getResources().getString(R.string.unable_to_open_activity), -1, null);
            } else {
                // The intent starts only after the user confirms, in a dialog that names the
                // target package and shows the readable URL.
                new MaterialDialog.Builder(inbrowser).title(inbrowser.getString(R.string.start_activity)).content(inbrowser.getString(R.string.start_activity_desc, activityPackage, url_output)).positiveText(R.string.yes).negativeText(R.string.no)
                        .callback(new MaterialDialog.ButtonCallback() {
                            @Override
                            public void onPositive(MaterialDialog dialog) {
                                inbrowser.confirmedStartActivity(intent, inbrowser.getResources().getString(R.string.unable_to_open_activity));
                            }
                        })
                        .show();
            }
            return true;
        }

        if (url.startsWith("data:")) {
            return super.shouldOverrideUrlLoading(view, url);
        }

        //Load URL; it is consumed, so the WebView does not load it a second time
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            // loadUrl with a header map exists only from API 8, so older devices load the URL
            // without the generated headers.
            view.loadUrl(url, Utils.generateHeaders());
        } else {
            view.loadUrl(url);
        }

        return true;
    }

    @Override
    public void onScaleChanged(WebView web, float oldscale, float newscale) {
        // Redraws after a zoom change only while the view is on screen, so hidden tabs skip the
        // work.
        if (web.isShown()) {
            web.invalidate();
        }
    }

    @Override
    @SuppressLint("NewApi")
    public void onReceivedSslError(final WebView view, final SslErrorHandler errorHandler, SslError error) {
        Log.d(TAG, "SSL Error: " + error);
        // Set before any decision, so the HTTPS error indicator shows even if the load is then
        // cancelled.
        topbarController.setHttpsError(true);

        // The dialog is shown only when the preference is on and the API is above ECLAIR_MR1. Otherwise the
        // base class handles it, and by default it cancels the load.
        if (PreferencesHandler.getInstance().getPrefHttpserrors() && Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {

            String description = null;
            // Four known primary errors map to localized descriptions.
            switch (error.getPrimaryError()) {
                case SslError.SSL_EXPIRED:
                    description = inbrowser.getText(R.string.ssl_error_1).toString();
                    break;
                case SslError.SSL_IDMISMATCH:
                    description = inbrowser.getText(R.string.ssl_error_2).toString();
                    break;
                case SslError.SSL_DATE_INVALID:
                    description = inbrowser.getText(R.string.ssl_error_4).toString();
                    break;
                case SslError.SSL_INVALID:
                    description = inbrowser.getText(R.string.ssl_error_5).toString();
                    break;
                default:
                    // Other errors are shown with the raw error text
                    description = error.toString();
                    break;
            }

            // The dialog shows the readable description next to the raw error text. Yes lets the
            // load proceed over the bad certificate; No cancels it and resets the top bar as if
            // the page had finished.
            new MaterialDialog.Builder(inbrowser).title(inbrowser.getString(R.string.ssl_error_header)).content(inbrowser.getString(R.string.ssl_error_text, description, error.toString())).positiveText(R.string.yes).negativeText(R.string.no)
                    .callback(new MaterialDialog.ButtonCallback() {
                        @Override
                        public void onPositive(MaterialDialog dialog) {
                            topbarController.setHttpsError(true);
                            errorHandler.proceed();
                        }

                        @Override
                        public void onNegative(MaterialDialog dialog) {
                            topbarController.onPageFinished();
                            errorHandler.cancel();
                        }
                    })
                    .show();

        } else {
            super.onReceivedSslError(view, errorHandler, error);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        //Jump to site not found page

        Log.d(TAG, "Browser Error: " + errorCode + " - " + description);

        // if there is an error on establishing a connection
        if ((errorCode == ERROR_REDIRECT_LOOP || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_TIMEOUT || errorCode == ERROR_BAD_URL || errorCode == ERROR_UNSUPPORTED_SCHEME || errorCode == ERROR_FILE_NOT_FOUND) && !Strings.isNullOrEmpty(failingUrl)) {

            // Home and search domains get the bundled offline page. Everything else goes to the
            // remote error page over HTTPS, with the code and the encoded failing URL appended.
            if (UrlUtils.findDomainInList(failingUrl, Inbrowser.HOME_DOMAINS) || UrlUtils.findDomainInList(failingUrl, Inbrowser.SEARCH_DOMAINS)) {
                // Home and search domains get the bundled offline page instead of the remote error
                // page.
                view.loadUrl("file:///android_asset/no_connection.html");
            } else {
                String errorPageUrl = "https://error-page.example/error.jsp?id=" + errorCode + "&url=" + Uri.encode(failingUrl);
                view.loadUrl(errorPageUrl);
            }
        }

        // While Orbot is running, proxy authentication or SSL handshake failures open the Orbot
        // fragment in the current language.
        if ((errorCode == ERROR_PROXY_AUTHENTICATION || errorCode == ERROR_FAILED_SSL_HANDSHAKE) && Tor.isOrbotRunning()) {
            FragmentUtils.showFragment("InBrowserFragment", OrbotFragment.newInstance(Inbrowser.getCurrentLanguage(), true), false, this.inbrowser.getSupportFragmentManager(), R.anim.scale_and_fade_in, R.anim.scale_and_fade_out, inbrowser.getApplicationContext());
        }

        if (errorCode == 401) {
            Log.d(TAG, "Got 401");
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(final WebView view, final HttpAuthHandler handler, String host, String realm) {
        //Show Http Authentication Dialog
        LayoutInflater factory = LayoutInflater.from(inbrowser);
        View httpAuth_view = factory.inflate(R.layout.http_authentication, null);
        final TextView mUsernameView = (TextView) httpAuth_view.findViewById(R.id.username_edit);
        final TextView mPasswordView = (TextView) httpAuth_view.findViewById(R.id.password_edit);
        TextView httpAuthText = (TextView) httpAuth_view.findViewById(R.id.textHttpauth);
        httpAuthText.setText(inbrowser.getString(R.string.http_auth_text, host, realm));

        final MaterialDialog dialog = new MaterialDialog.Builder(inbrowser).title(inbrowser.getString(R.string.http_auth_header)).customView(httpAuth_view, true).positiveText(android.R.string.ok).negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        handler.proceed(mUsernameView.getText().toString(), mPasswordView.getText().toString());
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        handler.cancel();
                        topbarController.onPageFinished();
                    }
                })
                .build();

        dialog.show();
        // Asks for the soft keyboard to show when the dialog gets focus, so the user can type at
        // once.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Local files outside android_asset are replaced by the remote error page. Execution goes
        // on afterwards, so the tab is still marked as loading the blocked URL until the new load
        // starts.
        if (url.startsWith("file://") && !url.contains("android_asset/")) {
            Log.d(TAG, "is protected file:// - stop it! " + url);
            String url2 = "https://error-page.example/error.jsp?id=-55&url=" + Uri.encode(url);
            view.loadUrl(url2);
        }

        // Only the currently displayed WebView drives the top bar; background tabs update just
        // their Tab.
        if (topbarController.isCurrentWebview(view)) {
            topbarController.onPageStarted(url);
        }

        // Until the page's own title and icon arrive, the tab shows the launcher icon and a
        // waiting title, and the callback gets the same values.
        Bitmap launcherIcon = BitmapFactory.decodeResource(view.getResources(), R.mipmap.ic_launcher);

        tab.setFavicon(launcherIcon);
        tab.setTitle(inbrowser.getResources().getString(R.string.waiting_for_short));
        tab.setLoading(true);

        onPageChangedCallback.call(new TabData(inbrowser.getResources().getString(R.string.waiting_for_short), url, launcherIcon));
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Passes a null icon, so the callback gets the page title and URL but no favicon.
        onPageChangedCallback.call(new TabData(view.getTitle(), url, null));

        if (topbarController.isCurrentWebview(view)) {
            topbarController.onPageFinished();
        }

        tab.setLoading(false);

        // Called after setLoading(false), so the tab list shows the finished state.
        this.inbrowser.updateTablist();

        ((InbrowserWebview) view).scaleBrowser(url);

        // History is written only in the POCKETBROWSER version or when the background preference
        // is on, and never for the home base URL or about:blank.
        if ((this.inbrowser.browserVersion == BrowserVersion.Version.POCKETBROWSER || PreferencesHandler.getInstance().getprefBackground())
                && !url.equals(Inbrowser.HOME_URL_BASE) && !url.equals("about:blank")) {

            historyHandler.updateItem(tabId, url, view.getTitle());

        }
    }

    /**
     * Removes the history entry recorded under this tab's id.
     */
    public void dispose() {
        historyHandler.removeItem(tabId);
    }
}
