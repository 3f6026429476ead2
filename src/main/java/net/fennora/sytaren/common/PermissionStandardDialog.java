/*
 * Builds a full-screen, undimmed dialog from a layout with a title, a message and either a
 * cancel/enter button pair or a single centered enter button, and recolors all of them whenever
 * the theme manager reports a theme change. The constructor inflates the views, wires each button
 * to dismiss first and then notify the optional StandardOnActionListener, and registers the dialog
 * as a theme listener. dismiss removes that registration. Setters fill the texts after
 * construction, and setCenterEnterText switches the button row to the single-button form.
 */
package net.fennora.sytaren.common;

import android.app.Dialog;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.inter.StandardOnActionListener;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.OutlineProvider;

public class PermissionStandardDialog extends Dialog implements OnThemeChangedListener {

    private View rootLayout;
    private View spaceView;
    private View topView;
    private View bottomView;
    private TextView titleView;
    private TextView contentView;
    private TextView cancelButton;
    private TextView enterButton;
    private TextView centerEnterButton;
    private View dividerLine;
    /**
     * Optional; each click handler checks it for null, so without a listener a click only closes
     * the dialog.
     */
    private StandardOnActionListener actionListener;

    public PermissionStandardDialog(Context context) {
        super(context, R.style.BleBaseDialog);
        // setContentView must run before the findViewById calls below, which only search the
        // inflated layout.
        setContentView(R.layout.dialog_permission_standard);
        applyWindowLayout();
        rootLayout = findViewById(R.id.cl_root);
        spaceView = findViewById(R.id.view_space);
        topView = findViewById(R.id.v_top);
        bottomView = findViewById(R.id.v_bottom);
        titleView = findViewById(R.id.tv_title);
        contentView = findViewById(R.id.tv_content);
        cancelButton = findViewById(R.id.tv_cancel);
        enterButton = findViewById(R.id.tv_enter);
        dividerLine = findViewById(R.id.line_divider);
        centerEnterButton = findViewById(R.id.tv_center_enter);
        // Each handler dismisses before calling the listener, so when the callback runs the dialog
        // is already closed and no longer receives theme changes.
        cancelButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onCancelClick();
                }
            }
        });
        enterButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onEnterClick();
                }
            }
        });
        centerEnterButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onCenterEnterClick();
                }
            }
        });
        OutlineProvider.clipRoundRect(spaceView, R.dimen.r_2);
        // Pairs with the removal in dismiss(), so the theme manager holds this dialog from
        // construction until it is dismissed.
        ThemeManager.get().addThemeChangeListener(this);
    }

    /**
     * Dialog背景特殊处理
     */
    private void applyWindowLayout() {
        Window window = getWindow();
        if (window != null) {
            // MATCH_PARENT width and height with dimAmount 0 make the window cover the whole
            // screen without the system dim behind it.
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.gravity = Gravity.CENTER;
            layoutParams.alpha = 1.0f;
            layoutParams.dimAmount = 0f;
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;// 宽度
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            window.setAttributes(layoutParams);
            // The system UI flags are set only when CheckFrontAppUtils reports a current activity.
            if (CheckFrontAppUtils.getCurrentActivity() != null) {
                window.getDecorView().setSystemUiVisibility(4098);
            }
        }
    }

    @Override
    public void dismiss() {
        // Super runs first, then the theme listener is removed, so every dismissal path, including
        // all three button handlers, ends the theme subscription.
        super.dismiss();
        ThemeManager.get().removeThemeChangeListener(this);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // Every themed view is recolored from the given Theme, so a theme switch while the dialog
        // is showing updates its colors and button backgrounds in place.
        rootLayout.setBackgroundColor(theme.color(R.color.c_s));
        topView.setBackgroundColor(theme.color(R.color.c_popup_bg));
        bottomView.setBackgroundColor(theme.color(R.color.c_popup_bg));
        titleView.setTextColor(theme.color(R.color.c_t1));
        contentView.setTextColor(theme.color(R.color.c_t1));
        cancelButton.setTextColor(theme.color(R.color.c_t1));
        centerEnterButton.setTextColor(theme.color(R.color.c_t_popup));
        enterButton.setTextColor(theme.color(R.color.c_t_popup));
        dividerLine.setBackgroundColor(theme.color(R.color.c_l4));
        cancelButton.setBackground(theme.drawable(getContext(), R.drawable.selector_permission_bg));
        centerEnterButton.setBackground(theme.drawable(getContext(), R.drawable.selector_permission_bg));
        enterButton.setBackground(theme.drawable(getContext(), R.drawable.selector_permission_bg));
    }

    public void setActionListener(StandardOnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setCancelText(int id) {
        setCancelText(getContext().getResources().getString(id));
    }

    public void setCancelText(String text) {
        cancelButton.setText(text);
    }

    public void setCenterEnterText(int id) {
        setCenterEnterText(getContext().getResources().getString(id));
    }

    /**
     * Hides both side buttons and the divider and shows the centered one; no method of this class
     * makes them visible again, so the dialog stays in one-button mode from then on.
     */
    public void setCenterEnterText(String text) {
        cancelButton.setVisibility(View.GONE);
        enterButton.setVisibility(View.GONE);
        dividerLine.setVisibility(View.GONE);
        centerEnterButton.setVisibility(View.VISIBLE);
        centerEnterButton.setText(text);
    }

    public void setContent(int id){
        setContent(getContext().getResources().getString(id));
    }

    public void setContent(int id,int gravity){
        setContent(getContext().getResources().getString(id),gravity);
    }

    /**
     * Without a gravity argument the message is centered; all String overloads end in the
     * three-argument setContent, which sets only gravity and text.
     */
    public void setContent(String text){
        setContent(text,Gravity.CENTER);
    }

    public void setContent(String text,int gravity) {
      setContent(text,gravity,true);
    }

    public void setContent(String contentStr,int gravity,boolean isLeftImageVisible) {
        contentView.setGravity(gravity);
        contentView.setText(contentStr);
    }

    /**
     * Overrides Dialog.setTitle(int) so the resource text goes to titleView instead of the window
     * title; getString returns String, so the call resolves to setTitle(String).
     */
    @Override
    public void setTitle(int id) {
        setTitle(getContext().getResources().getString(id));
    }

    public void setEnterText(int id){
        setEnterText(getContext().getResources().getString(id));
    }

    public void setEnterText(String enterStr){
        enterButton.setText(enterStr);
    }

    public void setTitle(String title) {
        // A null or empty title hides titleView and gives the message 20dp above and below; a
        // visible title takes over the top spacing, leaving the message 0 above and 10dp below.
        // For example, at density 2.0, 10dp becomes 20px and 20dp becomes 40px, truncated by the
        // int cast.
        if (title != null && title.length() > 0) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
            ConstraintLayout.LayoutParams params = ((ConstraintLayout.LayoutParams) contentView.getLayoutParams());
            params.topMargin = 0;
            params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, getContext().getResources().getDisplayMetrics());
        } else {
            titleView.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams params = ((ConstraintLayout.LayoutParams) contentView.getLayoutParams());
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    20, getContext().getResources().getDisplayMetrics());
            params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    20, getContext().getResources().getDisplayMetrics());
        }
    }
}
