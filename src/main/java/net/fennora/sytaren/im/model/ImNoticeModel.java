package net.fennora.sytaren.im.model;

/** A room notice to publish: its text, the room, and its type (1: the owner's notice). */
public class ImNoticeModel extends ImBaseModel {
    /**
     * Set once in the constructor without checks, so a null content or roomId passes through.
     */
    private final String content;
    private final String roomId;
    private final int type;

    public ImNoticeModel(String content, String roomId, int type) {
        this.content = content;
        this.roomId = roomId;
        this.type = type;
    }

    public String getContent() {
        return content;
    }

    public String getRoomId() {
        return roomId;
    }

    public int getType() {
        return type;
    }
}
