package net.fennora.sytaren.common.base.mirror;

/**
 * Base of the music layers; the car roots treat a music layer on top specially (play bar state).
 */
public abstract class MusicBaseLayer extends BaseLayer {
}
