// Stand-in for the Flutter embedding's io.flutter.plugin.common.JSONMethodCodec (not served by a
// registry): encodes method calls and their result envelopes as UTF-8 JSON, the way the channel
// messages of this stand-in travel between the two sides.
package io.flutter.plugin.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class JSONMethodCodec {
    public static final JSONMethodCodec INSTANCE = new JSONMethodCodec();

    private JSONMethodCodec() {
    }

    public ByteBuffer encodeMethodCall(MethodCall call) {
        try {
            JSONObject o = new JSONObject();
            o.put("method", call.method);
            o.put("args", wrap(call.arguments));
            return toBuffer(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON", e);
        }
    }

    public MethodCall decodeMethodCall(ByteBuffer message) {
        try {
            JSONObject o = new JSONObject(toText(message));
            return new MethodCall(o.getString("method"), unwrap(o.opt("args")));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid method call", e);
        }
    }

    /** A success envelope is a one-element array: [result]. */
    public ByteBuffer encodeSuccessEnvelope(Object result) {
        return toBuffer(new JSONArray().put(wrap(result)).toString());
    }

    /** An error envelope is a three-element array: [code, message, details]. */
    public ByteBuffer encodeErrorEnvelope(String code, String message, Object details) {
        return toBuffer(new JSONArray().put(code).put(wrap(message)).put(wrap(details)).toString());
    }

    /** Hands the decoded envelope to result: success, error or, for a null reply, notImplemented. */
    public void decodeEnvelope(ByteBuffer reply, MethodChannel.Result result) {
        // Flutter's JSONMethodCodec takes no Result here: its decodeEnvelope(ByteBuffer) returns
        // the decoded result and throws FlutterException for an error envelope, and Flutter's
        // MethodChannel turns a null reply into notImplemented; this stub does all of that itself.
        if (result == null) {
            return;
        }
        if (reply == null) {
            result.notImplemented();
            return;
        }
        try {
            JSONArray array = new JSONArray(toText(reply));
            if (array.length() == 1) {
                result.success(unwrap(array.opt(0)));
            } else {
                Object message = unwrap(array.opt(1));
                result.error(array.optString(0), message == null ? null : message.toString(), unwrap(array.opt(2)));
            }
        } catch (JSONException e) {
            // A reply that is not valid JSON becomes an error with code "decode" in this stub,
            // unlike Flutter's codec, which throws IllegalArgumentException.
            result.error("decode", e.getMessage(), null);
        }
    }

    private static ByteBuffer toBuffer(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
        buffer.put(bytes);
        buffer.flip();
        return buffer;
    }

    private static String toText(ByteBuffer buffer) {
        ByteBuffer copy = buffer.duplicate();
        copy.rewind();
        byte[] bytes = new byte[copy.remaining()];
        copy.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Object wrap(Object value) {
        if (value == null) {
            return JSONObject.NULL;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object o : (Collection<?>) value) {
                array.put(wrap(o));
            }
            return array;
        }
        if (value instanceof Object[]) {
            JSONArray array = new JSONArray();
            for (Object o : (Object[]) value) {
                array.put(wrap(o));
            }
            return array;
        }
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            try {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                    object.put(String.valueOf(e.getKey()), wrap(e.getValue()));
                }
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return object;
        }
        if (value instanceof Boolean || value instanceof Number || value instanceof String) {
            return value;
        }
        return value.toString();
    }

    private static Object unwrap(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(unwrap(array.opt(i)));
            }
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, unwrap(object.opt(key)));
            }
            return map;
        }
        return value;
    }
}
