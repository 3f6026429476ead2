/*
 * Shows a full-screen mirror speech layer whose only visible progress cue is an indeterminate
 * progress bar. Voice results are relayed elsewhere instead of being drawn as text. onCreate maps
 * the "speechSource" argument to a SpeechSource and starts the shared VoicePresenter with it.
 * Recognition and read-out callbacks push text to every choice listener held by VoiceBridge.
 * Multi-choice results are either handed to VoiceBridge's map-type page or shown in a
 * VirtualMapMultiChoiceView placed in choiceContainer. onDestroy releases the presenter, the
 * choice view and the theme listener that onCreate and supportAction set up.
 */
package net.fennora.sytaren.speech.mirror;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import java.util.List;

import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.SpeechBaseLayer;
import net.fennora.sytaren.common.inter.SpeechChoiceActionListener;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.iflytek.IFlytekUnZipUtil;
import net.fennora.sytaren.speech.inter.IVoicePresenter;
import net.fennora.sytaren.speech.inter.IVoiceView;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

public class CircleSlideSpeechLayer extends SpeechBaseLayer implements IVoiceView {

    private IVoicePresenter presenter;
    private ProgressBar progressBar;
    private FrameLayout choiceContainer;
    /**
     * Created lazily by supportAction. It stays null until the first non-map multi-choice result,
     * which is why every use checks for null.
     */
    private VirtualMapMultiChoiceView multiChoiceView;
    /**
     * Holds the ll_root view, not the inflated layout root. It is hidden once a choice view is
     * added on top of it.
     */
    private ViewGroup rootView;

    @Override
    public String TAG() {
        return "CircleSlideSpeechLayer";
    }

    @Override
    public int containerId() {
        return R.id.mirror_full_container;
    }

    @Override
    public int getLayoutId() {
        return R.layout.view_circle_slide_speech;
    }

    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        progressBar = rootView.findViewById(R.id.mirror_tittle);
        choiceContainer = rootView.findViewById(R.id.sav_root);
        this.rootView = rootView.findViewById(R.id.ll_root);


        // Falls back to GLOBAL when the argument bundle is missing, the key is absent, or the
        // value matches none of the keys. A null string simply fails every comparison. "route" is
        // compared case-sensitively, while every other key ignores case.
        SpeechSource source = SpeechSource.GLOBAL;
        if (getArguments() != null) {
            String sourceStr = getArguments().getString("speechSource");
            if ("weixin".equalsIgnoreCase(sourceStr)) {
                source = SpeechSource.WEIXIN;
            } else if ("weixin_simple".equalsIgnoreCase(sourceStr)) {
                source = SpeechSource.SIMPLE_WEIXIN;
            } else if ("home_address".equalsIgnoreCase(sourceStr)) {
                source = SpeechSource.HOME_ADDRESS;
            } else if ("company_address".equalsIgnoreCase(sourceStr)) {
                source = SpeechSource.COMPANY_ADDRESS;
            } else if ("navi_simple".equalsIgnoreCase(sourceStr)) {
                source = SpeechSource.SIMPLE_NAVI;
            }else if ("search_music".equalsIgnoreCase(sourceStr)) {
                source = SpeechSource.SEARCH_MUSIC;
            }else if ("route".equals(sourceStr)) {
                source = SpeechSource.ROUTE;
            } else if ("weixin_reply".equalsIgnoreCase(sourceStr)) {
                source = SpeechSource.WEIXIN_REPLY;
            } else if ("search_xmly".equalsIgnoreCase(sourceStr)) {
                source = SpeechSource.SEARCH_XMLY;
            }
        }
        presenter = VoicePresenter.getPresenter();
        // The VoiceStateProxy instance is passed as the second argument, not this layer. The final
        // argument is the fixed value 2.
        presenter.init(getContext(), VoiceStateProxy.get(), source, 2);

        //注册主题变化回调
        ThemeManager.get().addThemeChangeListener(getContext(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy(true);
        }
        if (multiChoiceView != null) {
            multiChoiceView.destroy();
        }
        //取消注册主题变化回调
        ThemeManager.get().removeThemeChangeListener(this);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);

        // Only the progress drawable is re-themed here. The choice view receives the current theme
        // when it is created.
        progressBar.setIndeterminateDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_speech_state));
    }

    @Override
    public void hiddenSpeechImage() {
        L.p(TAG(), "hiddenSpeechImage");
    }

    @Override
    public void onlyReadAction(String speakText) {
        L.p(TAG(), "onlyReadAction = " + speakText);
        logVoiceState(2);
        refreshChoiceText(speakText);
    }

    @Override
    public void supportAction(String response, String speakText, SpeechConstant.CustomItem customItem, List<SpeechConstant.ItemEntry> items, int singleSelect, int changeToPage) {
        L.p(TAG(), "supportAction = " + response + ",subTitle = " + speakText + ",customItem = " + customItem + ",items = " + items);

        logVoiceState(2);
        // A map-type custom item hides this whole layer and passes the items to the special
        // multi-select page through VoiceBridge. Nothing is added to choiceContainer in that case.
        if (customItem != null && customItem.isMapType()) {
            getView().setVisibility(View.GONE);
            VoiceBridge.getImpl().toSpeechSpecialMulSelectPage(response, items, customItem, singleSelect);
        }else {
            // An existing choice view that is still attached is refilled in place. If it is null
            // or detached, a new view is built, given the current theme, made non-clickable and
            // added to the container. Meanwhile ll_root is hidden, so the choices take its place.
            if(multiChoiceView != null && multiChoiceView.isAttachedToWindow()){
                multiChoiceView.setItemData(items, customItem, singleSelect, changeToPage);
            }else {
                multiChoiceView = new VirtualMapMultiChoiceView(getContext());
                multiChoiceView.setItemData(items, customItem, singleSelect, changeToPage);
                multiChoiceView.onThemeChanged(ThemeManager.get().getTheme());
                multiChoiceView.setClickable(false);
                choiceContainer.addView(multiChoiceView);
                rootView.setVisibility(View.GONE);
            }
        }

    }

    @Override
    public void unsupportAction(String response, String speakText, int errorCode, String ttsText) {
        L.p(TAG(), "unsupportAction = " + speakText);
        logVoiceState(2);
    }

    @Override
    public void recognizing() {
        L.p(TAG(), "recognizing = ");
        logVoiceState(1);
    }

    @Override
    public void recognized(String speakText, int threshold) {
        L.p(TAG(), "recognized = " + speakText);
        logVoiceState(1);
    }

    @Override
    public void recognizedSuccess(String text) {
        L.p(TAG(), "recognizedSuccess = " + text);
        logVoiceState(1);
        refreshChoiceText(text);
    }

    private void logVoiceState(int voiceState) {
        L.d(TAG(), "voiceState = " + voiceState);
    }

    /**
     * Relays text to each registered choice listener in list order and skips null entries. An
     * empty list does nothing. The list returned by VoiceBridge is used without a null check.
     */
    private void refreshChoiceText(String text) {
        List<SpeechChoiceActionListener> speechChoiceListener = VoiceBridge.getImpl().getChoiceListener();
        if (speechChoiceListener.size() > 0) {
            for (int i = 0; i < speechChoiceListener.size(); i++) {
                SpeechChoiceActionListener listener = speechChoiceListener.get(i);
                if (listener != null) {
                    listener.refreshText(text);
                }
            }
        }
    }

    @Override
    public boolean speechSelect(int index) {
        // Returns true even when no choice view exists yet, in which case the index is ignored.
        if (multiChoiceView != null) {
            multiChoiceView.setSelectedByVoice(index);
        }
        return true;
    }

    @Override
    public void monitorSelect(boolean key) {
        // no op
    }

    @Override
    public void monitoring(int volume) {

    }

    @Override
    public void initFailed() {
        MToast.show(R.string.speech_init_failed);
        //删除md5文件
        IFlytekUnZipUtil.deleteMd5File();
    }

    @Override
    public void dismissMyDialog() {
        // If any choice listener is registered, only the multi-choice page is left through the
        // proxy. Otherwise every speech UI is dismissed.
        List<SpeechChoiceActionListener> listeners = VoiceBridge.getImpl().getChoiceListener();
        if (listeners.size() > 0) {
            VoiceStateProxy.get().exitSpeechMultiPage(false);
        } else {
            EngineManager.dismissAllSpeech();
        }
    }

    @Override
    public void actionComplete(boolean isCard) {
        actionComplete(isCard, false);
    }

    /**
     * isClose is ignored. Speech is dismissed only when isCard is true, and false leaves the layer
     * open.
     */
    @Override
    public void actionComplete(boolean isCard, boolean isClose) {
        L.p(TAG(), "actionComplete = " + isCard);
        if (isCard) {
            EngineManager.dismissAllSpeech();
        }
    }

    @Override
    public int refreshMultiDialog(int start, int end) {
        if(multiChoiceView != null) {
            // Delegates paging to the choice view and returns its result unchanged. The value -2
            // below means no choice view has been created yet.
            return multiChoiceView.refreshItemData(start, end);
        }
        return -2;
    }

    @Override
    public void resetMultiDialog() {

    }

    @Override
    public int getMulItemCount() {
        return 0;
    }

    @Override
    public int getPageVoiceType() {
        return 0;
    }

}
