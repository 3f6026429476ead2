/*
 * Shows a themed notice about the VM running in the background, with an OK button and a "do not
 * remind" checkbox saved under the preference "sp_show_vm_background". onCreate sets the layout
 * and then calls initView to bind the views and wire the handlers. onThemeChanged recolours those
 * same views, so it relies on initView having run.
 */
package net.fennora.sytaren.mirror.vm;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.EcMirrorDialog;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.AppInfoUtil;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.ScreenUtils;
import net.fennora.sytaren.utils.SpUtil;

public class VmBackgroundDialog extends EcMirrorDialog {

    private View rootView;
    private TextView titleView;
    private TextView contentView;
    private TextView enterView;
    private CheckBox doNotRemindBox;

    public VmBackgroundDialog(DialogContainer dialogContainer) {
        super(dialogContainer);
    }

    public void initView() {
        rootView = findViewById(R.id.csl_root);
        titleView = (TextView) findViewById(R.id.tv_title);
        contentView = (TextView) findViewById(R.id.tv_content);
        enterView = (TextView) findViewById(R.id.tv_enter);
        doNotRemindBox = (CheckBox) findViewById(R.id.cb_do_not_remind);

        CharSequence appName = AppInfoUtil.getSelfAppName(getContext());
        // One channel gets a formatted text with the app name filled in twice; every other channel
        // gets the plain text.
        if (ChannelUtil.isAHJH01Channel()) {
            contentView.setText(String.format(getContext().getString(R.string.vm_background_show_text_ahjh01), appName, appName));
        } else {
            contentView.setText(getContext().getString(R.string.vm_background_show_text));
        }
        // The checkbox starts from the saved value (false if unset), and each toggle saves right
        // away, so unchecking clears the preference without any button press.
        boolean show = SpUtil.getBoolean(getContext(), "sp_show_vm_background", false);
        doNotRemindBox.setChecked(show);
        doNotRemindBox.setOnCheckedChangeListener((buttonView, isChecked) -> SpUtil.put(getContext(), "sp_show_vm_background", isChecked));
        enterView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });
        // Clips the root view to a rounded rectangle using the r_2 dimension.
        OutlineProvider.clipRoundRect(rootView, net.fennora.sytaren.common.R.dimen.r_2);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.layer_vm_background);
        initView();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        rootView.setBackgroundColor(theme.color(R.color.c_popup_bg));
        titleView.setTextColor(theme.color(R.color.c_t1));
        contentView.setTextColor(theme.color(R.color.c_t1));
        enterView.setBackground(theme.drawable(getContext(), R.drawable.theme_c_popup_btn_selector));
        enterView.setTextColor(theme.color(R.color.c_t_popup));
        doNotRemindBox.setTextColor(theme.color(R.color.c_t2));
        // setCompoundDrawables draws nothing unless the drawable's bounds are set, so the icon is
        // sized here to an 18dp square first.
        Drawable drawable = theme.drawable(getContext(), R.drawable.theme_ivi_third_ic_checkbox);
        int size = ScreenUtils.dp2px(getContext(), 18);
        drawable.setBounds(0, 0, size, size);
        doNotRemindBox.setCompoundDrawables(drawable, null, null, null);
    }

}
