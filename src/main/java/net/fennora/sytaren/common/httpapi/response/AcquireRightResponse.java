/*
 * Rights answer for one device: one FunctionRight per function code, each with int paid and trial
 * flags and an expiry time. toString prints the device id and the whole list.
 */
package net.fennora.sytaren.common.httpapi.response;

import java.util.List;

/**
 * Paid rights of a device: per function whether it is paid or on trial and until when (seconds).
 */
public class AcquireRightResponse {
    private String device_id;
    private List<FunctionRight> function_list;

    public String getDevice_id() {
        return device_id;
    }

    public List<FunctionRight> getFunction_list() {
        return function_list;
    }

    @Override
    public String toString() {
        // The list prints through List.toString, and FunctionRight has no toString of its own, so
        // each entry shows only as its class name and hash.
        return "AcquireRightResponse{device_id=" + device_id + ", function_list=" + function_list + "}";
    }

    public static class FunctionRight {
        private String function_code;
        private int is_paid;
        private int is_trial;
        private long expire_time;

        public String getFunction_code() {
            return function_code;
        }

        public int getIs_paid() {
            return is_paid;
        }

        public int getIs_trial() {
            return is_trial;
        }

        public long getExpire_time() {
            return expire_time;
        }
    }
}
