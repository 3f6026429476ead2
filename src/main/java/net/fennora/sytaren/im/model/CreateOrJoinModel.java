package net.fennora.sytaren.im.model;

/** Result toasts and progress of creating or joining a room (car screen) (all in ImBaseModel). */
public class CreateOrJoinModel extends ImBaseModel {
}
