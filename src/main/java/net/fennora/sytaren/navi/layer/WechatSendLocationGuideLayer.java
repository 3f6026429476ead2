package net.fennora.sytaren.navi.layer;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.HwScanBridge;
import net.fennora.sytaren.bridge.UmengBridge;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MapBaseLayer;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.WeChatDeviceBindHttp;
import net.fennora.sytaren.common.httpapi.api.WechatBindStatusHttp;
import net.fennora.sytaren.common.httpapi.request.WechatBindStatusRequest;
import net.fennora.sytaren.common.httpapi.response.WechatBindStatusResponse;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.BitmapCompressUtils;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.view.MirrorLoadingView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for binding this device to WeChat. It shows a QR code while unbound and the user's avatar
 * and name once bound.
 */
public class WechatSendLocationGuideLayer extends MapBaseLayer {

    private ImageView qrImage;
    private View needBindLayout;
    private View bindSucceedLayout;
    private ImageView wechatPhoto;
    private TextView nicknameText;
    private Button unbindButton;
    private MirrorLoadingView loadingView;
    private ViewGroup rootLayout;
    private TextView scanText;
    private TextView bindStateText;
    private TextView hintText;
    private TextView useHintText;
    private TextView saveQrText;
    private MirrorStandardDialog unbindDialog;

    /**
     * Cached user info JSON, read from SharedPreferences. Empty or null means not bound.
     */
    String userData;
    /**
     * Null until a device QR URL has been stored. Saving and display both skip a null bitmap.
     */
    Bitmap qrBitmap;


    @Override
    public String TAG() {
        return "WechatSendLocationGuideLayer";
    }

    @Override
    public boolean useThemeListenerBySelf() {
        return true;
    }

    @Override
    public int getLayoutId() {
        // The layout depends on orientation. The land and port layouts may differ, which is why
        // saveQrText is null-checked below.
        boolean isLand = OrientationManager.get().isLand(getContext());
        return isLand ? R.layout.layer_wechat_send_location_land : R.layout.layer_wechat_send_location_port;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        qrImage = view.findViewById(R.id.img_qr);
        needBindLayout = view.findViewById(R.id.layout_need_bind);
        bindSucceedLayout = view.findViewById(R.id.layout_bind_succeed);
        wechatPhoto = view.findViewById(R.id.img_wechat_photo);
        nicknameText = view.findViewById(R.id.tv_wechat_nickname);
        scanText = view.findViewById(R.id.tv_scan);
        bindStateText = view.findViewById(R.id.tv_bind_state);
        unbindButton = view.findViewById(R.id.btn_unbind);
        loadingView = view.findViewById(R.id.loading_view);
        hintText = view.findViewById(R.id.tv_hint_text);
        useHintText = view.findViewById(R.id.tv_use_hint);
        saveQrText = view.findViewById(R.id.tv_motor_save_qr);
        rootLayout = view.findViewById(R.id.ll_root);

        unbindButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                showUnbindDialog();
            }
        });
        // The save-QR action only exists when the layout has that view and the build is the
        // moto/easy-ride variant.
        if (saveQrText != null && Config.isMotoOrEasyRide()) {
            saveQrText.setVisibility(View.VISIBLE);
            saveQrText.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    PermissionCheck.startCheckPermission(7, isGranted -> {
                        if (isGranted) {
                            // A null bitmap after permission is granted does nothing, with no
                            // toast.
                            if (qrBitmap != null) {
                                if (BitmapCompressUtils.saveBitmap(getContext(), qrBitmap)) {
                                    MToast.show(R.string.save_qr_to_local_success);
                                } else {
                                    MToast.show(R.string.save_qr_to_local_fail);
                                }
                            }
                        }
                    });
                }
            });
        }
        String useHintString = getContext().getString(R.string.wechat_use_hint);
        String appName = getContext().getString(R.string.app_name);
        // The hint string is a format string that takes the app name as its single argument.
        String str = String.format(useHintString, appName);
        useHintText.setText(str);

        ThemeManager.get().addMapThemeChangeListener(this);

        // Restore the last known bind state first, so that offline mode can still render
        // something.
        userData = SpUtil.getString(getContext(), "sp_wechat_user_info", "");
        qrBitmap = buildQrCode();
        // With no stored QR URL, request a new device. The result arrives later through the
        // "event_get_qr_success" event.
        if (qrBitmap == null) {
            requestNewDevice();
        }

        // Offline uses only the cached userData. Online hides the cache behind the loading view
        // until the server answers.
        if (!NetUtils.isOpenNetWork(getContext())) {
            refreshBindState();
            MToast.show(R.string.stander_network_avoid);
        } else {
            loadingView.setVisibility(View.VISIBLE);
            WechatBindStatusHttp wechatBindStatusHttp = new WechatBindStatusHttp();
            WechatBindStatusRequest wechatBindStatusRequest = new WechatBindStatusRequest();
            wechatBindStatusRequest.setUserid(HttpApiBase.getUserId(getContext()));
            try {
                wechatBindStatusHttp.setCustomBody(new JSONObject(GsonUtils.toJson(wechatBindStatusRequest)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            wechatBindStatusHttp.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener() {
                @Override
                public void onFailure(Throwable throwable, String errorMsg) {
                    // On request failure the cache is cleared, so the screen falls back to the
                    // unbound QR state.
                    userData = null;
                    SpUtil.remove(getContext(), "sp_wechat_user_info");
                    refreshBindState();
                }

                @Override
                public void onSuccess(Object statusCode, String response) {
                    WechatBindStatusResponse status = GsonUtils.fromJson(response, WechatBindStatusResponse.class);
                    // The cache is updated from the server result: stored when bound, removed
                    // when not bound.
                    if (status.getUser_info() != null) {
                        userData = GsonUtils.toJson(status.getUser_info());
                        SpUtil.put(getContext(), "sp_wechat_user_info", userData);
                        setBindState(2);
                        setWechatUserData(userData);
                    } else {
                        SpUtil.remove(getContext(), "sp_wechat_user_info");
                        setBindState(1);
                        updateQrView();
                    }
                }
            });
            wechatBindStatusHttp.post();
        }

        // Registration is guarded so that a repeated onCreate does not register twice. onDestroy
        // undoes it the same way.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        ThemeManager.get().removeMapThemeChangeListener(this);
    }

    /**
     * Subscribes to every event type. Only the string "event_get_qr_success" is acted on, and it
     * rebuilds the QR from the freshly stored URL.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Object event) {
        if (event instanceof String) {
            if (TextUtils.equals((String) event, "event_get_qr_success")) {
                qrBitmap = buildQrCode();
                updateQrView();
            }
        }
    }

    /**
     * Safe to call from any thread, because the view update is posted to the main thread. A null
     * bitmap leaves the previous image in place.
     */
    final void updateQrView() {
        CBThreadPoolExecutor.runOnMainThread(() -> {
            if (qrBitmap != null) {
                qrImage.setImageBitmap(qrBitmap);
            }
        });
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        rootLayout.setBackgroundColor(theme.color(R.color.c_bg));
        loadingView.onThemeChanged(theme);
        nicknameText.setTextColor(theme.color(R.color.c_t12));
        scanText.setTextColor(theme.color(R.color.c_t13));
        bindStateText.setTextColor(theme.color(R.color.c_t13));
        unbindButton.setTextColor(theme.color(R.color.c_t1));
        unbindButton.setBackground(theme.drawable(getContext(), R.drawable.theme_unbind_btn));
        hintText.setTextColor(theme.color(R.color.c_t12));
        useHintText.setTextColor(theme.color(R.color.c_t12));
    }

    /**
     * Shows user info only if the JSON has "headimgurl", "sex" and "nickname". Any missing or
     * mistyped key throws JSONException and nothing is shown. Empty or null input returns early.
     */
    public void setWechatUserData(String userData) {
        L.d(TAG(), "userData ==  " + userData);
        if (TextUtils.isEmpty(userData)) {
            return;
        }
        try {
            JSONObject userInfo = new JSONObject(userData);
            userInfo.getString("headimgurl");
            userInfo.getInt("sex");
            userInfo.getString("nickname");
            // The displayed avatar and name come from Accounts, not from the parsed JSON.
            CBThreadPoolExecutor.runOnMainThread(this::showUserInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void showBindSuccess() {
        setBindState(2);
    }

    public void unBindSuccess() {
        setBindState(1);
        updateQrView();
    }

    /**
     * The registration id and the network call run off the main thread.
     */
    private void requestNewDevice() {
        CBThreadPoolExecutor.runOnSubThread(() -> {
            String deviceToken = UmengBridge.getImpl().getRegistrationId();
            WeChatDeviceBindHttp.generateNewDevice(getContext(), deviceToken);
        });
    }

    private void showUserInfo() {
        // Glide uses the same circle icon for the placeholder, for a null URL (fallback) and for a
        // load error.
        final String photoUrl = Accounts.getUserAvatar(getContext());
        ImageView imageView = wechatPhoto;

        RequestOptions options = new RequestOptions().placeholder(R.drawable.general_icon_im_user_circle)
                .fallback(R.drawable.general_icon_im_user_circle)
                .error(R.drawable.general_icon_im_user_circle);

        Glide.with(getContext())
                .load(photoUrl)
                .apply(options)
                .into(imageView);
        String userName = Accounts.getUserName(getContext());
        nicknameText.setText(userName);
    }

    /**
     * Chooses the state from userData alone: empty means state 1 with the QR, otherwise state 2
     * with the user info.
     */
    final void refreshBindState() {
        if (TextUtils.isEmpty(userData)) {
            setBindState(1);
            updateQrView();
        } else {
            setBindState(2);
            setWechatUserData(userData);
        }
    }

    /**
     * state 1: not bound, shows the QR code; state 2: bound, shows the user info.
     */
    final void setBindState(int state) {
        // Runs on the main thread. Any state change also hides the loading view and closes an open
        // unbind dialog. Values other than 1 or 2 change only those two things.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            loadingView.setVisibility(View.GONE);
            if (state == 1) {
                needBindLayout.setVisibility(View.VISIBLE);
                bindSucceedLayout.setVisibility(View.GONE);
            } else if (state == 2) {
                needBindLayout.setVisibility(View.GONE);
                bindSucceedLayout.setVisibility(View.VISIBLE);
            }

            if (unbindDialog != null && unbindDialog.isShowing()) {
                unbindDialog.dismiss();
            }
        });
    }

    private Bitmap buildQrCode() {
        // Returns null when no QR URL has been stored yet.
        final String encodeUrl = SpUtil.getString(getContext(), "SP_WECHAT_DEVICE_QR_URL", "");
        if (TextUtils.isEmpty(encodeUrl)) {
            L.d(TAG(), "weChatQrCode == null");
            return null;
        } else {
            // The QR payload is the stored URL, then "#", then a hand-built JSON holding the user
            // id, the push registration id, the device type and the package name. The values are
            // concatenated without escaping.
            String qrContent = "{\"userid\":\"" + HttpApiBase.getUserId(getContext()) + "\",\"deviceToken\":\"" + UmengBridge.getImpl().getRegistrationId()
                    + "\",\"deviceType\" :\"android\",\"packageName\" :\"" + getContext().getPackageName() + "\"}";
            String weChatQrCode = encodeUrl + "#" + qrContent;
            L.d(TAG(), "weChatQrCode == " + weChatQrCode);
            // The bitmap is 400 x 400 px.
            return HwScanBridge.getImpl().buildQrBitmap(weChatQrCode, 400, 400);
        }
    }

    private void showUnbindDialog() {
        // A new dialog is created on each click and replaces the field. It only explains how to
        // unbind, and it must be closed with its button.
        unbindDialog = DialogFactory.createDialog(MirrorStandardDialog.class);
        if (unbindDialog != null) {
            unbindDialog.setTitle(R.string.wechat_unbind);
            unbindDialog.setContent(getContext().getString(R.string.wechat_unbind_method));
            unbindDialog.setCancelable(false);
            unbindDialog.setCanceledOnTouchOutside(false);
            unbindDialog.setCenterEnterText(R.string.i_know);
            unbindDialog.show();
        }
    }
}
