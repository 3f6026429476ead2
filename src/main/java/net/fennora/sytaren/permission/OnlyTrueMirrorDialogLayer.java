/*
 * A themed dialog layer with a single confirm button. A press first finishes the layer. Then,
 * unless MediaProjectService already reports true mirror mode, it runs
 * PermissionCheck.checkFennoRaPermissions with a DialogTips setup and turns true mirror on if the
 * check succeeds. The layer keeps back presses to itself and skips its enter and exit animations
 * when the car reports EC true mirror.
 */
package net.fennora.sytaren.permission;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.MediaProjectService;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.anim.Anim;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.DialogTips;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.PermissionCheck;

public class OnlyTrueMirrorDialogLayer extends BaseLayer {

    private Button confirmButton;
    private TextView titleView;
    private View rootDialogView;

    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        rootDialogView = rootView.findViewById(R.id.root_dialog_view);
        titleView = rootView.findViewById(R.id.tv_title);
        confirmButton = rootView.findViewById(R.id.btn_confirm);
        // The current theme is applied right after the views are bound, because onThemeChanged
        // reads all three fields.
        onThemeChanged(ThemeManager.get().getTheme());
        confirmButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                L.d(TAG(), "dismiss:");
                // The layer is finished before the permission check starts, so the check's own
                // tips are not shown over this dialog.
                finish();
                // If true mirror is already on, the press only closes the dialog.
                if (!MediaProjectService.getInstance().isTrueMirror()) {
                    DialogTips dialogTips = new DialogTips();
                    dialogTips.setShowLandScape(true);
                    dialogTips.setShowSafeDrive(true);
                    dialogTips.setShowToMirror(true);
                    dialogTips.setShowNotificationBar(true);
                    dialogTips.setShowOperateOnPhone(12);
                    dialogTips.setSwitchFront(false);
                    // Only a successful check changes state. A failed one leaves the true mirror
                    // flag as it was.
                    PermissionCheck.checkFennoRaPermissions(dialogTips, isOk -> {
                        L.d(TAG(), "checkFennoRaPermissions: " + isOk);
                        if (isOk) {
                            MediaProjectService.getInstance().setTrueMirror(true);
                        }

                    });
                }
            }
        });
    }

    @Override
    public String TAG() {
        return "OnlyTrueMirrorDialogLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.only_true_mirror_dialog;
    }

    @Override
    public boolean onBackPressed() {
        L.d(TAG(), "onBackPressed");
        return true;
    }

    @Override
    public boolean goneTop() {
        return true;
    }

    @Override
    public int containerId() {
        return R.id.mirror_full_container;
    }

    @Override
    public Anim createEnterAnim() {
        if (PXCService.getInstance(getContext()).getPXCForCar().isEcTrueMirror()) {
            return null;
        }
        return super.createEnterAnim();
    }

    @Override
    public Anim createExitAnim() {
        if (PXCService.getInstance(getContext()).getPXCForCar().isEcTrueMirror()) {
            return null;
        }
        return super.createExitAnim();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        rootDialogView.setBackgroundColor(theme.color(R.color.c_bg));
        titleView.setTextColor(theme.color(R.color.c_t1));
        confirmButton.setTextColor(theme.color(R.color.c_t3));
        confirmButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_radius_3_button));
    }
}
