/*
 * ROM answer with one nested RomUpdateInfoBean, which is null when no ROM is offered. The bean
 * gives the name, download path, category, version code as text, size in bytes, a force flag and
 * the MD5 text.
 */
package net.fennora.sytaren.common.httpapi.response;

/**
 * Newest twin-space ROM, or none.
 */
public class RomDownloadResponse {
    private RomUpdateInfoBean romUpdateInfoBean;

    public RomUpdateInfoBean getRomUpdateInfoBean() {
        return romUpdateInfoBean;
    }

    public static class RomUpdateInfoBean {
        private String romName;
        private String romPath;
        private String category;
        /**
         * A string, like the version code sent in RomDownloadRequest.Data.
         */
        private String versionCode;
        /**
         * A long, so sizes past the int limit of about 2 GB still fit.
         */
        private long totalBytes;
        private int forceUpdate;
        private String md5Num;
        private String description;

        public String getRomName() {
            return romName;
        }

        public String getRomPath() {
            return romPath;
        }

        public String getCategory() {
            return category;
        }

        public String getVersionCode() {
            return versionCode;
        }

        public long getTotalBytes() {
            return totalBytes;
        }

        public int getForceUpdate() {
            return forceUpdate;
        }

        public String getMd5Num() {
            return md5Num;
        }

        public String getDescription() {
            return description;
        }
    }
}
