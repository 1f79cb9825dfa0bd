package nu.draranor.inbrowser.lib.async;

/**
 * Interface for download asyncTasks
 */

public interface DownloadAsyncInterface {

    /**
     * Get the progress of the current download
     *
     * @return a string like "10".
     */
    String getProgressPercentage();

    /**
     * Check if a download is running
     *
     * @return true if running, false otherwise
     */
    Boolean isRunning();

    /**
     * Get the URL of the current download.
     *
     * @return the URL
     */
    String getUrl();

}
