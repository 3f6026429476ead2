package net.fennora.sytaren.im.model;

/** Result toasts and progress of joining a room by its id (all in ImBaseModel). */
public class JoinRoomModel extends ImBaseModel {
}
