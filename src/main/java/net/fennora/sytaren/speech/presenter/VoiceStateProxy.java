/*
 * Acts as the single IVoiceView the presenter can hold. It resolves the real target anew on every
 * call, so updates follow whichever speech layer or page is currently on top. It also keeps the
 * flag that tells a closing view not to end a session that is moving to another layer.
 * destroyVoice ends the session in three steps: reset that flag, destroy the presenter, then
 * dismiss every speech view.
 */
package net.fennora.sytaren.speech.presenter;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IVoiceView;

/**
 * The view the voice presenter talks to. It passes each call on to the speech view shown now (the
 * speech layer on top, else the speech page on top), so the presenter outlives a change of view;
 * with none shown (the car shows the voice text itself) the calls end here.
 */
public class VoiceStateProxy implements IVoiceView {
    /**
     * Created eagerly, so get never returns null.
     */
    private static final VoiceStateProxy instance = new VoiceStateProxy();
    private boolean waitToAddLayer;
    /**
     * Set only for the span of one forwarded speechSelect call, on the calling thread.
     */
    private boolean selecting;

    public static VoiceStateProxy get() {
        return instance;
    }

    private IVoiceView target() {
        // The top speech entry from EngineManager takes precedence over the top fragment. Anything
        // that is not an IVoiceView counts as none, and every forwarding method below then does
        // nothing or returns its default.
        Object top = EngineManager.getTop();
        if (top instanceof IVoiceView) {
            return (IVoiceView) top;
        }
        top = ActivityBridge.getImpl().getTopFragment();
        return top instanceof IVoiceView ? (IVoiceView) top : null;
    }

    /**
     * Voice without a phone view: the car shows the text.
     */
    public void initVoice(Context context, Bundle bundle) {
        SpeechSource source = SpeechSource.getSourceFromString(bundle != null ? bundle.getString("speechSource") : null);
        // Passes this proxy rather than a view to the presenter; without a bundle, speechFrom
        // falls back to 0.
        int speechFrom = bundle != null ? bundle.getInt("speechFrom", 0) : 0;
        VoicePresenter.getPresenter().init(context, this, source, speechFrom);
    }

    /**
     * A result is moving the voice session to another layer: closing the old view must not end it.
     */
    public synchronized boolean isWaitToLayer() {
        return waitToAddLayer;
    }

    public synchronized void setWaitToAddLayer(boolean waitToAddLayer) {
        this.waitToAddLayer = waitToAddLayer;
    }

    public void resetWaitState() {
        setWaitToAddLayer(false);
    }

    public void destroyVoice() {
        resetWaitState();
        VoicePresenter.getPresenter().destroy(true);
        EngineManager.dismissAllSpeech();
    }

    /**
     * Leaves the page of choices; with destroy the voice session ends too.
     */
    public void exitSpeechMultiPage(boolean destroy) {
        IVoiceView view = target();
        if (view != null) {
            // The choices are reset on the current view before the session ends, while that view
            // is still on top.
            view.resetMultiDialog();
        }
        if (destroy) {
            destroyVoice();
        }
    }

    public void clearAllCallBackWaitSpeechFinish() {
        VoiceBridge.getImpl().clearAllCallBackWaitSpeechFinish();
    }

    @Override
    public void hiddenSpeechImage() {
        IVoiceView view = target();
        if (view != null) view.hiddenSpeechImage();
    }

    @Override
    public void onlyReadAction(String speakText) {
        IVoiceView view = target();
        if (view != null) view.onlyReadAction(speakText);
    }

    @Override
    public void supportAction(String response, String speakText, SpeechConstant.CustomItem customItem, List<SpeechConstant.ItemEntry> items, int singleSelect, int changeToPage) {
        IVoiceView view = target();
        if (view != null) view.supportAction(response, speakText, customItem, items, singleSelect, changeToPage);
    }

    @Override
    public void unsupportAction(String response, String speakText, int errorCode, String ttsText) {
        IVoiceView view = target();
        if (view != null) view.unsupportAction(response, speakText, errorCode, ttsText);
    }

    @Override
    public void recognizing() {
        IVoiceView view = target();
        if (view != null) view.recognizing();
    }

    @Override
    public void recognized(String speakText, int threshold) {
        IVoiceView view = target();
        if (view != null) view.recognized(speakText, threshold);
    }

    @Override
    public void recognizedSuccess(String text) {
        IVoiceView view = target();
        if (view != null) view.recognizedSuccess(text);
    }

    /**
     * A view without its own choices hands the selection back here; that second call selects
     * nothing.
     */
    @Override
    public boolean speechSelect(int index) {
        if (selecting) {
            return false;
        }
        IVoiceView view = target();
        selecting = true;
        // finally clears the guard even if the view throws, so a later selection is not refused.
        try {
            return view != null && view.speechSelect(index);
        } finally {
            selecting = false;
        }
    }

    @Override
    public void monitorSelect(boolean enabled) {
        IVoiceView view = target();
        if (view != null) view.monitorSelect(enabled);
    }

    @Override
    public void monitoring(int volume) {
        IVoiceView view = target();
        if (view != null) view.monitoring(volume);
    }

    @Override
    public void initFailed() {
        IVoiceView view = target();
        if (view != null) view.initFailed();
    }

    @Override
    public void dismissMyDialog() {
        IVoiceView view = target();
        if (view != null) view.dismissMyDialog();
    }

    @Override
    public void actionComplete(boolean isCard) {
        IVoiceView view = target();
        if (view != null) {
            view.actionComplete(isCard);
        } else if (isCard) {
            // With no view shown, a card result ends the session here instead, passing false; a
            // non-card result does nothing.
            VoicePresenter.getPresenter().destroy(false);
        }
    }

    @Override
    public void actionComplete(boolean isCard, boolean isClose) {
        IVoiceView view = target();
        if (view != null) {
            view.actionComplete(isCard, isClose);
        } else if (isCard) {
            // The two-argument form passes isClose on to destroy.
            VoicePresenter.getPresenter().destroy(isClose);
        }
    }

    @Override
    public int refreshMultiDialog(int start, int end) {
        IVoiceView view = target();
        return view != null ? view.refreshMultiDialog(start, end) : 0;
    }

    @Override
    public void resetMultiDialog() {
        IVoiceView view = target();
        if (view != null) view.resetMultiDialog();
    }

    @Override
    public int getMulItemCount() {
        IVoiceView view = target();
        // 4 when no view is shown, matching SpeechLayer's fixed count.
        return view != null ? view.getMulItemCount() : 4;
    }

    @Override
    public int getPageVoiceType() {
        IVoiceView view = target();
        return view != null ? view.getPageVoiceType() : 0;
    }
}
