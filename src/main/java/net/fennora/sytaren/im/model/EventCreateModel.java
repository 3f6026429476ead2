package net.fennora.sytaren.im.model;

import java.util.List;

import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IRoomSnapshot;

/**
 * Posted on the EventBus after a room was created or joined: the room now online (null when
 * none), all the user's rooms, and the id of the room to select in the lists.
 */
public class EventCreateModel {
    /**
     * Fields are fixed at construction. The snapshot list is kept as passed, not copied.
     */
    private final IRoom room;
    private final List<IRoomSnapshot> roomSnapshots;
    private final String id;

    public EventCreateModel(IRoom room, List<IRoomSnapshot> roomSnapshots, String id) {
        this.room = room;
        this.roomSnapshots = roomSnapshots;
        this.id = id;
    }

    public IRoom getRoom() {
        return room;
    }

    public List<IRoomSnapshot> getRoomSnapshots() {
        return roomSnapshots;
    }

    public String getId() {
        return id;
    }
}
