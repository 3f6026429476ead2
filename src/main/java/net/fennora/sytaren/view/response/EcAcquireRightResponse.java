/*
 * Turns the server's acquire-right answer into the flat form the host app receives: the converting
 * constructor copies the device id and rebuilds each function right, mapping the server's integer
 * flags to booleans.
 */
package net.fennora.sytaren.view.response;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.httpapi.response.AcquireRightResponse;

/**
 * Paid rights of the device as handed to the host app: per function whether it is paid or on
 * trial and until when (seconds).
 */
public class EcAcquireRightResponse {

    public static class FunctionRight {
        public String function_code;
        public boolean is_paid;
        public boolean is_trial;
        public long expire_time;

        @NonNull
        @Override
        public String toString() {
            return "FunctionRight{" + function_code + ", paid=" + is_paid + ", trial=" + is_trial + ", expire=" + expire_time + "}";
        }
    }

    public String device_id;
    public final List<FunctionRight> function_list = new ArrayList<>();

    public EcAcquireRightResponse() {
    }

    /**
     * A null response, or one without a function list, gives a null device_id and an empty list
     * rather than an exception.
     */
    public EcAcquireRightResponse(AcquireRightResponse response) {
        if (response == null) {
            return;
        }
        device_id = response.getDevice_id();
        if (response.getFunction_list() != null) {
            for (AcquireRightResponse.FunctionRight right : response.getFunction_list()) {
                FunctionRight item = new FunctionRight();
                item.function_code = right.getFunction_code();
                // Only the value 1 counts as true; 0 and any other number give false.
                item.is_paid = right.getIs_paid() == 1;
                item.is_trial = right.getIs_trial() == 1;
                item.expire_time = right.getExpire_time();
                // Entries keep the server's order, and duplicates are not merged.
                function_list.add(item);
            }
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "EcAcquireRightResponse{device_id=" + device_id + ", function_list=" + function_list + "}";
    }
}
