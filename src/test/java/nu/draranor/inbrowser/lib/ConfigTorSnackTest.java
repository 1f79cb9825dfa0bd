/*
 * Checks four launch-time behaviours through BrowserTestBase. A remote configuration from the stub
 * server is stored and applied, and the built-in values stay when no server answers. Domain
 * suggestions load into the DAO and then feed the URL field's suggestion list. The prefTor setting
 * decides between a fixed proxy, a reachability check that ends on OrbotFragment, and no check at
 * all. A snack event from a finished download shows on the main screen with an action. Each test
 * changes preferences or server state first and then calls start(), so every assertion reads what
 * that launch set up.
 */
package nu.draranor.inbrowser.lib;

import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import nu.draranor.inbrowser.beta.R;
import nu.draranor.inbrowser.lib.async.DownloadAsyncTask;
import nu.draranor.inbrowser.lib.fragment.DownloadsPostAndroidQFragment;
import nu.draranor.inbrowser.lib.fragment.OrbotFragment;
import nu.draranor.inbrowser.lib.handler.DomainSuggestionHandler;
import nu.draranor.inbrowser.lib.handler.OkHttpHandler;
import nu.draranor.inbrowser.lib.handler.PropertiesHandler;
import nu.draranor.inbrowser.lib.handler.StorageHandler;
import nu.draranor.inbrowser.lib.model.DomainSuggestion;
import nu.draranor.inbrowser.stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ConfigTorSnackTest extends BrowserTestBase {

    /**
     * Reads the live value on every call, so a waitFor on it sees a configuration that is applied
     * after start() returns.
     */
    private String endpoint() {
        return PropertiesHandler.getProperty("ib.suggestions.endpoint");
    }

    @Test
    public void remoteConfigurationIsStoredAndUsedOrTheBuiltInStays() throws Exception {
        start();
        // The template's %s stays unfilled. The match only proves that the fetched configuration
        // replaced the built-in host with the stub server's base URL.
        waitFor(() -> endpoint().equals(server.getBaseUrl() + "/suggest?hl=en&client=android&q=%s"));
        // Reading the file from the files directory proves the configuration reached disk, not
        // only the in-memory properties.
        File stored = new File(RuntimeEnvironment.getApplication().getFilesDir(), "main.properties");
        assertTrue(new String(Files.readAllBytes(stored.toPath())).contains("ib.domains.path=" + server.getBaseUrl() + "/domains"));

        // Stopping the server and deleting the stored file leaves the next launch with neither a
        // remote nor a cached configuration to use.
        server.stop();
        stored.delete();
        start();
        // Nothing is expected to change here, so waitFor cannot be used; a fixed pause plus idle
        // gives the failing fetch time to end.
        Thread.sleep(500);
        idle();
        assertEquals("http://www.google.com/complete/search?hl=en&client=android&q=%s", endpoint());
        assertEquals("https://config-service.example/config", PropertiesHandler.getProperty("ib.config.path"));
    }

    @Test
    public void switchingDomainSuggestionsOnLoadsTheDomainList() throws Exception {
        start();
        // Switching suggestions on needs the domains path from the remote configuration, so the
        // test waits until it points at the stub server.
        waitFor(() -> PropertiesHandler.getProperty("ib.domains.path").startsWith(server.getBaseUrl()));
        StorageHandler.getInstance().getDaoSession().getDomainSuggestionDao().insert(new DomainSuggestion("stale.example", null, "#000000", 99));
        clickPreference(openSettings(), "prefDomainSuggestions");

        waitFor(() -> "Domain suggestions has been loaded.".equals(snackbarText()));
        assertEquals(5, StorageHandler.getInstance().getDaoSession().getDomainSuggestionDao().count());
        // List equality also checks order, so the three matches for "exa" must come back in
        // exactly this sequence.
        assertEquals(List.of("example.com", "example.org", "example.net"), DomainSuggestionHandler.getDomainSuggestion("exa"));

        inbrowser.onBackPressed();
        idle();
        EditText field = inbrowser.findViewById(R.id.urltext);
        field.requestFocus();
        field.setText("wiki");
        ListView list = inbrowser.findViewById(R.id.suggestionsList);
        // The adapter may fill after setText returns, so the count is awaited rather than read at
        // once.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("wikipedia.org", list.getAdapter().getItem(0));

        // An answer that is no domain list keeps the stored suggestions and closes the dialog.
        Field properties = PropertiesHandler.class.getDeclaredField("properties");
        // Writing straight into the static properties map points the domains path at a file that
        // is no domain list, without another configuration load.
        properties.setAccessible(true);
        ((Properties) properties.get(null)).setProperty("ib.domains.path", server.getBaseUrl() + "/files/none");
        DomainSuggestionHandler.reloadDomainSuggestions(inbrowser, false);
        waitFor(() -> "Domain suggestions could not be loaded.".equals(snackbarText()));
        assertFalse(latestDialog().isShowing());
        assertEquals(5, StorageHandler.getInstance().getDaoSession().getDomainSuggestionDao().count());
    }

    @Test
    public void torForcedUsesTheProxyAndUnreachableTorShowsOrbot() throws Exception {
        // commit() writes synchronously, so start() already reads the new value.
        prefs().edit().putString("prefTor", "forced").commit();
        start();
        // Proxy equality compares type and address, and an unresolved InetSocketAddress equals
        // only another unresolved one with the same host name and port.
        assertEquals(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("localhost", 8118)), OkHttpHandler.getInstance().proxy());

        prefs().edit().putString("prefTor", "enabled").commit();
        start();
        // With prefTor set to enabled, the launch first shows the tor_checking dialog. Nothing
        // answers the check here, so the OrbotFragment appears next.
        assertEquals(inbrowser.getString(R.string.tor_checking), latestDialog().getTitleView().getText().toString());
        waitFor(() -> inbrowser.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof OrbotFragment);

        // Canceling the check calls back once: one Orbot screen, not a second when the check ends.
        CountDownLatch busy = new CountDownLatch(1);
        // Holding AsyncTask's serial executor with a task blocked on the latch keeps the check
        // queued by the next start() from running, so the dialog can be canceled first.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                busy.await();
            } catch (InterruptedException ignored) {
            }
        });
        start();
        latestDialog().cancel();
        // Releasing the latch lets the held-back check run to its end after the cancel.
        busy.countDown();
        // The assertion is that no second fragment appears, which cannot be awaited, hence the
        // fixed pause.
        Thread.sleep(1500);
        idle();
        // This counts every fragment in the manager, not only the one in content_frame, so a
        // duplicate added anywhere would fail the test.
        assertEquals(1, inbrowser.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof OrbotFragment).count());

        prefs().edit().putString("prefTor", "disabled").commit();
        start();
        Thread.sleep(500);
        idle();
        // With Tor disabled, nothing is placed in content_frame even after time for a check.
        assertNull(inbrowser.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void snackEventsShowOnTheMainScreenWithTheirAction() throws Exception {
        // Files in served are what the stub server hands out, so the download below has content to
        // fetch.
        Files.copy(new File(StubServer.DATA, "files/sample.pdf").toPath(), new File(served, "sample.pdf").toPath());
        start();
        DownloadAsyncTask.confirmCreateAndExecute(inbrowser, server.getBaseUrl() + "/files/sample.pdf", "sample.pdf");

        String completed = inbrowser.getString(R.string.download_completed, "sample.pdf");
        waitFor(() -> completed.equals(snackbarText()));
        // The snackbar's action button is found by the design library's id in the decor view,
        // because the snackbar is attached there rather than to a known parent.
        View action = inbrowser.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action);
        action.performClick();
        idle();
        assertTrue(inbrowser.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DownloadsPostAndroidQFragment);
    }
}
