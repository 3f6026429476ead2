/*
 * Runnable that starts the held MusicPlaying at index 0 with the "ASR" tag.
 */
package net.fennora.sytaren;

import net.fennora.sytaren.music.manager.MusicPlaying;

class DelayedPlayRunnable implements Runnable {
    MusicPlaying musicPlaying;
    
    @Override
    public void run() {
        musicPlaying.play(0, "ASR");
    }
    
}
