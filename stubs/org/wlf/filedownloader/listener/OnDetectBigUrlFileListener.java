// Stand-in for the file-downloader library org.wlf.filedownloader (com.github.wlfcolin:file-downloader,
// not served): called members only; downloads run over HTTP with OkHttp (served).
package org.wlf.filedownloader.listener;

public interface OnDetectBigUrlFileListener {
    void onDetectNewDownloadFile(String url, String saveDirPath, String fileName, long downloadFileSize);

    void onDetectUrlFileExist(String url);

    void onDetectUrlFileFailed(String url, DetectBigUrlFileFailReason failReason);

    class DetectBigUrlFileFailReason {
        public static final String TYPE_URL_ILLEGAL = "TYPE_URL_ILLEGAL";
        public static final String TYPE_HTTP_RESPONSE_CODE_ERROR = "TYPE_HTTP_RESPONSE_CODE_ERROR";
        private final String type;
        private final String message;

        public DetectBigUrlFileFailReason(String type, String message) {
            this.type = type;
            this.message = message;
        }

        public String getType() {
            return type;
        }

        @Override
        public String toString() {
            return type + ": " + message;
        }
    }
}
