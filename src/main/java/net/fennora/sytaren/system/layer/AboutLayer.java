package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Calendar;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.NormalWebviewLayer;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.system.EcDebugActivity;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.view.fragment.FennoraActiveFragment;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;

/**
 * Setting About
 * 关于的文本信息界面
 */

public class AboutLayer extends SettingBaseLayer {

    private ImageView mApplogo;
    private TextView vAppName;
    private TextView vAppVersion;
    private TextView mStatement, mTvPolicy, mTvPrivacy, mCopyRight;

    @Override
    public int getLayoutId() {
        // The landscape or portrait layout is chosen once, when the layer asks for its layout.
        return OrientationManager.get().isLand(getContext()) ? R.layout.layer_about_land : R.layout.layer_about;
    }

    @Override
    public void onCreate(View contentView) {
        super.onCreate(contentView);
        mApplogo = (ImageView) contentView.findViewById(R.id.iv_applogo);
        vAppName = (TextView) contentView.findViewById(R.id.tv_appname);
        vAppVersion = (TextView) contentView.findViewById(R.id.tv_version);
        mStatement = (TextView) contentView.findViewById(R.id.tv_about_statement);
        mTvPolicy = (TextView) contentView.findViewById(R.id.tv_about_policy);
        mTvPrivacy = (TextView) contentView.findViewById(R.id.tv_about_privacy);
        mCopyRight = (TextView) contentView.findViewById(R.id.tv_copyright);
        mStatement.setOnClickListener(listener);
        mTvPrivacy.setOnClickListener(listener);
        mTvPolicy.setOnClickListener(listener);
        setAboutData();
    }

    /**
     * One listener serves all three link texts and tells them apart by view id.
     */
    private final OnSingleClickListener listener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            Bundle bundle = new Bundle();
            if (v.getId() == R.id.tv_about_privacy) {
                bundle.putString("url", KeyConfig.get().getUserPrivacyPolicy());
            } else if (v.getId() == R.id.tv_about_policy) {
                bundle.putString("url", KeyConfig.get().getUserAgreement());
            } else if (v.getId() == R.id.tv_about_statement) {
                // The statement uses its own bundle with style 2 and returns before the network
                // check, so it opens even offline.
                Bundle bundle1 = new Bundle();
                bundle1.putInt("style", 2);
                LayerManager.get().add(new StatementPageLayer(), bundle1);
                return;
            }
            // Reached only for the privacy and agreement texts, whose bundle carries the "url" key
            // read by the web layer.
            if (NetUtils.isOpenNetWork(AboutLayer.this.getContext())) {
                LayerManager.get().add(new NormalWebviewLayer(), bundle);
            } else {
                MToast.show(R.string.stander_network_avoid);
            }
        }
    };

    private void setAboutData() {
        OutlineProvider.clipRoundRect(mApplogo, R.dimen.r_2);
        // The icon comes from the package manager; if the lookup fails, the error is logged and
        // the logo keeps whatever the layout set.
        try {
            mApplogo.setImageDrawable(getContext().getPackageManager().getApplicationIcon(getContext().getPackageName()));
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG(), e);
        }
        vAppName.setText(getContext().getString(R.string.app_name));
        vAppVersion.setText(AppUtil.getAboutVersionInfo(getContext()));
        // Links inside the version text stay tappable, while taps that no link handles are
        // forwarded as a click to the parent.
        vAppVersion.setMovementMethod(new MyLinkMovementMethod());
        // The hidden tap gestures are attached only when the layer sits in an Activity.
        if (getContext() instanceof Activity) {
            if (Config.isNeutral() || Config.isStand()) {
                mApplogo.setOnClickListener(new OnSingleClickListener(0) {
                    // A sliding window of the last ten tap times: each tap shifts the array left
                    // and writes the newest time at index 9.
                    long[] mHints = new long[10];// 初始全部为0

                    @Override
                    public void onSingleClick(View v) {
                        System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
                        mHints[mHints.length - 1] = SystemClock.uptimeMillis();
                        // Indices 3 to 9 hold the last seven taps, so this fires when the
                        // seventh-newest tap is at most 3000 ms old. Clearing the array afterwards
                        // means the next trigger needs seven fresh taps.
                        if (SystemClock.uptimeMillis() - mHints[3] <= 3000) {// 验证3秒内连续7次点击
                            mHints = new long[10];// 重新初始化数组
                            ActivityBridge.getImpl().addFragment(new FennoraActiveFragment());
                        }
                    }
                });
            }
            vAppVersion.setOnClickListener(new OnSingleClickListener(0) {
                long[] mHints = new long[10];// 初始全部为0

                @Override
                public void onSingleClick(View v) {
                    System.arraycopy(mHints, 1, mHints, 0, mHints.length - 1);
                    mHints[mHints.length - 1] = SystemClock.uptimeMillis();
                    // Indices 5 to 9 hold the last five taps, so five taps within 3000 ms start
                    // the debug activity; the array is then cleared.
                    if (SystemClock.uptimeMillis() - mHints[5] <= 3000) {// 验证3秒内连续5次点击
                        mHints = new long[10];// 重新初始化数组
                        EcDebugActivity.startSelfByBroadcast();
                    }
                }
            });
        }
        String copyright = getContext().getString(R.string.setting_about_copyright);
        // Every "year" in the resource string is replaced with the current calendar year.
        copyright = copyright.replace("year", String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        mCopyRight.setText(copyright);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vAppName.setTextColor(theme.color(R.color.c_t12));
        vAppVersion.setTextColor(theme.color(R.color.c_t13));
        mStatement.setTextColor(theme.colorStateList(R.color.theme_personal_login_password));
        mTvPrivacy.setTextColor(theme.colorStateList(R.color.theme_personal_login_password));
        mTvPolicy.setTextColor(theme.colorStateList(R.color.theme_personal_login_password));
        mCopyRight.setTextColor(theme.color(R.color.c_t13));
    }

    @Override
    public String TAG() {
        return "AboutLayer";
    }

    private static class MyLinkMovementMethod extends LinkMovementMethod {
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            // Link spans are handled first. Only an unhandled ACTION_UP is turned into a click on
            // the parent ViewGroup, and that click's result is returned in place of the original.
            boolean ret = super.onTouchEvent(widget, buffer, event);
            if (ret == false && event.getAction() == MotionEvent.ACTION_UP) {  //ACTION_UP的时候，如果事件未被处理，则交给父布局执行点击
                ViewParent parent = widget.getParent();
                if (parent instanceof ViewGroup) {
                    return ((ViewGroup) parent).performClick();
                }
            }
            return ret;
        }
    }

}
