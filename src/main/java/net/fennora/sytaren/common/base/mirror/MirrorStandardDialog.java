/*
 * Shows a themed confirm dialog with a title, a content message and either a cancel/enter pair or
 * a single centred enter button. onCreate inflates the layout and initView then looks up the views
 * and wires the three buttons. Each click dismisses the dialog first and then calls the
 * StandardOnActionListener set last, if there is one. The setters write straight into views found
 * in initView, so they need onCreate to have run. onThemeChanged recolours those same views.
 * setCenterEnterText switches to the single-button layout, and setTitle moves the content margins
 * depending on whether a title is shown.
 */
package net.fennora.sytaren.common.base.mirror;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.BaseDialog;
import net.fennora.sytaren.common.inter.StandardOnActionListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.OutlineProvider;

public class MirrorStandardDialog extends EcMirrorDialog implements BaseDialog {

    public MirrorStandardDialog(DialogContainer container) {
        super(container);
    }

    /**
     * These views are assigned in initView, and every setter and onThemeChanged uses them without
     * a null check, so those calls must come after onCreate.
     */
    private View rootView;
    private View bottomView;
    private TextView titleView;
    private TextView contentView;
    private TextView cancelView;
    private TextView enterView;
    private TextView centerEnterView;
    private View dividerView;

    /**
     * Stays null until setActionListener is called; the buttons still dismiss the dialog while it
     * is null.
     */
    private StandardOnActionListener actionListener;

    public void initView() {

        rootView = findViewById(R.id.root_dialog_view);
        findViewById(R.id.v_top);
        titleView = findViewById(R.id.tv_title);
        contentView = findViewById(R.id.tv_content);
        bottomView = findViewById(R.id.v_bottom);
        cancelView = findViewById(R.id.tv_cancel);
        enterView = findViewById(R.id.tv_enter);
        dividerView = findViewById(R.id.line_divider);
        centerEnterView = findViewById(R.id.tv_center_enter);
        // Each button dismisses first and then notifies the listener, so the dialog closes whether
        // or not a listener is set.
        cancelView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onCancelClick();
                }
            }
        });
        enterView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onEnterClick();
                }
            }
        });
        centerEnterView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onCenterEnterClick();
                }
            }
        });

        // Clips the whole dialog to a rounded rectangle with the r_2 radius, so child backgrounds
        // do not paint past the corners.
        OutlineProvider.clipRoundRect(rootView, R.dimen.r_2);
    }

    @Override
    public void onCreate() {
        // The layout must be set before initView, because findViewById searches this inflated
        // content.
        setContentView(R.layout.dialog_mirror_standard);
        initView();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Only colours and backgrounds change here; the visibility set by setCenterEnterText or
        // setTitle is left as it is.
        rootView.setBackgroundColor(theme.color(R.color.c_popup_bg));
        bottomView.setBackgroundColor(theme.color(R.color.c_popup_btn));
        titleView.setTextColor(theme.color(R.color.c_t1));
        contentView.setTextColor(theme.color(R.color.c_t1));
        cancelView.setTextColor(theme.color(R.color.c_t1));
        cancelView.setBackground((theme.drawable(getContext(), R.drawable.theme_c_popup_btn_selector)));
        centerEnterView.setBackground((theme.drawable(getContext(), R.drawable.theme_c_popup_btn_selector)));
        enterView.setBackground((theme.drawable(getContext(), R.drawable.theme_c_popup_btn_selector)));
        centerEnterView.setTextColor(theme.color(R.color.c_t_popup));
        enterView.setTextColor(theme.color(R.color.c_t_popup));
        dividerView.setBackgroundColor(theme.color(R.color.c_l4));
    }

    /**
     * Gives all three callbacks empty bodies, so a caller overrides only the ones it needs.
     */
    public abstract static class OnActionListener extends StandardOnActionListener {

        @Override
        public void onEnterClick() {
        }

        @Override
        public void onCancelClick() {
        }

        @Override
        public void onCenterEnterClick() {
        }
    }

    @Override
    public void setActionListener(StandardOnActionListener onActionListener) {
        this.actionListener = onActionListener;
    }

    @Override
    public void setCancelText(int resId) {
        // Each resource-id overload resolves the string and delegates to its String form, so the
        // String setters are the only place these views change.
        setCancelText(getResources().getString(resId));
    }

    @Override
    public void setCancelText(String cancel) {
        cancelView.setText(cancel);
    }

    @Override
    public void setCenterEnterText(int resId) {
        setCenterEnterText(getResources().getString(resId));
    }

    /**
     * Hides cancel, enter and the divider and shows the centred button. Neither setCancelText nor
     * setEnterText makes them visible again, so after this call the dialog stays in single-button
     * mode.
     */
    public void setCenterEnterText(String centerEnter) {
        cancelView.setVisibility(View.GONE);
        enterView.setVisibility(View.GONE);
        dividerView.setVisibility(View.GONE);
        centerEnterView.setVisibility(View.VISIBLE);
        centerEnterView.setText(centerEnter);
    }

    @Override
    public void setContent(int resId) {
        setContent(getResources().getString(resId));
    }

    public void setContent(int resId, int gravity) {
        setContent(getResources().getString(resId), gravity);
    }

    @Override
    public void setContent(String content) {
        // Content defaults to centred gravity; for example, setContent(R.string.x) ends up as
        // setContent(text, Gravity.CENTER, true).
        setContent(content, Gravity.CENTER);
    }

    public void setContent(String content, int gravity) {
        setContent(content, gravity, true);
    }

    public void setContent(String content, int gravity, boolean autoWrap) {
        contentView.setGravity(gravity);
        contentView.setText(content);
    }

    @Override
    public void setEnterText(int resId) {
        setEnterText(getResources().getString(resId));
    }

    @Override
    public void setEnterText(String enter) {
        enterView.setText(enter);
    }

    @Override
    public void setTitle(int resId) {
        setTitle(getResources().getString(resId));
    }

    /**
     * A null or empty title hides the title view and gives the content 20dp top and bottom
     * margins. A non-empty title is shown, the content's top margin is cleared and its bottom
     * margin is 10dp. The margins are edited in place on the content's existing ConstraintLayout
     * params.
     */
    @Override
    public void setTitle(String title) {
        ConstraintLayout.LayoutParams layoutParams;
        float dp;
        if (title != null && title.length() > 0) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
            layoutParams = (ConstraintLayout.LayoutParams) contentView.getLayoutParams();
            layoutParams.topMargin = 0;
            dp = 10f;
        } else {
            titleView.setVisibility(View.GONE);
            layoutParams = (ConstraintLayout.LayoutParams) contentView.getLayoutParams();
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, displayMetrics);
            dp = 20f;
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // dp is converted to pixels with the screen density and the int cast truncates: 10dp at
        // density 1.5 gives 15px, and 10dp at density 1.33 gives 13px.
        layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
    }
}
