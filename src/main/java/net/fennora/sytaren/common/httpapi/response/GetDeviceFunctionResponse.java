package net.fennora.sytaren.common.httpapi.response;

import java.util.List;

/**
 * Functions of a device that are bought but not yet activated.
 */
public class GetDeviceFunctionResponse {
    private String device_id;
    private List<String> function_codes;

    public String getDevice_id() {
        return device_id;
    }

    public List<String> getFunction_codes() {
        return function_codes;
    }

    @Override
    public String toString() {
        // Prints the whole code list; a null list prints as "null".
        return "GetDeviceFunctionResponse{device_id=" + device_id + ", function_codes=" + function_codes + "}";
    }
}
