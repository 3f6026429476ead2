/*
 * Builds a settings screen whose rows open display mode, launcher mode, wallpaper, voice and
 * update-check screens, and decides which rows are visible from platform configuration and from
 * whether the host context is an Activity. onCreate binds the views, registers a broadcast
 * receiver for version-update actions and then computes visibility; onDestroy unregisters that
 * receiver. The static visibility predicates serve the public isAllEmpty, while showEnableItem
 * applies its own checks directly, so a change to a visibility rule may need making in both
 * places. Voice results reach mvwSuccess, which matches them against fixed phrases and turns each
 * match into a posted click on the matching row while this layer is on top.
 */
package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.trinea.android.common.util.FileUtils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.PackageServiceBridge;
import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.ProjectionType;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.ftp.OtaManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.EcConfig;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.mirror.SpeechVoiceResourceSelectLayer;
import net.fennora.sytaren.stats.FennoraProp;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.WallpaperManager;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonSettingsLayer extends SettingBaseLayer implements IVoiceController {
    /**
     * Each pattern accepts the phrase with or without the leading "打开" ("open"), and mvwSuccess
     * uses matches(), so the whole recognised text must fit and any extra words give no match.
     */
    private static final Pattern OPEN_SHOW_MODEL = Pattern.compile("(打开)?显示模式");
    private static final Pattern OPEN_WALLPAPER = Pattern.compile("(打开)?壁纸");
    private static final Pattern OPEN_VOICE_ASSISTANT = Pattern.compile("(打开)?语音助手");
    private static final Pattern OPEN_VOICE_PACKET = Pattern.compile("(打开)?语音包");
    private static final Pattern OPEN_OTA_UPDATE = Pattern.compile("(打开)?检查更新");
    private LinearLayout vItemDisplayMode;
    private TextView display_mode;
    private TextView poly;
    private LinearLayout vItemWallpaper;
    private TextView wallpaper;
    private TextView common_info;
    private LinearLayout vItemCommonInfo;
    private LinearLayout vItem_voice_assistant;
    private TextView voice_assistant;
    private LinearLayout vItem_voice_package;
    private TextView voice_package;
    private LinearLayout vItem_app_card_rank;
    private TextView app_card_rank;
    private TextView check_update;
    private LinearLayout vItem_check_update;
    /**
     * Non-null only while registered, which lets registerReceiver register at most once and lets
     * unregisterReceiver tell whether there is anything to release.
     */
    private Receiver mReceiver;
    private LinearLayout itemPoly;

    /**
     * Every label gets the same c_t12 colour and every row the same selector drawable; all these
     * fields are assigned in onCreate, so a theme change delivered before onCreate would throw
     * NullPointerException.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        display_mode.setTextColor(theme.color(R.color.c_t12));
        poly.setTextColor(theme.color(R.color.c_t12));

        wallpaper.setTextColor(theme.color(R.color.c_t12));

        common_info.setTextColor(theme.color(R.color.c_t12));

        voice_assistant.setTextColor(theme.color(R.color.c_t12));

        voice_package.setTextColor(theme.color(R.color.c_t12));

        app_card_rank.setTextColor(theme.color(R.color.c_t12));

        check_update.setTextColor(theme.color(R.color.c_t12));

        vItemCommonInfo.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vItemDisplayMode.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        itemPoly.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vItemWallpaper.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vItem_voice_assistant.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vItem_voice_package.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vItem_app_card_rank.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vItem_check_update.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);

        // Every row shares the single listener, which tells rows apart by view id.
        vItemDisplayMode = view.findViewById(R.id.item_display_mode);
        vItemDisplayMode.setOnClickListener(listener);

        vItemWallpaper = view.findViewById(R.id.item_wallpaper);
        vItemWallpaper.setOnClickListener(listener);

        vItemCommonInfo = view.findViewById(R.id.item_common_info);
        vItemCommonInfo.setOnClickListener(listener);

        vItem_voice_assistant = view.findViewById(R.id.item_voice_assistant);
        vItem_voice_assistant.setOnClickListener(listener);

        vItem_voice_package = view.findViewById(R.id.item_voice_package);
        vItem_voice_package.setOnClickListener(listener);

        vItem_app_card_rank = view.findViewById(R.id.item_app_card_rank);
        vItem_app_card_rank.setOnClickListener(listener);

        vItem_check_update = view.findViewById(R.id.item_check_update);
        vItem_check_update.setOnClickListener(listener);

        display_mode = view.findViewById(R.id.display_mode);
        wallpaper = view.findViewById(R.id.wallpaper);
        common_info = view.findViewById(R.id.common_info);
        voice_assistant = view.findViewById(R.id.voice_assistant);
        voice_package = view.findViewById(R.id.voice_package);
        app_card_rank = view.findViewById(R.id.app_card_rank);
        check_update = view.findViewById(R.id.check_update);
        poly = view.findViewById(R.id.poly);
        itemPoly = view.findViewById(R.id.item_poly);
        itemPoly.setOnClickListener(listener);

        // showEnableItem never touches these two rows, so this class leaves them hidden after
        // creation and their click branches are not reachable from the screen as set up here.
        vItem_app_card_rank.setVisibility(View.GONE);
        vItemCommonInfo.setVisibility(View.GONE);

        registerReceiver();
        showEnableItem();
    }

    /**
     * Checks run in a fixed order: a vendor package hides the row, then the stored "support_ota"
     * flag shows it, then SDK builds hide it, and last the cached update file is parsed. Example:
     * not vendor, flag false, not SDK, file {"version_name":"x"} with a non-Activity context gives
     * false, while the same file with an Activity gives true. A null or empty read gives false;
     * text that fails JSON parsing gives true.
     */
    private static boolean isEcUpdateVisible(Context context) {
        // The flag is read before the vendor check but used only after it, so vendor packages
        // ignore it.
        boolean isSupportOtaUpdate = SpUtil.getBoolean(context, "support_ota", false);
        if (Config.isCFPackage()) {
            L.d("CommonSettingsLayer", "skip when vendor package");
            return false;
        }

        if (isSupportOtaUpdate) return true;

        if (Config.isSdk()) return false;

        try {
            StringBuilder ss = FileUtils.readFile(FennoraProp.getEcUpdateFile(context), StandardCharsets.UTF_8.name());
            L.d("CommonSettingsLayer", "checkEcUpdate() ecUpdateStr: " + ss);

            // visible only when the cached update info carries a version name
            if (ss != null && ss.length() > 0 && new JSONObject(ss.toString()).optString("version_name").length() > 0) {
                return context instanceof Activity;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    /**
     * With an Activity, only speech engine codes 2002 and 2001 from sdkConfig count. Otherwise the
     * engine must be enabled, and when isIFlytek is true the row is hidden if KEY_SPEECH_ENGINE is
     * 2 (the default when unset) or projection is not connected. Example: IFlytek, stored 1,
     * projection connected gives true; any other enabled engine gives true.
     */
    private static boolean isVoicePackageVisible(Context context) {
        if (context instanceof Activity) {
           return KeyConfig.sdkConfig().getSpeechEngine() == 2002
                   || KeyConfig.sdkConfig().getSpeechEngine() == 2001;
        }
        if (EngineManager.enableEngine()) {
            return !(EngineManager.isIFlytek() && (SpUtil.getInt(context, "KEY_SPEECH_ENGINE", 2) == 2
                    || !MediaProjectService.getInstance().isProjectionConnected()));
        }
        return false;
    }

    /**
     * DA products outside an Activity hide the row, and the JSBD30 channel hides it; otherwise SDK
     * builds follow supportSettingTheme, Ford builds hide it, and the rest show it unless the
     * theme is forced.
     */
    private static boolean isDisplayModeVisible(Context context) {
        if (PXCService.getInstance(context).getPXCForCar().isDAProduct()) {
            if (!(context instanceof Activity))
                return false;
        }
        if (!ChannelUtil.isJSBD30Channel()) {
            if (Config.isSdk()) {
                return KeyConfig.get().supportSettingTheme();
            } else {
                if (Config.isFord()) return false;
            }
            return !ThemeManager.get().isForceTheme();
        }
        return false;
    }

    /**
     * Any Activity context yields false whatever the bluetooth-voice and wake-up settings; other
     * contexts need an enabled engine that supports speech wake-up.
     */
    private static boolean isVoiceAssistantVisible(Context context) {
        if (context instanceof Activity) {
            if (EngineManager.getSettings().supportBluetoothVoice() && KeyConfig.get().supportWakeUp()) {
                return false;
            }
            return false;
        }
        if (EngineManager.enableEngine()) {
            return EngineManager.getSupportSettings().supportSpeechWakeup();
        }
        return false;
    }

    /**
     * True only when all five predicates are false, evaluated in order and stopping at the first
     * visible row; the poly row, which showEnableItem can show, is not consulted.
     */
    public static boolean isAllEmpty(Context context) {
        return !isEcUpdateVisible(context)
                && !isVoiceAssistantVisible(context)
                && !isVoicePackageVisible(context)
                && !isDisplayModeVisible(context)
                && !isWallpaperItemVisible(context);
    }

    /**
     * Later steps override earlier ones, so each row ends with the value from the last branch that
     * touches it. Example: the JSBD30 channel hides display mode in the Activity branch, yet an
     * SDK build with supportSettingTheme sets it back to VISIBLE in the block further down.
     */
    private void showEnableItem() {
        vItem_check_update.setVisibility(isEcUpdateVisible(getContext()) ? View.VISIBLE : View.GONE);

        // In an Activity, the voice assistant row keeps its layout visibility and is relabelled
        // voice_setting only when the engine is enabled and both bluetooth voice and wake-up are
        // supported; otherwise it is hidden.
        if (getContext() instanceof Activity) {
            boolean volume = false;
            if (EngineManager.enableEngine()) {
              volume = EngineManager.getSettings().supportBluetoothVoice() && KeyConfig.get().supportWakeUp();
            }
            if (volume) {
                voice_assistant.setText(R.string.voice_setting);
            } else {
                vItem_voice_assistant.setVisibility(View.GONE);
            }
            if (EngineManager.enableEngine() && (KeyConfig.sdkConfig().getSpeechEngine() == 2002
                    || KeyConfig.sdkConfig().getSpeechEngine() == 2001)) {
                vItem_voice_package.setVisibility(View.VISIBLE);
            } else {
                vItem_voice_package.setVisibility(View.GONE);
            }
            // isDisableVR has the last word on both voice rows in this branch, overriding the
            // checks above.
            if (EngineManager.isDisableVR()) {
                vItem_voice_assistant.setVisibility(View.GONE);
                vItem_voice_package.setVisibility(View.GONE);
            }
            if (ChannelUtil.isJSBD30Channel()) {
                vItemDisplayMode.setVisibility(View.GONE);
            }
            // The launcher mode row is always hidden when the context is an Activity.
            itemPoly.setVisibility(View.GONE);
        } else {
            // Outside an Activity, the voice package row is set only when isIFlytek is true; for
            // other engines it keeps whatever visibility the layout gives it.
            if (!EngineManager.isDisableVR()) {
                boolean son = EngineManager.getSupportSettings().supportSpeechWakeup();
              vItem_voice_assistant.setVisibility(son ? View.VISIBLE : View.GONE);
                if (EngineManager.isIFlytek()) {
                    // An unset KEY_SPEECH_ENGINE defaults to 2 and so counts as local. Example:
                    // stored 1 with projection connected shows the package row; stored 2 hides it
                    // whatever the connection.
                    boolean bUseLocal = SpUtil.getInt(getContext(), "KEY_SPEECH_ENGINE", 2) == 2;
                    son = (!bUseLocal && MediaProjectService.getInstance().isProjectionConnected());
                    vItem_voice_package.setVisibility(son ? View.VISIBLE : View.GONE);
                }
            } else {
                vItem_voice_assistant.setVisibility(View.GONE);
                vItem_voice_package.setVisibility(View.GONE);
            }

            // The launcher mode row needs polymerize2 and navigation support and must not be on
            // the WL channel.
            boolean open = CustomMadeManager.config().isPolymerize2(getContext()) && CustomMadeManager.config().supportNavi() &&
              !ChannelUtil.isWLChannel(getContext());
            itemPoly.setVisibility(open ? View.VISIBLE : View.GONE);

            /* only valid in mirror (all da-products) */
            if (PXCService.getInstance(getContext()).getPXCForCar().isDAProduct() && !(getContext() instanceof Activity)) {
                vItemDisplayMode.setVisibility(View.GONE);
                itemPoly.setVisibility(View.GONE);
                vItem_check_update.setVisibility(View.GONE);
            } else if (ChannelUtil.isJSBD30Channel()) {
                vItemDisplayMode.setVisibility(View.GONE);
            }
        }

        // Runs for both kinds of context and decides display mode last; SDK builds can show or
        // hide it, whereas non-SDK builds can only hide it, leaving earlier decisions in place
        // otherwise.
        if (Config.isSdk()) {
            if (KeyConfig.get().supportSettingTheme()) {
                vItemDisplayMode.setVisibility(View.VISIBLE);
            } else {
                vItemDisplayMode.setVisibility(View.GONE);
            }
        } else {
            if (Config.isFord()) {
                vItemDisplayMode.setVisibility(View.GONE);
            } else if (ThemeManager.get().isForceTheme()) {
                // 主题强制只有一套
                vItemDisplayMode.setVisibility(View.GONE);
            }
        }

        vItemWallpaper.setVisibility(isWallpaperItemVisible(getContext()) ? View.VISIBLE : View.GONE);
        // The stored default projection type falls back to split screen when unset. The update
        // label switches to the ni-specific text for an Ni product, a stored VIRTUAL_MAP type or
        // an SDK project type of PROJECT_TYPE_NI; otherwise the layout text stays.
        int type = SpUtil.getInt(getContext(), "KEY_DEFAULT_PROJECTION_SCREEN_TYPE_62", ProjectionType.SPLIT_SCREEN.value());
        boolean connectionMode = KeyConfig.sdkConfig().getProjectType() == EcConfig.Builder.PROJECT_TYPE_NI;
        if (PXCService.getInstance(getContext()).getPXCForCar().isNiProduct() || type == ProjectionType.VIRTUAL_MAP.value() || (connectionMode)) {
            check_update.setText(getContext().getString(R.string.setting_check_version_for_ni));
        }
    }

    /**
     * SDK builds follow supportSettingWallpaper alone; other builds need the WallpaperManager
     * flag, must not be a DA product outside an Activity, and must not be on the JSBD30 channel.
     */
    private static boolean isWallpaperItemVisible(Context context) {
        if (Config.isSdk()) {
            return KeyConfig.get().supportSettingWallpaper();
        } else {
            if (WallpaperManager.get().showSettingWallpaperItem()) {
                if (PXCService.getInstance(context).getPXCForCar().isDAProduct()) {
                    if (!(context instanceof Activity)) {
                        return false;
                    }
                }
                if (!ChannelUtil.isJSBD30Channel()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The four actions match the ones Receiver handles. From API 26 the overload taking flags is
     * used with RECEIVER_EXPORTED, so broadcasts sent by other apps are delivered; older versions
     * use the two-argument form.
     */
    private void registerReceiver() {
        if (mReceiver == null) {
            mReceiver = new Receiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction("fennora_version_update");
            filter.addAction("fennora_version_has_update");
            filter.addAction("fennora_version_update_last");
            filter.addAction("fennora_version_update_last_change");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getContext().registerReceiver(mReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                getContext().registerReceiver(mReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is released before the base class tears down the layer.
        unregisterReceiver();
        super.onDestroy();
    }

    /**
     * Any exception, such as the receiver not being registered with this context, is logged rather
     * than thrown, and mReceiver is cleared in finally so a later registerReceiver creates a fresh
     * instance.
     */
    private void unregisterReceiver() {
        if (mReceiver != null) {
            try {
                getContext().unregisterReceiver(mReceiver);
            } catch (Exception e) {
                L.e(TAG(), e, "unregisterReceiver error");
            } finally {
                mReceiver = null;
            }
        }
    }

    /**
     * Most rows push a new layer onto LayerManager; common info goes through ActivityBridge
     * instead, and check update runs checkEcUpdate. Both voice rows pick a TXZ-specific layer when
     * isTxz is true.
     */
    private OnSingleClickListener listener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (view.getId() == R.id.item_display_mode) {
                LayerManager.get().add(new MirrorShowModeLayer());
            } else if (view.getId() == R.id.item_wallpaper) {
                LayerManager.get().add(new WallpaperLayer());
            } else if (view.getId() == R.id.item_common_info) {
                ActivityBridge.getImpl().toCommonInfoLayer(null);
            } else if (view.getId() == R.id.item_voice_assistant) {
                if (EngineManager.isTxz()) {
                    LayerManager.get().add(new MirrorTxzVoiceSettingLayer());
                } else {
                    LayerManager.get().add(new VoiceSettingLayer());
                }
            } else if (view.getId() == R.id.item_voice_package) {
                if(EngineManager.isTxz()){
                    LayerManager.get().add(new SpeechVoiceResourceSelectLayer());
                }else {
                    LayerManager.get().add(new VoicePacketsLayer());
                }
            } else if (view.getId() == R.id.item_app_card_rank) {
                LayerManager.get().add(new FixCardLayer());
            } else if (view.getId() == R.id.item_check_update) {
                checkEcUpdate();
            } else if (view.getId() == R.id.item_poly) {
                LayerManager.get().add(new LauncherModeSetLayer());
            }
        }
    };

    /**
     * A back match presses back and returns true; every other outcome, matched or not, returns
     * false. Clicks are posted to the row's message queue, so they run on the UI thread after the
     * current work, and only when this layer is top of the stack, so a voice phrase never opens a
     * row hidden under another layer.
     */
    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        L.e(TAG(), "text = " + text);
        if (BACK.matcher(text).matches()) {
            LayerManager.get().pressMirrorBack();
            return true;
        } else if (OPEN_SHOW_MODEL.matcher(text).matches()) {
            // getTop is checked when the result arrives, not when the posted click runs.
            if (LayerManager.get().getTop() instanceof CommonSettingsLayer) {
                vItemDisplayMode.post(() -> vItemDisplayMode.performClick());
            }
        } else if (OPEN_WALLPAPER.matcher(text).matches()) {
            if (LayerManager.get().getTop() instanceof CommonSettingsLayer) {
                vItemWallpaper.post(() -> vItemWallpaper.performClick());
            }
        } else if (OPEN_VOICE_ASSISTANT.matcher(text).matches()) {
            if (LayerManager.get().getTop() instanceof CommonSettingsLayer) {
                vItem_voice_assistant.post(() -> vItem_voice_assistant.performClick());
            }
        } else if (OPEN_VOICE_PACKET.matcher(text).matches()) {
            if (LayerManager.get().getTop() instanceof CommonSettingsLayer) {
                vItem_voice_package.post(() -> vItem_voice_package.performClick());
            }
        } else if (OPEN_OTA_UPDATE.matcher(text).matches()) {
            if (LayerManager.get().getTop() instanceof CommonSettingsLayer) {
                vItem_check_update.post(() -> vItem_check_update.performClick());
            }
        }
        return false;
    }

    @Override
    public String[] getBizTypes() {
        // A single business type identifies this layer.
        return new String[]{"usercenter_home"};
    }

    @Override
    public List<String> getMvwWords() {
        // Only "打开壁纸" carries the "打开" prefix; the optional group in each pattern lets every
        // registered phrase match its pattern either way.
        return Arrays.asList("显示模式",
                "打开壁纸",
                "语音助手",
                "语音包",
                "检查更新");
    }

    /**
     * Without a network, only a toast is shown. With "support_ota" set, a loading indicator stays
     * up until the OTA callback fires; without it the check is handed to PackageServiceBridge with
     * true, and any result is left to that side.
     */
    private void checkEcUpdate() {
        if (NetUtils.isOpenNetWork(getContext())) {
            boolean isSupportOtaUpdate = SpUtil.getBoolean(getContext(), "support_ota", false);
            L.d(TAG(), "checkEcUpdate() isSupportOTAUpdate: " + isSupportOtaUpdate);
            if (isSupportOtaUpdate) {
                MirrorLoadingUtils.show(getContext());
                OtaManager.get().requestOtaUpdate((firstList, secondList) -> {
                    MirrorLoadingUtils.dismiss();
                    // A null list counts as empty. Example: first null, second holding one entry
                    // opens OtaLayer; both null or empty shows the no-update toast.
                    if ((firstList != null && firstList.size() > 0) || (secondList != null && secondList.size() > 0)) {
                        LayerManager.get().add(new OtaLayer());
                    } else {
                        MToast.show(R.string.ota_not_has_update);
                    }
                });
            } else {
                PackageServiceBridge.getImpl().checkEcUpdate(true);
            }
        } else {
            MToast.show(R.string.stander_network_avoid);
        }
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_common_setting;
    }

    @Override
    public String TAG() {
        // Also returned by getStatFriendlyName and used as the log tag.
        return "CommonSettingsLayer";
    }

    /**
     * Actions are compared ignoring case. The "update" and "update_last_change" actions re-run
     * isEcUpdateVisible, so they can show or hide the row; "has_update" and "update_last" can only
     * show it, and only when their string extra is non-empty.
     */
    private class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null or empty action is ignored.
            if (action == null || action.length() == 0) return;

            if (action.equalsIgnoreCase("fennora_version_update")) {
                vItem_check_update.setVisibility(isEcUpdateVisible(getContext()) ? View.VISIBLE : View.GONE);
            } else if (action.equalsIgnoreCase("fennora_version_update_last_change")) {
                vItem_check_update.setVisibility(isEcUpdateVisible(getContext()) ? View.VISIBLE : View.GONE);
            } else if (action.equalsIgnoreCase("fennora_version_has_update")) {
                String updateContent = intent.getStringExtra("version_name");
                if (updateContent != null && updateContent.length() > 0) {
                    vItem_check_update.setVisibility(View.VISIBLE);
                }
            } else if (action.equalsIgnoreCase("fennora_version_update_last")) {
                String timestamp = intent.getStringExtra("fennora_version");
                 if (timestamp != null && timestamp.length() > 0) {
                     vItem_check_update.setVisibility(View.VISIBLE);
                 }
            }
        }
    }
}
