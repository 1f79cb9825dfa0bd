/*
 * Checks the download flow end to end. A page download reaches the WebView's download listener and
 * opens a confirmation dialog. The chosen task then writes the file into
 * Inbrowser.getDownloadPath() and reports through a snackbar or toast. Names come from a
 * Content-Disposition header, the URL path or a data URL's MIME type. The downloads screen lists,
 * opens, renames, shares and deletes files, and it lists and cancels running downloads. Besides
 * the stub server, two local servers are built here: one names its file in a header, the other
 * stalls after a tenth of its body until a latch is released. Download tasks keep a static
 * registry keyed by file name, so tests wait for getNumberOfDownloadsRunning() to reach 0 before
 * relying on the results.
 */
package nu.draranor.inbrowser.lib;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.async.PostAndroidQDownloadAsyncTask;
import nu.draranor.inbrowser.lib.async.PreAndroidQDownloadAsyncTask;
import nu.draranor.inbrowser.lib.fragment.DownloadsPostAndroidQFragment;
import nu.draranor.inbrowser.lib.fragment.ImageFragment;
import nu.draranor.inbrowser.lib.fragment.VideoFragment;
import nu.draranor.inbrowser.stubs.StubServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DownloadsTest extends BrowserTestBase {

    /**
     * Every download ends up in this directory under its final name, so assertions on a name read
     * exactly the file a task wrote.
     */
    private File downloaded(String name) {
        return new File(Inbrowser.getDownloadPath(), name);
    }

    private Fragment shown() {
        return inbrowser.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Matching the title, not just the latest dialog, keeps an earlier dialog that is still latest
     * from being taken for the next one. String.valueOf also turns a missing title into text that
     * simply fails the comparison.
     */
    private MaterialDialog waitForDialog(int title) throws InterruptedException {
        String text = inbrowser.getString(title);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && text.equals(String.valueOf(latestDialog().getTitleView().getText())));
        return latestDialog();
    }

    /**
     * The id must name a TextView inside the dialog's custom view, or the cast fails.
     */
    private String dialogText(MaterialDialog dialog, int id) {
        return ((TextView) dialog.getCustomView().findViewById(id)).getText().toString();
    }

    /**
     * Calls the download listener as a page would: user agent "agent", no content disposition, the
     * given MIME type and a content length of 0. The idle lets the confirmation dialog open before
     * the caller looks for it.
     */
    private void pageDownloads(String url, String mimeType) {
        shadowOf(focusedWebView()).getDownloadListener().onDownloadStart(url, "agent", null, mimeType, 0);
        idle();
    }

    @Test
    public void downloadFromAPageAsksThenStoresTheFile() throws Exception {
        // The same bytes are served and later compared with the stored file, so the check covers
        // the whole content.
        byte[] pdf = Files.readAllBytes(new File(StubServer.DATA, "files/sample.pdf").toPath());
        Files.write(new File(served, "sample.pdf").toPath(), pdf);
        start();

        pageDownloads(server.getBaseUrl() + "/files/sample.pdf", "application/pdf");
        MaterialDialog confirm = waitForDialog(R.string.confirm_download_title);
        assertEquals("Download sample.pdf?", dialogText(confirm, R.id.dialog_download_text));
        assertTrue(dialogText(confirm, R.id.dialog_download_file_size_text).endsWith("KB"));
        assertEquals("application/pdf", dialogText(confirm, R.id.dialog_download_file_type_text));
        // The URL is plain HTTP, so the dialog shows the insecure_http notice.
        assertEquals(inbrowser.getString(R.string.insecure_http), dialogText(confirm, R.id.dialog_download_https_text));
        press(confirm, DialogAction.POSITIVE);
        String completed = inbrowser.getString(R.string.download_completed, "sample.pdf");
        waitFor(() -> completed.equals(snackbarText()));
        assertArrayEquals(pdf, Files.readAllBytes(downloaded("sample.pdf").toPath()));

        pageDownloads(server.getBaseUrl() + "/files/sample.pdf", "application/pdf");
        // The name sample.pdf already exists now, so confirming leads to a second dialog that asks
        // to replace the file.
        press(waitForDialog(R.string.confirm_download_title), DialogAction.POSITIVE);
        press(waitForDialog(R.string.download_confirm_replacefile_title), DialogAction.POSITIVE);
        // Waiting until no task runs keeps the replacement from overlapping the next download.
        waitFor(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);

        // Passing no MIME type and asking for a file the server lacks must end in the
        // unknown-error toast and leave no file behind.
        pageDownloads(server.getBaseUrl() + "/files/missing.pdf", null);
        press(waitForDialog(R.string.confirm_download_title), DialogAction.POSITIVE);
        waitFor(() -> inbrowser.getString(R.string.download_error_unknown).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(downloaded("missing.pdf").exists());

        // A video MIME type goes straight to the in-app player without a confirmation dialog.
        pageDownloads(server.getBaseUrl() + "/files/clip.mp4", "video/mp4");
        assertTrue(shown() instanceof VideoFragment);
    }

    /**
     * A web server whose /get answers "report" as an attachment named report.pdf.
     */
    private HttpServer namedServer() throws Exception {
        // Port 0 picks a free port, and the loopback address keeps the server local.
        HttpServer named = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        named.createContext("/get", exchange -> {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"report.pdf\"");
            // A HEAD request gets only the headers: a length of -1 tells HttpServer there is no
            // body. A GET announces the 6 bytes of "report".
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : 6);
            exchange.getResponseBody().write(head ? new byte[0] : "report".getBytes());
            exchange.close();
        });
        named.start();
        return named;
    }

    /**
     * A web server that sends the first tenth of a 100000-byte file, and the rest once released.
     */
    private ServerSocket slowServer(CountDownLatch release) throws Exception {
        // Port 0 and a backlog of 1 fit the single connection the accepting thread serves.
        ServerSocket slow = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (Socket socket = slow.accept(); OutputStream out = socket.getOutputStream()) {
                // The declared 100000 bytes let the client compute progress: 10000 sent of 100000
                // is 10 percent, the value the tests wait for.
                out.write("HTTP/1.1 200 OK\r\nContent-Type: application/octet-stream\r\nContent-Length: 100000\r\n\r\n".getBytes());
                out.write(new byte[10000]);
                out.flush();
                // Until the latch is released the stream stalls, keeping the download running. A
                // write after the client has gone throws, and the catch swallows that.
                release.await();
                out.write(new byte[90000]);
            } catch (Exception ignored) {
            }
        }).start();
        return slow;
    }

    @Test
    public void namesFromTheServerHeaderAndFromDataUrlsAreUsed() throws Exception {
        HttpServer named = namedServer();
        start();
        // The URL's last path segment is "get". That name would be used if the header were
        // ignored, which the check on the get file rules out.
        String url = "http://127.0.0.1:" + named.getAddress().getPort() + "/get?id=1";

        pageDownloads(url, "application/pdf");
        // The header's filename, report.pdf, wins over the URL path in the confirmation text.
        assertEquals("Download report.pdf?", dialogText(waitForDialog(R.string.confirm_download_title), R.id.dialog_download_text));
        press(latestDialog(), DialogAction.NEGATIVE);
        // With a null name the task must find the name itself, and it takes it from the header
        // again.
        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, url, null);
        waitFor(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
        assertArrayEquals("report".getBytes(), Files.readAllBytes(downloaded("report.pdf").toPath()));
        assertFalse(downloaded("get").exists());
        named.stop(0);
        // The server is stopped, so only the URL can supply a name, and file.bin from its path is
        // used. Having "base64" in the path does not turn the link into a data URL.
        pageDownloads(url.replace("get?id=1", "base64/file.bin"), null);
        assertEquals("Download file.bin?", dialogText(waitForDialog(R.string.confirm_download_title), R.id.dialog_download_text));
        press(latestDialog(), DialogAction.NEGATIVE);

        // A data URL has no file name, so the name becomes "untitled" plus an extension taken from
        // the MIME type.
        pageDownloads("data:image/png;base64,iVBORw0KGgo=", "image/png");
        MaterialDialog confirm = waitForDialog(R.string.confirm_download_title);
        assertEquals("Download untitled.png?", dialogText(confirm, R.id.dialog_download_text));
        press(confirm, DialogAction.POSITIVE);
        waitFor(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
        // The file holds the decoded payload, not the text of the URL.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10}, Files.readAllBytes(downloaded("untitled.png").toPath()));
    }

    /**
     * The list is laid out before it is returned, because findViewHolderForAdapterPosition finds
     * only rows that have been laid out.
     */
    private RecyclerView list(int id) {
        RecyclerView list = shown().getView().findViewById(id);
        layout(list);
        return list;
    }

    private String name(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.download_item_name)).getText().toString();
    }

    /**
     * Opens the row's overflow menu and picks the popup entry whose title matches the given text.
     */
    private void rowMenu(int position, String entry) throws Exception {
        list(R.id.downloaded_list_recyclerview).findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.download_item_menu).performClick();
        clickPopupItem(entry);
    }

    /**
     * The file's content is its own name, and its timestamp is set after writing because writing
     * would update the modification time.
     */
    private void write(String name, long modified) throws Exception {
        File file = downloaded(name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), name.getBytes());
        file.setLastModified(modified);
    }

    @Test
    public void downloadsScreenListsOpensRenamesSharesAndDeletes() throws Exception {
        start();
        inbrowser.gotoDownloads();
        idle();
        // An empty download directory shows the nothing-found view.
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.file_nothing_found_ui).getVisibility());
        inbrowser.onBackPressed();

        // Timestamps in milliseconds rise from old.pdf through photo.png to clip.mp4. The
        // newest-first list therefore shows clip, photo, old at positions 0, 1 and 2.
        write("old.pdf", 1000000000000L);
        write("photo.png", 1100000000000L);
        // A real PNG replaces the text so that the image viewer can open it. Copying resets the
        // timestamp, which is why the next line sets it again.
        Files.copy(new File("src/main/res/drawable/ic_home.png").toPath(), downloaded("photo.png").toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        downloaded("photo.png").setLastModified(1100000000000L);
        write("clip.mp4", 1200000000000L);
        // Only a PDF viewer and a chooser handler are installed. A PDF can therefore be opened
        // with another app, and the MP4 has nothing to open it.
        IntentFilter viewer = new IntentFilter(Intent.ACTION_VIEW);
        viewer.addDataType("application/pdf");
        installApp(viewer);
        installApp(new IntentFilter(Intent.ACTION_CHOOSER));
        prefs().edit().putBoolean("prefBackground", true).commit();

        inbrowser.gotoDownloads();
        idle();
        assertEquals("3 files.", ((TextView) shown().getView().findViewById(R.id.filebrowserPathStatistics)).getText().toString());
        RecyclerView files = list(R.id.downloaded_list_recyclerview);
        assertEquals("clip.mp4", name(files, 0));
        assertEquals("photo.png", name(files, 1));
        assertEquals("old.pdf", name(files, 2));

        // Position 1 is photo.png, which opens in the app's own image viewer.
        files.findViewHolderForAdapterPosition(1).itemView.performClick();
        idle();
        assertTrue(shown() instanceof ImageFragment);
        tapBackArrow(shown().getView().findViewById(R.id.viewer_toolbar));
        assertTrue(shown() instanceof DownloadsPostAndroidQFragment);
        list(R.id.downloaded_list_recyclerview).findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        assertTrue(shown() instanceof VideoFragment);
        inbrowser.onBackPressed();
        idle();
        // Position 2 is old.pdf. With no in-app viewer it goes out as ACTION_VIEW on a content URI
        // from the app's provider authority.
        list(R.id.downloaded_list_recyclerview).findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        Intent open = shadowOf(inbrowser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("content", open.getData().getScheme());
        assertEquals("nu.draranor.inbrowser.beta.provider", open.getData().getAuthority());

        rowMenu(2, "Open with…");
        Intent openWith = shadowOf(inbrowser).getNextStartedActivity();
        assertEquals(open.getData(), openWith.getData());
        assertEquals("application/pdf", openWith.getType());
        // The read-permission flag lets the receiving app open the URI. Reading it through the
        // resolver gives back the file's content, "old.pdf".
        assertTrue((openWith.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals("old.pdf".getBytes(), inbrowser.getContentResolver().openInputStream(openWith.getData()).readAllBytes());
        // Position 0 is clip.mp4, and no installed app takes it, so the snackbar reports that the
        // file cannot be opened.
        rowMenu(0, "Open with…");
        idle();
        assertEquals(inbrowser.getString(R.string.unable_to_open_file), snackbarText());

        rowMenu(2, "Share");
        Intent share = shadowOf(inbrowser).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        // The chooser wraps the share intent in EXTRA_INTENT, and the file's URI sits in that
        // inner intent's EXTRA_STREAM.
        Uri shared = ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertTrue(shared.getPath().endsWith("old.pdf"));

        rowMenu(2, "Rename");
        MaterialDialog rename = latestDialog();
        ((EditText) rename.getCustomView().findViewById(R.id.file_rename_edit)).setText("new.pdf");
        press(rename, DialogAction.POSITIVE);
        assertTrue(downloaded("new.pdf").exists());
        assertFalse(downloaded("old.pdf").exists());
        // The renamed file keeps its row at position 2 and shows the new name.
        assertEquals("new.pdf", name(list(R.id.downloaded_list_recyclerview), 2));

        rowMenu(1, "Delete");
        press(latestDialog(), DialogAction.POSITIVE);
        assertFalse(downloaded("photo.png").exists());
        // Deleting photo.png updates the statistics line from 3 to 2 files.
        assertEquals("2 files.", ((TextView) shown().getView().findViewById(R.id.filebrowserPathStatistics)).getText().toString());
    }

    @Test
    public void runningDownloadIsListedAndCanBeCanceled() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        ServerSocket slow = slowServer(release);
        // The stub server serves different bytes under the same name, so the final content shows
        // which download wrote the file.
        Files.write(new File(served, "big.bin").toPath(), "served again".getBytes());
        start();

        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, "http://127.0.0.1:" + slow.getLocalPort() + "/big.bin", "big.bin");
        // Progress reaches 10 once the slow server has sent its first 10000 of 100000 bytes, and
        // then stays there.
        waitFor(() -> "10".equals(DownloadAsyncTask.getTask("big.bin").getProgressPercentage()));
        // A second download of the same name is refused and leaves the running one registered.
        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, server.getBaseUrl() + "/files/big.bin", "big.bin");
        // The replace question comes first; confirming it leads to the refusal toast, because a
        // task under that name is still registered.
        press(waitForDialog(R.string.download_confirm_replacefile_title), DialogAction.POSITIVE);
        waitFor(() -> inbrowser.getString(R.string.download_error_alreadydownloading, "big.bin").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, DownloadAsyncTask.getNumberOfDownloadsRunning());
        inbrowser.gotoDownloads();
        idle();
        RecyclerView current = list(R.id.downloaded_current_list_recyclerview);
        assertEquals(1, current.getAdapter().getItemCount());
        View row = current.findViewHolderForAdapterPosition(0).itemView;
        // The running row shows the same 10 percent, followed by a percent sign.
        assertEquals("10%", ((TextView) row.findViewById(R.id.download_current_progress_text)).getText().toString());

        // A long click asks to cancel the download, and the positive answer confirms it.
        row.performLongClick();
        press(latestDialog(), DialogAction.POSITIVE);
        assertEquals(0, list(R.id.downloaded_current_list_recyclerview).getAdapter().getItemCount());
        assertEquals(0, list(R.id.downloaded_list_recyclerview).getAdapter().getItemCount());
        // After the cancel, neither list has a row and the directory holds no file, so nothing of
        // the partial download is left.
        assertEquals("0 files.", ((TextView) shown().getView().findViewById(R.id.filebrowserPathStatistics)).getText().toString());
        // Downloaded again at once, the file stays when the canceled task ends.
        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, server.getBaseUrl() + "/files/big.bin", "big.bin");
        // The new download finishes while the canceled task is still blocked on the stalled
        // server.
        waitFor(() -> DownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
        // Releasing the slow server lets the canceled task end. Its end must not remove the file
        // just downloaded under the same name, as the check on its content confirms.
        release.countDown();
        waitFor(() -> inbrowser.getString(R.string.download_canceled).equals(snackbarText()));
        assertArrayEquals("served again".getBytes(), Files.readAllBytes(downloaded("big.bin").toPath()));
        slow.close();
    }

    @Test
    public void theOtherDownloadVersionsKeepTheirRegistryAndNames() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        ServerSocket slow = slowServer(release);
        HttpServer named = namedServer();
        Files.write(new File(served, "big.bin").toPath(), "served again".getBytes());
        Files.write(new File(served, "base64.txt").toPath(), "plain".getBytes());
        start();

        // The argument order here is name then URL, the reverse of
        // DownloadAsyncTask.confirmCreateAndExecute.
        PreAndroidQDownloadAsyncTask.createAndExecute(inbrowser, "big.bin", "http://127.0.0.1:" + slow.getLocalPort() + "/big.bin");
        waitFor(() -> "10".equals(PreAndroidQDownloadAsyncTask.getTask("big.bin").getProgressPercentage()));
        // This variant shows no replace dialog; a second task under the same name is refused
        // straight away with a toast.
        PreAndroidQDownloadAsyncTask.createAndExecute(inbrowser, "big.bin", server.getBaseUrl() + "/files/big.bin");
        waitFor(() -> inbrowser.getString(R.string.download_error_alreadydownloading, "big.bin").equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, PreAndroidQDownloadAsyncTask.getNumberOfDownloadsRunning());
        // Cancels by name, which frees the name for the download that follows.
        PreAndroidQDownloadAsyncTask.cancelDownload("big.bin");
        PreAndroidQDownloadAsyncTask.createAndExecute(inbrowser, "big.bin", server.getBaseUrl() + "/files/big.bin");
        // A null name is resolved from the Content-Disposition header, which gives report.pdf.
        PreAndroidQDownloadAsyncTask.createAndExecute(inbrowser, null, "http://127.0.0.1:" + named.getAddress().getPort() + "/get");
        waitFor(() -> PreAndroidQDownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
        release.countDown();
        waitFor(() -> inbrowser.getString(R.string.download_canceled).equals(snackbarText()));
        // Both files must hold the served bytes even though the canceled task ends only after the
        // latch is released.
        assertArrayEquals("served again".getBytes(), Files.readAllBytes(downloaded("big.bin").toPath()));
        assertArrayEquals("report".getBytes(), Files.readAllBytes(downloaded("report.pdf").toPath()));
        slow.close();
        named.stop(0);

        // A data URL gets its own name, and a plain link that has "base64" in it is no data URL.
        PostAndroidQDownloadAsyncTask.createAndExecute(inbrowser, "picture", "data:image/png;base64,iVBORw0KGgo=");
        // The stub server serves base64.txt as a plain file; the test only requires that both
        // post-Android Q tasks run to their end.
        PostAndroidQDownloadAsyncTask.createAndExecute(inbrowser, "base64.txt", server.getBaseUrl() + "/files/base64.txt");
        waitFor(() -> PostAndroidQDownloadAsyncTask.getNumberOfDownloadsRunning() == 0);
    }
}
