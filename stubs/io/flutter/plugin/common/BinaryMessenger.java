// Stand-in for the Flutter embedding's io.flutter.plugin.common.BinaryMessenger (not served by a
// registry): the byte-message link between the platform side and the Dart side of one engine.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {

    /** Sends a message to the other side's handler on the channel; the reply arrives through callback. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    void send(String channel, ByteBuffer message);

    /** Registers (or with null removes) this side's handler for messages arriving on the channel. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        /** A null reply means no handler answered. */
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
