package net.fennora.sytaren.speech.txz.tmp;

/**
 * An audio book / radio source.
 */
public interface ITmpAudioPlayer extends ITmpIMediaPlayer {
}
