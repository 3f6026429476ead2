/*
 * RecyclerView that reports the screen Y of each press to its touch listener, but only when that
 * listener also implements OnDownListener. The report happens at dispatch time, so it arrives even
 * when a child or a scroll consumes the press.
 */
package net.fennora.sytaren.speech.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A list that tells its touch listener where a press started, before the list takes the events.
 */
public class MoveRecycleView extends RecyclerView {
    private OnDownListener downListener;

    public interface OnDownListener extends View.OnTouchListener {
        void onDownClick(float downY);
    }

    public MoveRecycleView(Context context) {
        super(context);
    }

    public MoveRecycleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        // Any other listener, or null, clears the stored one, so replacing the listener stops the
        // down reports.
        downListener = listener instanceof OnDownListener ? (OnDownListener) listener : null;
        super.setOnTouchListener(listener);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getRawY is the screen coordinate, not one relative to this view. The normal touch
        // dispatch still runs afterwards.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && downListener != null) {
            downListener.onDownClick(ev.getRawY());
        }
        return super.dispatchTouchEvent(ev);
    }
}
