/*
 * Shows a statement page made of a tip line and an element line, full-screen in the mirror
 * container, and restyles it whenever the theme changes.
 */
package net.fennora.sytaren.system.layer;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;

public final class StatementPageLayer extends BaseLayer {
    private View vRoot;
    private TextView vStatementTip, vStatementElement;
    @Override
    public String TAG() {
        return "StatementPageLayer";
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_statement;
    }

    /**
     * Placed in the full-screen container instead of the default layer container.
     */
    @Override
    public int containerId() {
        return R.id.mirror_full_container;
    }

    @Override
    public void onCreate(View parentView) {
        super.onCreate(parentView);
        vRoot = parentView.findViewById(R.id.ll_root);
        vStatementTip = (TextView) parentView.findViewById(R.id.statement_tip);
        vStatementElement = (TextView) parentView.findViewById(R.id.statement_element);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // An Activity context gets the default layer background; any other context gets the phone
        // variant.
        if (getContext() instanceof Activity) {
            vRoot.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default));
        } else {
            vRoot.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default_phone));
        }
        vStatementTip.setTextColor(theme.color(R.color.c_t12));
        vStatementElement.setTextColor(theme.color(R.color.c_t13));
    }
}
