/*
 * Hides the title after the parent builds its views.
 */
package net.fennora.sytaren.common.dialog;

import android.view.View;

/**
 * Standard dialog without the title line.
 */
public class StandardNoTitleDialog extends StandardDialog {

    public StandardNoTitleDialog(VirtualDialogLayer virtualDialogLayer) {
        super(virtualDialogLayer);
    }

    @Override
    public void initView() {
        super.initView();
        // Null-checked because the parent may leave vTitle unset; GONE also frees the title's
        // space.
        if (vTitle != null) {
            vTitle.setVisibility(View.GONE);
        }
    }
}
