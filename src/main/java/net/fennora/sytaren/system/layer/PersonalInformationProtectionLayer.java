/*
 * Shows a privacy settings page whose rows each open a web page or show contact text, and restyles
 * those rows when the theme changes. onCreate binds the clickable rows and their labels from the
 * layout into fields and attaches one shared click listener to every row. The listener maps the
 * tapped row's id to an address from KeyConfig and hands it to gotoWebPage, which pushes a new web
 * view layer. onThemeChanged reuses the fields bound in onCreate, so it depends on onCreate having
 * run first.
 */
package net.fennora.sytaren.system.layer;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.NormalWebviewLayer;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;

public class PersonalInformationProtectionLayer extends SettingBaseLayer {
    public static final String TAG = "PersonalInformationProtectionLayer";

    private LinearLayout vCollectedInformationManifest;
    private LinearLayout vSharedInformationManifest;
    private LinearLayout vThreedSdkDir;
    private LinearLayout vPermissionRequestUsed;
    private LinearLayout vReporterEmail;
    /**
     * One listener serves every row; it tells them apart only by view id, so a new row needs both
     * its own id branch here and a setOnClickListener call in onCreate.
     */
    private OnSingleClickListener listener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // Each address is read from KeyConfig at tap time rather than cached, so the current
            // configured value is the one used.
            if (v.getId() == R.id.item_collected_information_manifest) {
                gotoWebPage(KeyConfig.get().getCollectedInformationManifestAddress());
            } else if (v.getId() == R.id.item_shared_information_manifest) {
                gotoWebPage(KeyConfig.get().getSharedInformationManifestAddress());
            }  else if (v.getId() == R.id.item_threed_sdk_dir) {
                gotoWebPage(KeyConfig.get().getThreedSdkDirAddress());
            } else if (v.getId() == R.id.item_permission_request_used) {
                gotoWebPage(KeyConfig.get().getPermissionRequestUsedAddress());
            } else if (v.getId() == R.id.item_reporter_email) {

            }
        }
    };

    /**
     * Label views recoloured in onThemeChanged; unlike the row containers, they get no click
     * handling.
     */
    private TextView tvCollectedInformationManifest;
    private TextView tvSharedInformationManifest;
    private TextView tvThreedSdkDir;
    private TextView tvPermissionRequestUsed;
    private TextView tvReporterEmail;
    private TextView tvReporterEmailAddr;

    @Override
    public int getLayoutId() {
        return R.layout.layer_personal_information_protection;
    }

    /**
     * Looks up each view once and keeps it in a field. Later theme callbacks dereference these
     * fields without null checks, so every id must exist in the layout.
     */
    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        vCollectedInformationManifest = rootView.findViewById(R.id.item_collected_information_manifest);
        vSharedInformationManifest = rootView.findViewById(R.id.item_shared_information_manifest);
        vThreedSdkDir = rootView.findViewById(R.id.item_threed_sdk_dir);
        vPermissionRequestUsed = rootView.findViewById(R.id.item_permission_request_used);
        vReporterEmail = rootView.findViewById(R.id.item_reporter_email);
        vCollectedInformationManifest.setOnClickListener(listener);
        vSharedInformationManifest.setOnClickListener(listener);
        vThreedSdkDir.setOnClickListener(listener);
        vPermissionRequestUsed.setOnClickListener(listener);
        // The email row is registered like the others, so taps on it also reach the shared
        // listener and land in its last branch.
        vReporterEmail.setOnClickListener(listener);

        tvCollectedInformationManifest = rootView.findViewById(R.id.collected_information_manifest);
        tvSharedInformationManifest = rootView.findViewById(R.id.shared_information_manifest);
        tvThreedSdkDir = rootView.findViewById(R.id.threed_sdk_dir);
        tvPermissionRequestUsed = rootView.findViewById(R.id.permission_request_used);
        tvReporterEmail = rootView.findViewById(R.id.reporter_email);
        tvReporterEmailAddr = rootView.findViewById(R.id.reporter_email_addr);
    }

    /**
     * Wraps the address in a Bundle under the key "url" and pushes a fresh web view layer through
     * LayerManager. Each tap builds a new layer instance, so tapping twice stacks two pages.
     */
    private void gotoWebPage(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        NormalWebviewLayer webviewLayer = new NormalWebviewLayer();
        LayerManager.get().add(webviewLayer, bundle);
    }

    @Override
    public String TAG() {
        return TAG;
    }

    /**
     * Lets the base class apply its part of the theme first, then gives every row the same
     * selector background and every label the same text colour from the new theme.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        vCollectedInformationManifest.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vSharedInformationManifest.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vThreedSdkDir.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vPermissionRequestUsed.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vReporterEmail.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));

        tvCollectedInformationManifest.setTextColor(theme.color(R.color.c_t12));
        tvSharedInformationManifest.setTextColor(theme.color(R.color.c_t12));
        tvThreedSdkDir.setTextColor(theme.color(R.color.c_t12));
        tvPermissionRequestUsed.setTextColor(theme.color(R.color.c_t12));
        tvReporterEmail.setTextColor(theme.color(R.color.c_t12));
        tvReporterEmailAddr.setTextColor(theme.color(R.color.c_t12));
    }
}
