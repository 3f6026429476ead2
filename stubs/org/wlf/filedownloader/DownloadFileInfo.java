// Stand-in for the file-downloader library org.wlf.filedownloader (com.github.wlfcolin:file-downloader,
// not served): called members only; downloads run over HTTP with OkHttp (served).
package org.wlf.filedownloader;

import java.io.File;

/**
 * One download: its URL, where it is saved and how far it got. Status numbers: 1 waiting,
 * 2 preparing, 3 prepared, 4 downloading, 5 completed, 6 paused, 7 error, 8 file not exist,
 * 9 retrying.
 */
public class DownloadFileInfo {
    public static final int STATUS_WAITING = 1;
    public static final int STATUS_PREPARING = 2;
    public static final int STATUS_PREPARED = 3;
    public static final int STATUS_DOWNLOADING = 4;
    public static final int STATUS_COMPLETED = 5;
    public static final int STATUS_PAUSED = 6;
    public static final int STATUS_ERROR = 7;
    public static final int STATUS_FILE_NOT_EXIST = 8;
    public static final int STATUS_RETRYING = 9;

    private final String url;
    private final String saveDir;
    private final String fileName;
    volatile int status = STATUS_WAITING;
    volatile long fileSize = -1;
    volatile long downloadedSize = 0;

    DownloadFileInfo(String url, String saveDir, String fileName) {
        this.url = url;
        this.saveDir = saveDir;
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getFileDir() {
        return saveDir;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilePath() {
        return new File(saveDir, fileName).getAbsolutePath();
    }

    /**
     * Where the file is written until it is complete.
     */
    public String getTempFilePath() {
        return getFilePath() + ".temp";
    }

    public int getStatus() {
        return status;
    }

    public long getFileSizeLong() {
        return fileSize;
    }

    public long getDownloadedSizeLong() {
        return downloadedSize;
    }

    @Override
    public String toString() {
        return "DownloadFileInfo{url='" + url + "', file='" + getFilePath() + "', status=" + status
                + ", " + downloadedSize + "/" + fileSize + "}";
    }
}
