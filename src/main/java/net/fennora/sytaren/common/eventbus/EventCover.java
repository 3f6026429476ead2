package net.fennora.sytaren.common.eventbus;

/**
 * EventBus event for the cover screens, e.g. "event_car_info_driving" / "event_car_info_stop"
 * when the car starts or stops driving.
 */
public class EventCover {
    public static final String EVENT_CAR_INFO_DRIVING = "event_car_info_driving";
    public static final String EVENT_CAR_INFO_STOP = "event_car_info_stop";

    private final String event;

    /**
     * Any string is accepted. Receivers compare it with the constants, so any other value matches
     * neither driving nor stop.
     */
    public EventCover(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }

    @Override
    public String toString() {
        return "EventCover{" + event + "}";
    }
}
