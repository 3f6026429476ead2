/*
 * Builds the settings menu layer: it binds the layout's rows, decides which rows are visible from
 * the build flavour, the context type and stored flags, and fills the user header from the stored
 * token, nick name and avatar. One click listener routes every row to a new layer or to a login
 * flow. Login layers are started for a result (114 for the user header, 115 for the VIP row), and
 * onLayerResult resumes the matching action when a login returns RESULT_OK. As an IVoiceController
 * it also turns recognised voice phrases into back navigation or programmatic clicks on the same
 * rows. setUserData runs again on resume, so the header follows account changes made while another
 * layer was on top.
 */
package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.TrueMirrorPayManager;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.NormalWebviewLayer;
import net.fennora.sytaren.common.home.IKTHomeCallBackmanager;
import net.fennora.sytaren.common.httpapi.HttpConstants;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.im.h5.H5Constant;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.pay.ConnectPro;
import net.fennora.sytaren.system.pay.CustomChargeManger;
import net.fennora.sytaren.system.pay.fragment.H5PersonalPayFragment;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GlideRoundImageViewTarget;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WechatUtil;
import net.fennora.sytaren.view.RoundCornerImageView;

public class SettingsLayer extends SettingBaseLayer implements IVoiceController {
    public static final String TAG = "SettingsLayer";
    private LinearLayout vVpi, vComm, vConn, vHelp, vContacts, vAbout, vFeedBack, vPersonalInformationProtection, user_area;
    private TextView vUser_name, vip, comm, conn, feedBack, user_help, contact_us, about, tvInformationProtection;
    private RoundCornerImageView vUserIcon;
    private LayerStandardTitleView titleView;
    /**
     * Single listener shared by every clickable row; it branches on the clicked view's id, so a
     * new row needs both a setOnClickListener call in onCreate and a branch here.
     */
    private OnSingleClickListener listener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.item_vip) {
                // An empty token means no user is logged in, so the VIP page cannot open yet; the
                // login layer is started with request code 115, and onLayerResult calls toVipWeb
                // once that login returns RESULT_OK.
                if (TextUtils.isEmpty(Accounts.getToken(getContext()))) {
                    // The default login layer is used when WeChat or QQ is installed; otherwise
                    // only phone number login is offered.
                    if (WechatUtil.isWechatInstalled() || WechatUtil.isQQInstalled()) {
                        LayerManager.get().startForResult(new MirrorLoginDefaultLayer(), 115);
                    } else {
                        LayerManager.get().startForResult(new MirrorLoginPhoneNumberLayer(), 115);
                    }
                } else {
                    toVipWeb();
                }
            } else if (v.getId() == R.id.item_comm) {
                CommonSettingsLayer layer = new CommonSettingsLayer();
                // Common settings open only when isAllEmpty is false; otherwise the user gets a
                // toast and no layer is added.
                if (CommonSettingsLayer.isAllEmpty(getContext())) {
                    MToast.show(getContext().getString(R.string.please_connect_easy_conn_first));
                } else {
                    LayerManager.get().add(layer);
                }
            } else if (v.getId() == R.id.item_conn) {
                LayerManager.get().add(new ConnectSettingsLayer());
            } else if (v.getId() == R.id.item_user_help) {
                // The help page is a web layer, so the network is checked first; the URL is handed
                // over under the "url" bundle key.
                if (NetUtils.isOpenNetWork(getContext())) {
                    NormalWebviewLayer layer = new NormalWebviewLayer();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", HttpConstants.getEasyUseHelpUrl(0));
                    LayerManager.get().add(layer, bundle);
                } else {
                    MToast.show(R.string.stander_network_avoid);
                }
            } else if (v.getId() == R.id.item_contact_us) {
                LayerManager.get().add(new ContactUsLayer());
            } else if (v.getId() == R.id.item_about) {
                LayerManager.get().add(new AboutLayer());
            } else if (v.getId() == R.id.user_area) {
                if (TextUtils.isEmpty(Accounts.getToken(getContext()))) {
                    // These configurations always use phone number login, whatever apps are
                    // installed; request code 114 makes onLayerResult refresh the header after a
                    // successful login.
                    if (Config.isMotoOrEasyRide() || Config.isFord()) {
                        LayerManager.get().startForResult(new MirrorLoginPhoneNumberLayer(), 114);
                    } else {
                        if (WechatUtil.isWechatInstalled() || WechatUtil.isQQInstalled()) {
                            LayerManager.get().startForResult(new MirrorLoginDefaultLayer(), 114);
                        } else {
                            LayerManager.get().startForResult(new MirrorLoginPhoneNumberLayer(), 114);
                        }
                    }
                } else {
                    // Logged-in users tap the header to manage their account instead of logging
                    // in.
                    LayerManager.get().add(new AccountManagermentLayer());
                }
            } else if (v.getId() == R.id.item_personal_information_protection) {
                LayerManager.get().add(new PersonalInformationProtectionLayer());
            } else if (v.getId() == R.id.item_feed_back) {
                LayerManager.get().add(new FeedBackSystemLayer());
            }
        }
    };


    @Override
    public int getLayoutId() {
        return R.layout.layer_settings;
    }

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public void onCreate(View parentView) {
        // Views are bound first because setUserData and hideDisableItem both write to these
        // fields; the configuration checks after them can hide rows again.
        super.onCreate(parentView);
        titleView = (LayerStandardTitleView) parentView.findViewById(R.id.title_view);
        vUserIcon = (RoundCornerImageView) parentView.findViewById(R.id.iv_user_icon);
        vUser_name = (TextView) parentView.findViewById(R.id.user_name);
        vVpi = (LinearLayout) parentView.findViewById(R.id.item_vip);
        vComm = (LinearLayout) parentView.findViewById(R.id.item_comm);
        vConn = (LinearLayout) parentView.findViewById(R.id.item_conn);
        vHelp = (LinearLayout) parentView.findViewById(R.id.item_user_help);
        vContacts = (LinearLayout) parentView.findViewById(R.id.item_contact_us);
        vAbout = (LinearLayout) parentView.findViewById(R.id.item_about);
        vFeedBack = (LinearLayout) parentView.findViewById(R.id.item_feed_back);
        vPersonalInformationProtection = (LinearLayout) parentView.findViewById(R.id.item_personal_information_protection);
        user_area = (LinearLayout) parentView.findViewById(R.id.user_area);
        vip = (TextView) parentView.findViewById(R.id.vip);
        comm = (TextView) parentView.findViewById(R.id.comm);
        conn = (TextView) parentView.findViewById(R.id.conn);
        feedBack = (TextView) parentView.findViewById(R.id.tv_feed_back);
        user_help = (TextView) parentView.findViewById(R.id.user_help);
        contact_us = (TextView) parentView.findViewById(R.id.contact_us);
        about = (TextView) parentView.findViewById(R.id.about);
        tvInformationProtection = (TextView) parentView.findViewById(R.id.personal_information_protection);
        vVpi.setOnClickListener(listener);
        vComm.setOnClickListener(listener);
        vConn.setOnClickListener(listener);
        vHelp.setOnClickListener(listener);
        vContacts.setOnClickListener(listener);
        vAbout.setOnClickListener(listener);
        vFeedBack.setOnClickListener(listener);
        vPersonalInformationProtection.setOnClickListener(listener);
        user_area.setOnClickListener(listener);
        setUserData();
        hideDisableItem();

        if (Config.isSdk()) {
            titleView.setTitleOpenDebugLayer(true);
        }
        // This configuration shows a plain settings title and drops the user header entirely.
        if (Config.isFord()) {
            titleView.setTitle(R.string.setting);
            user_area.setVisibility(View.GONE);
        }
        // The common settings row is hidden only when both conditions hold: isAllEmpty is true and
        // this is the CF package.
        if (CommonSettingsLayer.isAllEmpty(getContext())) {
            if (Config.isCFPackage()) {
                vComm.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The rules below run in sequence and later ones override earlier ones. For example, the Stand
     * check can make the VIP row visible again after the Neutral/LHU/Ford check hid it, but only
     * in an Activity context.
     */
    private void hideDisableItem() {
        if (Config.isNeutral() || Config.isLHU() || Config.isFord()) {
            vVpi.setVisibility(View.GONE);
            vContacts.setVisibility(View.GONE);
        }
        // Outside an Activity context the rows that open Activity-dependent flows (VIP,
        // connection, help, contacts, feedback) are hidden.
        if (!(getContext() instanceof Activity)) {
            vVpi.setVisibility(View.GONE);
            vConn.setVisibility(View.GONE);
            vHelp.setVisibility(View.GONE);
            vContacts.setVisibility(View.GONE);
            vFeedBack.setVisibility(View.GONE);
        }
        if (Config.isStand()) {
            // Both stored flags default to false, so the VIP row stays hidden until they are
            // written, unless the TrueMirror VIP check passes.
            boolean isSwitchOpen = SpUtil.getBoolean(getContext(), "connect_pro_switch_key", false);
            boolean isFree = SpUtil.getBoolean(getContext(), "connect_pro_is_free_channel", false);
            L.d(TAG, String.format("pay log, personcenter isfree: %s isSwitchOpen %s ", isFree, isSwitchOpen));
            // && binds tighter than ||, so this reads ((isFree && isSwitchOpen) ||
            // showTrueMirrorVip) && Activity context. For example, isFree true, switch false and
            // showTrueMirrorVip false gives false, so the row is hidden.
            if ((isFree && isSwitchOpen || TrueMirrorPayManager.get().showTrueMirrorVip()) && getContext() instanceof Activity) {
                vVpi.setVisibility(View.VISIBLE);
            } else {
                vVpi.setVisibility(View.GONE);
            }
        }
        if (PXCService.getInstance(getContext()).getPXCForCar().isDAProduct() && !(getContext() instanceof Activity)) {
            vConn.setVisibility(View.GONE);
            vHelp.setVisibility(View.GONE);
        }
        // SDK builds hide feedback and privacy protection, and let the SDK configuration decide
        // login, about and help.
        if (Config.isSdk()) {
            vFeedBack.setVisibility(View.GONE);
            vPersonalInformationProtection.setVisibility(View.GONE);
            if (KeyConfig.sdkConfig().supportLogin()) {
                if (!Config.isSdk()) {
                    user_area.setVisibility(View.VISIBLE);
                }
            } else {
                user_area.setVisibility(View.GONE);
            }

            if (KeyConfig.sdkConfig().supportAboutPage()) {
                if (!Config.isSdk()) {
                    vAbout.setVisibility(View.VISIBLE);
                }
            } else {
                vAbout.setVisibility(View.GONE);
            }

            // This can make the help row visible again even where the non-Activity rule above hid
            // it.
            if (KeyConfig.sdkConfig().supportUseHelp()) {
                vHelp.setVisibility(View.VISIBLE);
            } else {
                vHelp.setVisibility(View.GONE);
            }

            if (Config.isSdk()) {
                vContacts.setVisibility(View.GONE);
            } else {
                vContacts.setVisibility(View.VISIBLE);
            }
        } else {
            // Outside SDK builds the privacy protection row appears only in an Activity context.
            if (getContext() instanceof Activity) {
                vPersonalInformationProtection.setVisibility(View.VISIBLE);
            } else {
                vPersonalInformationProtection.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills the header from stored account data. With no token it shows the login prompt and the
     * default icon. With a token it shows the stored nick name and either a fallback circle icon
     * (empty avatar URL) or the loaded avatar. It runs from onCreate, onResume and a successful
     * request-114 login.
     */
    private void setUserData() {
        String token = Accounts.getToken(MainApplication.getInstance());
        String avatar_url = SpUtil.getString(getContext(), "avatar", "");
        if (TextUtils.isEmpty(token)) {
            vUser_name.setText(R.string.system_user_login_text_login);
            vUserIcon.setImageResource(R.drawable.unlog_default);
        } else {
            String name = SpUtil.getString(getContext(), "nick_name", "");
            vUser_name.setText(name);
            if (TextUtils.isEmpty(avatar_url)) {
                vUserIcon.setImageResource(R.drawable.general_icon_im_user_circle);
            } else {
                // A failed load falls back to the logged-out icon; DiskCacheStrategy.ALL caches
                // both the downloaded and the transformed image.
                RequestOptions options = new RequestOptions()
                        .error(R.drawable.unlog_default)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);
                // The target rounds the bitmap at the x150 dimension, converted to whole pixels.
                final int size = (int) getContext().getResources().getDimension(R.dimen.x150);
                final GlideRoundImageViewTarget viewTarget = new GlideRoundImageViewTarget(vUserIcon, size, R.drawable.unlog_default);
                // The load is bound to the application context, not the layer, so the request's
                // lifecycle does not follow this layer.
                Glide.with(getContext().getApplicationContext()).asBitmap().load(avatar_url).apply(options
                ).into(viewTarget);
            }
        }

        // The home screen callback, when one is registered, is told to refresh its own user icon
        // so it matches this header.
        IKTHomeCallBackmanager.IKTHOmeCallBack ikthOmeCallBack = IKTHomeCallBackmanager.Companion.getInstance().getIkthOmeCallBack();

        if (ikthOmeCallBack != null) {
            ikthOmeCallBack.refreshHomeUserIcon();
        }

    }

    /**
     * Opens the VIP purchase flow: without a network it only shows a toast. On the TrueMirror path
     * it opens the H5 pay fragment. Otherwise it hands off to the registered ConnectPro, and does
     * nothing if none is registered.
     */
    private void toVipWeb() {
        if (NetUtils.isOpenNetWork(getContext())) {
            if (TrueMirrorPayManager.get().showTrueMirrorVip()) {
                String mUid = TrueMirrorPayManager.get().getPayHardwareId();
                // Without a pay hardware id the H5 page cannot be opened; the method logs and
                // returns without telling the user.
                if (mUid == null || mUid.length() <= 0) {
                    L.e(TAG, "payHardwareId null");
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putString("url", H5Constant.getRandomScreenMirrorUrl());
                bundle.putString("mUid", mUid);
                ActivityBridge.getImpl().addFragment(new H5PersonalPayFragment(), bundle);
            } else {
                ConnectPro proImpl = CustomChargeManger.getInstance().getConnectPro();
                if (proImpl != null) {
                    proImpl.onPurchase(getContext(), 2, 1, ConnectPro.getSaveUUid());
                }
            }
        } else {
            CToast.show(getContext().getString(R.string.stander_network_avoid));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        setUserData();
    }

    /**
     * Only RESULT_OK continues a flow; cancelled or failed logins leave the header and VIP flow
     * untouched.
     */
    @Override
    public void onLayerResult(int requestCode, int resultCode, Bundle bundle) {
        super.onLayerResult(requestCode, resultCode, bundle);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 114) {
                setUserData();
            }
            // 115 comes from the VIP row's login, so the purchase the user first tapped for
            // resumes here.
            if (requestCode == 115) {
                toVipWeb();
            }
        }
    }

    /**
     * Reapplies theme colours and drawables to every header label, row label and row background; a
     * row added to the layout needs a line here too.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vUser_name.setTextColor(theme.color(R.color.c_t1));
        user_area.setBackground(theme.drawable(getContext(), R.drawable.theme_mirror_card_bg));

        vip.setTextColor(theme.color(R.color.c_t12));
        comm.setTextColor(theme.color(R.color.c_t12));
        conn.setTextColor(theme.color(R.color.c_t12));
        feedBack.setTextColor(theme.color(R.color.c_t12));
        user_help.setTextColor(theme.color(R.color.c_t12));
        contact_us.setTextColor(theme.color(R.color.c_t12));
        about.setTextColor(theme.color(R.color.c_t12));
        tvInformationProtection.setTextColor(theme.color(R.color.c_t12));

        vVpi.setBackground(theme.drawable(getContext(),R.drawable.theme_selector_mirror_music_item));
        vComm.setBackground(theme.drawable(getContext(),R.drawable.theme_selector_mirror_music_item));
        vConn.setBackground(theme.drawable(getContext(),R.drawable.theme_selector_mirror_music_item));
        vHelp.setBackground(theme.drawable(getContext(),R.drawable.theme_selector_mirror_music_item));
        vFeedBack.setBackground(theme.drawable(getContext(),R.drawable.theme_selector_mirror_music_item));
        vContacts.setBackground(theme.drawable(getContext(),R.drawable.theme_selector_mirror_music_item));
        vAbout.setBackground(theme.drawable(getContext(),R.drawable.theme_selector_mirror_music_item));
        vPersonalInformationProtection.setBackground(theme.drawable(getContext(),R.drawable.theme_selector_mirror_music_item));

    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"usercenter_home"};
    }

    /**
     * Handles recognised voice text. A back phrase pops the mirror layer; login, common and about
     * phrases click the matching row, so they go through the same login and empty checks as a tap.
     * A matched phrase returns true even when this layer is not on top and no click happens.
     * Unmatched text returns false.
     */
    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor interceptor) {
        L.e(TAG(), "text = " + text);
        if (BACK.matcher(text).matches()) {
            LayerManager.get().pressMirrorBack();
            return true;
        } else if (LOGIN.matcher(text).matches()) {
            if (LayerManager.get().getTop() instanceof SettingsLayer) {
                // The click is posted to the view's queue rather than run inline, so it happens on
                // the view's thread after this callback returns.
                user_area.post(() -> user_area.performClick());
            }
            return true;
        } else if (OPEN_COMMON.matcher(text).matches()) {
            if (LayerManager.get().getTop() instanceof SettingsLayer) {
                vComm.post(() -> vComm.performClick());
            }
            return true;
        } else if (OPEN_ABOUT.matcher(text).matches()) {
            if (LayerManager.get().getTop() instanceof SettingsLayer) {
                vAbout.post(() -> vAbout.performClick());
            }
            return true;
        }
        return false;
    }

    /**
     * matches() needs the whole text to match, so the optional prefix lets both "登录" and "打开登录"
     * succeed, while any extra words make it fail.
     */
    private static final Pattern LOGIN = Pattern.compile("(打开)?((登录)|(注册))");
    private static final Pattern OPEN_COMMON = Pattern.compile("(打开)?通用");
    private static final Pattern OPEN_ABOUT = Pattern.compile("(打开)?关于");

    @Override
    public List<String> getMvwWords() {
        // Each word here is the prefixed form of a phrase matched by one of the patterns above.
        return Arrays.asList("打开注册", "打开登录", "打开通用", "打开关于");
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }
}
