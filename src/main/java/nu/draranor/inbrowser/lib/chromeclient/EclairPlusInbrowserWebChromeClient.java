/*
 * Handles fullscreen video and file uploads for one tab's WebView. onShowCustomView puts the
 * page's video view into a black holder over the whole window, hides the WebView, sets the
 * fullscreen window flag and forces landscape. onHideCustomView undoes each of these steps and
 * restores the orientation. Back, Home and onPause all lead to onHideCustomView, and mCustomView
 * marks whether a video is showing. openFileInput opens a system content chooser and parks the
 * page's upload callbacks in UploadHandler's static fields until the result arrives.
 */
package nu.draranor.inbrowser.lib.chromeclient;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.handler.UploadHandler;
import nu.draranor.inbrowser.util.DisplaySize;
import nu.draranor.inbrowser.util.Strings;

public class EclairPlusInbrowserWebChromeClient extends PreEclairInbrowserWebChromeClient {

    public EclairPlusInbrowserWebChromeClient(Inbrowser mainActivity, WebView currentTab) {
        super();
        this.mainActivity = mainActivity;
        this.mWebView = currentTab;
        Log.d("IB", "Using EclairPlusInbrowserWebChromeClient");
    }

    /**
     * Video player
     */
    protected View mCustomView;
    /**
     * Set in the constructor; only the two-argument onShowCustomView checks it for null.
     */
    protected Inbrowser mainActivity;
    protected WebChromeClient.CustomViewCallback mCustomViewCallback;
    /**
     * Video player
     */
    private FullscreenHolder mFullscreenContainer;
    private int mOriginalOrientation;
    private WebView mWebView;
    /**
     * True between show and hide; onBackPressed relies on this flag rather than on mCustomView.
     */
    private boolean fullscreen;


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
        if(mainActivity != null) {
            // Forwards with the activity's current requested orientation; the method it calls does
            // not read its orientation argument.
            onShowCustomView(view, mainActivity.getRequestedOrientation(), callback);
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    @Override
    public void onShowCustomView(View view, int requestedOrientation, WebChromeClient.CustomViewCallback callback) {
        // Only one custom view is shown at a time, and a second request is declined by telling its
        // callback the view is already hidden.
        if(mCustomView != null) {
            callback.onCustomViewHidden();
            return;
        }
        // Saved so that onHideCustomView can restore it on Jelly Bean and below.
        this.mOriginalOrientation = mainActivity.getRequestedOrientation();
        FrameLayout decor = (FrameLayout) mainActivity.getWindow().getDecorView();
        this.mFullscreenContainer = new FullscreenHolder(mainActivity);
        // The sides are ordered so the video always gets landscape size. On a 1080x1920 portrait
        // screen, width starts at 1920 and height at 1080. The swap makes them 1080 and 1920, and
        // the params below take 1920 as the width and 1080 as the height. A 1920x1080 screen gives
        // the same 1920x1080.
        int width = DisplaySize.getInstance(mainActivity.getWindowManager()).getHeight();
        int height = DisplaySize.getInstance(mainActivity.getWindowManager()).getWidth();
        if (width > height) {
            width = DisplaySize.getInstance(mainActivity.getWindowManager()).getWidth();
            height = DisplaySize.getInstance(mainActivity.getWindowManager()).getHeight();
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(height, width, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        mFullscreenContainer.addView(view, params);
        // The holder fills the decor view, so it covers the whole window, including the page
        // underneath.
        decor.addView(this.mFullscreenContainer, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mCustomView = view;
        setFullscreen(true);
        // The WebView stays in the layout and only its visibility changes; onHideCustomView makes
        // it visible again.
        this.mWebView.setVisibility(View.INVISIBLE);
        // Kept for onHideCustomView, which must tell WebView that the view was dismissed.
        mCustomViewCallback = callback;

        // Portrait = 1 | Landscape = 0
        mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /**
     * Video loading spinner, an empty view on Jelly Bean
     */
    @Override
    public View getVideoLoadingProgressView() {
        View retval = null;
        // API 16 to 18 get an empty full-size frame, and every other level inflates the
        // video_loading_progress layout.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1 || Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            FrameLayout view = new FrameLayout(this.mainActivity);
            view.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            retval = view;
        } else {
            retval = LayoutInflater.from(this.mainActivity).inflate(R.layout.video_loading_progress, null);
        }
        return retval;
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void setFullscreen(boolean enabled) {
        this.fullscreen = enabled;
        Window window = this.mainActivity.getWindow();
        WindowManager.LayoutParams winParams = window.getAttributes();
        if (enabled)
        {
            // Setting or clearing only the FLAG_FULLSCREEN bit leaves the window's other flags as
            // they were.
            winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        } else {
            winParams.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if(mCustomView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // On Honeycomb and later, the custom view's system UI visibility is also reset
                // before the view is removed.
                mCustomView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }
        }
        window.setAttributes(winParams);
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    @Override
    public void onHideCustomView() {
        try {
            // The WebView is made visible first, even when no video is showing, so this method can
            // be called at any time, as onPause does.
            mWebView.setVisibility(View.VISIBLE);
            if(mCustomView == null) return;
            setFullscreen(false);
            FrameLayout decorView = (FrameLayout) mainActivity.getWindow().getDecorView();
            if(decorView != null) {
                decorView.removeView(mFullscreenContainer);
            }
            mFullscreenContainer = null;
            mCustomView = null;
            // WebView is told the view is gone only after this object's fields are cleared.
            mCustomViewCallback.onCustomViewHidden();

            // Portrait = 1 | Landscape = 0
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            } else {
                mainActivity.setRequestedOrientation(mOriginalOrientation);
            }
        } catch(Exception ex) {
            // Any failure while hiding is logged and swallowed, so callers such as onPause carry
            // on.
            Log.e(getClass().getName(), "Error hiding custom view", ex);
        }
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    public boolean onBackPressed() {
        // Back is consumed only while fullscreen; otherwise returning false lets the caller handle
        // it normally.
        if(this.fullscreen) {
            onHideCustomView();
            return true;
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.ECLAIR_MR1)
    @Override
    public void onPause()
    {
        // A pause while a video shows tears down the fullscreen state through the same path as
        // Back.
        onHideCustomView();
    }

    private class FullscreenHolder extends FrameLayout {

        /**
         * Video player
         */
        public FullscreenHolder(Context ctx) {
            super(ctx);
            setBackgroundColor(ctx.getResources().getColor(android.R.color.black));
        }

        @Override
        public boolean onTouchEvent(MotionEvent evt) {
            // Every touch is consumed, so none reach the page under the holder.
            return true;
        }

        /**
         * Handle key event when video is fullscreen
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            // Home and Back both close the video through onBackPressed, and other keys go through
            // the normal dispatch.
            if(event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
                onBackPressed();
                return true;
            }
            if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                onBackPressed();
                return true;
            }
            return super.dispatchKeyEvent(event);
        }
    }

    protected void openFileInput(final ValueCallback<Uri> fileUploadCallbackFirst, final ValueCallback<Uri[]> fileUploadCallbackSecond, final String acceptType) {

        // A pending earlier callback receives null before it is replaced, ending that request;
        // both slots are replaced even when the new value is null.
        if (UploadHandler.fileuploadCallbackPreKitKat != null) {
            UploadHandler.fileuploadCallbackPreKitKat.onReceiveValue(null);
        }
        UploadHandler.fileuploadCallbackPreKitKat = fileUploadCallbackFirst;

        if (UploadHandler.fileuploadCallbackKitKatPlus != null) {
            UploadHandler.fileuploadCallbackKitKatPlus.onReceiveValue(null);
        }
        UploadHandler.fileuploadCallbackKitKatPlus = fileUploadCallbackSecond;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Without an accept type, every content type is offered.
        if(Strings.isNullOrEmpty(acceptType)) {
            intent.setType("*/*");
        } else {
            intent.setType(acceptType);
        }

        if(mainActivity != null) {
            // The static flag is set before the chooser opens, and the result comes back to the
            // activity with UploadHandler.REQUEST_CODE. With no activity, the callbacks are stored
            // but no chooser opens.
            Inbrowser.mStartingActivity = true;
            mainActivity.startActivityForResult(Intent.createChooser(intent, "Upload"), UploadHandler.REQUEST_CODE);
        }
    }
}
