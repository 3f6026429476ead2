/*
 * Body of the error-report call: errors is a list of Error entries, each pairing a time string
 * with a Data record of name, detail and numeric error_level.
 */
package net.fennora.sytaren.common.httpapi.request;

import java.util.List;

/**
 * Client error records sent to the server.
 */
public class ErrorReportRequest extends BaseRequest {
    /**
     * Error here resolves to the nested class below, not java.lang.Error.
     */
    private List<Error> errors;

    public void setErrors(List<Error> errors) {
        this.errors = errors;
    }

    public static class Error {
        private Data data;
        private String time;

        public void setData(Data data) {
            this.data = data;
        }

        public void setTime(String time) {
            this.time = time;
        }
    }

    public static class Data {
        private String name;
        private String detail;
        /**
         * This is an int, so it stays 0 when never set.
         */
        private int error_level;

        public void setName(String name) {
            this.name = name;
        }

        public void setDetail(String detail) {
            this.detail = detail;
        }

        public void setError_level(int error_level) {
            this.error_level = error_level;
        }
    }
}
