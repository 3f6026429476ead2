// Stand-in for the file-downloader library org.wlf.filedownloader (com.github.wlfcolin:file-downloader,
// not served): called members only; downloads run over HTTP with OkHttp (served).
package org.wlf.filedownloader.file_download.http_downloader;

public class HttpDownloader {
    /**
     * An HTTP failure of a download; its type names the failure.
     */
    public static class HttpDownloadException extends Exception {
        public static final String TYPE_RESPONSE_CODE_ERROR = "TYPE_RESPONSE_CODE_ERROR";
        public static final String TYPE_NETWORK_DENIED = "TYPE_NETWORK_DENIED";

        private final String type;

        public HttpDownloadException(String type, String message) {
            super(message);
            this.type = type;
        }

        public String getType() {
            return type;
        }
    }
}
