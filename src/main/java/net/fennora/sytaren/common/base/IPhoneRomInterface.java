package net.fennora.sytaren.common.base;

import android.view.MotionEvent;

/**
 * A phone ROM that offers system-level control to the car (touch, keys, voice text).
 */
public interface IPhoneRomInterface {
    /**
     * True when the running ROM offers the system-level control this interface sends.
     */
    boolean isCurrentRomSupportSystem();

    boolean isConnectedToSystem();

    void sendTouchBySystem(MotionEvent event);

    void sendKeyEventBySystem(int keyCode);

    void sendAsrTextToSystem(String text);
}
