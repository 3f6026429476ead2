/*
 * Copies the server's list of bought but not yet activated function codes, together with the
 * device id, into the form handed to the host app.
 */
package net.fennora.sytaren.view.response;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.httpapi.response.GetDeviceFunctionResponse;

/**
 * Functions of the device that are bought but not yet activated, as handed to the host app.
 */
public class EcGetDeviceFunctionResponse {
    public String device_id;
    public final List<String> function_codes = new ArrayList<>();

    public EcGetDeviceFunctionResponse() {
    }

    /**
     * A null response leaves device_id null and the list empty; a null code list leaves only the
     * list empty.
     */
    public EcGetDeviceFunctionResponse(GetDeviceFunctionResponse response) {
        if (response == null) {
            return;
        }
        device_id = response.getDevice_id();
        if (response.getFunction_codes() != null) {
            function_codes.addAll(response.getFunction_codes());
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "EcGetDeviceFunctionResponse{device_id=" + device_id + ", function_codes=" + function_codes + "}";
    }
}
