/*
 * Shows a ten-digit keypad with a delete key, reports key presses to an OnActionListener, and
 * offers static helpers that apply those presses to an EditText. The constructor inflates the key
 * layout into this group, reads the gap size and wires the click handlers, so the key fields are
 * set before any measure or layout pass. onMeasure splits the padded area into a grid of three
 * columns and four rows and measures each key to an exact cell size. onLayout then places the keys
 * from those measured sizes, so it relies on onMeasure having run first. A host can call
 * hideEditTextKeyboard on its field and forward each listener callback to onNumberClick,
 * onDeleteClick or onDeleteLongClick.
 */
package net.fennora.sytaren.view;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Method;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

public class NumberKeyboardView extends ViewGroup {

    private static final String TAG = "NumberKeyboardView";

    private TextView tvNumber1;

    private TextView tvNumber2;

    private TextView tvNumber3;

    private TextView tvNumber4;

    private TextView tvNumber5;

    private TextView tvNumber6;

    private TextView tvNumber7;

    private TextView tvNumber8;

    private TextView tvNumber9;

    private TextView tvNumber0;

    private View ivDelete;

    // === listener

    private OnActionListener actionListener;

    // === other

    private int childrenSpace;

    /**
     * Receives key presses from this keypad; each handler calls it only while a listener is set.
     */
    public interface OnActionListener {

        /**
         * Gets the trimmed label text of the pressed digit key, so the value follows whatever text
         * the layout gives that key.
         */
        void onNumberClick(String number);

        void onDeleteClick();

        /**
         * Called on a long press of the delete key; the plain delete click does not follow it,
         * because the long-click handler consumes the event.
         */
        void onDeleteLongClick();

    }

    public NumberKeyboardView(Context context) {
        this(context, null);
    }

    public NumberKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public NumberKeyboardView(Context context, AttributeSet attrs, int defStyleAttr ) {
        super(context, attrs,defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.layout_number_keyboard, this);
        // Gap in pixels between neighbouring keys, used both across and down; it must be read
        // here, before the first onMeasure subtracts it from the available size.
        childrenSpace = (int) getResources().getDimension(R.dimen.x24);
        initViews();
    }

    private void initViews() {
        tvNumber1 = findViewById(R.id.tv_number1);
        tvNumber2 = findViewById(R.id.tv_number2);
        tvNumber3 = findViewById(R.id.tv_number3);
        tvNumber4 = findViewById(R.id.tv_number4);
        tvNumber5 = findViewById(R.id.tv_number5);
        tvNumber6 = findViewById(R.id.tv_number6);
        tvNumber7 = findViewById(R.id.tv_number7);
        tvNumber8 = findViewById(R.id.tv_number8);
        tvNumber9 = findViewById(R.id.tv_number9);
        tvNumber0 = findViewById(R.id.tv_number0);
        ivDelete = findViewById(R.id.iv_delete);

        // number

        OnSingleClickListener numberClickListener = new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                // Only TextView keys carry a digit label, so clicks from any other view are
                // ignored.
                if (v instanceof TextView) {
                    String number = ((TextView)v).getText().toString().trim();
                    if (actionListener != null) actionListener.onNumberClick(number);
                }
            }
        };
        tvNumber1.setOnClickListener(numberClickListener);
        tvNumber2.setOnClickListener(numberClickListener);
        tvNumber3.setOnClickListener(numberClickListener);
        tvNumber4.setOnClickListener(numberClickListener);
        tvNumber5.setOnClickListener(numberClickListener);
        tvNumber6.setOnClickListener(numberClickListener);
        tvNumber7.setOnClickListener(numberClickListener);
        tvNumber8.setOnClickListener(numberClickListener);
        tvNumber9.setOnClickListener(numberClickListener);
        tvNumber0.setOnClickListener(numberClickListener);

        // delete

        OnSingleClickListener deleteOnClickListener = new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) actionListener.onDeleteClick();
            }
        };
        View.OnLongClickListener deleteOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionListener != null ) actionListener.onDeleteLongClick();
                // Returning true consumes the long press, so Android does not also deliver a click
                // and onDeleteClick is not called after onDeleteLongClick.
                return true;
            }
        };
        ivDelete.setOnClickListener(deleteOnClickListener);
        ivDelete.setOnLongClickListener(deleteOnLongClickListener);
    }

    /**
     * Stops the soft keyboard from appearing when the field gains focus, so the keypad can be the
     * input. API 16 and later use setShowSoftInputOnFocus, and API 14 and 15 use
     * setSoftInputShownOnFocus. Anything older falls back to TYPE_NULL input, which makes the
     * field take no typed input.
     */
    public static void hideEditTextKeyboard(EditText editText) {
        int currentApiVersion = Build.VERSION.SDK_INT;
        String methodName = null;

        if (currentApiVersion >= 16) {
            methodName = "setShowSoftInputOnFocus";
        } else if (currentApiVersion >= 14) {
            // 4.0
            methodName = "setSoftInputShownOnFocus";
        }

        if (methodName == null) {
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            Context context = editText.getContext();
            // The window mode and the reflective call are only applied when the field's context is
            // an Activity with a window; otherwise nothing changes and the keyboard can still show
            // on focus.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                Window window = activity.getWindow();
                if (window != null) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    try {
                        Class<EditText> cls = EditText.class;
                        Method setSoftInputShownOnFocus;
                        // The setter is looked up by name at run time so either API level's method
                        // can be reached. Any lookup or invoke failure is caught below and passed
                        // to L.e, and the window mode set above stays in place.
                        setSoftInputShownOnFocus = cls.getMethod(methodName, boolean.class);
                        setSoftInputShownOnFocus.setAccessible(true);
                        setSoftInputShownOnFocus.invoke(editText, false);
                    } catch (Exception e) {
                        L.e(TAG, e);
                    }
                }
            }
        }
    }

    /**
     * Removes the character just before the cursor and moves the cursor back by one. For text 123
     * with the cursor at 2, beginStr is 1 and endStr is 3, so the field becomes 13 with the cursor
     * at 1. Empty text, or a cursor at 0, leaves the field unchanged.
     */
    public static void onDeleteClick(EditText editText) {
        String inputNum = editText.getText().toString().trim();
        int inputNumLen = inputNum.length();
        if (inputNumLen >= 1) {
            int selectionPosition = editText.getSelectionEnd();
            if (selectionPosition >= 1) {
                String beginStr = inputNum.substring(0, selectionPosition - 1);
                String endStr = inputNum.substring(selectionPosition, inputNumLen);
                L.p(TAG, "beginStr:" + beginStr + " endStr:" + endStr);
                String newStr = String.format("%s%s", beginStr, endStr);
                editText.setText(newStr);
                editText.setSelection(selectionPosition - 1);
            }
        }
    }

    /**
     * Clears the whole field; a null field is ignored.
     */
    public static void onDeleteLongClick(EditText editText) {
        if (editText != null) {
            editText.setText("");
        }
    }

    /**
     * Inserts the digit at the cursor, unless the trimmed text already holds maxLength characters,
     * then puts the cursor after it. With text 12, the cursor at 1 and number 5, the field becomes
     * 152 with the cursor at 2; with maxLength 2 the same press is ignored.
     */
    public static void onNumberClick(EditText editText, int maxLength, String number) {
        String inputNum = editText.getText().toString().trim();
        int inputNumLen = inputNum.length();
        if (inputNumLen < maxLength) {
            int selectionPosition = editText.getSelectionEnd();
            String beginStr = inputNum.substring(0, selectionPosition);
            String endStr = inputNum.substring(selectionPosition, inputNumLen);
            L.p(TAG, "beginStr:" + beginStr + " endStr:" + endStr);
            String newStr = String.format("%s%s%s", beginStr, number, endStr);
            editText.setText(newStr);
            editText.setSelection(selectionPosition + 1);
        }
    }

    /**
     * Places the keys in rows 1 2 3, 4 5 6, 7 8 9, and 0 with delete, starting at the top-left
     * padding and ignoring the passed bounds. Every digit cell takes the measured size of key 1,
     * so all digit keys must have been measured alike. Each cell starts one gap after the previous
     * key's right edge, and each row starts one gap below the previous row's bottom.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = tvNumber1.getMeasuredWidth();
        int height = tvNumber1.getMeasuredHeight();
        int right = left + width;
        int bottom = top + height;

        L.e(TAG, "left:"+left+" top:"+top+" right:"+right+" bottom:"+bottom);

        int childLeft;
        int childTop;
        int childRight;
        int childBottom;

        //let tv 1 2 3,4 5 6,7 8 9,0 del layout

        tvNumber1.layout(left, top, right, bottom);

        childLeft = tvNumber1.getRight() + childrenSpace;
        childTop = top;
        childRight = childLeft + width;
        childBottom = bottom;
        tvNumber2.layout(childLeft, childTop, childRight, childBottom);

        childLeft = tvNumber2.getRight() + childrenSpace;
        childTop = top;
        childRight = childLeft + width;
        childBottom = bottom;
        tvNumber3.layout(childLeft, childTop, childRight, childBottom);

        // Next row restarts at the left padding, one gap below the row above.
        top = bottom + childrenSpace;
        right = left + width;
        bottom = top + height;
        tvNumber4.layout(left, top, right, bottom);

        childLeft = tvNumber4.getRight() + childrenSpace;
        childTop = top;
        childRight = childLeft + width;
        childBottom = bottom;
        tvNumber5.layout(childLeft, childTop, childRight, childBottom);

        childLeft = tvNumber5.getRight() + childrenSpace;
        childTop = top;
        childRight = childLeft + width;
        childBottom = bottom;
        tvNumber6.layout(childLeft, childTop, childRight, childBottom);

        top = bottom + childrenSpace;
        right = left + width;
        bottom = top + height;
        tvNumber7.layout(left, top, right, bottom);

        childLeft = tvNumber7.getRight() + childrenSpace;
        childTop = top;
        childRight = childLeft + width;
        childBottom = bottom;
        tvNumber8.layout(childLeft, childTop, childRight, childBottom);

        childLeft = tvNumber8.getRight() + childrenSpace;
        childTop = top;
        childRight = childLeft + width;
        childBottom = bottom;
        tvNumber9.layout(childLeft, childTop, childRight, childBottom);

        top = bottom + childrenSpace;
        right = left + width;
        bottom = top + height;
        tvNumber0.layout(left, top, right, bottom);

        childLeft = tvNumber0.getRight() + childrenSpace;
        childTop = top;
        // Delete takes its own measured width, which onMeasure set to two columns plus one gap, so
        // it lines up with key 9's right edge up to rounding.
        childRight = childLeft + ivDelete.getMeasuredWidth();
        childBottom = bottom;
        ivDelete.layout(childLeft, childTop, childRight, childBottom);
    }

    /**
     * Splits the padded size into three columns and four rows, with one gap between neighbours. If
     * the padded width were 300 px and the gap 24 px, a column is (300 - 48) / 3 = 84 px and the
     * delete key is 84 * 2 + 24 = 192 px. A padded height of 400 px gives rows of (400 - 72) / 4 =
     * 82 px. The spec sizes are used whatever the spec mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        float maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        L.e(TAG, "onMeasure() -> width:"+maxWidth+" height:"+maxHeight+" childrenSpace:"+childrenSpace);

        float availableWidth = maxWidth - getPaddingLeft() - getPaddingRight();
        float availableHeight = maxHeight - getPaddingTop() - getPaddingBottom();

        // === column width ===

        float columWidth =  (availableWidth - (childrenSpace * 2))/3;
        // the delete key spans two columns
        float columWidth2 = columWidth * 2 + childrenSpace;

        // === row height ===

        float rowHeight =  (availableHeight - (childrenSpace * 3))/4;

        // === measure ===

        int widthMS =  MeasureSpec.makeMeasureSpec( (int)columWidth,MeasureSpec.EXACTLY);
        int widthMS2 = MeasureSpec.makeMeasureSpec( (int)columWidth2,MeasureSpec.EXACTLY);

        int heightMS = MeasureSpec.makeMeasureSpec( (int)rowHeight, MeasureSpec.EXACTLY);

        tvNumber1.measure(widthMS,heightMS);
        tvNumber2.measure(widthMS,heightMS);
        tvNumber3.measure(widthMS,heightMS);
        tvNumber4.measure(widthMS,heightMS);
        tvNumber5.measure(widthMS,heightMS);
        tvNumber6.measure(widthMS,heightMS);
        tvNumber7.measure(widthMS,heightMS);
        tvNumber8.measure(widthMS,heightMS);
        tvNumber9.measure(widthMS,heightMS);
        tvNumber0.measure(widthMS,heightMS);

        ivDelete.measure(widthMS2,heightMS);

        // Sets this view's own measured size from the incoming specs; the children were measured
        // above with exact sizes, and onLayout reads those sizes.
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
    }

    /**
     * Gives every key, delete included, a background from the theme's version of the same keyboard
     * drawable. Nothing in this class calls it, so the host must pass each theme change in.
     */
    public void onThemeChange(Theme theme) {
        tvNumber0.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_keyboard_stroke_item));
        tvNumber1.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_keyboard_stroke_item));
        tvNumber2.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_keyboard_stroke_item));
        tvNumber3.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_keyboard_stroke_item));
        tvNumber4.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_keyboard_stroke_item));
        tvNumber5.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_keyboard_stroke_item));
        tvNumber6.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_keyboard_stroke_item));
        tvNumber7.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_keyboard_stroke_item));
        tvNumber8.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_keyboard_stroke_item));
        tvNumber9.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_keyboard_stroke_item));
        ivDelete.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_keyboard_stroke_item));
    }

    /**
     * Only one listener is held; passing null silences every key, because each handler checks for
     * null.
     */
    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }
}
