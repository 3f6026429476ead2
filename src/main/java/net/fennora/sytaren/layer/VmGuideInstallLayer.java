/*
 * A layer built from layer_vm_guide_install. onCreate finds its views and wires the two buttons,
 * onThemeChanged recolours them and passes the theme on to the app list view, and onDestroy
 * releases that list view. The install button reads the checked apps, finishes the layer, then
 * hands the apps to the callback. Skip finishes the layer and reports skipping.
 */
package net.fennora.sytaren.layer;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.view.TwinSpaceFirstInstallView;

/**
 * First start of the twin space (VM): offers the downloaded apps for install into it. "Install"
 * hands the checked apps to the callback, "skip" installs none; both close the layer.
 */
public class VmGuideInstallLayer extends VmBaseLayer {

    public interface FirstInstallCallback {
        void onEnterInstall(List<VMBridge.InstallAppInfo> list);

        void onSkipInstall();
    }

    /**
     * May be null; then each button only closes the layer.
     */
    private final FirstInstallCallback callback;
    private TwinSpaceFirstInstallView installView;
    private TextView titleText;
    private TextView installText;
    private TextView skipText;

    public VmGuideInstallLayer(FirstInstallCallback callback) {
        this.callback = callback;
    }

    @Override
    public String TAG() {
        return "VmGuideInstallLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_vm_guide_install;
    }

    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        titleText = rootView.findViewById(R.id.tv_title);
        installView = rootView.findViewById(R.id.first_install_view);
        installText = rootView.findViewById(R.id.tv_install);
        skipText = rootView.findViewById(R.id.tv_skip);
        installText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Taken before finish() closes the layer, so the callback gets the choice as it
                // stood on screen.
                List<VMBridge.InstallAppInfo> selected = installView.getTwinSelectList();
                finish();
                if (callback != null) {
                    callback.onEnterInstall(selected);
                }
            }
        });
        skipText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                finish();
                if (callback != null) {
                    callback.onSkipInstall();
                }
            }
        });
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // These views are set only in onCreate, so this must not run before it.
        titleText.setTextColor(theme.color(R.color.c_t1));
        installText.setTextColor(theme.color(R.color.c_t1));
        skipText.setTextColor(theme.color(R.color.c_t2));
        installView.onThemeChanged(theme);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check lets onDestroy run even if onCreate never did.
        if (installView != null) {
            installView.onDestroy();
        }
    }
}
