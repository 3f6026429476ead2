/*
 * The top background of the home screen. It decodes bg_home_top and scales it to the screen's
 * smaller dimension while keeping its aspect ratio; the scaled height becomes the height this view
 * reports. It can add a permission label, when permissions are incomplete after a first request,
 * and an auto-launch label, when a stored flag is set, both right-aligned at fixed offsets.
 * EventBus event 1501 refreshes the auto-launch label, but only while the view is attached.
 * onAlphaChange fades only the image, never the labels.
 */
package net.fennora.sytaren.view.home2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.ScreenParams;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.permission.AutoLaunchPermissionFragment;
import net.fennora.sytaren.permission.DangerousPermissionFragment;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class HomeTopBackgroundView extends FrameLayout implements ITopBackground {
    private ImageView backgroundImage;
    private int topHeight;
    private TextView permissionDot;
    private TextView autoLaunchIcon;

    public HomeTopBackgroundView(Context context) {
        this(context, null);
    }

    public HomeTopBackgroundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HomeTopBackgroundView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bg_home_top);
        float bitmapWidth = bitmap.getWidth();
        float bitmapHeight = bitmap.getHeight();
        int baseWidth = ScreenParams.getMin();
        // Height keeps the aspect ratio. For example, a 1080×600 bitmap on a screen whose smaller
        // side is 720 gives 720 * 600 / 1080 = 400.
        int baseHeight = (int) (baseWidth * bitmapHeight / bitmapWidth);
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, baseWidth, baseHeight, true);
        backgroundImage = new ImageView(context);
        backgroundImage.setImageBitmap(newBitmap);
        topHeight = baseHeight;
        // -1 is MATCH_PARENT, so the image spans the width at the fixed scaled height.
        addView(backgroundImage, new FrameLayout.LayoutParams(-1, topHeight));
        // The permission label is created only when some permission is missing and the first
        // request has already happened.
        if (!DangerPermissionCheckHelper.isAllPermissionSuccess() && DangerPermissionCheckHelper.isFirstRequest() == false) {
            Theme theme = ThemeManager.get().getTheme();
            permissionDot = (TextView) LayoutInflater.from(context).inflate(R.layout.home_float_permission_dot, this, false);
            permissionDot.setBackground(theme.drawable(getContext(), R.drawable.theme_home_float_permission_dot_bg));
            permissionDot.setTextColor(theme.color(R.color.C_Text_Main));
            permissionDot.setText("互联权限");
            // Inflating with this as parent but not attaching gives FrameLayout params, which is
            // why the cast holds.
            FrameLayout.LayoutParams layoutParams = (LayoutParams) permissionDot.getLayoutParams();
            layoutParams.gravity = Gravity.RIGHT;
            // The label sits 110 dp from the top. The auto-launch label uses 148 dp so the two
            // stack without overlapping.
            layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    110,
                    super.getResources().getDisplayMetrics());
            // On Moto or EasyRide builds the label is still assigned but never added, so
            // checkPermission and onResume only change a view that is not shown.
            if (!Config.isMotoOrEasyRide()) {
                addView(permissionDot, layoutParams);
                permissionDot.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("from_which", 3);
                        final DangerousPermissionFragment dangerousPermissionFragment = new DangerousPermissionFragment();
                        ActivityBridge.getImpl().addFragment(dangerousPermissionFragment, bundle);
                    }
                });
            }
        }
        updateAutoLaunchIcon();
    }

    /**
     * 如果自启动权限设置过那么显示自启动按钮;
     */
    private synchronized void updateAutoLaunchIcon() {
        // The auto-launch label appears only when this stored flag is true. A false flag hides an
        // existing label rather than removing it.
        boolean isShow = SpUtil.getBoolean(MainApplication.getInstance(), "is_open_auto_launch_setting", false);
        if (!isShow) {
            L.d("HomeTopBackgroundView", "setAuoLaunchIco isShow:" + isShow);
            if (autoLaunchIcon != null) {
                autoLaunchIcon.setVisibility(GONE);
            }
            return;
        }
        // Once created, the label is reused, so repeated 1501 events never add a second copy.
        if (autoLaunchIcon != null) {
            return;
        }
        Theme theme = ThemeManager.get().getTheme();
        autoLaunchIcon = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.home_float_permission_dot, this, false);
        autoLaunchIcon.setBackground(theme.drawable(getContext(), R.drawable.theme_home_float_permission_dot_bg));
        autoLaunchIcon.setTextColor(theme.color(R.color.C_Text_Main));
        autoLaunchIcon.setText("自动连接");
        FrameLayout.LayoutParams layoutParams = (LayoutParams) autoLaunchIcon.getLayoutParams();
        layoutParams.gravity = Gravity.RIGHT;
        layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                148,
                super.getResources().getDisplayMetrics());
        addView(autoLaunchIcon, layoutParams);
        autoLaunchIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                AutoLaunchPermissionFragment dangerousPermissionFragment = new AutoLaunchPermissionFragment();
                ActivityBridge.getImpl().addFragment(dangerousPermissionFragment);
            }
        });
    }

    public void checkPermission() {
        PXCForCar pxcForCar = PXCService.getInstance(getContext()).getPXCForCar();
        // A mirror session counts only while the car link is connecting. In that state it hides
        // the permission label even if permissions are missing.
        boolean isTrueMirror = pxcForCar.isConnecting() && MediaProjectService.getInstance().isTrueMirror();
        if (permissionDot != null) {
            permissionDot.setVisibility((DangerPermissionCheckHelper.isAllPermissionSuccess() || isTrueMirror ||
                    DangerPermissionCheckHelper.isFirstRequest()) ? GONE : VISIBLE);
        }
    }

    @Override
    public float getViewHeight() {
        return topHeight;
    }

    @Override
    public void onAlphaChange(float alpha) {
        // Only the image fades, and the label views keep full opacity. Equal values skip the call.
        if (backgroundImage != null && backgroundImage.getAlpha() != alpha) {
            backgroundImage.setAlpha(alpha);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration follows attachment, so 1501 events arriving while the view is detached are
        // missed until the next attach.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEventMainThread(EventCenter event) {
        if (event.getEventCode() == 1501) {
            // The update is posted to the main thread before touching views. The method is
            // synchronized against overlapping calls.
            CBThreadPoolExecutor.runOnMainThread(() -> updateAutoLaunchIcon());
        }
    }

    public void onResume() {

        // Nothing happens when no permission label was created in the constructor.
        if (permissionDot == null) {
            return;
        }
        permissionDot.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                Bundle bundle = new Bundle();
                bundle.putInt("from_which", 3);
                final DangerousPermissionFragment dangerousPermissionFragment = new DangerousPermissionFragment();
                ActivityBridge.getImpl().addFragment(dangerousPermissionFragment, bundle);
            }
        });

        // Unlike checkPermission, this visibility rule ignores mirror state, so a label hidden
        // during mirroring can reappear on resume.
        permissionDot.setVisibility((DangerPermissionCheckHelper.isAllPermissionSuccess() ||
                DangerPermissionCheckHelper.isFirstRequest()) ? GONE : VISIBLE);
    }
}
