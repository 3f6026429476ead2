/*
 * An error screen shown after key verification fails. It shows either a network-error layout (on
 * timeout) or a verification-failed layout whose text tells an expired key from a plain failure.
 * Retry shows a loading overlay and asks SDKDispatcher to run first-time init with initCallBack.
 * That callback's results are posted to the main thread, where they hide the overlay and either
 * recompute the error state or hide the whole view on success. The theme listener is added in the
 * constructor and removed only in onDestroy, while the init callback is removed from the
 * dispatcher when the view detaches.
 */
package net.fennora.sytaren.view;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.ecsdk.SDKDispatcher;
import net.fennora.sytaren.ecsdk.impl.FirstInitCallBack;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;

/**
 * <biref> 摩托车车机秘钥认证失败后的错误显示界面
 */

public class MotoKeyInvalidView extends ConstraintLayout implements OnThemeChangedListener {
    private ViewGroup verifyFailLayout, netErrorLayout;
    private ViewGroup loadingDialog;
    private ProgressBar loadingProgress;
    private TextView messageText;
    private TextView retryText;

    private TextView invalidText;
    private TextView netErrorText;

    private ImageView backImage;
    private ImageView invalidImage;
    private ImageView netErrorImage;

    /**
     * Holds one of the three VERIFY_ constants below. setCurrentState writes it and initValidState
     * reads it.
     */
    private int verifyType;
    public static final int VERIFY_FAIL = 1;
    public static final int VERIFY_OUT_OF_DATE = 2;
    public static final int VERIFY_TIME_OUT = 3;

    public MotoKeyInvalidView(@NonNull Context context) {
        this(context, null);
    }

    public MotoKeyInvalidView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The order matters: findViews must run before the listeners are bound and before the first
     * state is applied, because both use the view fields it fills.
     */
    public MotoKeyInvalidView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_moto_key_invalid, this);
        findViews();
        bindClickListeners();
        // The first state is never a timeout. It only chooses between an expired key and a plain
        // failure.
        setCurrentState(false, KeyConfig.sdkConfig().isKeyExpired());
        ThemeManager.get().addThemeChangeListener(this);
    }

    /**
     * 界面上的点击事件绑定
     */
    private void bindClickListeners() {
        backImage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Back closes the host Activity. With any other context it does nothing.
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
        retryText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The overlay is shown before init starts. It is hidden again in onInitFail or
                // onTimeOut, and on success the whole view is hidden.
                loadingDialog.setVisibility(VISIBLE);
                SDKDispatcher.getDispatcher().firstInit(initCallBack);
            }
        });
        OnSingleClickListener onClickToDebug = new OnSingleClickListener(0) {
            // Holds the ten most recent tap times, oldest first. Each tap shifts the array left
            // and writes the newest time at the end.
            long[] clickTimes = new long[10];

            @Override
            public void onSingleClick(View v) {
                System.arraycopy(clickTimes, 1, clickTimes, 0, clickTimes.length - 1);
                //实现左移，然后最后一个位置更新距开机的时间
                clickTimes[clickTimes.length - 1] = SystemClock.uptimeMillis();

                // After the shift, slots 5 to 9 hold the last five taps, so this opens the debug
                // page when five taps land within 3000 ms. For example, taps at 1000, 1500, 2000,
                // 2500 and 3500 ms pass, since 3500 - 1000 = 2500.
                if (SystemClock.uptimeMillis() - clickTimes[5] <= 3000) {
                    // Clearing the history means another five fresh taps are needed before the
                    // page can open again.
                    clickTimes = new long[10];
                    EcManager.getManager().startDebugPage();
                }
            }
        };
        netErrorImage.setOnClickListener(onClickToDebug);
        invalidImage.setOnClickListener(onClickToDebug);
    }

    private void findViews() {
        backImage = findViewById(R.id.iv_back);
        invalidImage = findViewById(R.id.iv_invalid);
        invalidText = findViewById(R.id.tv_invalid);
        loadingDialog = findViewById(R.id.root_dialog_loading_view);
        loadingProgress = findViewById(R.id.view_loading_progress);
        messageText = findViewById(R.id.tv_msg);
        verifyFailLayout = findViewById(R.id.ll_verify_fail);
        netErrorLayout = findViewById(R.id.csl_net_error);
        netErrorImage = findViewById(R.id.iv_net_error);
        netErrorText = findViewById(R.id.tv_net_error);
        retryText = findViewById(R.id.tv_retry);

        messageText.setText(R.string.loading);
    }

    /**
     * Hides the loading overlay and shows only one of the two error layouts. For any type other
     * than timeout, the message text is set here.
     */
    public void initValidState() {
        loadingDialog.setVisibility(GONE);
        if (verifyType == VERIFY_TIME_OUT) {
            netErrorLayout.setVisibility(VISIBLE);
            verifyFailLayout.setVisibility(GONE);
        } else {
            netErrorLayout.setVisibility(GONE);
            verifyFailLayout.setVisibility(VISIBLE);
            invalidText.setText(verifyType == VERIFY_OUT_OF_DATE ? R.string.moto_key_check_datetime : R.string.moto_key_check_fail);
        }
        L.ps("MotoKeyInvalidView", "initValidState verifyType = " + verifyType);
    }


    /**
     * 界面退出
     */
    public void onDestroy() {
        ThemeManager.get().removeThemeChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The same final callback instance passed to firstInit is removed here, so a detached view
        // gets no more init results.
        SDKDispatcher.getDispatcher().remove(initCallBack);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        setBackgroundColor(theme.color(R.color.c_bg2));
        backImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));

        invalidImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_img_pay));
        invalidText.setTextColor(theme.color(R.color.c_t2));

        // The loading overlay and the retry background come from ContextCompat rather than from
        // theme, so they do not change with the theme.
        loadingDialog.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.theme_bg_dialog_progress));
        loadingProgress.setIndeterminateDrawable(ContextCompat.getDrawable(getContext(), R.drawable.theme_ivi_common_loading_ic_cartoon));
        messageText.setTextColor(ContextCompat.getColor(getContext(), R.color.c_t14));

        netErrorImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_img_wifi));
        netErrorText.setTextColor(theme.color(R.color.c_t2));

        retryText.setTextColor(theme.color(R.color.c_t14));
        retryText.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.theme_key_invalid_bg));
    }

    /**
     * Each callback does its view work inside CBThreadPoolExecutor.runOnMainThread rather than
     * touching views directly on the calling thread.
     */
    private final FirstInitCallBack initCallBack = new FirstInitCallBack() {
        @Override
        public void onFirstShowLoading() {
            L.ps("MotoKeyInvalidView", "onFirstShowLoading ");
            CBThreadPoolExecutor.runOnMainThread(() -> loadingDialog.setVisibility(VISIBLE));
        }

        @Override
        public void onInitFail() {
            L.ps("MotoKeyInvalidView", "onInitFail ");
            CBThreadPoolExecutor.runOnMainThread(() -> {
                loadingDialog.setVisibility(GONE);
                setCurrentState(false, SDKDispatcher.getDispatcher().isKeyExpired());
            });
        }

        @Override
        public void onInitSuccess() {
            L.ps("MotoKeyInvalidView", "onInitSuccess");
            // Success hides this whole error screen rather than switching layouts.
            CBThreadPoolExecutor.runOnMainThread(() -> setVisibility(GONE));
        }

        @Override
        public void onTimeOut() {
            L.ps("MotoKeyInvalidView", "onTimeOut");
            CBThreadPoolExecutor.runOnMainThread(() -> {
                loadingDialog.setVisibility(GONE);
                // Timeout passes true, so the network-error layout wins whatever the key-expiry
                // flag says.
                setCurrentState(true, SDKDispatcher.getDispatcher().isKeyExpired());
            });
        }
    };

    public void setCurrentState(boolean isTimeOut, boolean isKeyExpired) {
        // Timeout takes priority over expiry. For example, (true, true) gives VERIFY_TIME_OUT (3),
        // (false, true) gives VERIFY_OUT_OF_DATE (2), and (false, false) gives VERIFY_FAIL (1).
        verifyType = isTimeOut ? VERIFY_TIME_OUT : (isKeyExpired ? VERIFY_OUT_OF_DATE : VERIFY_FAIL);
        L.ps("MotoKeyInvalidView", "verifyType = " + verifyType + "isTimeOut = " + isTimeOut);
        // The UI update is handed to runOnMainThread, as the callbacks do, and is not run inline.
        CBThreadPoolExecutor.runOnMainThread(this::initValidState);
    }
}
