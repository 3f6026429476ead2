/*
 * Shows a mirror-mode speech bar that reflects the recognizer's state and text. It pairs a
 * MirrorSpeechTitle, which holds the state and volume, with a scrolling recognized-text line and a
 * close button. onCreate picks a SpeechSource from the "speechSource" argument and registers this
 * layer as the shared presenter's view, so presenter callbacks such as recognizing, recognized,
 * monitoring and the action results update the title state and text directly. onResume adjusts
 * visibility and width per source. Clicks either end recognition or dismiss speech, and optional
 * close and volume listeners let a host observe the layer.
 */
package net.fennora.sytaren.speech.mirror;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;

import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.SpeechBaseLayer;
import net.fennora.sytaren.common.inter.SpeechChoiceActionListener;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.speech.R;
import net.fennora.sytaren.speech.SpeechSource;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.iflytek.IFlytekUnZipUtil;
import net.fennora.sytaren.speech.inter.IVoicePresenter;
import net.fennora.sytaren.speech.inter.IVoiceView;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.view.MarqueeTextView;
import net.fennora.sytaren.speech.view.mirrortitle.MirrorSpeechTitle;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.BacKMirrorTools;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

public class SlideSpeechLayer extends SpeechBaseLayer implements IVoiceView {

    private MirrorSpeechTitle speechTitle;
    private MarqueeTextView recognizedText;
    private LinearLayout rootLayout;
    private ImageView closeButton;

    private IVoicePresenter presenter;
    private SpeechSource source;

    /**
     * Optional observer of the volume level. It is set through its setter and may stay null, which
     * monitoring checks for.
     */
    private OnSlideSpeechVolumeLisenter volumeListener;
    private OnSlideSpeechCloseLisenter closeListener;

    /**
     * A title click ends recognition only while the title reports state 2, and does nothing in any
     * other state. A close-button click dismisses all speech and then notifies the close listener,
     * if one is set.
     */
    private OnSingleClickListener clickListener = new OnSingleClickListener() {

        @Override
        public void onSingleClick(View v) {
            if (v == speechTitle) {
                int state = speechTitle.getSpeechState();
                if (state == 2) {
                    if (presenter != null) {
                        presenter.endASR();
                    }
                }
            } else if (v == closeButton) {
                EngineManager.dismissAllSpeech();
                if (closeListener != null) {
                    closeListener.clickeClose();
                }
            }
        }

    };
    /**
     * The title's back action dismisses all speech. Unlike the close button, it does not notify
     * closeListener.
     */
    private MirrorSpeechTitle.OnMirrorSpeechActionListener actionListener = new MirrorSpeechTitle.OnMirrorSpeechActionListener() {
        @Override
        protected void onBackClick(View v) {
            EngineManager.dismissAllSpeech();
        }
    };

    @Override
    public String TAG() {
        return "SlideSpeechLayer";
    }

    @Override
    public int containerId() {
        return R.id.mirror_full_container;
    }

    @Override
    public int getLayoutId() {
        // The layout is chosen from the orientation at the time of inflation, landscape or
        // portrait. Both layouts must provide every view ID that onCreate looks up.
        return OrientationManager.get().isLand(getContext()) ? R.layout.view_slide_speech_land : R.layout.view_slide_speech_port;
    }

    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        speechTitle = rootView.findViewById(R.id.mirror_tittle);
        recognizedText = rootView.findViewById(R.id.tv_recognized);
        rootLayout = rootView.findViewById(R.id.ll_root);
        closeButton = rootView.findViewById(R.id.iv_close);
        speechTitle.setOnActionListener(actionListener);
        speechTitle.setOnClickListener(clickListener);
        closeButton.setOnClickListener(clickListener);

        // Kept in a field, unlike the circle layer, because onResume reads it again. Unknown,
        // missing or null values leave GLOBAL. "route" is the only key matched case-sensitively.
        source = SpeechSource.GLOBAL;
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
        // This layer itself is registered as the view, so presenter callbacks arrive at the
        // IVoiceView methods below.
        presenter.init(getContext(), this, source, 2);

        //注册主题变化回调
        ThemeManager.get().addThemeChangeListener(getContext(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.destroy(true);
        }

        // Detaches both title listeners. The anonymous listeners hold a reference to this layer.
        speechTitle.setOnActionListener(null);
        speechTitle.setOnClickListener(null);
        //取消注册主题变化回调
        ThemeManager.get().removeThemeChangeListener(this);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);

        rootLayout.setBackgroundColor(theme.color(R.color.voice_bg));
        recognizedText.setTextColor(theme.color(R.color.c_t1));
        closeButton.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_icon_speech_cancel));
        speechTitle.onThemeChanged(theme);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only WEIXIN and WEIXIN_REPLY make the recognized text and the close button visible here.
        // For other sources they keep whatever visibility the layout gives them.
        if (this.source == SpeechSource.WEIXIN || this.source == SpeechSource.WEIXIN_REPLY) {
            recognizedText.setVisibility(View.VISIBLE);
            closeButton.setVisibility(View.VISIBLE);
        }
        // For ROUTE in landscape only, the root layout's width is set to WRAP_CONTENT so the bar
        // shrinks to its content. Portrait keeps the layout's own width.
        if (this.source == SpeechSource.ROUTE) {
            if(OrientationManager.get().isLand(getContext())){
                ViewGroup.LayoutParams layoutParams = rootLayout.getLayoutParams();
                layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                rootLayout.setLayoutParams(layoutParams);
            }
        }
        // Runs on every resume, whatever the source.
        BacKMirrorTools.Companion.stopSafeDriveOverlay();
    }

    @Override
    public void hiddenSpeechImage() {
        L.p(TAG(), "hiddenSpeechImage");
    }

    public void setOnSlideSpeechCloseLisenter(OnSlideSpeechCloseLisenter closeLisenter) {
        closeListener = closeLisenter;
    }

    public void setOnSlideSpeechVolumeLisenter(OnSlideSpeechVolumeLisenter volumeLisenter) {
        volumeListener = volumeLisenter;
    }

    @Override
    public boolean goneTop() {
        return false;
    }

    @Override
    public void onlyReadAction(String speakText) {
        L.p(TAG(), "onlyReadAction = " + speakText);
        // Results and read-outs put the title into state 2, which is the state in which a title
        // click calls endASR.
        speechTitle.setSpeechState(2);
        recognizedText.setScrollText(speakText, 1);
    }

    @Override
    public void supportAction(String response, String speakText, SpeechConstant.CustomItem customItem, List<SpeechConstant.ItemEntry> items, int singleSelect, int changeToPage) {
        L.p(TAG(), "supportAction = " + response + ",subTitle = " + speakText + ",customItem = " + customItem + ",items = " + items);
        speechTitle.setSpeechState(2);
    }

    @Override
    public void unsupportAction(String response, String speakText, int errorCode, String ttsText) {
        L.p(TAG(), "unsupportAction = " + speakText);
        speechTitle.setSpeechState(2);
        // Unlike the other callbacks, this one sets the text plainly instead of calling
        // setScrollText.
        recognizedText.setText(speakText);
    }

    @Override
    public void recognizing() {
        L.p(TAG(), "recognizing = ");
        // Recognition in progress sets title state 1 and clears the text, using scroll mode 2.
        speechTitle.setSpeechState(1);
        recognizedText.setScrollText("", 2);
    }

    @Override
    public void recognized(String speakText, int threshold) {
        L.p(TAG(), "recognized = " + speakText);
        speechTitle.setSpeechState(1);
        // Partial results use scroll mode 1, while recognizedSuccess uses mode 2 for the final
        // text.
        recognizedText.setScrollText(speakText, 1);
    }

    @Override
    public void recognizedSuccess(String text) {
        L.p(TAG(), "recognizedSuccess = " + text);
        speechTitle.setSpeechState(1);
        recognizedText.setScrollText(text, 2);
    }

    @Override
    public boolean speechSelect(int index) {
        // The selection is handled entirely by the shared VoiceStateProxy, and its result is
        // returned unchanged.
        return VoiceStateProxy.get().speechSelect(index);
    }

    @Override
    public void monitorSelect(boolean val) {
        // no op
    }

    @Override
    public void monitoring(int volume) {
        // Each volume sample returns the title to state 0 before the level is shown, and the level
        // is then forwarded to the optional volume listener.
        speechTitle.setSpeechState(0);
        speechTitle.setVoiceVolume(volume);
        if (volumeListener != null) {
            volumeListener.onVolumeChange(volume);
        }
    }

    @Override
    public void initFailed() {
        MToast.show(R.string.speech_init_failed);
        //删除md5文件
        IFlytekUnZipUtil.deleteMd5File();
    }

    @Override
    public void dismissMyDialog() {
        List<SpeechChoiceActionListener> listeners = VoiceBridge.getImpl().getChoiceListener();
        // If any choice listener is registered, only the multi-choice page is left. Otherwise
        // every speech UI is dismissed.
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

    @Override
    public void actionComplete(boolean isCard, boolean isClose) {
        // isClose is ignored, and only a card completion dismisses speech.
        L.p(TAG(), "actionComplete = " + isCard);
        if (isCard) {
            EngineManager.dismissAllSpeech();
        }

    }

    @Override
    public int refreshMultiDialog(int start, int end) {
       // This layer keeps no multi-choice list, so it always returns 0.
       return 0;
    }

    @Override
    public void resetMultiDialog() {

    }

    @Override
    public int getMulItemCount() {
        return 0;
    }

    @Override
    @SpeechChoiceActionListener.VoicePageTypeListener.VoicePageType
    public int getPageVoiceType() {
       return 0;
    }

    public interface OnSlideSpeechCloseLisenter {
        void clickeClose();
    }

    public interface OnSlideSpeechVolumeLisenter {
        void onVolumeChange(int volume);
    }

    /**
     * Removes only this layer's background through LayerManager and then notifies the close
     * listener. Unlike the close button, it does not dismiss all speech.
     */
    public void clickClose() {
        LayerManager.get().removeBackground(this);
        if (closeListener != null) {
            closeListener.clickeClose();
        }
    }

}
