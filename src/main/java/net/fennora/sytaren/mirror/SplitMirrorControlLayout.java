/*
 * A draggable floating control bar kept inside a parent area, which snaps to the nearer side edge
 * when released, saves where it ended up, and turns taps into rotate or home actions.
 * updateParentSize must run first: it records the parent size and posts layoutDefault2, which
 * shows the bar at the saved position or at a default one. Until a parent size is known,
 * onTouchEvent takes every event and does nothing with it. A touch that moves at least 10 px on
 * either axis becomes a drag, clamped by edgeMargin on each move; on release a drag snaps,
 * persists a Position JSON and reports onMoveFinish, while a touch that never dragged is
 * hit-tested against the two buttons.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.base.SplitMirrorManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class SplitMirrorControlLayout extends LinearLayout {

    /**
     * lastX and lastY hold the raw screen coordinates of the last event used; during a drag they
     * advance after each applied move, so dx and dy are increments.
     */
    private int lastY;
    /**
     * The parent size is set only by updateParentSize and stays zero until then.
     */
    private int parentHeight;
    private int parentWidth;
    private int lastX;
    /**
     * Whether the current gesture has passed the move threshold; ACTION_UP uses it to choose
     * between snapping and a tap.
     */
    private boolean dragging = false;
    private final ImageView rotateButton;
    private final ImageView homeButton;
    /**
     * The size comes from onSizeChanged and is used as the frame size when clamping, snapping and
     * restoring, so it is zero before the first size pass.
     */
    private int viewWidth;
    private int viewHeight;
    private OnActionListener listener;
    private final OnSingleClickListener orientationClickListener;
    /**
     * The 6 dp gap, converted to pixels, that is kept from every parent edge while dragging,
     * snapping and restoring.
     */
    private final int edgeMargin;

    /**
     * A saved placement; on restore only top and onLeft are used, and left is computed again from
     * the side.
     */
    private static class Position {
        int top;
        int left;
        boolean onLeft;

        public Position(int left, int top, boolean onLeft) {
            this.left = left;
            this.top = top;
            this.onLeft = onLeft;
        }

        /**
         * The keys match those that layoutDefault2 reads back; if put throws, the error is printed
         * and the partly filled object is returned.
         */
        JSONObject toJson() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("left", left);
                jsonObject.put("top", top);
                jsonObject.put("onLeft", onLeft);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return jsonObject;
        }

        @Override
        public String toString() {
            return toJson().toString();
        }
    }

    public SplitMirrorControlLayout(Context context) {
        this(context, null);
    }

    public SplitMirrorControlLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SplitMirrorControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_split_mirror_control, this);
        setBackgroundResource(R.drawable.bg_split_mirror_control);
        rotateButton = findViewById(R.id.iv_change_rotation);
        homeButton = findViewById(R.id.iv_to_home);
        edgeMargin = DimenUtil.dp2PixelSize(context, 6.0F);
        // The rotate button is hidden unless the response supports landscape, and a button that is
        // not VISIBLE never passes isTouchInVisibleView, so it cannot be tapped.
        CustomMadeManager.get().getCustomMade(customMadeResponse -> {
            if (customMadeResponse.supportMirrorLandScape()) {
                rotateButton.setVisibility(VISIBLE);
            } else {
                rotateButton.setVisibility(GONE);
            }
        });
        orientationClickListener = new OnSingleClickListener("splitMirror", 600) {
            @Override
            public void onSingleClick(View v) {
                if (listener != null) listener.onChangeOrientationClick();
            }
        };
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.viewWidth = w;
        this.viewHeight = h;
        L.d("SplitMirrorControlLayout", "mWidth:" + viewWidth + ", mHeight:" + viewHeight);
    }

    public void setOnActionListener(OnActionListener listener) {
        this.listener = listener;
    }

    public void setToHomeVisibility(int visibility) {
        homeButton.setVisibility(visibility);
    }

    public interface OnActionListener {
        void onMoveFinish(Rect frame);

        void onChangeOrientationClick();

        void onMirrorHomeClick();

        void onStopMirrorClick();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (parentWidth <= 0 || parentHeight <= 0) return true;

        int rawX = (int) event.getRawX();
        int rawY = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // A new gesture starts as a possible tap, and the button under the finger shows
                // its pressed image until ACTION_UP.
                dragging = false;
                lastX = rawX;
                lastY = rawY;
                if (isTouchInVisibleView(rotateButton, rawX, rawY)) {
                    rotateButton.setImageResource(R.drawable.theme_ivi_float_ic_horver_pressed);
                } else if (isTouchInVisibleView(homeButton, rawX, rawY)) {
                    homeButton.setImageResource(R.drawable.theme_ivi_float_ic_home_pressed);
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                int dx = rawX - lastX;
                int dy = rawY - lastY;
                // Before dragging starts lastX is not advanced, so dx is measured from the down
                // point; with a down at (100,200) and a move to (106,211), dy is 11 and dragging
                // begins, but that event does not move the bar.
                if (dragging) {

                    int l, t, r, b;
                    // keep the control inside the parent, edgeMargin away from each side
                    int left = getLeft() + dx;
                    // With parentWidth 1000, viewWidth 200 and edgeMargin 12, left is held in the
                    // range 12 to 788.
                    if (left < edgeMargin) {
                        left = edgeMargin;
                    } else if (left > parentWidth - viewWidth - edgeMargin) {
                        left = parentWidth - viewWidth - edgeMargin;
                    }
                    l = left;

                    int top = getTop() + dy;
                    if (top < edgeMargin) {
                        top = edgeMargin;
                    } else if (top > parentHeight - viewHeight - edgeMargin) {
                        top = parentHeight - viewHeight - edgeMargin;
                    }
                    t = top;

                    // Right is clamped to matching bounds, from viewWidth+edgeMargin to
                    // parentWidth-edgeMargin, so when the bar is viewWidth wide both clamps hit
                    // together and the width is kept, for example left 788 with right 988.
                    int right = getRight() + dx;
                    if (right < viewWidth + edgeMargin) {
                        right = viewWidth + edgeMargin;
                    } else if (right > parentWidth - edgeMargin) {
                        right = parentWidth - edgeMargin;
                    }
                    r = right;

                    int bottom = getBottom() + dy;
                    if (bottom < viewHeight + edgeMargin) {
                        bottom = viewHeight + edgeMargin;
                    } else if (bottom > parentHeight - edgeMargin) {
                        bottom = parentHeight - edgeMargin;
                    }
                    b = bottom;

                    // Passing false moves the bar without telling the listener or saving it; both
                    // happen only on release.
                    applyLayout(false, l, t, r, b);

                    lastX = rawX;
                    lastY = rawY;
                } else if (Math.abs(dx) >= 10 || Math.abs(dy) >= 10) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
                // Pressed images are reset on every release, whether the gesture was a drag or a
                // tap.
                rotateButton.setImageResource(R.drawable.theme_ivi_float_ic_horver);
                homeButton.setImageResource(R.drawable.theme_ivi_float_ic_home);
                if (dragging) {
                    // snap to the nearer horizontal edge
                    boolean onLeft = getLeft() <= parentWidth - getRight();
                    int top = getTop();
                    int bottom = getBottom();
                    int left, right;
                    if (onLeft) {
                        left = edgeMargin;
                        right = left + viewWidth;
                    } else {
                        left = parentWidth - viewWidth - edgeMargin;
                        right = parentWidth - edgeMargin;
                    }
                    // Passing true makes applyLayout report the snapped frame through
                    // onMoveFinish.
                    applyLayout(true, left, top, right, bottom);
                    // The stored JSON is the string that layoutDefault2 parses under the same key.
                    SpUtil.put(getContext(), "SplitMirrorControlLayout-Position", new Position(left, top, onLeft).toJson().toString());
                } else {
                    // The tap is resolved at the release point, so a press on one button released
                    // over the other triggers the second one.
                    _performClick(rawX, rawY);
                }
                break;
        }
        return true;
    }

    /**
     * Hit testing shifts the window-relative visible bounds to the screen so they match the raw
     * event coordinates; hidden or gone buttons never receive a hit.
     */
    private boolean isTouchInVisibleView(View view, int rawX, int rawY) {
        if (view.getVisibility() != VISIBLE) return false;
        Rect r = new Rect();
        view.getGlobalVisibleRect(r);
        int[] windowOrigin = new int[2];
        view.getRootView().getLocationOnScreen(windowOrigin);
        // For example, with the window at screen (0,80), a window rect of (10,10,60,60) becomes
        // (10,90,60,140).
        r.offset(windowOrigin[0], windowOrigin[1]);
        return r.contains(rawX, rawY);
    }

    private void applyLayout(boolean isMoveFinish, int l, int t, int r, int b) {
        // The frame is set directly through layout, and the listener is called only for a finished
        // move.
        super.layout(l, t, r, b);
        L.d("SplitMirrorControlLayout", "layout() " + "l:" + l + ", " + "t:" + t + ", " + "r:" + r + ", " + "b:" + b);
        if (isMoveFinish && listener != null) {
            listener.onMoveFinish(new Rect(l, t, r, b));
        }
    }


    public void _performClick(int x, int y) {
        L.d("SplitMirrorControlLayout", "_performClick() " + "x:" + x + ", " + "y:" + y);
        // The rotate button is checked first and goes through orientationClickListener instead of
        // calling listener directly.
        if (isTouchInVisibleView(rotateButton, x, y)) {
            L.d("SplitMirrorControlLayout", "onChangeOrientationClick()");
            orientationClickListener.onClick(rotateButton);
        } else if (isTouchInVisibleView(homeButton, x, y)) {
            L.d("SplitMirrorControlLayout", "onMirrorHomeClick()");
            if (listener != null) listener.onMirrorHomeClick();
        }
    }

    void updateParentSize(Rect parentFrame) {
        // An empty frame is ignored and the previous size is kept.
        if (parentFrame.isEmpty()) return;
        // The bar stays hidden until the posted layoutDefault2 has placed it.
        setVisibility(INVISIBLE);
        parentWidth = parentFrame.width();
        parentHeight = parentFrame.height();
        // The restore is deferred with post, so it runs on a later turn of the message queue
        // rather than in this call.
        post(() -> layoutDefault2(parentFrame));
    }

    private void layoutDefault2(Rect parentSize) {
        boolean canTrueMirror = SplitMirrorManager.getInstance().canTrueMirror();
        L.d("SplitMirrorControlLayout", "layoutDefault() canTrueMirror:" + canTrueMirror);
        // Without true mirroring the bar stays GONE, and the INVISIBLE state set earlier is
        // replaced.
        if (!canTrueMirror) {
            setVisibility(GONE);
            return;
        }
        int top, left, right, bottom;
        if (parentHeight > 0) {
            // The default top is one third of the parent height, so a height of 900 gives 300.
            int min_top = parentHeight / 3;


            Position position = null;
            String jsonPosition = SpUtil.getString(getContext(), "SplitMirrorControlLayout-Position", "");
            // An empty or unparsable saved string leaves position null, and the default placement
            // is used.
            if (jsonPosition != null && jsonPosition.length() > 0) {
                try {
                    JSONObject jsonObject = new JSONObject(jsonPosition);
                    int savedLeft = jsonObject.optInt("left");
                    int savedTop = jsonObject.optInt("top");
                    boolean onLeft = jsonObject.optBoolean("onLeft");
                    position = new Position(savedLeft, savedTop, onLeft);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            L.d("SplitMirrorControlLayout", "position:" + position);

            if (position != null) {
                // Recomputing left from the side means the bar is still flush with the edge after
                // the parent width changes.
                int l = position.onLeft ? edgeMargin : parentWidth - viewWidth - edgeMargin;
                int t = position.top;
                Rect frame = new Rect(l, t, l + viewWidth, t + viewHeight);
                Rect _parentSize = new Rect(parentSize);
                // The saved frame must fit inside the parent inset by edgeMargin; with parent
                // (0,0,1000,600) and margin 12 the box is (12,12,988,588), so a top of 500 with
                // height 100 reaches 600 and falls back to the default.
                _parentSize.inset(edgeMargin, edgeMargin);
                L.d("SplitMirrorControlLayout", "layoutDefault() parentSize:" + parentSize + ", _parentSize:" + _parentSize + ", rect:" + frame);
                if (_parentSize.contains(frame)) {
                    left = l;
                    top = t;
                    right = left + viewWidth;
                    bottom = top + viewHeight;
                    applyLayout(false, left, top, right, bottom);
                } else {
                    left = edgeMargin;
                    top = min_top;
                    right = left + viewWidth;
                    bottom = top + viewHeight;
                    applyLayout(false, left, top, right, bottom);
                }
            } else {
                left = edgeMargin;
                top = min_top;
                right = left + viewWidth;
                bottom = top + viewHeight;
                applyLayout(false, left, top, right, bottom);
            }
        }
        // The bar becomes visible only after it has been placed, which undoes the INVISIBLE set in
        // updateParentSize.
        setVisibility(VISIBLE);
    }
}
