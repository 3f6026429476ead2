package net.fennora.sytaren.speech.txz.tmp;

/**
 * A music source.
 */
public interface ITmpMusicPlayer extends ITmpIMediaPlayer {
}
