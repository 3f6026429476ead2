/*
 * Shows a one-button notice bubble with a triangle pointer, pushed down by the split-screen
 * layer's status-bar height. onCreate inflates the layout, then initView caches the views, sets
 * the top margin and wires the enter button. The BaseDialog setters then fill in the title,
 * content and button text. Overloads that take a resource id resolve the string and delegate to
 * the String version, so each kind of text ends in one setter. The enter button dismisses the
 * dialog and then calls the StandardOnActionListener, if one is set.
 */
package net.fennora.sytaren.common.base.mirror;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.BaseDialog;
import net.fennora.sytaren.common.inter.StandardOnActionListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.OutlineProvider;

public class MirrorShapeDialog extends EcMirrorDialog implements BaseDialog {

    private View topView;
    private View rootView;
    private TextView contentText;
    private TextView enterButton;
    private TextView titleText;
    private ImageView shapeImage;
    private StandardOnActionListener actionListener;
    private int statusBarHeight;

    public MirrorShapeDialog(DialogContainer container) {
        super(container);
    }

    /**
     * Supplies empty bodies for the center-enter, cancel and enter callbacks, so a subclass
     * overrides only the clicks it handles.
     */
    public static abstract class OnActionListener extends StandardOnActionListener {

        @Override
        public void onCenterEnterClick() {

        }

        @Override
        public void onCancelClick() {

        }

        @Override
        public void onEnterClick() {

        }
    }

    @Override
    public void onCreate() {
        // initView must follow this call, because it looks up views in this layout.
        setContentView(R.layout.dialog_mirror_shape, 5);
        initView();

    }

    public void initView() {
        rootView = findViewById(R.id.root_dialog_view);
        // A resource id of zero or less means there is no layer status bar, so statusBarHeight
        // stays 0 and the dialog gets no top offset.
        int statusBarHeightRes = SplitScreenStatusBarManager.get().getLayerStatusBarHeightResId();
        if (statusBarHeightRes > 0) statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightRes);
        shapeImage = findViewById(R.id.shape_id);
        // The cast needs the root's parent to supply margin-capable layout params. setMargins
        // replaces all four margins, leaving only the top one non-zero.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)rootView.getLayoutParams();
        params.setMargins(0, statusBarHeight, 0, 0);
        rootView.setLayoutParams(params);
        topView = findViewById(R.id.v_top);
        titleText = findViewById(R.id.tv_title);
        contentText = findViewById(R.id.tv_content);
        enterButton = findViewById(R.id.enter_button);
        enterButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onEnterClick();
                }
            }
        });

        // The top panel's outline is clipped to a rounded rectangle using the r_2 radius.
        OutlineProvider.clipRoundRect(topView, R.dimen.r_2);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        topView.setBackgroundColor(theme.color(R.color.c_popup_bg));
        titleText.setTextColor(theme.color(R.color.c_t1));
        contentText.setTextColor(theme.color(R.color.c_t1));
        enterButton.setBackground(theme.drawable(getContext(), R.drawable.theme_button_navi_protocol_sure));
        enterButton.setTextColor(theme.color(R.color.c_t3));
        shapeImage.setBackground(theme.drawable(getContext(), R.drawable.shape_reverse_triangle));
    }

    @Override
    public void setActionListener(StandardOnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void setCancelText(int id) {
        setCancelText(getResources().getString(id));
    }

    @Override
    public void setCancelText(String cancelText) {

    }

    @Override
    public void setCenterEnterText(int id) {
        setCenterEnterText(getResources().getString(id));
    }

    public void setCenterEnterText(String centerEnterText) {

    }

    @Override
    public void setContent(String content) {
        // A plain content string is centered by default.
        setContent(content, Gravity.CENTER);
    }

    public void setContent(String content, int gravity) {
        setContent(content, gravity, true);
    }

    @Override
    public void setContent(int content) {
        setContent(getResources().getString(content));
    }

    public void setContent(int content,int gravity) {
        setContent(getResources().getString(content),gravity);
    }

    /**
     * Every content overload ends here. Gravity is set first, and the text then lays out with it.
     */
    public void setContent(String content, int gravity, boolean isAnim) {
        contentText.setGravity(gravity);
        contentText.setText(content);
    }

    @Override
    public void setEnterText(int id) {
        setEnterText(getResources().getString(id));
    }

    @Override
    public void setEnterText(String enterText) {
        enterButton.setText(enterText);
    }

    @Override
    public void setTitle(int title) {
        setTitle(getResources().getString(title));
    }

    @Override
    public void setTitle(String title) {
        if (title == null || title.length() <= 0) {
            titleText.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentText.getLayoutParams();
            layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        } else {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) contentText.getLayoutParams();
            layoutParams.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            layoutParams.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        }
    }

}
