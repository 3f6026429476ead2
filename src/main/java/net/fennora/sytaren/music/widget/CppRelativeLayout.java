/*
 * Holds a list of registered edit-state views. On each touch-down it ends the edit state of any
 * view whose on-screen rectangle does not contain the touch, then dispatches the touch as usual,
 * so the tap still reaches its target.
 */
package net.fennora.sytaren.music.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A layout that ends the edit state of its lists when the user touches outside them.
 */
public class CppRelativeLayout extends RelativeLayout {
    /**
     * Kept free of nulls and duplicates by addEditRecoverView.
     */
    private final List<EditRecoverView> mEditViews = new ArrayList<>();
    private final Rect mRect = new Rect();

    /**
     * A view with an edit state (e.g. a list whose items can be deleted).
     */
    public interface EditRecoverView {
        void recoverNormal();

        boolean isEditState();

        /**
         * Filled in screen coordinates, since it is compared with the raw, screen-relative touch
         * point.
         */
        void getDisplayRect(Rect rect);
    }

    public CppRelativeLayout(Context context) {
        super(context);
    }

    public CppRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addEditRecoverView(EditRecoverView view) {
        if (view != null && !mEditViews.contains(view)) {
            mEditViews.add(view);
        }
    }

    public void removeEditRecoverView(EditRecoverView view) {
        mEditViews.remove(view);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Checked only on the first finger down, before any child sees the touch, so a drag or
        // lift does not end edit mode.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            for (EditRecoverView view : mEditViews) {
                if (view.isEditState()) {
                    view.getDisplayRect(mRect);
                    // A touch inside the view's own rectangle leaves its edit state on.
                    if (!mRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
                        view.recoverNormal();
                    }
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
