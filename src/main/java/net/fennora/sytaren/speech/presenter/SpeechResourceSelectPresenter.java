package net.fennora.sytaren.speech.presenter;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.engine.OnSetRoleResultListener;
import net.fennora.sytaren.speech.inter.SpeechResourceView;
import net.fennora.sytaren.speech.model.VoiceResourceEntity;
import net.fennora.sytaren.speech.model.XfVoiceResourceEntity;
import net.fennora.sytaren.speech.tts.IFlytekTTS;
import net.fennora.sytaren.speech.utils.SpeechResourceDownloader;
import net.fennora.sytaren.utils.SpUtil;

import java.util.List;

/**
 * Loads the voices for the voice pack page and switches the TTS to the one chosen.
 */
public class SpeechResourceSelectPresenter {
    private final SpeechResourceView view;

    public SpeechResourceSelectPresenter(SpeechResourceView view) {
        this.view = view;
    }

    /**
     * The list, with the voice in use (the stored role, else the first) as the page's title.
     */
    public void initView() {
        List<VoiceResourceEntity> list = SpeechResourceDownloader.getInstance().getResources();
        // DEFAULT_ROLE applies until a role has been stored.
        int role = SpUtil.getInt(MainApplication.getInstance(), IFlytekTTS.KEY_SPEECH_RESOURCE_FOR_XF, SpeechResourceDownloader.DEFAULT_ROLE);
        // Falls back to the first voice when no voice has the stored role. An empty list gives the
        // view a null title.
        VoiceResourceEntity inUse = list.isEmpty() ? null : list.get(0);
        for (VoiceResourceEntity entity : list) {
            // There is no break, so when several voices share the role, the last one is taken.
            if (entity instanceof XfVoiceResourceEntity && ((XfVoiceResourceEntity) entity).getRole() == role) {
                inUse = entity;
            }
        }
        view.onLoadTittle(inUse);
        view.onResourceLoaded(list);
    }

    public void useSource(VoiceResourceEntity entity, OnSetRoleResultListener listener) {
        EngineManager.getTTS().setTTSRole(entity, listener);
    }
}
