/*
 * Hosts the settings screen, whose body holds three setting views inflated off the main thread.
 * onCreateView inflates only the frame, and onViewCreated binds the back icon, content container
 * and root. onActivityCreated inflates the body asynchronously, adds it, calls onCreate on each
 * setting view and pushes the current projection state. Connection, direct Wi-Fi and theme events
 * are forwarded to the setting views. These stay null until the asynchronous inflation finishes,
 * which is why every forwarding method checks for null.
 */
package net.fennora.sytaren.system.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.asynclayoutinflater.view.AsyncLayoutInflater;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.view.IBaseSettingView;

public class SettingsNewFragment extends BaseFragment implements OnThemeChangedListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        vBack = view.findViewById(R.id.iv_back);
        vBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The back icon goes through processBack rather than onBackPressed, which always
                // returns false here.
                processBack();
            }
        });
        vContent = view.findViewById(R.id.ll_content);
        clRoot = view.findViewById(R.id.cl_root);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Skipped when the content container was not found or the fragment has no activity.
        if (vContent != null && getActivity() != null) {
            // AsyncLayoutInflater uses vContent only for layout parameters and does not attach the
            // result, so the callback adds it. The callback runs later on the main thread, and
            // only from then on do the setting views exist.
            new AsyncLayoutInflater(getActivity()).inflate(R.layout.view_stub_layout_settings_new, vContent, (view, resid, parent1) -> {
                vContent.addView(view);
                vStandardSettingView = view.findViewById(R.id.standard_setting);
                vFennoraSettingView = view.findViewById(R.id.fennora_setting);
                vSmartHardwareSettingView = view.findViewById(R.id.smart_hardware_setting);
                vStandardSettingView.onCreate();
                vFennoraSettingView.onCreate();
                // The current projection state is pushed right after creation because connection
                // events delivered before this point found the views null and were dropped.
                vSmartHardwareSettingView.onCreate();
                // update link status
                onEasyConnect(MediaProjectService.getInstance().isProjectionConnected());
            });
        }
    }

    @Override
    public void onEasyConnect(boolean isEasyConnected) {
        super.onEasyConnect(isEasyConnected);
        if (vStandardSettingView != null) {
            vStandardSettingView.onEasyConnected(isEasyConnected);
        }
        if (vFennoraSettingView != null) {
            vFennoraSettingView.onEasyConnected(isEasyConnected);
        }
        if (vSmartHardwareSettingView != null) {
            vSmartHardwareSettingView.onEasyConnected(isEasyConnected);
        }
    }

    @Override
    public void onWifiDirectChange(boolean isConnect) {
        // Only the fennora setting view receives direct Wi-Fi changes, and super is not called
        // here, unlike the other two forwarding methods.
        if (vFennoraSettingView != null) {
            vFennoraSettingView.onWifiDirectChange(isConnect);
        }
    }

    @Override
    public void onPXCConnectStateChange(boolean isEffective) {
        super.onPXCConnectStateChange(isEffective);
        if (vStandardSettingView != null) {
            vStandardSettingView.onPXCConnectStateChange();
        }
        if (vFennoraSettingView != null) {
            vFennoraSettingView.onPXCConnectStateChange();
        }
        if (vSmartHardwareSettingView != null) {
            vSmartHardwareSettingView.onPXCConnectStateChange();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each setting view is destroyed only if the asynchronous inflation had finished and bound
        // it.
        if (vStandardSettingView != null) {
            vStandardSettingView.onDestroy();
        }
        if (vFennoraSettingView != null) {
            vFennoraSettingView.onDestroy();
        }
        if (vSmartHardwareSettingView != null) {
            vSmartHardwareSettingView.onDestroy();
        }
    }

    @Override
    public String getSelfTag() {
        return "SettingsNewFragment";
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Recolors the root and reloads the back selector from the new theme, using clRoot and
        // vBack bound in onViewCreated.
        clRoot.setBackgroundColor(theme.color(R.color.C_Main_BG));
        vBack.setImageDrawable(theme.drawable(getContext(), R.drawable.common_back_selector));
    }

    private ImageView vBack;
    private ViewGroup vContent;
    private IBaseSettingView vFennoraSettingView;
    private IBaseSettingView vStandardSettingView;
    private IBaseSettingView vSmartHardwareSettingView;
    private ConstraintLayout clRoot;
}
