/*
 * Shows a full-screen guide that loads a help web page on enabling debugging and lets the user
 * check whether the phone is ready for the next step. onCreate binds the views and builds the page
 * address from the device manufacturer, brand, model and current transport mode; when offline, it
 * shows an error view instead. The check button runs onCheckClick, which walks the connection
 * state, developer settings, ADB settings and transport type. A failed check shows a toast, and a
 * successful one calls nextPage. setCheckButton is the shared way to change the button's text and
 * enabled state, and it posts the change to the main thread.
 */
package net.fennora.sytaren.mirror.vm;

import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerButtonTitleView;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.layer.VmLoadingLayer;
import net.fennora.sytaren.mirror.MirrorVMCard;
import net.fennora.sytaren.sdk_communication.C2P.ECP_C2P_CLIENT_INFO;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.AdbGuideManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

public class AdbGuideLayer extends BaseLayer {
    private ConstraintLayout llWebViewBg;
    private ImageView backImage;
    private WebView webView;
    private TextView checkText;
    private ViewGroup emptyRoot;
    private ImageView emptyImage;
    private TextView emptyText;

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        llWebViewBg = view.findViewById(R.id.ll_webview_bg);
        backImage = view.findViewById(R.id.iv_back);
        webView = view.findViewById(R.id.web_view);
        checkText = view.findViewById(R.id.tv_check);
        emptyRoot = view.findViewById(R.id.cl_empty_root);
        emptyImage = view.findViewById(R.id.iv_empty_img);
        emptyText = view.findViewById(R.id.tv_empty_text);
        emptyText.setText("网络异常，请检查网络后重试");

        backImage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                AdbGuideLayer.this.finish();
            }
        });

        // The button starts enabled with the next label; onCheckClick disables it while checking
        // and re-enables it on each path that ends with a toast.
        setCheckButton(getResources().getString(R.string.adb_guide_btn_next), true);
        checkText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                onCheckClick(AdbGuideLayer.this);
            }
        });

        // The page is loaded and the check button shown only when a network is open; offline, the
        // empty view is shown and the button is hidden, so no check can start.
        if (NetUtils.isOpenNetWork(getContext())) {
            String maker = Build.MANUFACTURER;
            String brand = Build.BRAND;
            String model = Build.MODEL;
            // mode stays phone when client info is missing or its transport type is neither 0, 1
            // nor Wi-Fi; for example, transport type 1 gives usb.
            String mode = "phone";
            ECP_C2P_CLIENT_INFO clientInfo = PXCService.getInstance(MainApplication.getInstance())
                    .getPXCForCar().getClientInfo();
            if (clientInfo != null) {
                int transportType = clientInfo.getTransportType();
                // 传输类型 0、1 为 USB 连接
                if (transportType == 0 || transportType == 1) {
                    mode = "usb";
                } else if (clientInfo.isWifiTransportType()) {
                    mode = "wifi";
                }
            }
            // The sandbox config picks the host, and the query carries maker, brand, model and
            // mode as built above.
            String url = (Config.get().isSandbox() ? "https://sm.vendor.example/" : "https://m.vendor.example/") + "help/twinspace/openadb/1?ma=" + maker + "&b=" + brand + "&mo=" + model + "&mode=" + mode;
            L.d(TAG(), "getUrl: " + url);
            webView.loadUrl(url);
            emptyRoot.setVisibility(View.GONE);
            checkText.setVisibility(View.VISIBLE);
        } else {
            emptyRoot.setVisibility(View.VISIBLE);
            checkText.setVisibility(View.GONE);
        }

        // The title view may be absent from the inflated layout; when present, both of its buttons
        // are hidden.
        LayerButtonTitleView titleView = view.findViewById(R.id.title_view);
        if (titleView != null) {
            titleView.setButtonVisibility(View.GONE);
            titleView.setButton2Visibility(View.GONE);
        }
    }

    /**
     * Decision order: a connecting Wi-Fi client gets the Wi-Fi message; otherwise, developer
     * options off and then ADB off each produce their own message. With both on, a connecting
     * client is handled by transport type, and no connection asks the user to connect USB. The
     * method is static with the layer passed in, so the nested callbacks reach the layer only
     * through this parameter.
     */
    private static void onCheckClick(AdbGuideLayer layer) {
        String message;
        // The button is disabled first so repeated taps are ignored while the checks and the
        // asynchronous phantom-process steps run.
        layer.setCheckButton(layer.getResources().getString(R.string.adb_guide_btn_checking), false);
        PXCForCar pxcForCar = PXCService.getInstance(MainApplication.getInstance())
                .getPXCForCar();
        ECP_C2P_CLIENT_INFO clientInfo = pxcForCar.getClientInfo();
        if (pxcForCar.isConnecting() && clientInfo != null && clientInfo.isWifiTransportType()) {
            message = layer.getResources().getString(R.string.adb_guide_wifi);
        } else {
            // A missing setting reads as the default 0 and so counts as disabled.
            boolean enableDeveloper = Settings.Secure.getInt(layer.getContext().getContentResolver(), Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) > 0;
            L.d(layer.TAG(), "onCheckClick: enableDeveloper=" + enableDeveloper);
            if (!enableDeveloper) {
                message = layer.getContext().getString(R.string.adb_guide_not_open_developer);
            } else {
                boolean enableAdb = Settings.Secure.getInt(layer.getContext().getContentResolver(), Settings.Global.ADB_ENABLED, 0) > 0;
                L.d(layer.TAG(), "onCheckClick: enableAdb=" + enableAdb);
                if (!enableAdb) {
                    message = layer.getContext().getString(R.string.adb_guide_not_open_usb_adb);
                } else {
                    if (pxcForCar.isConnecting() && clientInfo != null) {
                        if (clientInfo.getTransportType() == 1) {
                            // Transport type 1 with ADB on: manufacturer HUAWEI gets the
                            // charge-mode hint, and every other maker is told to reconnect USB.
                            message = TextUtils.equals(Build.MANUFACTURER, "HUAWEI") ? layer.getResources().getString(R.string.adb_guide_not_open_adb_charge) : layer.getResources().getString(R.string.adb_guide_reconnect_usb);
                        } else if (clientInfo.getTransportType() == 0) {
                            // Transport type 0 hands off to the asynchronous phantom-process
                            // check, and the method returns without the toast below; the callbacks
                            // set the button state themselves.
                            AdbGuideManager.getInstance().checkNeedModifyPhantomProcess(new AdbGuideManager.Callback() {
                                @Override
                                public void checkNeedModify(boolean needModify) {
                                    L.d(layer.TAG(), "checkNeedModifyPhantomProcess1: needModify=" + needModify);
                                    if (needModify) {
                                        // 修改防幻影配置
                                        AdbGuideManager.getInstance().modifyPhantomProcess(new AdbGuideManager.Callback() {
                                            @Override
                                            public void modifyFinished() {
                                                L.d(layer.TAG(), "modifyPhantomProcess: finish");
                                                // 检测防幻影开启状态
                                                AdbGuideManager.getInstance().checkNeedModifyPhantomProcess(new AdbGuideManager.Callback() {
                                                    @Override
                                                    public void checkNeedModify(boolean needModify) {
                                                        L.d(layer.TAG(), "checkNeedModifyPhantomProcess2: needModify=" + needModify);
                                                        if (needModify) {
                                                            // 没修改成功，需要重新获取权限
                                                            MToast.show(layer.getResources().getString(R.string.adb_guide_reconnect_usb));
                                                            // The button is re-enabled so the user can retry
                                                            // after reconnecting.
                                                            layer.setCheckButton(layer.getResources().getString(R.string.adb_guide_btn_next), true);
                                                        } else {
                                                            // 不需要配置，直接跳下一个页面，不需要toast，页面跳转即为toast
                                                            layer.setCheckButton(layer.getResources().getString(R.string.adb_guide_btn_next), false);
                                                            nextPage(layer);
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        // 不需要配置，直接跳下一个页面，不需要toast，页面跳转即为toast
                                        layer.setCheckButton(layer.getResources().getString(R.string.adb_guide_btn_next), false);
                                        nextPage(layer);
                                    }
                                }
                            });
                            return;
                        } else {
                            // 不走此流程
                            return;
                        }
                    } else {
                        message = layer.getResources().getString(R.string.adb_guide_connect_usb);
                    }
                }
            }
        }
        // Reached by every path that assigned message; the button is then restored to the enabled
        // next state so the user can check again.
        MToast.show(message);
        layer.setCheckButton(layer.getResources().getString(R.string.adb_guide_btn_next), true);
    }

    final void setCheckButton(String btnText, boolean enable) {
        L.d(TAG(), "setTvCheckView: clickable=" + enable + " ,text=" + btnText);
        // Posted to the main thread so that callers on any thread, including the asynchronous
        // phantom-process callbacks, can update the button.
        CBThreadPoolExecutor.runOnMainThread(() -> {
            checkText.setText(btnText);
            checkText.setClickable(enable);
            checkText.setBackgroundResource(enable ? R.drawable.selector_i_check_button : R.drawable.selector_i_uncheck_button);
        });
    }

    private static void nextPage(AdbGuideLayer layer) {
        L.d(layer.TAG(), "nextPage: ");
        // If the ROM is not downloaded, all layers are replaced by the loading layer; otherwise,
        // the mirror VM card's top click takes over.
        if (VmFlowManager.getInstance().isRomNotDownloaded()) {
            LayerManager.get().replaceAll(new VmLoadingLayer());
        } else {
            MirrorVMCard.topClick();
        }
    }

    @Override
    public int getLayoutId() {
        // The layout is chosen by the orientation reported for the context when the layer asks for
        // it.
        if (OrientationManager.get().isLand(getContext())) {
            return R.layout.layer_adb_guide_land;
        } else {
            return R.layout.layer_adb_guide_port;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Recolors the offline image and text from the new theme.
        emptyImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_img_wifi));
        emptyText.setTextColor(theme.color(R.color.c_t5));
    }

    @Override
    public String TAG() {
        return "AdbGuideLayer";
    }
}
