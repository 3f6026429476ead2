package net.fennora.sytaren.music.speech;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;

/**
 * Why a spoken music command cannot be done now; an empty text means it can.
 */
public class MusicTipsForSpeechUtils {

    /** Next / previous need more than one song in the playing list. */
    public static String isSingleSong() {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        // For "qplay" the local playing list is not consulted, so next and previous are always
        // allowed.
        if ("qplay".equals(playing.getCurrentMusicType())) {
            return "";
        }
        // An empty list counts as a single song, so the command is refused.
        if (playing.getAudioInfoList().size() <= 1) {
            return MainApplication.getInstance().getString(R.string.speech_music_single_song);
        }
        return "";
    }

    /**
     * @param code 22 single loop, 23 in order, 25 random
     */
    public static String getLoopString(int code, String domain) {
        MusicPlaying playing = MusicPlayingManager.get().getMusicPlaying();
        if ("radio".equals(playing.getCurrentMusicType())) {
            return MainApplication.getInstance().getString(R.string.speech_music_mode_not_support);
        }
        MusicPlaying.MusicPlayModel wanted;
        if (code == 22) {
            wanted = MusicPlaying.MusicPlayModel.Single;
        } else if (code == 25) {
            wanted = MusicPlaying.MusicPlayModel.Random;
        } else {
            wanted = MusicPlaying.MusicPlayModel.Order;
        }
        // Text is returned only when the requested mode is already set; "radio" refuses every mode
        // change.
        if (playing.getPlayModel() == wanted) {
            return MainApplication.getInstance().getString(R.string.speech_music_mode_already, wanted.toString());
        }
        return "";
    }
}
