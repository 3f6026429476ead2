/*
 * A phone-style title bar for mirror layers that shows either a title text or a number-entry field
 * with a backspace button. The constructor inflates the layout, finds the child views, stops the
 * soft keyboard from opening for the input field, and wires clicks to listeners that are set later
 * through the setters. Delete clicks that arrive before a listener is set do nothing, while back
 * falls back to the layer manager. onThemeChanged recolours every child, and showDefault and
 * showInput switch between title mode and input mode depending on whether the field holds text.
 */
package net.fennora.sytaren.common.base.mirror;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.GeneralUtil;

public class LayerPhoneTitleView extends LayerTitleView {

    private final ImageView backView;
    private final TextView  titleView;
    private final EditText inputView;
    private final ImageView deleteView;
    private final View dividerView;

    /**
     * Null until a setter is called. The click handlers read these fields at click time, so a
     * listener set after construction takes effect on the next click.
     */
    private OnTitleBackClickListener backClickListener;
    private OnTitleActionClickListener deleteClickListener;
    private OnTitleActionClickListener deleteLongClickListener;

    public LayerPhoneTitleView(Context context) {
        this(context, null);
    }

    public LayerPhoneTitleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LayerPhoneTitleView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.layer_phone_title_view, this);

        backView = findViewById(R.id.iv_back);
        titleView = findViewById(R.id.tv_title);
        inputView = findViewById(R.id.et_input);
        deleteView = findViewById(R.id.iv_delete);
        dividerView = findViewById(R.id.v_divider);

        // Runs during construction, so the field already suppresses the keyboard the first time it
        // gains focus.
        suppressSoftInput(inputView);

        backView.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                // With no back listener set, the default is to call the layer manager's
                // pressMirrorBack.
                if (backClickListener == null) {
                    LayerManager.get().pressMirrorBack();
                } else {
                    backClickListener.onBackClick();
                }
            }
        });

        deleteView.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (deleteClickListener != null) {
                    deleteClickListener.onActionClick(deleteView);
                }
            }
        });
        deleteView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (deleteLongClickListener != null) {
                    deleteLongClickListener.onActionClick(deleteView);
                }
                // Returning true consumes the long press, so the ordinary delete click does not
                // also fire when the finger lifts. This holds even when no long-click listener is
                // set.
                return true;
            }
        });
    }

    private void suppressSoftInput(EditText editText) {
        // On API 10 and below, TYPE_NULL turns off the soft keyboard for the field outright.
        if (Build.VERSION.SDK_INT<=Build.VERSION_CODES.GINGERBREAD_MR1) {
            editText.setInputType(InputType.TYPE_NULL);
        } else  {
            try {
                // Hides the keyboard for the window of whichever activity is on top at
                // construction time, then calls setShowSoftInputOnFocus(false) by reflection. Any
                // exception, including one from a null top activity or a missing method, is
                // printed and the remaining steps are skipped, so the field keeps its default
                // keyboard behaviour.
                Activity topActivity =  ActivityStackManager.getInstance().getTopActivity();
                Window window = topActivity.getWindow();
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                Method setShowSoftInputOnFocus = EditText.class.getMethod("setShowSoftInputOnFocus", boolean.class);
                setShowSoftInputOnFocus.setAccessible(true);
                setShowSoftInputOnFocus.invoke(editText, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public EditText getEditText() {
        return inputView;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        backView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        titleView.setTextColor(theme.color(R.color.c_t12));
        inputView.setTextColor(theme.color(R.color.c_t1));
        deleteView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_tel_title_ic_backspace));
        dividerView.setBackgroundColor(theme.color(R.color.c_0));
        // The cursor drawable is reapplied for each theme so the caret matches the new colours.
        GeneralUtil.setEditTextCursorDrawable(inputView,theme.drawable(getContext(),R.drawable.theme_edittext_cursor));
    }

    /**
     * Goes through the same click listener as a tap, so a registered back listener or the
     * layer-manager default handles it.
     */
    public void performBack() {
        backView.performClick();
    }

    public void setOnDeleteClickListener(OnTitleActionClickListener listener) {
        deleteClickListener = listener;
    }

    public void setOnDeleteLongClickListener(OnTitleActionClickListener listener) {
        deleteLongClickListener = listener;
    }

    public void setOnTitleBackClickListener(OnTitleBackClickListener listener) {
        backClickListener = listener;
    }

    public void setTitle(int stringResId) {
        setTitle(getResources().getString(stringResId));
    }

    public void setTitle(String titleString) {
        // Null or empty titles are ignored, and the previous text stays.
        if (titleString != null && titleString.length() > 0) {
            titleView.setText(titleString);
        }
    }

    public void showDefault() {
        inputView.setVisibility(GONE);
        deleteView.setVisibility(GONE);
        titleView.setVisibility(VISIBLE);
    }

    /**
     * Input mode is shown only when the field already holds text. With an empty field this falls
     * back to showDefault, so after the first character is entered a later showInput call is
     * needed to reveal the field.
     */
    public void showInput() {
        if (inputView.getText().length() > 0) {
            titleView.setVisibility(GONE);
            inputView.setVisibility(VISIBLE);
            deleteView.setVisibility(VISIBLE);
        } else {
            showDefault();
        }
    }

    public void startTitleMarquee() {
        // Selecting the TextView is what lets a marquee ellipsize setting scroll the title text.
        titleView.setSelected(true);
    }
}
