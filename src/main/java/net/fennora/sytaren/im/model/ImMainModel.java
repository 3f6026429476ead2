package net.fennora.sytaren.im.model;

/** Result toasts and progress of the phone's room list (all in ImBaseModel). */
public class ImMainModel extends ImBaseModel {
}
