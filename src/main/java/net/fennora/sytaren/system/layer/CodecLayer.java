/*
 * Screen for choosing the hard or soft codec: onCreate reads the current choice from CodecTypeUtil
 * and marks it. The shared click listener saves a new choice, re-marks the items and shows a
 * dialog asking for an app restart. setCheckResource draws the check mark on exactly one of the
 * two items and reapplies the themed backgrounds and text colours each time it runs.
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
import net.fennora.sytaren.utils.CodecTypeUtil;

//编码 选择Layer
public class CodecLayer extends BaseLayer {

    LinearLayout vItem_codec_hard;
    LinearLayout vItem_codec_soft;
    TextView vTv_codec_hard;
    TextView vTv_codec_soft;
    private ImageView vSwitch_codec_hard;
    private ImageView vSwitch_codec_soft;

    public CodecLayer() {
    }

    @Override
    public int getLayoutId() {
        return R.layout.layer_codec;
    }

    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        vSwitch_codec_hard = (ImageView) view.findViewById(R.id.switch_codec_hard);
        vSwitch_codec_soft = (ImageView) view.findViewById(R.id.switch_codec_soft);
        vItem_codec_hard = (LinearLayout) view.findViewById(R.id.item_codec_hard);
        vItem_codec_hard.setOnClickListener(listener);
        vItem_codec_soft = (LinearLayout) view.findViewById(R.id.item_codec_soft);
        vItem_codec_soft.setOnClickListener(listener);
        vTv_codec_hard = (TextView) view.findViewById(R.id.tv_codec_hard);
        vTv_codec_soft = (TextView) view.findViewById(R.id.tv_codec_soft);
        boolean isHardCoded = CodecTypeUtil.isHardCoded(getContext());
        setCheckResource(isHardCoded);
    }

    /**
     * Any item other than item_codec_hard counts as the soft choice. Tapping the already selected
     * item returns early, leaving the setting, marks and dialog untouched; for example, with hard
     * stored, tapping hard does nothing, while tapping soft stores false and shows the dialog.
     */
    OnSingleClickListener listener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            boolean isHard = false;

            if (R.id.item_codec_hard == v.getId()) {
                isHard = true;
            }

            if (isHard == CodecTypeUtil.isHardCoded(getContext())) {
                return;
            }
            CodecTypeUtil.setHardCoded(getContext(), isHard);
            setCheckResource(isHard);
            // The dialog holds only a message and one OK button; the new value is saved before it
            // appears, so closing it does not undo the choice.
            MirrorStandardDialog dialog = DialogFactory.createPhoneDialog(MirrorStandardDialog.class);
            if (dialog != null) {
                dialog.setContent(R.string.please_restart_app);
                dialog.setCenterEnterText(R.string.custom_keywords_dialog_ok);
                dialog.show();
            }

        }
    };

    /**
     * The theme is fetched from ThemeManager on each call, so the marks follow the current theme
     * when the choice changes; for true the hard image gets the selected drawable and the soft
     * image is cleared, and false does the reverse.
     */
    private void setCheckResource(boolean isHard) {
        Theme theme = ThemeManager.get().getTheme();
        vSwitch_codec_hard.setImageDrawable(isHard ? theme.drawable(getContext(), R.drawable.theme_ivi_personal_setting_selected) : null);
        vSwitch_codec_soft.setImageDrawable(!isHard ? theme.drawable(getContext(), R.drawable.theme_ivi_personal_setting_selected) : null);
        vItem_codec_hard.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vItem_codec_soft.setBackground(theme.drawable(getContext(), R.drawable.theme_selector_mirror_music_item));
        vTv_codec_hard.setTextColor(theme.color(R.color.c_t12));
        vTv_codec_soft.setTextColor(theme.color(R.color.c_t12));
    }



    @Override
    public String TAG() {
        return "CodecLayer";
    }
}
