package net.fennora.sytaren.navi.helper.bean;

import net.fennora.sytaren.im.bean.IUser;

/**
 * A talkie room event for the map pages: who speaks, stopped speaking or came online. Receivers
 * switch on the ordinal of Type, so the order of its values is fixed.
 */
public class ImMessage {

    /**
     * New values go at the end; inserting or reordering shifts the ordinals receivers switch on.
     */
    public enum Type {
        MEMBER_SPEAKING,
        MEMBER_SPEAK_FINISH,
        MEMBER_JOIN,
        MEMBER_LEAVE,
        MEMBER_ONLINE
    }

    private final Type type;
    private final IUser user;
    /**
     * Set only by the three-argument constructor; null otherwise.
     */
    private final String text;

    public ImMessage(Type type) {
        this(type, null, null);
    }

    public ImMessage(Type type, IUser user) {
        this(type, user, null);
    }

    public ImMessage(Type type, IUser user, String text) {
        this.type = type;
        this.user = user;
        this.text = text;
    }

    public Type getType() {
        return type;
    }

    public IUser getUser() {
        return user;
    }

    public String getText() {
        return text;
    }
}
