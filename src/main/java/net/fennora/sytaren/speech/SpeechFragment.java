/*
 * Runs a speech interaction screen: it reads its launch arguments, binds its views, and connects
 * to the shared VoicePresenter, which then calls back through the IVoiceView methods. Those
 * callbacks switch the display between the animated voice indicator, the user's recognized text
 * with avatar, and the reply text. When a result offers several choices, the screen creates or
 * refreshes a SpeechMultiFragment and passes volume, recognizing and selection events on to it.
 * The attached flag is set in onAttach and cleared in onDetach, and most callbacks return early
 * without it, so late presenter calls after detachment are ignored. A PXC disconnect callback is
 * registered in initView and removed in onDestroyView, and when needTrueMirror is set, mirroring
 * is turned off while the screen is shown and turned back on in onDestroyView.
 */
package net.fennora.sytaren.speech;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.ble.listener.OnWrcKeyListener;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.inter.SpeechChoiceActionListener;
import net.fennora.sytaren.common.inter.SpeechConstant;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.sdk_communication.RemoveableRunnable;
import net.fennora.sytaren.speech.iflytek.IFlytekUnZipUtil;
import net.fennora.sytaren.speech.inter.IVoiceView;
import net.fennora.sytaren.speech.inter.SpeechInterface;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.speech.view.VoiceView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.GlideRoundImageViewTarget;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public final class SpeechFragment extends BaseFragment implements IVoiceView, OnWrcKeyListener, SpeechInterface {
    private ImageView helpIcon;
    private VoiceView voiceView;
    private ImageView avatarView;
    private TextView selfChatText;
    private TextView otherChatText;
    private RelativeLayout otherLayout;
    private RelativeLayout transparentLayout;

    /**
     * Assigned in onAttach and used for inflation, the PXC service, UI-thread posts and back
     * navigation, so all of those need the fragment to be attached first.
     */
    private BaseActivity baseActivity;
    private SpeechSource speechSource;
    private boolean needTrueMirror;
    /**
     * Read from the "speechFrom" argument, and 0 when there are arguments without that key;
     * initView takes the initWithoutUI path only when it equals 32.
     */
    private int speechFrom;
    /**
     * Starts true and follows onAttach/onDetach; presenter callbacks check it so that they don't
     * touch views after the fragment has left its activity.
     */
    private boolean attached = true;
    private net.fennora.sytaren.speech.view.SpeechView speechView;
    /**
     * The choice-list fragment created in supportAction; it receives forwarded voice events, and a
     * failed actionComplete clears it.
     */
    private SpeechMultiFragment multiFragment;
    /**
     * Passed to VoicePresenter.destroy; stays true unless a successful actionComplete replaces it
     * with its destroy argument.
     */
    private boolean destroyFlag = true;
    /**
     * Read from the "showSimpleUI" argument; when true, onCreateView calls
     * speechView.disablePack().
     */
    private boolean showSimpleUI = false;

    private VoicePresenter voicePresenter;

    @Override
    public String getSelfTag() {
        return "SpeechFragment";
    }

    @Override
    @SpeechChoiceActionListener.VoicePageTypeListener.VoicePageType
    public int getPageVoiceType() {
        return 0;
    }


    @Override
    public boolean isBackgroundTransparent() {
        return true;
    }


    /**
     * Called on a PXC car disconnect once initView has registered it. It pops every speech
     * fragment when the car reports mic support and the fragment is attached; otherwise it pops
     * them only when a SpeechMultiFragment is on top. Both pops go through runOnUiThread, so they
     * run on the UI thread whichever thread calls run().
     */
    private RemoveableRunnable disconnectCallback = new RemoveableRunnable() {

        @Override
        public void run() {
            boolean supportMic = PXCService.getInstance(baseActivity).getPXCForCar().isSupportMic(false);
            L.d(getSelfTag(), "dismiss speech when pxc disconnect ," + "flagCarMic:" + supportMic + ',' + "isAttached:" + attached);
            if (supportMic && attached) {
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityBridge.getImpl().popAllSpeechFragment();
                    }
                });
            } else if (attached && ActivityBridge.getImpl().getTopFragment() instanceof SpeechMultiFragment) {
                baseActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ActivityBridge.getImpl().popAllSpeechFragment();
                    }
                });
            }
        }

    };


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attached = true;
        baseActivity = (BaseActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        attached = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // GLOBAL is the fallback when there are no arguments, and it is also the default passed to
        // getString, so a missing "speechSource" key still resolves to GLOBAL.
        speechSource = SpeechSource.GLOBAL;

        if (getArguments() != null) {
            showSimpleUI = getArguments().getBoolean("showSimpleUI", false);

            speechSource = SpeechSource.getSourceFromString(getArguments().getString("speechSource", speechSource.getValue()));
            needTrueMirror = getArguments().getBoolean("needTrueMirror", false);
            speechFrom = getArguments().getInt("speechFrom");
        }
        // Inflated through baseActivity with no parent, so the container passed in is not used for
        // layout params.
        View layout = LayoutInflater.from(baseActivity).inflate(R.layout.fragment_speech, null, false);

        speechView = (net.fennora.sytaren.speech.view.SpeechView) layout.findViewById(R.id.speechView);

        // Must run after the arguments are read, because initView branches on speechFrom and
        // passes speechSource to the presenter.
        initView(speechView);

        if(showSimpleUI){
            speechView.disablePack();
        }

        // Brings the activity to the foreground and turns true mirror off while speech is on
        // screen; onDestroyView may turn it back on.
        if (needTrueMirror) {
            if (mActivity instanceof BaseActivity) {
                ((BaseActivity) mActivity).switchForegroundIfOnBackground();
            }
            MediaProjectService.getInstance().setTrueMirror(false);
        }

        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The presenter is destroyed here only when the state proxy is not waiting to layer, and
        // destroyFlag carries the choice made by a successful actionComplete.
        if (!VoiceStateProxy.get().isWaitToLayer()) {
            VoicePresenter.getPresenter().destroy(destroyFlag);
        }
        // Matches the addDisconnectCallBack in initView, so a later disconnect no longer pops
        // fragments on this screen's behalf.
        PXCService.getInstance(baseActivity).getPXCForCar().removeDisconnectCallBack(disconnectCallback);
        // 打开镜像界面
        if (needTrueMirror) {
            if (mActivity instanceof BaseActivity) {
                // Mirroring comes back only when the activity is not showing and the API level is
                // LOLLIPOP or higher, and an analytics action is recorded each time.
                if (!((BaseActivity) mActivity).isShowing() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MediaProjectService.getInstance().setTrueMirror(true);
                    MobclickAgent.onAction(NewMotion.GLOBAL_MIRROR, "Speech");
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void actionComplete(boolean success) {
        // The single-argument form always passes destroy as false.
        actionComplete(success, false);
    }

    @Override
    public void actionComplete(boolean success, boolean destroy) {
        if (!attached) {
            return;
        }
        // The recognizing animation stops whether the action succeeded or failed.
        voiceView.recognizeEnd();
        // On success the destroy choice is stored and all speech fragments are popped. If the
        // fragment is no longer added after the pop, the presenter is destroyed right here with
        // that same flag.
        if (success) {
            destroyFlag = destroy;
            ActivityBridge.getImpl().popAllSpeechFragment();
            if (!isAdded()) {
                VoicePresenter.getPresenter().destroy(destroyFlag);
            }
            return;
        }

        // On failure only the choice list is closed and its reference dropped, and this screen
        // stays open.
        if (multiFragment != null) {
            multiFragment.exitSpeechMultiFragment();
            multiFragment = null;
        }
    }

    @Override
    public int getMulItemCount() {
        return 4;
    }

    @Override
    public boolean onLeftUpKey(int keyCode) {
        return false;
    }

    @Override
    public boolean onRightUpKey(int keyCode) {
        return false;
    }

    @Override
    public int onCenterKey(int keyCode) {
        // The center key always goes back and returns 1, whatever the keyCode is.
        baseActivity.onBackPressed();
        return 1;
    }

    @Override
    public boolean onLeftDownKey(int keyCode) {
        // Goes back only for keyCode -95, yet always returns false.
        if (-95 == keyCode) {
            baseActivity.onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onRightDownKey(int keyCode) {
        // Ends recognition only for keyCode -95 and only once a presenter exists.
        if (-95 == keyCode && voicePresenter != null) {
            voicePresenter.endASR();
        }
        return false;
    }

    @Override
    public int onMiniCenterKey(int keyCode) {
        return -1;
    }

    @Override
    public boolean onMiniLeftKey(int keyCode) {
        // Unlike onLeftDownKey this always returns true, though it goes back only for -95.
        if (-95 == keyCode) {
            baseActivity.onBackPressed();
        }
        return true;
    }

    @Override
    public boolean onMiniRightKey(int keyCode) {
        return false;
    }

    @Override
    public void onlyReadAction(String text) {
        if (!attached) {
            return;
        }
        // The indicator is hidden and the reply text shown; a null or empty reply becomes "..." so
        // the bubble never appears blank.
        if (voiceView.getVisibility() == View.VISIBLE) {
            voiceView.setVisibility(View.INVISIBLE);
        }
        if (TextUtils.isEmpty(text)) {
            text = "...";
        }
        otherChatText.setText(text);
    }

    @Override
    public void recognizedSuccess(String content) {
        if (!attached) {
            return;
        }

        // Null is turned into "" so that both the log line and the text view show empty rather
        // than "null".
        if (content == null) {
            content = "";
        }
        L.i(getSelfTag(), "recognizedSuccess------------" + content);

        // Switches from listening mode to showing the user's own words: indicator hidden, text and
        // avatar visible.
        if (voiceView.getVisibility() == View.VISIBLE) {
            voiceView.setVisibility(View.INVISIBLE);
        }
        if (selfChatText.getVisibility() == View.INVISIBLE) {
            selfChatText.setVisibility(View.VISIBLE);
        }
        if (avatarView.getVisibility() == View.INVISIBLE) {
            avatarView.setVisibility(View.VISIBLE);
        }
        selfChatText.setText(content);
    }

    @Override
    public void monitoring(int volume) {
        if (!attached) {
            return;
        }

        // Listening mode: the user's text is hidden while the avatar and indicator are shown, and
        // each volume sample goes to the indicator and also to the choice list when one is open.
        if (selfChatText.getVisibility() == View.VISIBLE) {
            selfChatText.setVisibility(View.INVISIBLE);
        }
        if (avatarView.getVisibility() == View.INVISIBLE) {
            avatarView.setVisibility(View.VISIBLE);
        }
        if (voiceView.getVisibility() == View.INVISIBLE) {
            voiceView.setVisibility(View.VISIBLE);
        }
        voiceView.recordingVoice(volume);

        if (multiFragment != null) {
            multiFragment.monitoring(volume);
        }
    }

    @Override
    public void monitorSelect(boolean isEnabled) {
        if (!attached) {
            return;
        }

        // Only forwarded when a choice list exists; nothing is drawn on this screen.
        if (multiFragment != null) {
            multiFragment.monitorSelect(isEnabled);
        }
    }


    @Override
    public void supportAction(final String title,
                              String content,
                              SpeechConstant.CustomItem data,
                              final List<SpeechConstant.ItemEntry> itemList,
                              int height, int width) {

        if (!attached) {
            return;
        }
        // Chooses the subtitle and whether to refresh or add. A non-empty content is used as the
        // subtitle; otherwise speech_multi_result_show is used with "###" replaced by the item
        // count, so three items give "3" in place of "###", which needs itemList to be non-null.
        // When a SpeechMultiFragment is already on top the existing one is refreshed; otherwise a
        // new one is created.
        BaseFragment topFragment = ActivityBridge.getImpl().getTopFragment();
        boolean isAdd = false;
        if (!TextUtils.isEmpty(content)) {
            if (topFragment instanceof SpeechMultiFragment) {
                multiFragment.refreshData(title, content, data, itemList);
            } else {
                isAdd = true;
                multiFragment = SpeechMultiFragment.newInstance(title, content, data, itemList);
            }
        } else {
            if (topFragment instanceof SpeechMultiFragment) {
                multiFragment.refreshData(title, baseActivity.getResources().getString(R.string.speech_multi_result_show).replace("###", "" + itemList.size()), data, itemList);
            } else {
                isAdd = true;
                multiFragment = SpeechMultiFragment.newInstance(title, baseActivity.getResources().getString(R.string.speech_multi_result_show).replace("###", "" + itemList.size()), data, itemList);
            }
        }
        // Only a newly created list is added, so a refresh never stacks a second copy.
        if (isAdd) {
            ActivityBridge.getImpl().addFragment(multiFragment);
        }
    }

    @Override
    public boolean speechSelect(int position) {
        // Returns true even when no choice list exists to take the selection.
        if (multiFragment != null) {
            multiFragment.setSelectedByVoice(position);
        }
        return true;
    }

    @Override
    public void recognizing() {
        if (!attached) {
            return;
        }

        // The recognizing state is shown on the indicator and mirrored to the choice list if one
        // is open.
        voiceView.recognizingVoice();
        if (multiFragment != null) {
            multiFragment.recognizingVoice();
        }
    }

    @Override
    public int refreshMultiDialog(int start, int end) {
        // -2 is returned both when detached and when no choice list exists; otherwise the list's
        // own refreshItemData result for the range is returned.
        if (!attached) {
            return -2;
        }
        if (multiFragment != null) {
            return multiFragment.refreshItemData(start, end);
        }
        return -2;

    }

    @Override
    public void initFailed() {
        // This runs without checking attached: it shows a toast and asks IFlytekUnZipUtil to
        // delete its MD5 file.
        CToast.show(R.string.speech_init_failed);
        IFlytekUnZipUtil.deleteMd5File();
    }

    @Override
    public void recognized(String content, int confidence) {
        if (!attached) {
            return;
        }
        // Stops the recognizing animation and keeps the indicator visible, then tells the choice
        // list that recognition has ended.
        voiceView.recognizeEnd();
        if (voiceView.getVisibility() == View.INVISIBLE) {
            voiceView.setVisibility(View.VISIBLE);
        }
        if (multiFragment != null) {
            multiFragment.recognizeEnd();
        }

    }

    @Override
    public void resetMultiDialog() {
        if (multiFragment != null) {
            multiFragment.resetSelectIndex();
        }
    }

    @Override
    public void dismissMyDialog() {
        if (!attached) {
            return;
        }
        // Closes the choice list but, unlike the failure path in actionComplete, keeps the
        // multiFragment reference.
        if (multiFragment != null) {
            multiFragment.exitSpeechMultiFragment();
        }

    }

    @Override
    public void unsupportAction(String speech, String content, int errorCode, String ttsText) {
        if (!attached) {
            return;
        }
        // The speech text is shown as the reply and the indicator is hidden.
        if (voiceView.getVisibility() == View.VISIBLE) {
            voiceView.setVisibility(View.INVISIBLE);
        }
        otherChatText.setText(speech);
    }

    @Override
    public void hiddenSpeechImage() {
        if (!attached) {
            return;
        }
        if (voiceView.getVisibility() == View.VISIBLE) {
            voiceView.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }


    //button listener
    private OnSingleClickListener singleClickListener = new OnSingleClickListener() {
        // The help icon first goes back and then adds a SpeechHelpFragment; a tap on the reply
        // area makes the presenter stop and resume listening, which needs a presenter to exist.
        @Override
        public void onSingleClick(View view) {
            if (view.getId() == R.id.iv_speech_help) {
                baseActivity.onBackPressed();
                ActivityBridge.getImpl().addFragment(new SpeechHelpFragment());
            } else if (view.getId() == R.id.rl_other && voicePresenter != null) {
                voicePresenter.breakAndContinueListening();
            }
        }
    };

    /**
     * Binds every view and listener; it must finish before any presenter callback, because those
     * callbacks use voiceView, avatarView and the text views without null checks.
     */
    public void findView(View view) {
        helpIcon = (ImageView) view.findViewById(R.id.iv_speech_help);
        helpIcon.setOnClickListener(singleClickListener);

        voiceView = (VoiceView) view.findViewById(R.id.speech_voice);
        // Tapping the voice indicator ends recognition through the presenter.
        voiceView.setVoiceViewOnclickable(true);
        voiceView.setOnClickListenerVoice(new VoiceView.OnVoiceViewClickListener() {
            @Override
            public void OnVoiceViewClick() {
                if (voicePresenter != null) {
                    voicePresenter.endASR();
                }
            }
        });


        avatarView = (ImageView) view.findViewById(R.id.iv_icon);
        selfChatText = (TextView) view.findViewById(R.id.tv_chat_self);
        otherChatText = (TextView) view.findViewById(R.id.tv_chat_other);
        otherLayout = (RelativeLayout) view.findViewById(R.id.rl_other);
        otherLayout.setOnClickListener(singleClickListener);

        //设置头像
        String avatar = SpUtil.getString(baseActivity, "avatar", "");
        // With no stored "avatar" the default drawable depends on the account token:
        // speech_user_default without a token, general_icon_im_user_circle with one. A stored
        // avatar is loaded by Glide in both cases into a rounded target sized from x120, with
        // speech_user_default as placeholder and full disk caching.
        if (TextUtils.isEmpty(Accounts.getToken(baseActivity))) {
            if (TextUtils.isEmpty(avatar)) {
                avatarView.setImageResource(R.drawable.speech_user_default);
            } else {
                int mavater = (int) getResources().getDimension(R.dimen.x120);
                GlideRoundImageViewTarget mTarget = new GlideRoundImageViewTarget(avatarView, mavater, R.drawable.speech_user_default);
                RequestOptions opitons = new RequestOptions().placeholder(R.drawable.speech_user_default).diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(baseActivity).asBitmap().load(avatar).apply(opitons).into(mTarget);

            }
        } else {
            if (TextUtils.isEmpty(avatar)) {
                avatarView.setImageResource(R.drawable.general_icon_im_user_circle);
            } else {
                int mavater = (int) getResources().getDimension(R.dimen.x120);
                GlideRoundImageViewTarget mTarget = new GlideRoundImageViewTarget(avatarView, mavater, R.drawable.speech_user_default);
                RequestOptions opitons = new RequestOptions().placeholder(R.drawable.speech_user_default).diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(baseActivity).asBitmap().load(avatar).apply(opitons).into(mTarget);
            }
        }


        //透明背景关闭点击事件
        transparentLayout = (RelativeLayout) view.findViewById(R.id.rl_tran);
        // A tap on the transparent background closes the screen through the activity's back
        // handling.
        transparentLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                baseActivity.onBackPressed();
            }
        });

    }

    /**
     * Binds the views, takes the shared presenter and starts it; the disconnect callback is
     * registered last.
     */
    public void initView(View view) {
        this.findView(view);

        voicePresenter = VoicePresenter.getPresenter();

        // For speechFrom 32 with arguments, the presenter is started without UI on mActivity and
        // then given the "cacheByte" bytes with 16000 and 1; in every other case the normal init
        // with baseActivity is used.
        if(speechFrom == 32 && getArguments() != null){
            voicePresenter.initWithoutUI((BaseActivity) mActivity, VoiceStateProxy.get(), speechSource, speechFrom);

            byte[] cacheByte = getArguments().getByteArray("cacheByte");
            voicePresenter.startASR(cacheByte, 16000, 1);
        }else{
            voicePresenter.init(baseActivity, VoiceStateProxy.get(), speechSource, speechFrom);
        }

        PXCService.getInstance(baseActivity).getPXCForCar().addDisconnectCallBack(disconnectCallback);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // speechView is only set in onCreateView, so a theme change before that is skipped.
        if (speechView != null) {
            speechView.onThemeChanged(theme);
        }


    }
}
