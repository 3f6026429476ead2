/*
 * Answers a "play music" voice request that names no source: when the phone has local songs it
 * marks the model to play them all and reports success. Otherwise it resets the model's action and
 * ends the exchange with a no-music reply.
 */
package net.fennora.sytaren.music.speech.dispatcher;

import android.content.Context;

import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.MusicSpeechModel.MUSICACTION;
import net.fennora.sytaren.music.speech.SlaverNewMusic.SlaverMusicResult;
import net.fennora.sytaren.music.speech.SpeechMusicUtils;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;

/**
 * "Play music" when no source was used yet: all local songs, if the phone has any.
 */
public class DefaultMusicDispatcher extends BaseMusicDispatcher {

    public DefaultMusicDispatcher(Context context) {
        super(context);
    }

    @Override
    public String getMusicType() {
        return "";
    }

    @Override
    public void dispatchPlay(SlaverMusicResult result, SRData srData, MusicSpeechModel model) {
        // Only the local library is checked here. setSourceAction(0) is called only on the success
        // branch, so the failure path leaves the model's source action as it was.
        if (SpeechMusicUtils.isHaveLocalMusic()) {
            model.setSourceAction(0);
            model.setMusicaction(MUSICACTION.PLAY_ALL);
            result.resultCode = VoiceSlaver.ProcessResultCode.Succeed;
            result.ttsString = getExecutableString();
        } else {
            model.setMusicaction(MUSICACTION.DEFAULT);
            result.resultCode = VoiceSlaver.ProcessResultCode.Exit;
            result.ttsString = mContext.getString(R.string.speech_understand_music_no_music);
        }
    }
}
