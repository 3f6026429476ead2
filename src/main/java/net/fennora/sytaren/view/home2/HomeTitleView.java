/*
 * The home screen title bar. It inflates its layout, wires up the menu, the right-hand action
 * icons and a dismissible contact-us banner, and switches the main right icon between a voice
 * button and a QR-scan button based on build configuration and car connection state. onChanged
 * switches the background and divider between cached theme colors and transparent. The static
 * toQrFragment overloads chain runtime permission checks, and each step moves to the next only
 * when its check is granted, before the QR scanner page opens.
 */
package net.fennora.sytaren.view.home2;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.Arrays;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.common.NewActionHelper;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.WifiDirectService;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.dialog.StandardOneButtonNoTitleDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogFactory;
import net.fennora.sytaren.common.inter.OnQrScanExecuteListener;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.utils.PhoneListenerUtils;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.sdk_communication.MDNSClient;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.engine.EngineManager;
import net.fennora.sytaren.system.fragment.personal.ContactUsFragment;
import net.fennora.sytaren.system.fragment.personal.PersonalCenterFragment;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.ClientVerify;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;
import net.fennora.sytaren.utils.SpUtil;

public class HomeTitleView extends RelativeLayout implements ITitle, OnThemeChangedListener {
    private final OnSingleClickListener voiceClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Opens the speech dialog through VoiceBridge. The same listener is used by whichever
            // right icon is showing voice.
            VoiceBridge.getImpl().showSpeechDialog(-100, 1, null);
        }
    };

    private final OnSingleClickListener scanClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // actionCallBack is not null-checked here, so setOnActionCallBack must be called
            // before a scan icon can be clicked.
            actionCallBack.OnScanAction();
        }
    };

    private LinearLayout rightActionLayout;
    private View menuView;
    private View bgView;
    private ImageView menuIcon, redPointView, rightActionIcon, rightAction2Icon;
    private View titleLineView;
    private TitleClickListener titleClickListener;
    private OnActionCallBack actionCallBack;
    /**
     * True from ACTION_DOWN until UP or CANCEL on the menu or the right icon. isDispatchTouchEvent
     * exposes it.
     */
    private boolean touchPressed = false;
    private OnSingleClickListener menuClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Moto and EasyRide builds hand the menu click to the external listener, which may be
            // null and is then ignored. Every other build opens the personal center page directly.
            if (Config.isMotoOrEasyRide()) {
                if (titleClickListener != null) {
                    titleClickListener.menuClick();
                }
            } else {
                ActivityBridge.getImpl().addFragment(new PersonalCenterFragment());
            }
        }
    };
    /**
     * Theme colors cached by onThemeChanged. onChanged applies them only when its argument is
     * true.
     */
    private int mainBgColor;
    private int lineColor;
    private View contactUsRoot;

    public HomeTitleView(Context context) {
        this(context, null);
    }


    public HomeTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeTitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_home_title, this);
        bgView = findViewById(R.id.view_bg);
        menuView = findViewById(R.id.v_menu);
        menuIcon = findViewById(R.id.iv_menu);
        redPointView = findViewById(R.id.iv_red_point);
        rightActionIcon = findViewById(R.id.iv_right_action);
        rightAction2Icon = findViewById(R.id.iv_right_action2);
        rightActionLayout = findViewById(R.id.ll_right_action);
        // Moto builds hide the second right icon. EasyRide builds make it a voice button, because
        // their main right icon shows scan.
        if (Config.isMoto()) {
            rightAction2Icon.setVisibility(View.GONE);
        }
        if (Config.isEasyRide()) {
            rightAction2Icon.setVisibility(View.VISIBLE);
            rightAction2Icon.setOnClickListener(voiceClickListener);
            rightAction2Icon.setImageResource(R.drawable.theme_ic_home_voice);
        }
        // The right-action layout is null-checked, unlike the other views found here, so a layout
        // without it still works.
        if (rightActionLayout != null) {
            rightActionLayout.setOnClickListener(scanClickListener);
        }
        titleLineView = findViewById(R.id.view_title_line);
        menuView.setOnClickListener(menuClickListener);
        // super refers to HomeTitleView's inherited onTouchEvent. While that returns false, the
        // icon's own onTouchEvent still runs, so its click listener keeps working.
        menuView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchPressed = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                touchPressed = false;
            }
            return super.onTouchEvent(event);
        });
        rightActionIcon.setVisibility(VISIBLE);
        rightActionIcon.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchPressed = true;
            } else if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                touchPressed = false;
            }
            return super.onTouchEvent(event);
        });
        if (NewActionHelper.getInstance().isHomeShowRedPoint()) {
            redPointView.setVisibility(VISIBLE);
        }
        // Reads the current theme and picks the right icon before the first draw, so no external
        // call is needed to get a correct initial state.
        onThemeChanged(ThemeManager.get().getPhoneTheme());
        onPxcConnectChanged();

        {
            contactUsRoot = findViewById(R.id.ll_contact_us_root);
            // The banner shows only on stand builds and only until it has been dismissed. The
            // stored flag defaults to true, so it is visible on first launch.
            boolean showContactUs = Config.isStand() && SpUtil.getBoolean(context, "sp_key_contact_us_show", true);
            L.d("HomeTitleView", "showContactUs: " + showContactUs);
            contactUsRoot.setVisibility(showContactUs ? View.VISIBLE : View.GONE);
            contactUsRoot.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    ActivityBridge.getImpl().addFragment(new ContactUsFragment());
                }
            });
            findViewById(R.id.iv_contact_us_close).setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    final StandardDialog dialog = VirtualDialogFactory.create(StandardOneButtonNoTitleDialog.class);
                    // The factory may return null, and in that case tapping close does nothing at
                    // all.
                    if (dialog != null) {
                        dialog.setContent(R.string.contact_us_dialog_content);
                        dialog.setCenterEnterText(R.string.unlock_know);
                        dialog.setActionListener(new StandardDialog.OnActionListener() {
                            @Override
                            public void onCenterEnterClick() {
                                // The banner is hidden only after the user confirms the dialog,
                                // not when the close icon is tapped.
                                hideContactUs();
                            }
                        });
                        dialog.show();
                    }
                }
            });
        }
    }

    /**
     * A successful connection hides the banner permanently through the same path as manual
     * dismissal. A false value leaves it unchanged.
     */
    public void onEasyConnect(boolean connected) {
        if (connected) {
            hideContactUs();
        }
    }

    private void hideContactUs() {
        if (contactUsRoot != null) {
            contactUsRoot.setVisibility(GONE);
        }
        // Persisting false keeps the banner hidden in later inflations of this view, because the
        // constructor reads this same key.
        SpUtil.put(getContext(), "sp_key_contact_us_show", false);
    }

    private static void startQrFragment(Context context, OnQrScanExecuteListener listener) {
        // Outside Moto and EasyRide builds, an active Wi-Fi Direct link is dropped before the
        // scanner opens. This path skips the refuse-list clearing and bring-to-front handling done
        // in openQrScan.
        if (WifiDirectService.mWifiDirectConnected && !Config.isMotoOrEasyRide()) {
            WifiDirectService.disconnect(context);
        }
        ActivityBridge.getImpl().toQrFragment("HomeTitleView", listener);
    }

    private static void requestQrPermission(final Context context, final OnQrScanExecuteListener listener) {
        // First step of the chain: check 12, then check 13 in requestMediaQrPermission, then
        // openQrScan. A denial at any step ends the chain with no callback.
        PermissionCheck.startCheckPermission(12, isPermissionGranted -> {
            if (isPermissionGranted) {
                requestMediaQrPermission(context, listener);
            }
        });
    }

    private static void requestMediaQrPermission(final Context context, final OnQrScanExecuteListener listener) {
        // On API 33+ with target 33+, permission check 13 is skipped and the scan opens directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || MainApplication.getInstance().getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
            PermissionCheck.startCheckPermission(13, isPermissionGranted -> {
                if (isPermissionGranted) {
                    openQrScan(context, listener);
                }
            });
        } else {
            openQrScan(context, listener);
        }
    }

    private static void openQrScan(final Context context, final OnQrScanExecuteListener listener) {
        if (WifiDirectService.mWifiDirectConnected && !Config.isMotoOrEasyRide()) {
            WifiDirectService.disconnect(context);
        }
        // The MDNS client's two refuse lists and the ClientVerify refuse list are all cleared
        // before each scan started through this path.
        MDNSClient.getInstance().clearCarExitRefuseList();
        MDNSClient.getInstance().clearRefuseList();
        ClientVerify.clearRefuseList();
        // If the app has not been started, it is moved to the front and the scanner opens 500 ms
        // after the activity finishes resuming. When context is not a BaseActivity, only the move
        // to front happens.
        if (!ActivityStackManager.getInstance().isAppStarted()) {
            CheckFrontAppUtils.moveToFront(context);
            if (context instanceof BaseActivity) {
                ((BaseActivity) context).runOnceOnResumeFinishedDelay(
                        () -> ActivityBridge.getImpl().toQrFragment("HomeTitleView", listener), 500);
            }
        } else {
            ActivityBridge.getImpl().toQrFragment("HomeTitleView", listener);
        }
    }

    /**
     * 跳转扫描二维码页面
     *
     * @param context
     */
    public static void toQrFragment(final Context context) {
        // Same as the two-argument overload with no scan listener.
        toQrFragment(context, null);
    }

    /**
     * 跳转扫描二维码页面
     *
     * @param context
     */
    public static void toQrFragment(final Context context, final OnQrScanExecuteListener listener) {
        // On API 30 and above, check 14 must pass first, and phone-state listening starts once if
        // it is not already running. Below API 30 the chain starts directly at check 12.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            PermissionCheck.startCheckPermission(14, isPermissionGranted -> {
                if (isPermissionGranted) {
                    if (!PhoneListenerUtils.getInstance(context).isListenPhoneState()) {
                        PhoneListenerUtils.getInstance(context).startListen();
                    }
                    requestQrPermission(context, listener);
                }
            });
        } else {
            requestQrPermission(context, listener);
        }
    }

    /**
     * 跳转扫描二维码页面
     *
     * @param context
     */
    public static void toQrFragment(final Context context, final OnQrScanExecuteListener listener, boolean needCheckShouldShowRequestPermissionRationale) {
        // Only a BaseActivity context can run these checks. Any other context returns immediately
        // without opening anything.
        if (!(context instanceof BaseActivity)) {
            return;
        }
        // The key is the array text of check 14's permissions plus "-deniedForever". It is only
        // read here, defaulting to false.
        final String lastDeniedForeverInfo = String.format("%s-deniedForever", Arrays.toString(PermissionCheck.getRequestPermissions(14)));
        final boolean lastDeniedForever = SpUtil.getBoolean(context, lastDeniedForeverInfo, false);
        // On API 33 and above with target 33 or higher, and only when the flag is set, check 15
        // runs first. A previously permanent denial then skips check 14 and opens the scanner
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU && needCheckShouldShowRequestPermissionRationale) {
            PermissionCheck.startCheckPermission(15, isPermissionGranted -> {
                if (isPermissionGranted) {
                    if (lastDeniedForever) {
                        startQrFragment(context, listener);
                    } else {
                        PermissionCheck.startCheckPermission(14, isGranted -> {
                            if (isGranted) {
                                startQrFragment(context, listener);
                            }
                        });
                    }
                }
            });
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !needCheckShouldShowRequestPermissionRationale || lastDeniedForever) {
            startQrFragment(context, listener);
        } else {
            PermissionCheck.startCheckPermission(14, isPermissionGranted -> {
                if (isPermissionGranted) {
                    startQrFragment(context, listener);
                }
            });
        }
    }

    @Override
    public float getViewHeight() {
        // A fixed 48 dp converted to pixels, for example 144 px at density 3. It does not depend
        // on the view's measured height.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, this.getResources().getDisplayMetrics());
    }

    /**
     * Reports whether a finger is currently down on the menu or the right icon, for callers
     * deciding how to route touches.
     */
    public boolean isDispatchTouchEvent() {
        return touchPressed;
    }

    @Override
    public void onChanged(boolean changed) {
        // true applies the opaque theme background and divider colors, and false makes both
        // transparent. Each view is null-checked.
        if (bgView != null) {
            bgView.setBackgroundColor(changed ? mainBgColor : Color.TRANSPARENT);
        }
        if (titleLineView != null) {
            titleLineView.setBackgroundColor(changed ? lineColor : Color.TRANSPARENT);
        }
    }

    public void onPxcConnectChanged() {
        // Moto always shows voice and EasyRide always shows scan. Other builds show voice only
        // while the car link is connecting, the product check passes and VR is not disabled;
        // otherwise they show scan.
        if (Config.isMoto()) {
            rightActionIcon.setImageResource(R.drawable.theme_ic_home_voice);
            rightActionIcon.setOnClickListener(voiceClickListener);
        } else if (Config.isEasyRide()) {
            rightActionIcon.setImageResource(R.drawable.theme_ic_home_scan_qr);
            rightActionIcon.setOnClickListener(scanClickListener);
        } else {
            // The PXCForCar result is used without a null check, both for the log line and for the
            // condition.
            PXCForCar pxcForCar = PXCService.getInstance(getContext()).getPXCForCar();
            L.d("HomeTitleView", "pxcForCar.isConnecting(): " + pxcForCar.isConnecting() + " isNiProduct: " + pxcForCar.isNiProduct());
            if (pxcForCar.isConnecting() && pxcForCar.isNiProduct() && !EngineManager.isDisableVR()) {
                rightActionIcon.setImageResource(R.drawable.theme_ic_home_voice);
                rightActionIcon.setOnClickListener(voiceClickListener);
            } else {
                rightActionIcon.setImageResource(R.drawable.theme_ic_home_scan_qr);
                rightActionIcon.setOnClickListener(scanClickListener);
            }
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // New colors are only stored here and stay unseen until the next onChanged call. The menu
        // icon is reloaded at once so it picks up the new theme drawable.
        mainBgColor = theme.color(R.color.C_Main_BG);
        lineColor = theme.color(R.color.C_MainCard_Line);
        menuIcon.setImageResource(R.drawable.theme_ic_home_menu);
    }

    public void setListener(TitleClickListener titleClickListener) {
        this.titleClickListener = titleClickListener;
    }

    public void setOnActionCallBack(OnActionCallBack onActionCallBack) {
        this.actionCallBack = onActionCallBack;
    }

    public void setRedPointStatus(boolean havePoint) {
        // true shows the red point and false removes it from layout (GONE). The constructor also
        // shows it on creation if NewActionHelper requests it.
        redPointView.setVisibility(havePoint ? VISIBLE : GONE);
    }

    public interface TitleClickListener {
        void menuClick();
    }

    public interface OnActionCallBack {
        void OnScanAction();
    }

}
