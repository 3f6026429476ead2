/*
 * Shows a full-screen protocol prompt that the user leaves through its agree or refuse button.
 * onCreate inflates the portrait layout centered over the whole layer and binds the views. Each
 * button dismisses the dialog and then forwards the choice to the optional OnActionListener, which
 * also receives onDismiss. onThemeChanged recolors the bound views, so it depends on onCreate
 * having run. Showing has no animation, and dismissal clears the shade color and finishes at once.
 */
package net.fennora.sytaren.common.dialog;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;

public class NaviProtocolDialog extends VirtualBaseDialog {

    private View rootView;
    private TextView titleView;
    private TextView descView1;
    private TextView descView2;
    private TextView descView3;
    private TextView descView4;
    private TextView descView5;
    private TextView sureButton;
    private TextView refuseButton;

    private OnActionListener actionListener;

    public NaviProtocolDialog(VirtualDialogLayer dialogLayer) {
        super(dialogLayer);
    }

    /**
     * This returns false, as cancelable does, so neither an outside touch nor a cancel closes the
     * dialog; the buttons call dismiss themselves.
     */
    @Override
    public boolean canceledOnTouchOutside() {
        return false;
    }

    @Override
    public boolean cancelable() {
        return false;
    }

    public void initView() {
        sureButton = findViewById(R.id.tv_sure);
        refuseButton = findViewById(R.id.tv_refuse);

        sureButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // Dismiss runs before the callback, so a listener that opens something else does
                // so while this dialog is already closing.
                dismiss();
                if (actionListener != null) {
                    actionListener.onSure();
                }
            }
        });

        refuseButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onRefuse();
                }
            }
        });

        rootView = findViewById(R.id.v_root);
        titleView = findViewById(R.id.tv_title);
        descView1 = findViewById(R.id.tv_desc_1);
        descView2 = findViewById(R.id.tv_desc_2);
        descView3 = findViewById(R.id.tv_desc_3);
        descView4 = findViewById(R.id.tv_desc_4);
        descView5 = findViewById(R.id.tv_desc_5);

        // The fourth description line is always hidden, although onThemeChanged still colors it.
        descView4.setVisibility(View.GONE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        frameLayoutParams.gravity = Gravity.CENTER;
        // Content fills the layer in both directions. initView must follow setContentView because
        // it looks its views up in the inflated layout.
        setContentView(R.layout.dialog_navi_protocol_port, frameLayoutParams);
        initView();
    }

    @Override
    public void onDismiss() {
        super.onDismiss();
        if (actionListener != null) {
            actionListener.onDismiss();
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        rootView.setBackgroundColor(theme.color(R.color.C_Main_BG));
        titleView.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        descView1.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        descView2.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        descView3.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        descView4.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        descView5.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        sureButton.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_button_base_bg));
        sureButton.setTextColor(theme.color(R.color.C_Text_Main));
        refuseButton.setBackground(theme.drawable(getContext(), R.drawable.button_navi_protocol_refuse));
        refuseButton.setTextColor(theme.color(R.color.C_Text_Main));
    }

    @Override
    public void runDismissAnimator(Runnable end) {
        // There is no transition: the shade turns transparent and end runs immediately, so
        // whatever the caller chained to end happens in the same call.
        vShade.setBackgroundColor(Color.TRANSPARENT);
        end.run();
    }

    @Override
    public void runShowAnimator() {
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Only onSure must be implemented; onDismiss and onRefuse default to doing nothing.
     */
    public static abstract class OnActionListener {
        public void onDismiss() {}

        public abstract void onSure();

        public void onRefuse() {}
    }
}
