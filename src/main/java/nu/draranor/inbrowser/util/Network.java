/*
 * Tests for a connection by resolving Inbrowser.HOME_DOMAIN on a one-off worker thread, so the
 * caller waits at most timeOut milliseconds; the call blocks the calling thread for up to that
 * long.
 */
package nu.draranor.inbrowser.util;

import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import nu.draranor.inbrowser.lib.Inbrowser;

public class Network {

    /**
     * True when the home domain resolves within the timeout, in milliseconds.
     */
    public static boolean internetConnectionAvailable(int timeOut) {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            Future<InetAddress> future = executor.submit(new Callable<InetAddress>() {
                @Override
                public InetAddress call() throws Exception {
                    return InetAddress.getByName(Inbrowser.HOME_DOMAIN);
                }
            });
            // A timeout, an interrupted wait, an unknown host or any other failure all count as no
            // connection.
            return future.get(timeOut, TimeUnit.MILLISECONDS) != null;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path: shutdownNow stops the executor and interrupts the worker,
            // whether the lookup finished or timed out.
            executor.shutdownNow();
        }
    }
}
