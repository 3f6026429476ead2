/*
 * A custom ViewGroup that places ten digit keys in a three-column grid, with a double-width delete
 * key beside 0, and forwards taps to an OnActionListener. onMeasure sizes each key to one grid
 * cell from the space left after padding and the spacing attribute. onLayout then places the keys
 * row by row using those measured sizes. Static helpers edit an EditText at its cursor (insert a
 * digit, delete one character, clear it) and stop the system soft keyboard from showing for it.
 * The ActionListener overload of setActionListener wires these helpers to whichever EditText holds
 * focus in the window. onThemeChange restyles every key.
 */
package net.fennora.sytaren.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Method;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;

public class MirrorNumberKeyboardView extends ViewGroup {
    private TextView number1View;
    private TextView number2View;
    private TextView number3View;
    private TextView number4View;
    private TextView number5View;
    private TextView number6View;
    private TextView number7View;
    private TextView number8View;
    private TextView number9View;
    private TextView number0View;
    private ImageView deleteImage;

    /**
     * Gap in pixels between neighbouring keys, both across and down. It is read from the spacing
     * attribute and stays 0 when the view is built without attributes.
     */
    private int childSpacing;
    /**
     * Stays null until setActionListener is called. Every key handler checks for null, so taps
     * before then do nothing.
     */
    private OnActionListener actionListener;
    private static final String NUMBER_KEYBOARD_TAG = "NumberKeyboardView";

    public interface OnActionListener {
        void onNumberClick(String number);

        void onDeleteClick();

        void onDeleteLongClick();
    }

    /** Text-level form: the keys edit the focused field and report its text. */
    public interface ActionListener {
        void onTextChanged(CharSequence text);

        boolean onSubmit(String content, boolean isSpaceValid);
    }

    public MirrorNumberKeyboardView(Context context) {
        this(context, null);
    }

    public MirrorNumberKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout must be inflated before bindViews runs, because bindViews looks up the inflated
     * children by id and attaches listeners to them.
     */
    public MirrorNumberKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layer_number_keyboard, this);
        if (null != attrs) {
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MirrorNumberKeyboardView);
            int childSize = typedArray.getDimensionPixelSize(R.styleable.MirrorNumberKeyboardView_spacing, 0);
            childSpacing = childSize;
        }
        bindViews();
    }

    private void bindViews() {
        number1View = findViewById(R.id.tv_number1);
        number2View = findViewById(R.id.tv_number2);
        number3View = findViewById(R.id.tv_number3);
        number4View = findViewById(R.id.tv_number4);
        number5View = findViewById(R.id.tv_number5);
        number6View = findViewById(R.id.tv_number6);
        number7View = findViewById(R.id.tv_number7);
        number8View = findViewById(R.id.tv_number8);
        number9View = findViewById(R.id.tv_number9);
        number0View = findViewById(R.id.tv_number0);
        deleteImage = findViewById(R.id.iv_delete);
        // One listener instance is shared by all ten digit keys.
        OnSingleClickListener numberClick = new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (v instanceof TextView) {
                    // The digit that is reported is the key's own label, trimmed. Whatever text
                    // the layout gives a key is what reaches onNumberClick.
                    String text = ((TextView) v).getText().toString().trim();
                    if (null != actionListener) {
                        actionListener.onNumberClick(text);
                    }
                }
            }
        };
        number1View.setOnClickListener(numberClick);
        number2View.setOnClickListener(numberClick);
        number3View.setOnClickListener(numberClick);
        number4View.setOnClickListener(numberClick);
        number5View.setOnClickListener(numberClick);
        number6View.setOnClickListener(numberClick);
        number7View.setOnClickListener(numberClick);
        number8View.setOnClickListener(numberClick);
        number9View.setOnClickListener(numberClick);
        number0View.setOnClickListener(numberClick);
        OnSingleClickListener deleteClick = new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (null != actionListener) {
                    actionListener.onDeleteClick();
                }
            }
        };
        // Returning true consumes the long press, so releasing the key does not also deliver a
        // normal click and a single delete.
        OnLongClickListener deleteLongClick = new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (null != actionListener) {
                    actionListener.onDeleteLongClick();
                }
                return true;
            }
        };
        deleteImage.setOnClickListener(deleteClick);
        deleteImage.setOnLongClickListener(deleteLongClick);
    }

    /**
     * Keeps the soft keyboard from appearing for this field while the field can still take focus
     * and show a cursor.
     */
    public static void hideEditTextKeyboard(EditText editText) {
        String methodName = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            methodName = "setShowSoftInputOnFocus";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            methodName = "setSoftInputShownOnFocus";
        }

        // Below Ice Cream Sandwich neither method name is set, so the field falls back to
        // TYPE_NULL, which stops ordinary keyboard input.
        if (methodName == null) {
            editText.setInputType(InputType.TYPE_NULL);
        } else {
            Context context = editText.getContext();
            // The window lookup needs an Activity context. With any other context this branch
            // changes nothing.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                Window window = activity.getWindow();
                if (null != window) {
                    window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    try {
                        // The setter is found by name at runtime with a boolean parameter. Any
                        // failure to find or call it is logged and swallowed, and the window-level
                        // ALWAYS_HIDDEN mode set above stays in effect.
                        Method setShowSoftInputOnFocus = EditText.class.getMethod(methodName, boolean.class);
                        setShowSoftInputOnFocus.setAccessible(true);
                        setShowSoftInputOnFocus.invoke(editText, false);
                    } catch (Exception e) {
                        L.e(NUMBER_KEYBOARD_TAG, e);
                    }
                }
            }
        }
    }

    /**
     * Deletes the single character just before the cursor. For example, with "1234" and the cursor
     * at 2, beginStr is "1" and endStr is "34", so the field becomes "134" and the cursor moves to
     * 1.
     */
    public static void onDeleteClick(EditText editText) {
        String editStr = editText.getText().toString().trim();
        int editStrLength = editStr.length();
        if (editStrLength >= 1) {
            int selectEnd = editText.getSelectionEnd();
            // A cursor at position 0 has nothing before it to delete, so the text is left as it
            // is.
            if (selectEnd >= 1) {
                String beginStr = editStr.substring(0, selectEnd - 1);
                String endStr = editStr.substring(selectEnd, editStrLength);
                L.p(MirrorNumberKeyboardView.NUMBER_KEYBOARD_TAG, "beginStr:" + beginStr + " endStr:" + endStr);
                editText.setText(String.format("%s%s", beginStr, endStr));
                editText.setSelection(selectEnd - 1);
            }
        }
    }

    /**
     * Clears the whole field. A null field is ignored.
     */
    public static void onDeleteLongClick(EditText editText) {
        if (null != editText) {
            editText.setText("");
        }
    }

    /**
     * Inserts number at the cursor unless the trimmed text already has maxLength characters. For
     * example, with "1234", the cursor at 2 and number "9", the field becomes "12934" and the
     * cursor moves to 3, just after the new digit.
     */
    public static void onNumberClick(EditText editText, int maxLength, String number) {
        String editStr = editText.getText().toString().trim();
        int editStrLength = editStr.length();
        // 输入框输入内容大于等于 maxLength 位则不可再输入
        if (editStrLength < maxLength) {
            // 取光标结束位置
            int selectEnd = editText.getSelectionEnd();
            String beginStr = editStr.substring(0, selectEnd);
            String endStr = editStr.substring(selectEnd, editStrLength);
            L.p(MirrorNumberKeyboardView.NUMBER_KEYBOARD_TAG, "beginStr:" + beginStr + " endStr:" + endStr);
            editText.setText(String.format("%s%s%s", beginStr, number, endStr));
            editText.setSelection(selectEnd + 1);
        }
    }

    /**
     * Fills a 3-by-4 grid: 1 2 3, 4 5 6, 7 8 9, then 0 in the first column with delete across the
     * other two. Every digit cell uses key 1's measured width and height. onMeasure gives all ten
     * digits the same spec, so each cell is the same size.
     */
    @Override
    protected void onLayout(boolean isChanged, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = left + number1View.getMeasuredWidth();
        int bottom = top + number1View.getMeasuredHeight();
        L.e(NUMBER_KEYBOARD_TAG, "left:" + left + " top:" + top + " right:" + right + " bottom:" + bottom);
        number1View.layout(left, top, right, bottom);

        // Each column after the first starts one cell width plus childSpacing to the right of the
        // previous one.
        int twoRight = left + number1View.getMeasuredWidth() + childSpacing;
        number2View.layout(twoRight, top, twoRight + number1View.getMeasuredWidth(), bottom);

        int thirdRight = number2View.getRight() + childSpacing;
        number3View.layout(thirdRight, top, thirdRight + number1View.getMeasuredWidth(), bottom);

        // Each row is shifted down by one cell height plus childSpacing. The top and bottom edges
        // move by the same amount, so every row keeps the height of the first.
        int top4 = top + number1View.getMeasuredHeight() + childSpacing;
        int bottom4 = bottom + number1View.getMeasuredHeight() + childSpacing;
        number4View.layout(left, top4, right, bottom4);

        int twoRight4 = left + number1View.getMeasuredWidth() + childSpacing;
        number5View.layout(twoRight4, top4, twoRight4 + number1View.getMeasuredWidth(), bottom4);

        int thirdRight4 = number5View.getRight() + childSpacing;
        number6View.layout(thirdRight4, top4, thirdRight4 + number1View.getMeasuredWidth(), bottom4);

        int top7 = top4 + number1View.getMeasuredHeight() + childSpacing;
        int bottom7 = bottom4 + number1View.getMeasuredHeight() + childSpacing;
        number7View.layout(left, top7, right, bottom7);

        int twoRight7 = number7View.getRight() + childSpacing;
        number8View.layout(twoRight7, top7, twoRight7 + number1View.getMeasuredWidth(), bottom7);

        int thirdRight7 = number8View.getRight() + childSpacing;
        number9View.layout(thirdRight7, top7, thirdRight7 + number1View.getMeasuredWidth(), bottom7);

        int top0 = top7 + number1View.getMeasuredHeight() + childSpacing;
        int bottom0 = bottom7 + number1View.getMeasuredHeight() + childSpacing;
        number0View.layout(left, top0, right, bottom0);

        // Delete starts one gap after 0 and is as wide as its own measured width, which onMeasure
        // sets to two cells plus one gap. Its right edge therefore lines up with the third column.
        int deleteLeft = number0View.getRight() + childSpacing;
        int deleteRight = deleteLeft + deleteImage.getMeasuredWidth();
        deleteImage.layout(deleteLeft, top0, deleteRight, bottom0);
    }

    /**
     * Worked example with no padding, a spec of 330 by 430 px and spacing 15: each cell is (330 -
     * 30) / 3 = 100 px wide and (430 - 45) / 4 = 96.25 px high, cut to 96 by the int cast. Delete
     * gets 100 * 2 + 15 = 215 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float width = MeasureSpec.getSize(widthMeasureSpec);
        float height = MeasureSpec.getSize(heightMeasureSpec);
        L.e(NUMBER_KEYBOARD_TAG, "onMeasure() -> width:" + width + " height:" + height + " childrenSpace:" + childSpacing);
        width = width - getPaddingLeft() - getPaddingRight();
        height = height - getPaddingTop() - getPaddingBottom();
        float availableWidth = (width - childSpacing * 2) / 3;
        float availableHeight = (height - childSpacing * 3) / 4;
        int heightSpec = MeasureSpec.makeMeasureSpec((int) availableHeight, MeasureSpec.EXACTLY);
        int widthSpec = MeasureSpec.makeMeasureSpec((int) availableWidth, MeasureSpec.EXACTLY);
        // Two cells plus the gap between them, so delete covers exactly the second and third
        // columns of the last row.
        int deleteWidthSpec = MeasureSpec.makeMeasureSpec((int) (availableWidth * 2 + childSpacing), MeasureSpec.EXACTLY);
        number1View.measure(widthSpec, heightSpec);
        number2View.measure(widthSpec, heightSpec);
        number3View.measure(widthSpec, heightSpec);
        number4View.measure(widthSpec, heightSpec);
        number5View.measure(widthSpec, heightSpec);
        number6View.measure(widthSpec, heightSpec);
        number7View.measure(widthSpec, heightSpec);
        number8View.measure(widthSpec, heightSpec);
        number9View.measure(widthSpec, heightSpec);
        number0View.measure(widthSpec, heightSpec);
        deleteImage.measure(deleteWidthSpec, heightSpec);
        // The keyboard's own size is taken from the incoming specs by the default View
        // measurement. Only the children get the computed cell sizes.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Each key gets its own theme.drawable call for the background rather than sharing one
     * drawable object. Delete gets a background and an icon but no text color.
     */
    public void onThemeChange(Theme theme) {
        number1View.setTextColor(theme.color(R.color.c_t1));
        number1View.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_mirror_keyboard_stroke_item));
        number2View.setTextColor(theme.color(R.color.c_t1));
        number2View.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_mirror_keyboard_stroke_item));
        number3View.setTextColor(theme.color(R.color.c_t1));
        number3View.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_mirror_keyboard_stroke_item));
        number4View.setTextColor(theme.color(R.color.c_t1));
        number4View.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_mirror_keyboard_stroke_item));
        number5View.setTextColor(theme.color(R.color.c_t1));
        number5View.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_mirror_keyboard_stroke_item));
        number6View.setTextColor(theme.color(R.color.c_t1));
        number6View.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_mirror_keyboard_stroke_item));
        number7View.setTextColor(theme.color(R.color.c_t1));
        number7View.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_mirror_keyboard_stroke_item));
        number8View.setTextColor(theme.color(R.color.c_t1));
        number8View.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_mirror_keyboard_stroke_item));
        number9View.setTextColor(theme.color(R.color.c_t1));
        number9View.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_mirror_keyboard_stroke_item));
        number0View.setTextColor(theme.color(R.color.c_t1));
        number0View.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_mirror_keyboard_stroke_item));
        deleteImage.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_mirror_keyboard_stroke_item));
        deleteImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_personal_kayboard_backpack));
    }

    /**
     * Both overloads store into this same field, so a later call replaces any earlier listener,
     * whichever form was used.
     */
    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    /** The keys edit the focused EditText of this window, then report its text. */
    public void setActionListener(ActionListener listener) {
        // The wrapper edits the EditText that holds focus when the key is pressed, not a fixed
        // field. When nothing editable has focus, the press is dropped and the listener is not
        // called.
        setActionListener(new OnActionListener() {
            @Override
            public void onNumberClick(String number) {
                EditText editText = focusedEditText();
                if (editText != null) {
                    // Integer.MAX_VALUE means this path never blocks a digit because of length.
                    MirrorNumberKeyboardView.onNumberClick(editText, Integer.MAX_VALUE, number);
                    // The text is reported after the edit, so the listener sees the field's new
                    // contents.
                    listener.onTextChanged(editText.getText());
                }
            }

            @Override
            public void onDeleteClick() {
                EditText editText = focusedEditText();
                if (editText != null) {
                    MirrorNumberKeyboardView.onDeleteClick(editText);
                    listener.onTextChanged(editText.getText());
                }
            }

            @Override
            public void onDeleteLongClick() {
                EditText editText = focusedEditText();
                if (editText != null) {
                    MirrorNumberKeyboardView.onDeleteLongClick(editText);
                    listener.onTextChanged(editText.getText());
                }
            }
        });
    }

    /**
     * Searches from the root view, so a focused EditText anywhere in the same window counts, not
     * only one inside this keyboard. The result is null when nothing has focus or the focused view
     * is not an EditText.
     */
    private EditText focusedEditText() {
        View focused = getRootView().findFocus();
        return focused instanceof EditText ? (EditText) focused : null;
    }
}
