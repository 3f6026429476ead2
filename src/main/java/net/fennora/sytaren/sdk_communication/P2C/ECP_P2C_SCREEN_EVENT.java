/*
 * Packs touch or key events for the car into one binary payload. addScreenEvent queues events in
 * call order and preRequest writes all of them, so events added after preRequest are not in that
 * request; with none queued the payload is zero bytes.
 */
package net.fennora.sytaren.sdk_communication.P2C;

import android.content.Context;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.sdk_communication.SendCmdProcessor;

/**
 * Touch or key events for the car to inject (HID back-channel): a sequence of 10-byte records of
 * five little-endian shorts (type, x, y, slot, key code), as ECP_A2R_SCREEN_EVENT sends one.
 */
public class ECP_P2C_SCREEN_EVENT extends SendCmdProcessor {
    public static final String TAG = "ECP_P2C_SCREEN_EVENT";
    public static final int CMD = 0x000202E0;

    private final List<AppScreenEvent> mEvents = new ArrayList<>();

    public ECP_P2C_SCREEN_EVENT(Context context) {
        super(context);
    }

    public void addScreenEvent(AppScreenEvent event) {
        mEvents.add(event);
    }

    @Override
    protected int preRequest() {
        // Sized exactly at 10 bytes per event, so three events give a 30-byte array and array()
        // returns it whole.
        ByteBuffer buffer = ByteBuffer.allocate(mEvents.size() * 10).order(ByteOrder.LITTLE_ENDIAN);
        for (AppScreenEvent event : mEvents) {
            // The int fields are cast to short, keeping the low 16 bits: x = 300 is written as
            // bytes 2C 01, and x = 40000 becomes -25536.
            buffer.putShort(event.type).putShort((short) event.x).putShort((short) event.y)
                    .putShort((short) event.slot).putShort((short) event.keyCode);
        }
        mCmdBaseReq.setByteData(buffer.array());
        return 0;
    }

    public static class AppScreenEvent {
        final short type;
        final int x;
        final int y;
        final int slot;
        final int keyCode;

        public AppScreenEvent(short type, int x, int y, int slot, int keyCode) {
            this.type = type;
            this.x = x;
            this.y = y;
            this.slot = slot;
            this.keyCode = keyCode;
        }
    }

    @Override
    public int getCMD() {
        return CMD;
    }
}
