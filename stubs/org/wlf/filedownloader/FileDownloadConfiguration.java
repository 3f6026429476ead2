// Stand-in for the file-downloader library org.wlf.filedownloader (com.github.wlfcolin:file-downloader,
// not served): called members only; downloads run over HTTP with OkHttp (served).
package org.wlf.filedownloader;

import android.content.Context;

import java.io.File;

/**
 * Options of the downloader: where files go by default.
 */
public class FileDownloadConfiguration {
    final Context context;
    final String fileDownloadDir;

    private FileDownloadConfiguration(Context context, String fileDownloadDir) {
        this.context = context;
        this.fileDownloadDir = fileDownloadDir;
    }

    public static class Builder {
        private final Context context;
        private String fileDownloadDir;

        public Builder(Context context) {
            this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            this.fileDownloadDir = new File(this.context.getFilesDir(), "file_downloader").getAbsolutePath();
        }

        public Builder configFileDownloadDir(String dir) {
            this.fileDownloadDir = dir;
            return this;
        }

        public FileDownloadConfiguration build() {
            return new FileDownloadConfiguration(context, fileDownloadDir);
        }
    }
}
