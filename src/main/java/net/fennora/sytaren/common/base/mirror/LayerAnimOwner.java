package net.fennora.sytaren.common.base.mirror;

/**
 * An Owner that may turn off the enter/exit animations of its layers.
 */
public interface LayerAnimOwner extends Owner {
    /**
     * Returning true makes this owner's layers appear and leave without animation.
     */
    boolean disableAnim();
}
