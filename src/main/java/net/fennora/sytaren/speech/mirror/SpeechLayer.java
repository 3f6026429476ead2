/*
 * Shows the voice session on the car display and serves as the presenter's view. onCreate binds
 * the views, starts the session with this layer as its IVoiceView and subscribes to theme changes;
 * onDestroy ends the session and unsubscribes. Presenter callbacks set the title's speech state (0
 * while monitoring volume, 1 while recognising, 2 once an answer is shown) and update the
 * scrolling text. A list of choices is built into its container on the first answer that has items
 * and torn down by resetMultiDialog. While that list exists, the IBaseController methods let wake
 * words select from it.
 */
package net.fennora.sytaren.speech.mirror;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.List;

import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.SpeechBaseLayer;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.iflytek.IFlytekUnZipUtil;
import net.fennora.sytaren.speech.inter.IBaseController;
import net.fennora.sytaren.speech.inter.IVoicePresenter;
import net.fennora.sytaren.speech.inter.IVoiceView;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.view.MarqueeTextView;
import net.fennora.sytaren.speech.view.mirrortitle.MirrorSpeechTitle;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * The voice assistant on the car display: the listening title, the recognised sentence and the
 * answer, and the choices when an answer offers several. It starts a voice session when created
 * and ends it when closed.
 */
public class SpeechLayer extends SpeechBaseLayer implements IVoiceView, IBaseController {
    private MirrorSpeechTitle speechTitle;
    private MarqueeTextView recognizedText;
    private ViewGroup rootLayout;
    private FrameLayout choiceContainer;
    /**
     * Null whenever no choices are shown; the wake-word and selection methods then return null,
     * false or -2.
     */
    private SpeechMultiChoiceMirrorView multiChoiceView;
    private IVoicePresenter presenter;

    /**
     * Kept in a field so the same listener can be detached in onDestroy; the back button closes
     * every speech view through EngineManager.
     */
    private final MirrorSpeechTitle.OnMirrorSpeechActionListener actionListener = new MirrorSpeechTitle.OnMirrorSpeechActionListener() {
        @Override
        protected void onBackClick(View v) {
            EngineManager.dismissAllSpeech();
        }
    };

    @Override
    public String TAG() {
        return "SpeechLayer";
    }

    @Override
    public int containerId() {
        return R.id.mirror_full_container;
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_speech;
    }

    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        speechTitle = rootView.findViewById(R.id.mirror_tittle);
        recognizedText = rootView.findViewById(R.id.tv_recognized);
        rootLayout = rootView.findViewById(R.id.ll_root);
        choiceContainer = rootView.findViewById(R.id.sav_root);
        speechTitle.setOnActionListener(actionListener);
        speechTitle.setBackVisible(true);
        // Both values come from the layer's arguments. Without arguments the source is looked up
        // from null and speechFrom falls back to 2.
        SpeechSource source = SpeechSource.getSourceFromString(getArguments() != null ? getArguments().getString("speechSource") : null);
        int speechFrom = getArguments() != null ? getArguments().getInt("speechFrom", 2) : 2;
        presenter = VoicePresenter.getPresenter();
        // This layer is passed as the view, so the presenter's calls arrive here directly rather
        // than through VoiceStateProxy.
        presenter.init(getContext(), this, source, speechFrom);
        ThemeManager.get().addThemeChangeListener(getContext(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Ends the session with true, the same argument VoiceStateProxy.destroyVoice uses.
            presenter.destroy(true);
        }
        speechTitle.setOnActionListener(null);
        ThemeManager.get().removeThemeChangeListener(this);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        rootLayout.setBackgroundColor(theme.color(R.color.voice_bg));
        recognizedText.setTextColor(theme.color(R.color.c_t1));
        speechTitle.onThemeChanged(theme);
        // A choice view created later is themed in supportAction when it is made.
        if (multiChoiceView != null) {
            multiChoiceView.onThemeChanged(theme);
        }
    }

    // ---- IBaseController: the choices answer to "第N个" while shown ----

    @Override
    public String[] getBizTypes() {
        return new String[]{"com.txznet.select"};
    }

    @Override
    public String getStatFriendlyName() {
        return "语音多选";
    }

    @Override
    public List<String> getMvwWords() {
        return multiChoiceView != null ? multiChoiceView.getMvwWords() : null;
    }

    @Override
    public boolean mvwSuccess(String command, IProcessInterceptor interceptor) {
        return multiChoiceView != null && multiChoiceView.mvwSuccess(command, interceptor);
    }

    // ---- IVoiceView ----

    @Override
    public void hiddenSpeechImage() {
        L.p(TAG(), "hiddenSpeechImage");
    }

    @Override
    public void onlyReadAction(String speakText) {
        speechTitle.setSpeechState(2);
        recognizedText.setScrollText(speakText, 1);
    }

    @Override
    public void supportAction(String response, String speakText, SpeechConstant.CustomItem customItem, List<SpeechConstant.ItemEntry> items, int singleSelect, int changeToPage) {
        speechTitle.setSpeechState(2);
        // The response is shown, not what the user said. With no items, any choices from an
        // earlier answer are left as they are.
        recognizedText.setScrollText(response, 2);
        if (items == null || items.isEmpty()) {
            return;
        }
        if (multiChoiceView == null) {
            // Built once and themed before it is attached, then reused with new data for each
            // later answer until resetMultiDialog.
            multiChoiceView = new SpeechMultiChoiceMirrorView(getContext());
            multiChoiceView.onThemeChanged(ThemeManager.get().getTheme());
            choiceContainer.addView(multiChoiceView);
        }
        multiChoiceView.setItemData(items, customItem, singleSelect, changeToPage);
        choiceContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void unsupportAction(String response, String speakText, int errorCode, String ttsText) {
        speechTitle.setSpeechState(2);
        // Unlike the other callbacks, this shows the user's own sentence through setText, without
        // the scrolling call.
        recognizedText.setText(speakText);
    }

    @Override
    public void recognizing() {
        speechTitle.setSpeechState(1);
        // Clears the text as recognition starts.
        recognizedText.setScrollText("", 2);
    }

    @Override
    public void recognized(String speakText, int threshold) {
        speechTitle.setSpeechState(1);
        recognizedText.setScrollText(speakText, 1);
    }

    @Override
    public void recognizedSuccess(String text) {
        speechTitle.setSpeechState(1);
        recognizedText.setScrollText(text, 2);
    }

    @Override
    public boolean speechSelect(int index) {
        if (multiChoiceView == null) {
            return false;
        }
        // True whenever choices exist; the index is handed on as given.
        multiChoiceView.setSelectedByVoice(index);
        return true;
    }

    @Override
    public void monitorSelect(boolean enabled) {
    }

    @Override
    public void monitoring(int volume) {
        speechTitle.setSpeechState(0);
        speechTitle.setVoiceVolume(volume);
    }

    @Override
    public void initFailed() {
        MToast.show(R.string.speech_init_failed);
        IFlytekUnZipUtil.deleteMd5File();
    }

    @Override
    public void dismissMyDialog() {
        EngineManager.dismissAllSpeech();
    }

    @Override
    public void actionComplete(boolean isCard) {
        actionComplete(isCard, false);
    }

    @Override
    public void actionComplete(boolean isCard, boolean isClose) {
        // Only a card result closes the speech views; isClose has no effect here.
        if (isCard) {
            EngineManager.dismissAllSpeech();
        }
    }

    @Override
    public int refreshMultiDialog(int start, int end) {
        return multiChoiceView != null ? multiChoiceView.refreshItemData(start, end) : -2;
    }

    @Override
    public void resetMultiDialog() {
        if (multiChoiceView != null) {
            // Dropping the reference makes the next answer with items build a fresh view. The
            // container is hidden even when no view existed.
            choiceContainer.removeView(multiChoiceView);
            multiChoiceView = null;
        }
        choiceContainer.setVisibility(View.GONE);
    }

    @Override
    public int getMulItemCount() {
        // A fixed 4, the same count VoiceStateProxy gives when no view is shown.
        return 4;
    }
}
