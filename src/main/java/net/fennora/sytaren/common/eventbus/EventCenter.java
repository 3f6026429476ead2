/*
 * Generic event object. The code is fixed at construction and tells receivers which event this is;
 * the data is null when the one-argument constructor is used and can be replaced later with
 * setData.
 */
package net.fennora.sytaren.common.eventbus;

/**
 * EventBus event: a numeric code and optional data.
 */
public class EventCenter<T> {
    private final int eventCode;
    private T data;

    public EventCenter(int eventCode) {
        this(eventCode, null);
    }

    public EventCenter(int eventCode, T data) {
        this.eventCode = eventCode;
        this.data = data;
    }

    public int getEventCode() {
        return eventCode;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "EventCenter{" + eventCode + ", " + data + "}";
    }
}
