package net.fennora.sytaren.im.model;

/** Result toasts and progress of the room members screen (all in ImBaseModel). */
public class MemberManageModel extends ImBaseModel {
}
