/*
 * Holds one mutable touch slot that callers overwrite in place with each update from the car, and
 * turns its action code into a readable name for logs.
 */
package net.fennora.sytaren.common.base.touchEvent;

/**
 * The last state of one touch slot from the car: its pointer id, position and action.
 */
public class TouchEvent {
    public static final int A_UP = 0;
    public static final int A_DOWN = 1;
    public static final int A_MOVE = 2;

    private int id;
    private float x;
    private float y;
    /**
     * A new slot starts as up, so an unused slot never reads as a pressed pointer.
     */
    @ValidTouchAction
    private int action = A_UP;

    public static String getActionName(int action) {
        switch (action) {
            case A_UP:
                return "A_UP";
            case A_DOWN:
                return "A_DOWN";
            case A_MOVE:
                return "A_MOVE";
            default:
                // Codes outside 0..2 are still named; for example, 5 gives "A_UNKNOWN(5)".
                return "A_UNKNOWN(" + action + ")";
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public int getAction() {
        return action;
    }

    /**
     * The annotation is checked only by lint at compile time; at run time any int is stored.
     */
    public void setAction(@ValidTouchAction int action) {
        this.action = action;
    }

    public boolean equalAction(int action) {
        return this.action == action;
    }

    @Override
    public String toString() {
        return "TouchEvent{id=" + id + ", x=" + x + ", y=" + y + ", " + getActionName(action) + "}";
    }
}
