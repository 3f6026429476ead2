/*
 * Report body wrapping one UpdateReportData that names the ecId and softwareId updated, the
 * version codes before and after, and an int outcome flag.
 */
package net.fennora.sytaren.common.httpapi.request;

/**
 * Result of one car software update.
 */
public class UpdateReportRequest extends BaseRequest {
    private UpdateReportData data;

    public void setData(UpdateReportData data) {
        this.data = data;
    }

    public static class UpdateReportData {
        private String ecId;
        private String softwareId;
        /**
         * Version code before the update; proVersionCode holds the one after it.
         */
        private int preVersionCode;
        private int proVersionCode;
        /**
         * An int flag rather than a boolean; this class sets no range on it.
         */
        private int isSuccess;

        public void setEcId(String ecId) {
            this.ecId = ecId;
        }

        public void setSoftwareId(String softwareId) {
            this.softwareId = softwareId;
        }

        public void setPreVersionCode(int preVersionCode) {
            this.preVersionCode = preVersionCode;
        }

        public void setProVersionCode(int proVersionCode) {
            this.proVersionCode = proVersionCode;
        }

        public void setIsSuccess(int isSuccess) {
            this.isSuccess = isSuccess;
        }
    }
}
