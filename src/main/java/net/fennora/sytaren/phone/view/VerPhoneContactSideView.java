/*
 * Draws a vertical bar of 28 labels in equal bands and turns touches into a label. Each new band
 * touched updates the chosen index, shows the label in the attached TextView, notifies the
 * listener and redraws. Lifting or cancelling the touch clears the choice and hides the TextView.
 * A separate highlight index, set from outside, is drawn in the same colour as the chosen one.
 */
package net.fennora.sytaren.phone.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * The letter bar beside the contact list: touching a letter jumps the list there and shows the
 * letter big in the given text view.
 */
public class VerPhoneContactSideView extends View {
    /**
     * Index 0 is the arrow, 1 to 26 are A to Z, and 27 is "#"; drawing and touch both index into
     * this array.
     */
    public static final String[] LETTERS = {"↑", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    private TextView textView;
    /**
     * Label under the finger, -1 when not touching; compared in dispatchTouchEvent so a label is
     * reported only once per entry.
     */
    private int chosen = -1;
    private int highLight = -1;
    /**
     * When false, onDraw draws nothing as well as the view being GONE.
     */
    private boolean show = true;

    public VerPhoneContactSideView(Context context) {
        this(context, null);
    }

    public VerPhoneContactSideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Paint text size is in pixels, so it does not scale with screen density.
        paint.setTextSize(24);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.listener = listener;
    }

    public void setShow(boolean show) {
        this.show = show;
        setVisibility(show ? VISIBLE : GONE);
    }

    /**
     * Marks the letter at index, -1 none.
     */
    public void setPartHighLight(int index) {
        highLight = index;
        invalidate();
    }

    public void onCancelChoose() {
        chosen = -1;
        if (textView != null) {
            textView.setVisibility(INVISIBLE);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!show) {
            return;
        }
        // The height is split into 28 bands, and each label's baseline sits a quarter band above
        // the band's bottom. Example: height 560 gives step 20, and "A" (i 1) is drawn at y 35.
        float step = getHeight() / (float) LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == chosen || i == highLight ? 0xFF2196F3 : 0xFF888888);
            canvas.drawText(LETTERS[i], getWidth() / 2f, step * (i + 1) - step / 4, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Maps the touch to a band. Example: y 100, height 560 gives 100/560*28 = 5, which is "E".
        // Casting truncates toward zero, so a point up to one band above the top still gives 0.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        // Checked before the index, so lifting anywhere, even off the bar, clears the choice.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            onCancelChoose();
            return true;
        }
        // Out-of-range bands (below the bottom, or far above the top) and repeats of the current
        // band are skipped, so dragging within one band notifies once.
        if (index >= 0 && index < LETTERS.length && index != chosen) {
            chosen = index;
            if (textView != null) {
                textView.setText(LETTERS[index]);
                textView.setVisibility(VISIBLE);
            }
            if (listener != null) {
                listener.onTouchingLetterChanged(LETTERS[index]);
            }
            invalidate();
        }
        // Always consumes the event, so the bar keeps receiving the rest of the gesture.
        return true;
    }
}
