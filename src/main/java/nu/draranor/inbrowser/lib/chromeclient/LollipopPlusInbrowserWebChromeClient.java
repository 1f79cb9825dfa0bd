/*
 * Handles fullscreen video and the file chooser on API 21 and up. onShowCustomView saves the
 * window's UI visibility and orientation, lays the video view over the decor view on black, and
 * turns on immersive fullscreen flags. onHideCustomView removes that view, restores the saved
 * visibility and tells the WebView's callback. Inbrowser.videoPlaying follows these two calls.
 */
package nu.draranor.inbrowser.lib.chromeclient;

import android.annotation.TargetApi;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import nu.draranor.inbrowser.lib.Inbrowser;

public class LollipopPlusInbrowserWebChromeClient extends EclairPlusInbrowserWebChromeClient {
    /**
     * Flags saved before going fullscreen; onHideCustomView puts them back.
     */
    private int mOriginalSystemUiVisibility;
    private int mOriginalOrientation;

    public LollipopPlusInbrowserWebChromeClient(Inbrowser mainActivity, WebView webView) {
        super(mainActivity, webView);
    }

    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        // If a custom view is already showing, the call hides it and ignores the new view.
        if (mCustomView != null) {
            onHideCustomView();
            return;
        }

        mCustomView = view;
        mOriginalSystemUiVisibility = this.mainActivity.getWindow()
                .getDecorView()
                .getSystemUiVisibility();
        mOriginalOrientation = this.mainActivity.getRequestedOrientation();

        mCustomViewCallback = callback;

        // The decor view is cast to FrameLayout so the video can fill it with MATCH_PARENT in both
        // directions.
        FrameLayout decor = (FrameLayout) this.mainActivity.getWindow().getDecorView();
        decor.addView(mCustomView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        decor.setBackgroundColor(Color.BLACK);
        mCustomView.setBackgroundColor(Color.BLACK);

        // Hides the status and navigation bars and lays content out under them; in sticky
        // immersive mode a swipe shows the bars only briefly.
        int UI_VISIBILITY = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        this.mainActivity.getWindow().getDecorView().setSystemUiVisibility(UI_VISIBILITY);
        Inbrowser.videoPlaying = true;
    }

    @Override
    public void onHideCustomView() {
        ((FrameLayout) this.mainActivity.getWindow().getDecorView()).removeView(mCustomView);
        // Cleared so that a later onShowCustomView takes the fresh-show path instead of hiding.
        mCustomView = null;
        this.mainActivity.getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
        // The callback is told once and then dropped, so a repeated hide does not notify it again.
        if (mCustomViewCallback != null) {
            mCustomViewCallback.onCustomViewHidden();
            mCustomViewCallback = null;
        }
        Inbrowser.videoPlaying = false;
    }

    @Override
    public boolean onBackPressed() {
        return super.onBackPressed();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                     FileChooserParams fileChooserParams) {
        // Only the first accepted MIME type is passed on. Returning true means this client has
        // taken on the file path callback.
        openFileInput(null, filePathCallback, fileChooserParams.getAcceptTypes()[0]);
        return true;
    }
}
