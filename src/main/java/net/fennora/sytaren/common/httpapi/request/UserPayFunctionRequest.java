package net.fennora.sytaren.common.httpapi.request;

/**
 * Asks whether a paid function is charged on a car channel and whether it is paid.
 */
public class UserPayFunctionRequest extends BaseRequest {
    private String function_name;
    private String channel;

    /**
     * Both values are fixed at construction; there are no setters.
     */
    public UserPayFunctionRequest(String function_name, String channel) {
        this.function_name = function_name;
        this.channel = channel;
    }
}
