/*
 * Runnable that starts playback at index 0 with the source tag "ASR" on the MusicPlaying in its
 * field, which must be set before run is called.
 */
package net.fennora.sytaren.mirror;

import net.fennora.sytaren.music.manager.MusicPlaying;

class VirtualScreenRootSplitMirror$18 implements Runnable {
                             MusicPlaying musicPlaying;

                             @Override
                             public void run() {
                                 this.musicPlaying.play(0, "ASR");
                             }
                         }
