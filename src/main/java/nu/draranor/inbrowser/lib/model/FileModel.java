/*
 * Describes one downloads-folder entry for display and links it to its download task when there is
 * one. compareTo puts newer dates first.
 */
package nu.draranor.inbrowser.lib.model;

import java.util.Date;

import nu.draranor.inbrowser.lib.async.DownloadAsyncInterface;

/**
 * A file in the downloads folder, with the task that is still downloading it, if any. Sorted
 * newest first.
 */
public class FileModel implements Comparable<FileModel> {
    private final String name;
    private final Date date;
    private final String mimetype;
    private final int icon;
    private final int roundButton;
    /**
     * May be null for a file with no download task attached.
     */
    private final DownloadAsyncInterface task;
    private final long size;
    private final boolean folder;

    public FileModel(String name, Date date, String mimetype, int icon, int roundButton, DownloadAsyncInterface task, long size, boolean folder) {
        this.name = name;
        this.date = date;
        this.mimetype = mimetype;
        this.icon = icon;
        this.roundButton = roundButton;
        this.task = task;
        this.size = size;
        this.folder = folder;
    }

    public boolean isDownloading() {
        // False when there is no task, so a plain file never counts as downloading.
        return task != null && task.isRunning();
    }

    public String getName() {
        return name;
    }

    public Date getDate() {
        return date;
    }

    public String getMimetype() {
        return mimetype;
    }

    public int getIcon() {
        return icon;
    }

    public int getRoundButton() {
        return roundButton;
    }

    public DownloadAsyncInterface getTask() {
        return task;
    }

    public long getSize() {
        return size;
    }

    @Override
    public int compareTo(FileModel other) {
        // The operands are reversed from the usual order, so a file dated later compares as
        // smaller and sorts first. A null date on either side throws NullPointerException.
        return other.date.compareTo(date);
    }
}
