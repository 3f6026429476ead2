// Stand-in for the file-downloader library org.wlf.filedownloader (com.github.wlfcolin:file-downloader,
// not served): called members only; downloads run over HTTP with OkHttp (served).
package org.wlf.filedownloader;

/**
 * Options of one download.
 */
public class DownloadConfiguration {
    final int retryDownloadTimes;

    private DownloadConfiguration(int retryDownloadTimes) {
        this.retryDownloadTimes = retryDownloadTimes;
    }

    public static class Builder {
        private int retryDownloadTimes = 0;

        public Builder configRetryDownloadTimes(int times) {
            this.retryDownloadTimes = Math.max(0, times);
            return this;
        }

        public DownloadConfiguration build() {
            return new DownloadConfiguration(retryDownloadTimes);
        }
    }
}
