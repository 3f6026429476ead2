/*
 * Shows a standard bottom prompt in a mirror DialogContainer, with a title, a message, and either
 * a cancel/confirm pair or one centered confirm button. onCreate inflates the layout at the bottom
 * of the container and binds the views, and setters then fill in the texts. Calling
 * setCenterEnterText switches from the two-button row to the single button. Every button dismisses
 * first and then calls the matching method of the StandardOnActionListener, if one is set. Showing
 * slides the content up from the container's bottom edge over 200 ms, and dismissing clears the
 * shade immediately.
 */
package net.fennora.sytaren.common.dialog;

import android.animation.FloatEvaluator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.EcMirrorDialog;
import net.fennora.sytaren.common.inter.StandardOnActionListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;

public class PhoneStandardDialog extends EcMirrorDialog {

    /**
     * These fields are protected so subclasses can reach the bound views; they stay null until
     * initView runs from onCreate.
     */
    protected View mRoot;

    protected TextView vTitle;
    protected TextView vContent;

    protected TextView vCancel;
    protected TextView vEnter;
    protected TextView vCenterEnter;
    protected LinearLayout vTwoButtonParent;
    protected View vActionLine;

    /**
     * Any StandardOnActionListener can be set here; the nested OnActionListener is one variant
     * with empty click methods.
     */
    private StandardOnActionListener actionListener;

    public void setActionListener(StandardOnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * Gives empty bodies to the cancel, enter and center-enter callbacks, so a subclass need not
     * override any of the three.
     */
    public static abstract class OnActionListener extends StandardOnActionListener {

        @Override
        public void onCancelClick() {
        }

        @Override
        public void onEnterClick() {
        }

        @Override
        public void onCenterEnterClick() {
        }
    }

    public PhoneStandardDialog(DialogContainer container) {
        super(container);
    }

    public void initView() {
        mRoot = findViewById(R.id.ll_root);

        vTitle = findViewById(R.id.tv_title);
        vContent = findViewById(R.id.tv_content);

        // This row holds the cancel and confirm pair; setCenterEnterText hides it in favor of the
        // single button.
        vTwoButtonParent = findViewById(R.id.ll_two_button_layout);
        vCancel = findViewById(R.id.tv_cancel);
        vEnter = findViewById(R.id.tv_enter);
        vCenterEnter = findViewById(R.id.tv_center_enter);
        vActionLine = findViewById(R.id.line_action);

        vCancel.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // On all three buttons, dismissal happens before the callback, so the listener
                // runs while the dialog is already closing.
                dismiss();
                if (actionListener != null) {
                    actionListener.onCancelClick();
                }
            }
        });

        vEnter.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onEnterClick();
                }
            }
        });

        vCenterEnter.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
                if (actionListener != null) {
                    actionListener.onCenterEnterClick();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        frameLayoutParams.gravity = Gravity.BOTTOM;
        // initView must follow setContentView because it looks its views up in the inflated
        // layout.
        setContentView(R.layout.dialog_standard, frameLayoutParams);
        initView();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);

        // mRoot is used without a null check, so this relies on onCreate having bound it; the
        // other views are guarded.
        mRoot.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        if (vTitle != null) {
            vTitle.setTextColor(theme.color(R.color.C_Pop_Text_Title));
        }
        if (vContent != null) {
            vContent.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        }
        if (vCancel != null) {
            vCancel.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_cancel_bg));
            vCancel.setTextColor(theme.color(R.color.C_Pop_Text_Main));
        }
        if (vCenterEnter != null) {
            vCenterEnter.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_center_bg));
            vCenterEnter.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
        }
        if (vEnter != null) {
            vEnter.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_ensure_bg));
            vEnter.setTextColor(theme.color(R.color.c_t_popup));
        }
        if (vActionLine != null) {
            vActionLine.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        }
    }

    @Override
    public void runDismissAnimator(Runnable end) {
        vShade.setBackgroundColor(Color.TRANSPARENT);
        end.run();
    }

    @Override
    public void runShowAnimator() {
        // Uses the shade color from the mirror base, then slides the content from translationY
        // equal to the container height down to 0. A 500 px container starts the content 500 px
        // lower.
        vShade.setBackgroundColor(getShadeColor());

        Rect rect = getContainerSize();
        // An empty container rectangle leaves no distance to animate, so only the shade color
        // changes.
        if (rect.isEmpty()) {
            return;
        }
        ValueAnimator valueAnimator = ValueAnimator.ofObject(new FloatEvaluator(), rect.height(), 0);
        valueAnimator.setDuration(200);
        valueAnimator.addUpdateListener(valueAnimator1 -> {
            float value = (float) valueAnimator1.getAnimatedValue();
            contentView().setTranslationY(value);
        });
        valueAnimator.start();
    }

    /**
     * 设置取消事件的文字内容
     *
     * @param rid 在资源文件中字符串的id
     */
    public void setCancelText(int rid) {
        // Resolves the string resource, then delegates to the String overload.
        setCancelText(getResources().getString(rid));
    }

    /**
     * 设置取消事件的文字内容
     *
     * @param text 文字内容
     */
    public void setCancelText(String text) {
        // Unlike the other text setters, this has no null check, so onCreate must have bound
        // vCancel first.
        vCancel.setText(text);
    }

    /**
     * 设置中间事件的文字内容
     *
     * @param rid 在资源文件中字符串的id
     */
    public void setCenterEnterText(int rid) {
        setCenterEnterText(getResources().getString(rid));
    }

    /**
     * 设置中间事件的文字内容
     *
     * @param text 文字内容
     */
    public void setCenterEnterText(String text) {
        // Hides the cancel/confirm row and shows the single centered button. Nothing in this class
        // shows the row again, so the switch is one-way for this instance.
        if (vTwoButtonParent != null) {
            vTwoButtonParent.setVisibility(View.GONE);
        }
        if (vCenterEnter != null) {
            vCenterEnter.setVisibility(View.VISIBLE);
            vCenterEnter.setText(text);
        }
    }

    /**
     * 设置提示内容的文字内容
     *
     * @param rid 在资源文件中字符串的id
     */
    public void setContent(int rid) {
        setContent(getResources().getString(rid));
    }

    /**
     * 设置提示内容的文字内容
     *
     * @param text 文字内容
     */
    public void setContent(String text) {
        if (vContent != null) {
            vContent.setText(text);
        }
    }

    /**
     * 设置确认事件的文字内容
     *
     * @param rid 在资源文件中字符串的id
     */
    public void setEnterText(int rid) {
        setEnterText(getResources().getString(rid));
    }

    /**
     * 设置确认事件的文字内容
     *
     * @param text 文字内容
     */
    public void setEnterText(String text) {
        if (vEnter != null) {
            vEnter.setText(text);
        }
    }

    /**
     * 设置提示的文字内容
     *
     * @param rid 在资源文件中字符串的id
     */
    public void setTitle(int rid) {
        setTitle(getResources().getString(rid));
    }

    /**
     * 设置提示的文字内容
     *
     * @param text 文字内容
     */
    public void setTitle(String text) {
        if (vTitle != null) {
            vTitle.setText(text);
        }
    }
}
