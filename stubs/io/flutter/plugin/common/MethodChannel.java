// Stand-in for the Flutter embedding's io.flutter.plugin.common.MethodChannel (not served by a
// registry): a named channel over a BinaryMessenger that carries method calls encoded by
// JSONMethodCodec. Either side of the messenger may use it (see DartExecutor).
package io.flutter.plugin.common;

import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Flutter's MethodChannel can take a codec and defaults to the binary StandardMethodCodec; this
 * stub always uses JSONMethodCodec, so its messages are UTF-8 JSON text.
 */
public class MethodChannel {
    private static final String TAG = "MethodChannel";
    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, JSONMethodCodec.INSTANCE.encodeMethodCall(new MethodCall(method, arguments)),
                callback == null ? null : reply -> JSONMethodCodec.INSTANCE.decodeEnvelope(reply, callback));
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.setMessageHandler(name, handler == null ? null : new IncomingMethodCallHandler(handler));
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    private final class IncomingMethodCallHandler implements BinaryMessenger.BinaryMessageHandler {
        private final MethodCallHandler handler;

        IncomingMethodCallHandler(MethodCallHandler handler) {
            this.handler = handler;
        }

        @Override
        public void onMessage(ByteBuffer message, BinaryMessenger.BinaryReply reply) {
            final MethodCall call = JSONMethodCodec.INSTANCE.decodeMethodCall(message);
            try {
                handler.onMethodCall(call, new Result() {
                    @Override
                    public void success(Object result) {
                        reply.reply(JSONMethodCodec.INSTANCE.encodeSuccessEnvelope(result));
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        reply.reply(JSONMethodCodec.INSTANCE.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        reply.reply(null);
                    }
                });
            } catch (RuntimeException e) {
                Log.e(TAG + "#" + name, "Failed to handle method call", e);
                reply.reply(JSONMethodCodec.INSTANCE.encodeErrorEnvelope("error", e.getMessage(), null));
            }
        }
    }
}
