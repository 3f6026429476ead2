/*
 * Lets the user switch between two screen-projection quality modes and reminds them to restart the
 * app after a change. onCreate binds the two rows, attaches a shared click listener and paints the
 * selection read from SpUtil. A tap that changes the stored mode saves it through SpUtil, repaints
 * the check marks with setCheckResource and opens a restart dialog.
 */
package net.fennora.sytaren.system.layer;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.SpUtil;

public class ProjectQualityAdjustLayer extends BaseLayer {

    private LinearLayout vItemProjectQualityHigh;
    private TextView vTvProjectQualityHigh;
    private LinearLayout vItemProjectQualitySmoothly;
    private TextView vTvProjectQualitySmoothly;
    private ImageView vSwitchProjectQualityHigh;
    private ImageView vSwitchProjectQualitySmoothly;

    /**
     * Treats a tap on the high-quality row as high and a tap on any other row as smooth. For
     * example, with high stored and the smooth row tapped, isHigh is false, differs from the
     * stored true, so false is saved, the smooth row is checked and the dialog appears.
     */
    OnSingleClickListener listener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            boolean isHigh = R.id.item_project_quality_high == v.getId();
            // Tapping the row that is already selected returns here, so nothing is rewritten and
            // no restart dialog is shown.
            if (isHigh == SpUtil.isProjectQualityHigh()) {
                return;
            }
            L.d(TAG(), "setProjectQualityType isHigh = " + isHigh);
            SpUtil.setProjectQualityType(getContext(), isHigh);
            setCheckResource(isHigh);
            MirrorStandardDialog dialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
            // The factory may return null, in which case the new setting is still saved and shown
            // but no restart prompt appears.
            if(null != dialog) {
                dialog.setContent(R.string.please_restart_app);
                dialog.setCenterEnterText(R.string.custom_keywords_dialog_ok);
                dialog.show();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.layer_quality_adjust;
    }

    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        vSwitchProjectQualitySmoothly = (ImageView)rootView.findViewById(R.id.switch_project_quality_smoothly);
        vItemProjectQualitySmoothly = (LinearLayout)rootView.findViewById(R.id.item_project_quality_smoothly);
        vTvProjectQualitySmoothly = (TextView)rootView.findViewById(R.id.tv_project_quality_smoothly);
        vSwitchProjectQualityHigh = (ImageView)rootView.findViewById(R.id.switch_project_quality_high);
        vItemProjectQualityHigh = (LinearLayout)rootView.findViewById(R.id.item_project_quality_high);
        vTvProjectQualityHigh = (TextView)rootView.findViewById(R.id.tv_project_quality_high);
        vItemProjectQualitySmoothly.setOnClickListener(listener);
        vItemProjectQualityHigh.setOnClickListener(listener);

        OutlineProvider.clipRoundRect(vItemProjectQualityHigh, R.dimen.r_3);
        OutlineProvider.clipRoundRect(vItemProjectQualitySmoothly, R.dimen.r_3);

        // Paints the initial check mark from the stored setting, so the page opens matching what
        // was saved earlier.
        setCheckResource(SpUtil.isProjectQualityHigh());
    }

    /**
     * Puts the selected drawable on exactly one of the two switch images and clears the other by
     * setting null, so only one row ever looks checked. It also reapplies row backgrounds and text
     * colours from the current theme on every call.
     */
    private void setCheckResource(boolean isHigh) {
        Theme theme = ThemeManager.get().getTheme();
        vSwitchProjectQualityHigh.setImageDrawable(isHigh ? theme.drawable(getContext(), R.drawable.theme_ivi_personal_setting_selected) : null);
        vSwitchProjectQualitySmoothly.setImageDrawable(!isHigh ? theme.drawable(getContext(), R.drawable.theme_ivi_personal_setting_selected) : null);
        vItemProjectQualityHigh.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vItemProjectQualitySmoothly.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vTvProjectQualityHigh.setTextColor(theme.color(R.color.c_t1));
        vTvProjectQualitySmoothly.setTextColor(theme.color(R.color.c_t1));
    }

    @Override
    public String TAG() {
        return "ProjectQualityAdjustLayer";
    }
}
