// Stand-in for the Flutter embedding's io.flutter.plugin.common.MethodCall (not served by a
// registry): a method name with its arguments, as decoded from a channel message.
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** The value under key when the arguments are a map, else null. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String key) {
        if (arguments instanceof Map) {
            return (T) ((Map<String, Object>) arguments).get(key);
        }
        // Arguments of any other type give null here, while Flutter throws ClassCastException.
        return null;
    }

    @Override
    public String toString() {
        return method + "(" + arguments + ")";
    }
}
