// Stand-in for the file-downloader library org.wlf.filedownloader (com.github.wlfcolin:file-downloader,
// not served): called members only; downloads run over HTTP with OkHttp (served).
package org.wlf.filedownloader.file_download.base;

public interface OnStopFileDownloadTaskListener {
    void onStopFileDownloadTaskSucceed(String url);

    void onStopFileDownloadTaskFailed(String url, StopDownloadFileTaskFailReason failReason);

    class StopDownloadFileTaskFailReason {
        public static final String TYPE_TASK_HAS_BEEN_STOPPED = "TYPE_TASK_HAS_BEEN_STOPPED";
        public static final String TYPE_FILE_NOT_EXIST = "TYPE_FILE_NOT_EXIST";
        private final String type;
        private final String message;

        public StopDownloadFileTaskFailReason(String type, String message) {
            this.type = type;
            this.message = message;
        }

        public String getType() {
            return type;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return type + ": " + message;
        }
    }
}
