package net.fennora.sytaren.sdk_communication;

/**
 * One key event from the car's steering-wheel buttons (ECP_C2P_SEND_BTN_EVENT_TO_PHONE). The
 * setters return 0 when the value is accepted and -1 when it is out of range.
 */
public class MultifunctionKey {
    public static final int ACTION_DOWN = 0;
    public static final int ACTION_UP = 1;
    public static final int ACTION_LONG_PRESS = 2;

    /**
     * -1 marks a value not yet set. A rejected setter call leaves the previous value in place.
     */
    private int mKeyType = -1;
    private int mAction = -1;

    public int setKeyType(int keyType) {
        // Only negatives are rejected. There is no upper bound on the key type.
        if (keyType < 0) {
            return -1;
        }
        mKeyType = keyType;
        return 0;
    }

    public int setAction(int action) {
        // Accepts only ACTION_DOWN, ACTION_UP and ACTION_LONG_PRESS (0 to 2).
        if (action < ACTION_DOWN || action > ACTION_LONG_PRESS) {
            return -1;
        }
        mAction = action;
        return 0;
    }

    public int getKeyType() {
        return mKeyType;
    }

    public int getAction() {
        return mAction;
    }

    @Override
    public String toString() {
        return "MultifunctionKey{key=" + mKeyType + ", action=" + mAction + "}";
    }
}
