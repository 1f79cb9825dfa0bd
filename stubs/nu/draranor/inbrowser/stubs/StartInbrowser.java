/*
 * The start example: does the host's part and no more. It starts the stand-in server, points the
 * settings at it, registers the stand-in media provider and the device's free space, launches Inbrowser under Robolectric,
 * enters the address given as -Dinbrowser.url into the URL bar, prints the URL bar and the open
 * tabs, and saves a picture of the window to target/inbrowser.png.
 */
package nu.draranor.inbrowser.stubs;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.Inbrowser;
import nu.draranor.inbrowser.lib.model.Tab;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs as a Robolectric test: starts the stub server, writes main.properties pointing the config
 * path at it, registers the media provider and the download folder's free space, builds the
 * activity, enters -Dinbrowser.url if given, then prints the URL bar and tabs and saves a
 * 1080×1920 picture of the window.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartInbrowser {

    @Test
    public void start() throws Exception {
        StubServer server = new StubServer(new File(StubServer.DATA, "files"));
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("main.properties", 0)) {
            out.write(("ib.config.path=" + server.getBaseUrl() + "/config\n").getBytes());
        }
        Robolectric.setupContentProvider(MediaDownloadsProvider.class, "media");
        ShadowStatFs.registerStats(Inbrowser.getDownloadPath(), 100000, 100000, 100000);

        Inbrowser inbrowser = Robolectric.buildActivity(Inbrowser.class).setup().get();
        String url = System.getProperty("inbrowser.url", "");
        if (!url.isEmpty()) {
            EditText field = inbrowser.findViewById(R.id.urltext);
            field.requestFocus();
            field.setText(url);
            field.onEditorAction(EditorInfo.IME_ACTION_GO);
            // The renderer is the host's part: it reports the page as started and finished.
            android.webkit.WebView webView = inbrowser.getTabController().getCurrentFocusedTabWebview();
            webView.getWebViewClient().onPageStarted(webView, webView.getUrl(), null);
            webView.getWebViewClient().onPageFinished(webView, webView.getUrl());
        }
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("URL bar: " + ((EditText) inbrowser.findViewById(R.id.urltext)).getText());
        for (Tab tab : inbrowser.getTabController().getTabs()) {
            System.out.println("Tab: " + tab.getTitle() + " | " + tab.getUrl());
        }

        View decor = inbrowser.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/inbrowser.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/inbrowser.png");
        server.stop();
    }
}
