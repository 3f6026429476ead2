// Stand-in for the Flutter embedding's io.flutter.embedding.engine.dart.DartExecutor (not served by
// a registry). No Dart VM runs here: the executor joins the platform side (getBinaryMessenger(),
// used by the app's MethodChannels) to a Dart side (getDartSideMessenger()) that a caller plays,
// e.g. a test or run harness: new MethodChannel(executor.getDartSideMessenger(), "wuyang.channel")
// .invokeMethod("remoteScreen", null, result) reaches the app's handler, and the app's
// invokeMethod calls reach the handlers set on the Dart-side channel. A message to a side with no
// handler on that channel is answered with a null reply (notImplemented), as in Flutter.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.flutter.plugin.common.BinaryMessenger;

public class DartExecutor implements BinaryMessenger {
    private static final String TAG = "DartExecutor";
    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final BinaryMessenger dartSide = new BinaryMessenger() {
        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            deliver("dart->platform", platformHandlers, channel, message, callback);
        }

        @Override
        public void send(String channel, ByteBuffer message) {
            send(channel, message, null);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            register(dartHandlers, channel, handler);
        }
    };

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The messenger of the Dart side, for the caller that plays it. */
    public BinaryMessenger getDartSideMessenger() {
        return dartSide;
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        deliver("platform->dart", dartHandlers, channel, message, callback);
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        register(platformHandlers, channel, handler);
    }

    private static void register(Map<String, BinaryMessageHandler> handlers, String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Messages are handled on the main thread, where Flutter runs platform channel handlers. */
    private void deliver(String direction, Map<String, BinaryMessageHandler> handlers, String channel,
                         ByteBuffer message, BinaryReply callback) {
        Runnable run = () -> {
            BinaryMessageHandler handler = handlers.get(channel);
            BinaryReply reply = callback != null ? callback : r -> { };
            if (handler == null) {
                Log.w(TAG, direction + " no handler on channel " + channel);
                reply.reply(null);
                return;
            }
            handler.onMessage(message, reply);
        };
        // On the main thread the handler runs inline, so a reply can arrive before send returns;
        // in Flutter a channel message is answered later, never inside send.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            mainHandler.post(run);
        }
    }
}
