/*
 * Scans the process entries under /proc for one whose command line begins with a given path and
 * returns that process id.
 */
package nu.draranor.inbrowser.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TorServiceUtils {

    /**
     * Looks through /proc for a process whose command line starts with the given path. Returns -1
     * when there is none.
     */
    public static int findProcessId(String command) {
        // listFiles gives null when /proc cannot be listed, and then no process is found.
        File[] processes = new File("/proc").listFiles();
        if (processes == null) {
            return -1;
        }
        for (File process : processes) {
            // Only numeric entries are processes; others, such as self, are skipped.
            if (!process.getName().matches("\\d+")) {
                continue;
            }
            // Entries that cannot be opened or read, such as a process that exits during the scan,
            // are passed over and the scan goes on.
            try (InputStream in = new FileInputStream(new File(process, "cmdline"))) {
                // Only the first 1024 bytes are read; cmdline puts the executable path first and
                // separates arguments with NUL bytes, so startsWith matches on that path.
                byte[] buffer = new byte[1024];
                int read = in.read(buffer);
                // A read of -1 or 0, as for an empty cmdline, is skipped.
                if (read > 0 && new String(buffer, 0, read).startsWith(command)) {
                    return Integer.parseInt(process.getName());
                }
            } catch (IOException ignored) {
            }
        }
        return -1;
    }
}
