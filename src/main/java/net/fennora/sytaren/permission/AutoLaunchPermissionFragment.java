/*
 * Walks the user through two steps: step one asks them to enable notification listener access, and
 * step two asks them to turn on the vendor auto-start setting. onCreateView binds the views and
 * the click handlers that open the system settings screens. onResume re-reads the listener state
 * each time the screen comes back from those settings and decides which step to show. Two flags
 * carry state between the two: notificationGranted is captured once at creation, and
 * openedAutoStartSetting is set once the auto-start screen has been launched.
 */
package net.fennora.sytaren.permission;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import net.fennora.sytaren.common.AutoLaunchManager;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;

public class AutoLaunchPermissionFragment extends BaseFragment {
    private ImageView backImage, moreImage;
    private TextView actionText;
    private TextView nextText;
    private ConstraintLayout stepOneLayout, stepTwoLayout;
    private LinearLayout itemBackground;
    /**
     * Read only once in onCreateView; when it is true, every onResume goes straight to step two,
     * without re-checking.
     */
    private boolean notificationGranted = false;
    /**
     * Set only after the auto-start settings screen is launched, so the next onResume, when the
     * user comes back, leaves this screen.
     */
    private boolean openedAutoStartSetting = false;

    @Override
    public String getSelfTag() {
        return "AutoLauchPermissionFragment";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mActivity = (BaseActivity) getActivity();
        View view = LayoutInflater.from(mActivity).inflate(R.layout.fragment_auto_launch_permission, null);
        stepOneLayout = view.findViewById(R.id.cl_1);
        stepTwoLayout = view.findViewById(R.id.cl_2);
        nextText = view.findViewById(R.id.tv_first_next);
        moreImage = view.findViewById(R.id.img_more);
        itemBackground = view.findViewById(R.id.ll_item_bg);
        // If access was already on before the screen opened, step one is skipped for the life of
        // this fragment.
        if (DangerPermissionCheckHelper.notificationListenerEnabled()) notificationGranted = true;
        itemBackground.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Opens the listener settings only while access is off; once it is enabled,
                // tapping the row does nothing.
                if (!DangerPermissionCheckHelper.notificationListenerEnabled()) {
                    Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                    startActivity(intent);
                }
            }
        });

        ImageView imageIV = view.findViewById(R.id.iv_tips);
        // The manufacturer is compared case-insensitively to choose which tip image to show;
        // Glide.with(this) ties the load to this fragment's lifecycle.
        if (Build.MANUFACTURER.equalsIgnoreCase("HUAWEI")){
            Glide.with(this).load(R.drawable.auto_launch_huawei).into(imageIV);
        }else {
            Glide.with(this).load(R.drawable.auto_launch_other).into(imageIV);
        }
        backImage = view.findViewById(R.id.img_back);
        backImage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });
        actionText = view.findViewById(R.id.tv_action);
        actionText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The flag is set only when the settings screen is actually opened; if auto-launch
                // already reports open, the tap is a no-op.
                if (!AutoLaunchManager.getAutoLaunchPermissionIsOpen(getContext())) {
                    AutoLaunchManager.goToAutoStartSetting(getContext());
                    openedAutoStartSetting = true;
                }
            }
        });

        // Moves to step two by hand; onResume enables this button only once listener access is on.
        nextText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                stepOneLayout.setVisibility(View.GONE);
                stepTwoLayout.setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if(openedAutoStartSetting) mActivity.onBackPressed(); // 点击后立即关闭界面
        // Re-evaluated on every resume because the user may have changed access in system
        // settings. Example: notificationGranted is false at creation, the user enables access and
        // returns, so the middle branch shows step one with the success icon and Next enabled.
        if(notificationGranted) {
            stepOneLayout.setVisibility(View.GONE);
            stepTwoLayout.setVisibility(View.VISIBLE);
        } else {
            if (DangerPermissionCheckHelper.notificationListenerEnabled()) {
                itemBackground.setActivated(false);
                stepOneLayout.setVisibility(View.VISIBLE);
                stepTwoLayout.setVisibility(View.GONE);
                moreImage.setImageResource(R.drawable.permission_success);
                nextText.setEnabled(true);
            } else {
                // Access is still off, so the go-to icon is shown and Next stays disabled until a
                // later resume finds access on.
                itemBackground.setVisibility(View.VISIBLE);
                stepOneLayout.setActivated(true);
                stepTwoLayout.setVisibility(View.GONE);
                moreImage.setImageResource(R.drawable.selector_logo_goto);
                nextText.setEnabled(false);
            }
        }
    }
}
