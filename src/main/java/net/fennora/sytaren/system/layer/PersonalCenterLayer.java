/*
 * Builds the settings screen as a mirror layer with an account card and a list of setting rows.
 * onCreate looks up each row, sends every row's click to one shared listener, and hides rows based
 * on stored flags, speech-engine support and product checks. onThemeChanged restyles every row
 * from the given Theme, and onResume refreshes the account card. The listener opens a sub-layer
 * through LayerManager for each row, except the update row, which runs checkEcUpdate. Voice
 * results arriving in mvwSuccess are turned into posted performClick calls on the same rows, so
 * voice and touch take one path. onThemeChanged, setLoginState and mvwSuccess all use view fields
 * that only onCreate assigns.
 */
package net.fennora.sytaren.system.layer;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.ftp.OtaManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.mirror.SpeechVoiceResourceSelectLayer;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.ScreenUtils;
import net.fennora.sytaren.utils.SpUtil;

/**
 *个人中心MirrorLayer
 */
public class PersonalCenterLayer extends BaseLayer implements IVoiceController {

    /**
     * The alternation sits at the top level, so this matches either the optional prefix plus the
     * first word, or the second word on its own; matches() in mvwSuccess requires the whole
     * utterance to fit.
     */
    private static final Pattern LOGIN = Pattern.compile("(打开)?(登录)|(注册)");

    /**
     * The prefix group is optional, so the bare phrase matches as well as the prefixed one.
     */
    private static final Pattern VOICE_ASSISTANT = Pattern.compile("(打开)?语音助手");

    private static final Pattern FIX_CARD = Pattern.compile("(打开)?应用卡片排序");

    /**
     * Account card. setLoginState enables it only while no token is stored.
     */
    private ViewGroup vCard;
    private ImageView vHeadIcon;
    private TextView vName;
    private TextView vThemeMode;
    private TextView vVoiceAssistant;
    private TextView tvVoiceResource;
    private TextView vVolume;
    private TextView vSort;
    private TextView vUpdate;
    private TextView vInfo;
    private LayerStandardTitleView titleView;

    private ImageView vArrowCard;
    private ImageView iv_theme_mode;
    private ImageView vArrowVoiceAssistant;
    private ImageView ivArrowVoiceResource;
    private ImageView iv_arrow_volume;
    private ImageView vArrowSort;
    private ImageView vArrowUpdate;
    private ImageView vArrowInfo;

    private ViewGroup vSortRoot;
    private ViewGroup vUpdateRoot;
    private ViewGroup vInfoRoot;
    private ViewGroup vVoiceAssistantRoot;
    private ViewGroup fl_volume;
    private ViewGroup flVoiceResource;
    private RelativeLayout vThemeModeRoot;


    /**
     * Wallpaper row. It is restyled in onThemeChanged and opens WallpaperLayer when clicked.
     */
    private ViewGroup vWallpaperItem;
    private ImageView vWallpaperMore;
    private TextView vWallpaperText;
    @Override
    public int getLayoutId() {
        return R.layout.layer_personal_center;
    }

    /**
     * Every row's text colour, enter-arrow icon and item background is re-fetched from the new
     * theme, so a row added to the layout needs matching lines here.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vCard.setBackground(theme.drawable(getContext(), R.drawable.theme_mirror_card_bg));
        vName.setTextColor(theme.color(R.color.c_t12));
        vArrowCard.setImageDrawable(theme.drawable(getContext(),R.drawable.theme_ivi_common_list_ic_enter));

        vThemeMode.setTextColor(theme.color(R.color.c_t12));
        vVoiceAssistant.setTextColor(theme.color(R.color.c_t12));
        tvVoiceResource.setTextColor(theme.color(R.color.c_t12));
        vArrowVoiceAssistant.setImageDrawable(theme.drawable(getContext(),R.drawable.theme_ivi_common_list_ic_enter));
        ivArrowVoiceResource.setImageDrawable(theme.drawable(getContext(),R.drawable.theme_ivi_common_list_ic_enter));

        vVolume.setTextColor(theme.color(R.color.c_t12));

        vSort.setTextColor(theme.color(R.color.c_t12));
        vArrowSort.setImageDrawable(theme.drawable(getContext(),R.drawable.theme_ivi_common_list_ic_enter));
        vUpdate.setTextColor(theme.color(R.color.c_t12));
        vArrowUpdate.setImageDrawable(theme.drawable(getContext(),R.drawable.theme_ivi_common_list_ic_enter));
        vInfo.setTextColor(theme.color(R.color.c_t12));
        vArrowInfo.setImageDrawable(theme.drawable(getContext(),R.drawable.theme_ivi_common_list_ic_enter));
        // The logged-out head icon is a themed drawable, so the account card is rebuilt on each
        // theme change.
        setLoginState(theme);



        vVoiceAssistantRoot.setBackground(theme.drawable(getContext(),R.drawable.theme_music_list_item_mirror));
        flVoiceResource.setBackground(theme.drawable(getContext(),R.drawable.theme_music_list_item_mirror));
        vSortRoot.setBackground(theme.drawable(getContext(),R.drawable.theme_music_list_item_mirror));
        vUpdateRoot.setBackground(theme.drawable(getContext(),R.drawable.theme_music_list_item_mirror));
        vInfoRoot.setBackground(theme.drawable(getContext(),R.drawable.theme_music_list_item_mirror));



        vThemeModeRoot.setBackground(theme.drawable(getContext(),R.drawable.theme_music_list_item_mirror));
        fl_volume.setBackground(theme.drawable(getContext(),R.drawable.theme_music_list_item_mirror));
        iv_arrow_volume.setImageDrawable(theme.drawable(getContext(),R.drawable.theme_ivi_common_list_ic_enter));
        iv_theme_mode.setImageDrawable(theme.drawable(getContext(),R.drawable.theme_ivi_common_list_ic_enter));


        vWallpaperItem.setBackground(theme.drawable(getContext(),R.drawable.theme_music_list_item_mirror));
        vWallpaperText.setTextColor(theme.color(R.color.c_t12));
        vWallpaperMore.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_list_ic_enter));
    }

    @Override
    public void onCreate(View container) {
        super.onCreate(container);
        vCard = container.findViewById(R.id.ll_card);
        // Also re-set in setLoginState for the logged-out case.
        vCard.setOnClickListener(mClickListener);
        vHeadIcon = container.findViewById(R.id.iv_icon);
        vName = container.findViewById(R.id.tv_name);
        vArrowCard = container.findViewById(R.id.iv_arrow_card);

        vThemeModeRoot = container.findViewById(R.id.rl_theme_mode);
        vThemeMode = container.findViewById(R.id.tv_theme_mode);
        iv_theme_mode = container.findViewById(R.id.iv_theme_mode);
        vThemeModeRoot.setOnClickListener(mClickListener);

        vVoiceAssistant = container.findViewById(R.id.tv_voice_assistant);
        tvVoiceResource = container.findViewById(R.id.tv_voice_resource);
        vArrowVoiceAssistant = container.findViewById(R.id.iv_arrow_voice_assistant);
        ivArrowVoiceResource = container.findViewById(R.id.iv_arrow_voice_resource);

        vVolume = container.findViewById(R.id.tv_volume);

        vSort = container.findViewById(R.id.tv_sort);
        vArrowSort = container.findViewById(R.id.iv_arrow_sort);
        vUpdate = container.findViewById(R.id.tv_upadte);
        vArrowUpdate = container.findViewById(R.id.iv_arrow_upadte);
        vInfo = container.findViewById(R.id.tv_info);
        vArrowInfo = container.findViewById(R.id.iv_arrow_info);

        titleView = container.findViewById(R.id.title_view);
        vVoiceAssistantRoot = container.findViewById(R.id.fl_voice_assistant);
        vVoiceAssistantRoot.setOnClickListener(mClickListener);
        fl_volume = container.findViewById(R.id.fl_volume);
        fl_volume.setOnClickListener(mClickListener);
        iv_arrow_volume = container.findViewById(R.id.iv_arrow_volume);

        vSortRoot = container.findViewById(R.id.rl_sort);
        vSortRoot.setOnClickListener(mClickListener);
        vUpdateRoot = container.findViewById(R.id.rl_upadte);
        vUpdateRoot.setOnClickListener(mClickListener);
        vInfoRoot = container.findViewById(R.id.rl_info);
        vInfoRoot.setOnClickListener(mClickListener);
        flVoiceResource = container.findViewById(R.id.fl_voice_resource);
        flVoiceResource.setOnClickListener(mClickListener);

        vWallpaperItem =  container.findViewById(R.id.rl_wallpaper);
        vWallpaperText = container.findViewById(R.id.tv_wallpaper);
        vWallpaperMore = container.findViewById(R.id.iv_wallpaper);
        vWallpaperItem.setOnClickListener(mClickListener);

        // The update row shows only when "KEY_SUPPORT_OTA" is stored as true; a missing key reads
        // as false and hides it.
        boolean otaup = SpUtil.getBoolean(getContext(),"KEY_SUPPORT_OTA",false);
        vUpdateRoot.setVisibility(otaup ? View.VISIBLE : View.GONE);
        boolean supportSpeechWakeup = EngineManager.getSupportSettings().supportSpeechWakeup();
        vVoiceAssistantRoot.setVisibility(supportSpeechWakeup ? View.VISIBLE : View.GONE);
        // Voice-resource visibility is only changed under this engine; for other engines the row
        // keeps whatever visibility the layout gives it.
        if (EngineManager.isIFlytek()) {
            // Visible only when the stored engine value is not 2 and projection is connected. For
            // example, a stored 1 with projection connected shows the row, while a missing key
            // reads as 2 and hides it.
            boolean aboutResource = SpUtil.getInt(getContext(), "KEY_SPEECH_ENGINE", 2) != 2 && MediaProjectService.getInstance().isProjectionConnected();
            flVoiceResource.setVisibility(
                    aboutResource
                            ? View.VISIBLE : View.GONE);
        }
        // Products for which isDAProduct() is true lose the theme-mode row.
        if (PXCService.getInstance(getContext()).getPXCForCar().isDAProduct()) {
            vThemeModeRoot.setVisibility(View.GONE);
        }
        // The volume row is hidden in every case, although its click branch and styling remain.
        fl_volume.setVisibility(View.GONE);
        // Under this config the account card and theme row are hidden, and a different title
        // string is used.
        if (Config.isFord()){
            vCard.setVisibility(View.GONE);
            vThemeModeRoot.setVisibility(View.GONE);
            titleView.setTitle(R.string.setting);
        } else {
            titleView.setTitle(R.string.ec_setting);
        }
        // This runs last, so no login support hides the card even where the branch above left it
        // visible.
        if (!KeyConfig.get().supportLogin()) {
            //隐藏账户卡片
            vCard.setVisibility(View.GONE);
        }
    }

    /**
     * Every clickable row shares this listener, and the view id picks the action. Voice commands
     * reach it through performClick as well.
     */
    private final OnSingleClickListener mClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.ll_card) {
                // With a token present, tapping the card does nothing, which matches the disabled
                // card state set in setLoginState.
                if (TextUtils.isEmpty(Accounts.getToken(getContext()))) {
                    LayerManager.get().add(new MirrorLoginLayer());
                }
            } else if (v.getId() == R.id.fl_voice_assistant) {
                // The same row opens a different settings layer depending on the active speech
                // engine.
                if (EngineManager.isTxz()) {
                    LayerManager.get().add(new MirrorTxzVoiceSettingLayer());
                } else {
                    LayerManager.get().add(new VoiceSettingLayer());
                }
            } else if (v.getId() == R.id.rl_sort) {

                LayerManager.get().add(new FixCardLayer());

            } else if (v.getId() == R.id.rl_upadte) {
                checkEcUpdate();
            } else if (v.getId() == R.id.rl_info) {
                // Passes null to the bridge.
                ActivityBridge.getImpl().toCommonInfoLayer(null);
            }else if(v.getId() == R.id.fl_volume){
                LayerManager.get().add(new MirrorSetVolumeLayer());
            }else if(v.getId() == R.id.rl_theme_mode){
                LayerManager.get().add(new MirrorShowModeLayer());
            }else if(v.getId() == R.id.fl_voice_resource){
                // Like the voice-assistant row, the engine type picks which resource layer to
                // open.
                if(EngineManager.isTxz()){
                    LayerManager.get().add(new SpeechVoiceResourceSelectLayer());
                }else{
                    LayerManager.get().add(new VoicePacketsLayer());
                }
            }else if (v.getId() == R.id.rl_wallpaper) {
                LayerManager.get().add(new WallpaperLayer());
            }
        }
    };

    /**
     * The network check comes first; with no network, only a toast is shown and no request is
     * sent. The loading indicator is shown before the asynchronous OTA request and is dismissed in
     * its callback whatever the result.
     */
    private void checkEcUpdate() {
        if (NetUtils.isOpenNetWork(getContext())) {
            MirrorLoadingUtils.show(getContext());
            OtaManager.get().requestOtaUpdate((needUpdate, needQu) -> {
                MirrorLoadingUtils.dismiss();
                // && binds tighter than ||, so this reads as needUpdate non-empty or needQu
                // non-empty. For example, needUpdate empty and needQu holding one entry opens
                // OtaLayer, while both null shows the no-update toast.
                if (needUpdate != null && needUpdate.size() > 0 || needQu != null && needQu.size() > 0) {
                    LayerManager.get().add(new OtaLayer());
                } else {
                    MToast.show(R.string.ota_not_has_update);
                }
            });
        } else {
            MToast.show(R.string.stander_network_avoid);
        }
    }

    /**
     * The stored token is re-read on every resume, so a login finished in a layer opened from here
     * shows up when this layer is back in front.
     */
    @Override
    public void 	onResume() {
        super.onResume();
        setLoginState(ThemeManager.get().getTheme());
        MVWPresenter.getInstance().updatePageDomain();
    }

    /**
     * An empty or null token gives the logged-out card: enabled, themed default head and login
     * text. Otherwise the card is disabled, and the name and avatar come from Accounts. The enter
     * arrow is hidden in both cases.
     */
    private void setLoginState(Theme theme) {
        if (TextUtils.isEmpty(Accounts.getToken(getContext()))) {
            vCard.setEnabled(true);
            vCard.setOnClickListener(mClickListener);
            vHeadIcon.setImageDrawable(theme.drawable(getContext(),R.drawable.theme_ivi_personal_login_head));
            vName.setText(R.string.system_user_login_text_login);
            vArrowCard.setVisibility(View.GONE);
        } else {
            vCard.setEnabled(false);
            String avatarUrl = Accounts.getUserAvatar(getContext());
            // If the avatar fails to load, Glide falls back to the same themed default head used
            // when logged out.
            RequestOptions requestOptions = new RequestOptions()
                    .error(theme.drawable(getContext(),R.drawable.theme_ivi_personal_login_head));
            // Corner radius for RoundedCorners, from ScreenUtils.dp2px with 25.
            int corner = ScreenUtils.dp2px(getContext(), 25);
            //请求网络加载图片
            Glide.with(getContext())
                    .load(avatarUrl)
                    .apply(requestOptions)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(corner)))
                    .into(vHeadIcon);
            vName.setText(Accounts.getUserName(getContext()));
            vArrowCard.setVisibility(View.GONE);
        }
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"usercenter_home"};
    }

    /**
     * Returns true when the text matched a command and false otherwise. BACK comes from the base
     * class. The other commands are posted to the view's queue and go through mClickListener
     * exactly as a touch would.
     */
    @Override
    public boolean mvwSuccess(String s, IProcessInterceptor iProcessInterceptor) {
        L.e(TAG(), "text = " + s);
        if (BACK.matcher(s).matches()) {
            LayerManager.get().pressMirrorBack();
        } else if (LOGIN.matcher(s).matches()) {
            vCard.post(new Runnable() {
                @Override
                public void run() {
                    // If a token is present, the listener's token check makes this click do
                    // nothing.
                    vCard.performClick();
                }
            });
        } else if (VOICE_ASSISTANT.matcher(s).matches()) {
            vVoiceAssistantRoot.post(new Runnable() {
                @Override
                public void run() {
                    vVoiceAssistantRoot.performClick();
                }
            });

        } else if (FIX_CARD.matcher(s).matches()) {
            vSortRoot.post(new Runnable() {
                @Override
                public void run() {
                    vSortRoot.performClick();
                }
            });
        } else {
            // Text matching none of the patterns returns false.
            return false;
        }
        return true;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public String TAG() {
        return "PersonalCenterLayer";
    }

    @Override
    public List<String> getMvwWords() {
        return null;
    }

}
