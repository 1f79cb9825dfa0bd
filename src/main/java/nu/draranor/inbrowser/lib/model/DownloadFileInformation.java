/*
 * Collects what a HEAD request reported about a download: name, MIME type, next URL, scheme,
 * status and length. Setters fill it in, and isSuccessful reads the status.
 */
package nu.draranor.inbrowser.lib.model;

/**
 * What a HEAD request told about a file to download.
 */
public class DownloadFileInformation {
    private String fileName;
    private String mimetype;
    private String nextURL;
    private boolean https;
    /**
     * Has no getter; only isSuccessful and toString read it. It stays 0 until set.
     */
    private int status;
    private long fileLength;

    public boolean isSuccessful() {
        // True for any 2xx code: 200 and 206 pass, while 301 and an unset 0 do not.
        return status >= 200 && status < 300;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMimetype() {
        return mimetype;
    }

    public void setMimetype(String mimetype) {
        this.mimetype = mimetype;
    }

    public String getNextURL() {
        return nextURL;
    }

    public void setNextURL(String nextURL) {
        this.nextURL = nextURL;
    }

    public boolean isHttps() {
        return https;
    }

    public void setHttps(boolean https) {
        this.https = https;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    @Override
    public String toString() {
        return "DownloadFileInformation{fileName=" + fileName + ", mimetype=" + mimetype + ", nextURL=" + nextURL
                + ", https=" + https + ", status=" + status + ", fileLength=" + fileLength + "}";
    }
}
