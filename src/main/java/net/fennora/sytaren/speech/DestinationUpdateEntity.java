package net.fennora.sytaren.speech;

/**
 * Event payload: the home (type 0) or work (type 1) address was changed by voice or settings.
 */
public class DestinationUpdateEntity {
    private final int type;
    private final int from;
    private final String address;

    /**
     * All fields are final and there are no setters, so one instance can be handed to many
     * receivers.
     */
    public DestinationUpdateEntity(int type, int from, String address) {
        this.type = type;
        this.from = from;
        this.address = address;
    }

    public int getType() {
        return type;
    }

    public int getFrom() {
        return from;
    }

    public String getAddress() {
        return address;
    }
}
