/*
 * Decides whether tor is running only by finding a process whose command line starts with the
 * binary's path; no connection to it is tried.
 */
package nu.draranor.inbrowser.util;

public class Tor {

    private static final String TOR_PATH = "/data/data/org.torproject.android/app_bin/tor";

    /**
     * Orbot runs the tor binary from its own data folder; it counts as running while that process
     * exists.
     */
    public static boolean isOrbotRunning() {
        return TorServiceUtils.findProcessId(TOR_PATH) != -1;
    }
}
