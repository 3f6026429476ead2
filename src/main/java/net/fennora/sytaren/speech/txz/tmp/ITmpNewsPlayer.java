package net.fennora.sytaren.speech.txz.tmp;

/**
 * A news source.
 */
public interface ITmpNewsPlayer extends ITmpIMediaPlayer {
}
