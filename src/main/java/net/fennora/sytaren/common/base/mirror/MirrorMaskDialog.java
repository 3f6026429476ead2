/*
 * Shows a dialog made of an optional title, an image and a single enter button, filling in the
 * BaseDialog setters. onCreate inflates the layout and binds the views. Tapping the button
 * requests dismissal and then calls onEnterClick on the StandardOnActionListener. Only the title
 * and enter-text setters change anything; the cancel, centre and content setters accept their
 * arguments and do nothing. setTitle also moves the image by changing its margins, depending on
 * whether a title is shown.
 */
package net.fennora.sytaren.common.base.mirror;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.BaseDialog;
import net.fennora.sytaren.common.inter.StandardOnActionListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;

public class MirrorMaskDialog extends EcMirrorDialog implements BaseDialog {
    private ImageView contentImage;
    private TextView titleView;
    private TextView enterButton;
    private View topView;
    private StandardOnActionListener actionListener;

    public MirrorMaskDialog(@NonNull DialogContainer container) {
        super(container);
    }

    @Override
    protected int getDialogHeight() {
        return -1;
    }

    @Override
    public Resources getResources() {
        return super.getResources();
    }

    public void initView() {
        findViewById(R.id.root_dialog_view);
        topView = findViewById(R.id.v_top);
        titleView = findViewById(R.id.tv_title);
        contentImage = findViewById(R.id.im_content);
        enterButton = findViewById(R.id.enter_button);
        // Dismissal is requested before the listener runs, and with no listener set the button
        // just closes the dialog.
        enterButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
                if(actionListener != null) {
                    actionListener.onEnterClick();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        setContentView(R.layout.dialog_mirror_mask);
        initView();
    }

    /**
     * Uses topView, titleView and enterButton, so onCreate must have run first.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        topView.setBackgroundColor(theme.color(R.color.c_popup_bg));
        titleView.setTextColor(theme.color(R.color.c_t1));
        enterButton.setBackground(theme.drawable(getContext(), R.drawable.theme_safe_driver_sure_button));
        enterButton.setTextColor(theme.color(R.color.c_t3));
    }

    @Override
    public void setActionListener(StandardOnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public void setCancelText(@StringRes int resId) {
        setCancelText(getResources().getString(resId));
    }
    @Override
    public void setCancelText(String cancel) {}

    @Override
    public void setCenterEnterText(@StringRes int resId){
        setCenterEnterText(getResources().getString(resId));
    }
    public void setCenterEnterText(String centerEnter){}

    @Override
    public void setContent(@StringRes int resId) {
        setContent(getResources().getString(resId));
    }
    @Override
    public void setContent(String content) {}

    @Override
    public void setEnterText(@StringRes int resId) {
        setEnterText(getResources().getString(resId));
    }
    @Override
    public void setEnterText(String enter) {
        enterButton.setText(enter);
    }

    @Override
    public void setTitle(@StringRes int resId) {
        setTitle(getResources().getString(resId));
    }
    @Override
    public void setTitle(String title) {
        // Null and empty titles both count as no title.
        if (title != null && title.length() > 0) {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
            // The margins are changed on the image's existing params object. For example, at a
            // display density of 2.0 a shown title gives a top margin of 0 and a bottom margin of
            // 10 dp = 20 px. With no title, both margins become 20 dp = 40 px. The int cast drops
            // any fraction.
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) contentImage.getLayoutParams();
            params.topMargin = 0;
            params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        } else {
            titleView.setVisibility(View.GONE);
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) contentImage.getLayoutParams();
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            params.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
        }
    }


    /**
     * Gives empty defaults for all three callbacks, so a subclass overrides only the ones it
     * needs.
     */
    public static abstract class OnActionListener extends StandardOnActionListener{
        @Override
        public void onEnterClick() { }
        @Override
        public void onCenterEnterClick(){ }
        @Override
        public void onCancelClick() { }

    }
}
