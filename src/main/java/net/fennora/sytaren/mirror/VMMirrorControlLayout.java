/*
 * Provides a floating, draggable control panel for a mirrored VM screen, with three mutually
 * exclusive panels: main buttons, a DPI ratio stepper and a resolution chooser. All touch handling
 * is done by hand in onTouchEvent using raw screen coordinates. A press highlights the control
 * under the finger. A move of 10 px or more turns the gesture into a drag that repositions the
 * view through layoutAt. A release either snaps the view to the nearer side edge and stores its
 * position through SpUtil, or routes the touch through _performClick to the listener.
 * layoutDefault must run first: it records the parent size, and the posted placeInParent restores
 * the saved spot.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.vm.VmDpiResolutionManager;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one of panelMain, panelDpi and panelResolution is visible at a time, and both touch methods
 * branch on which one it is. The child views are never given their own click listeners.
 */
public class VMMirrorControlLayout extends LinearLayout{
    private ViewGroup panelMain;
    private ViewGroup panelDpi;
    private ViewGroup panelResolution;
    private ImageView btBack;
    private ImageView btHome;
    private ImageView btRecent;
    private TextView dpiLabel;
    private TextView resolutionText;
    private ImageView btDpiEnlarge;
    private TextView dpiText;
    private ImageView btDpiReduce;
    private ImageView btDpiConfirm;
    private TextView resolutionFullscreen;
    private TextView resolution4x3;

    /**
     * Parent size from layoutDefault; while either is zero, onTouchEvent ignores every event.
     */
    private int parentWidth, parentHeight;
    /**
     * Own size cached by onSizeChanged and used for clamping and snapping; it stays 0 until the
     * first layout pass.
     */
    private int width;
    private int height;
    /**
     * Gap kept between the panel and the parent's edges, 6 dp converted to pixels in the
     * constructor.
     */
    private final int margin;
    private boolean dragging = false;
    /**
     * Raw screen point of the last touch. It is reset on each drag step, so drag deltas are
     * incremental.
     */
    private int downX, downY;

    /**
     * Current ratio shown in both DPI texts; setDpiRatio keeps it within 0.5..2.
     */
    private BigDecimal dpiRatio;
    /**
     * Built from a string so that repeated steps stay exact decimals, e.g. 1.0 + 0.1 = 1.1 with no
     * binary rounding.
     */
    private BigDecimal dpiStep = new BigDecimal("0.1");
    private VmDpiResolutionManager.ResolutionType resolutionType;
    private OnActionListener onActionListener;

    /**
     * Callbacks for button presses and confirmed DPI or resolution choices; every call site checks
     * for a null listener.
     */
    public interface OnActionListener {
        void onQueryResolutionAndDpi();
        void onBackClick();
        void onHomeClick();
        void onRecentClick();
        void onDpiConfirm(BigDecimal ratio);
        void onResolutionConfirm(VmDpiResolutionManager.ResolutionType type);
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        L.d("VMMirrorControlLayout", "onTouchEvent: " + event);
        // Consuming the event here still keeps the gesture, but nothing moves or clicks until the
        // parent size is known.
        if (parentWidth <= 0 || parentHeight <= 0)
            return true;

        Theme theme = ThemeManager.get().getTheme();
        int newX = (int) event.getRawX();
        int newY = (int) event.getRawY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new gesture always starts as a potential click; the drag flag is only raised
                // later by ACTION_MOVE.
                dragging = false;
                downX = newX;
                downY = newY;
                // Only the pressed look is applied here, and the action fires on ACTION_UP.
                // Controls in the resolution panel get no pressed look.
                if (panelMain.getVisibility() == VISIBLE) {
                    if (isPointInView(btBack, newX, newY)) {
                        btBack.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_float_ic_back_pressed));
                        return true;
                    }
                    if (isPointInView(btHome, newX, newY)) {
                        btHome.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_float_ic_home_pressed));
                        return true;
                    }
                    if (isPointInView(btRecent, newX, newY)) {
                        btRecent.setImageResource(R.drawable.theme_ivi_float_ic_menu_pressed);
                        return true;
                    }
                    if (isPointInView(dpiLabel, newX, newY)) {
                        dpiLabel.setTextColor(theme.color(R.color.c_t16));
                        return true;
                    }
                    if (isPointInView(resolutionText, newX, newY)) {
                        resolutionText.setTextColor(theme.color(R.color.c_t16));
                        return true;
                    }
                } else if (panelDpi.getVisibility() == VISIBLE) {
                    if (isPointInView(btDpiEnlarge, newX, newY)) {
                        btDpiEnlarge.setImageResource(R.drawable.theme_ivi_float_ic_enlarge_pressed);
                        btDpiEnlarge.setBackgroundResource(R.drawable.bg_vm_mirror_control_item_pressed);
                        return true;
                    }
                    if (isPointInView(btDpiReduce, newX, newY)) {
                        btDpiReduce.setImageResource(R.drawable.theme_ivi_float_ic_reduce_pressed);
                        btDpiReduce.setBackgroundResource(R.drawable.bg_vm_mirror_control_item_pressed);
                        return true;
                    }
                    if (isPointInView(btDpiConfirm, newX, newY)) {
                        btDpiConfirm.setImageResource(R.drawable.theme_ivi_float_ic_confirm_pressed);
                        btDpiConfirm.setBackgroundResource(R.drawable.bg_vm_mirror_control_item_pressed);
                        return true;
                    }
                }
                // Returning true on DOWN is required so that MOVE and UP for this gesture are
                // delivered to this view.
                return true;
            case MotionEvent.ACTION_MOVE:
                int deltaX = newX - downX;
                int deltaY = newY - downY;
                // Each of the four edges is clamped on its own. For example, with parentWidth
                // 1000, width 200 and margin 12, newLeft stays in 12..788 and newRight stays in
                // 212..988.
                if (dragging) {
                    int newLeft = getLeft() + deltaX;
                    if (newLeft < margin) {
                        newLeft = margin;
                    } else if (newLeft > parentWidth - width - margin) {
                        newLeft = parentWidth - width - margin;
                    }

                    int newTop = getTop() + deltaY;
                    if (newTop < margin) {
                        newTop = margin;
                    } else if (newTop > parentHeight - height - margin) {
                        newTop = parentHeight - height - margin;
                    }

                    int newRight = getRight() + deltaX;
                    if (newRight < width + margin) {
                        newRight = width + margin;
                    } else if (newRight > parentWidth - margin) {
                        newRight = parentWidth - margin;
                    }
                    int newBottom = getBottom() + deltaY;
                    if (newBottom < height + margin) {
                        newBottom = height + margin;
                    } else if (newBottom > parentHeight - margin) {
                        newBottom = parentHeight - margin;
                    }

                    layoutAt(newLeft, newTop, newRight, newBottom);
                    // Moving the reference point to the current finger position makes the next
                    // delta relative to this step.
                    downX = newX;
                    downY = newY;
                    return true;
                }
                // Before dragging starts, downX/downY still hold the press point, so the threshold
                // measures total travel. The travel made so far is applied on the next MOVE.
                if (Math.abs(deltaX) >= 10 || Math.abs(deltaY) >= 10) {
                    dragging = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                // Normal images are restored before _performClick runs below. That way, the
                // boundary images set by setDpiRatio during a DPI click are not overwritten.
                if (panelMain.getVisibility() == View.VISIBLE) {
                    btBack.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_float_ic_back));
                    btHome.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_float_ic_home));
                    btRecent.setImageResource(R.drawable.theme_ivi_float_ic_menu);
                    dpiLabel.setTextColor(theme.color(R.color.c_t14));
                    resolutionText.setTextColor(theme.color(R.color.c_t14));
                } else if (panelDpi.getVisibility() == View.VISIBLE) {
                    btDpiEnlarge.setImageResource(R.drawable.theme_ivi_float_ic_enlarge_normal);
                    btDpiEnlarge.setBackgroundResource(R.drawable.bg_vm_mirror_control_item_normal);
                    btDpiReduce.setImageResource(R.drawable.theme_ivi_float_ic_reduce_normal);
                    btDpiReduce.setBackgroundResource(R.drawable.bg_vm_mirror_control_item_normal);
                    btDpiConfirm.setImageResource(R.drawable.theme_ivi_float_ic_confirm_normal);
                    btDpiConfirm.setBackgroundResource(R.drawable.bg_vm_mirror_control_item_normal);
                }

                if (dragging) {
                    // Snap to the nearer horizontal edge and remember the position
                    boolean toLeftEdge = getLeft() <= parentWidth - getRight();
                    int top = getTop();
                    int bottom = getBottom();
                    int left, right;
                    if (toLeftEdge) {
                        left = margin;
                        right = margin + width;
                    } else {
                        right = parentWidth - margin;
                        left = parentWidth - width - margin;
                    }
                    layoutAt(left, top, right, bottom);
                    // Both the snapped left and the side are stored, but placeInParent later
                    // rebuilds left from the side flag alone.
                    saveLayoutPosition(getContext(), left, top, toLeftEdge);
                } else
                    _performClick(newX, newY);
                return true;
        }
        return true;
    }

    /**
     * Holds the saved placement that is written to and read from preferences as JSON.
     */
    private static class Position {
        int left;
        int top;
        boolean onLeft;

        public Position(int left, int top, boolean onLeft) {
            super();
            this.left = left;
            this.top = top;
            this.onLeft = onLeft;
        }
    }

    /**
     * Serialises the position under the keys left, top and onLeft. A JSONException is only
     * printed, and the string is stored anyway.
     */
    private static void saveLayoutPosition(Context context, int left, int top, boolean onLeft) {
        L.d("VMMirrorControlLayout", "saveLayoutPosition: left=" + left + " ,top=" + top + ",onLeft="
                + onLeft);
        Position position = new Position(left, top, onLeft);
        JSONObject object = new JSONObject();
        try {
            object.put("left", position.left);
            object.put("top", position.top);
            object.put("onLeft", position.onLeft);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SpUtil.put(context, "VMMirrorControlLayout-Position", object.toString());
    }

    /**
     * Returns null when nothing is stored or the stored text does not parse. Keys missing from
     * valid JSON read as 0 or false through optInt/optBoolean.
     */
    private static Position getSavedLayoutPosition(Context context) {
        String str = SpUtil.getString(context, "VMMirrorControlLayout-Position", "");
        if (str != null && str.length() > 0) {
            try {
                JSONObject object = new JSONObject(str);
                int left = object.optInt("left");
                int top = object.optInt("top");
                boolean onLeft = object.optBoolean("onLeft");
                return new Position(left, top, onLeft);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Values outside 0.5..2 inclusive are ignored, and the ratio and texts stay as they were. For
     * example, reducing from 0.5 gives 0.4, which is rejected.
     */
    public void setDpiRatio(BigDecimal ratio) {
        if (ratio.compareTo(new BigDecimal("0.5")) >= 0 && ratio.compareTo(new BigDecimal("2")) <= 0) {
            this.dpiRatio = ratio;

            L.d("VMMirrorControlLayout", "setDpiRatio: " + dpiRatio);

            // A whole value prints without decimals: 2.0 strips to 2 with scale 0, giving "2X".
            // 1.5 keeps scale 1 and gives "1.5X".
            boolean isInt = ratio.stripTrailingZeros().scale() <= 0;
            String dpiStr;
            if (isInt) {
                dpiStr = ratio.intValue() + "X";
            } else {
                dpiStr = dpiRatio.toString() + "X";
            }

            dpiLabel.setText(dpiStr);
            dpiText.setText(dpiStr);
        }

        // At a bound, the stepper that cannot move further shows its pressed image, and the other
        // shows its normal image.
        if (dpiRatio.compareTo(new BigDecimal("0.5")) <= 0) {
            btDpiReduce.setImageResource(R.drawable.theme_ivi_float_ic_reduce_pressed);
            btDpiEnlarge.setImageResource(R.drawable.theme_ivi_float_ic_enlarge_normal);
        } else if (dpiRatio.compareTo(new BigDecimal("2")) >= 0) {
            btDpiEnlarge.setImageResource(R.drawable.theme_ivi_float_ic_enlarge_pressed);
            btDpiReduce.setImageResource(R.drawable.theme_ivi_float_ic_reduce_normal);
        } else {
            btDpiEnlarge.setImageResource(R.drawable.theme_ivi_float_ic_enlarge_normal);
            btDpiReduce.setImageResource(R.drawable.theme_ivi_float_ic_reduce_normal);
        }
    }

    // ============================================================ //
    // 构造函数
    // ============================================================ //

    public VMMirrorControlLayout (Context context) {
        this(context, null);
    }

    public VMMirrorControlLayout (Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VMMirrorControlLayout (Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        L.d("VMMirrorControlLayout", "VMMirrorControlLayout: constructor");

        // Every findViewById below depends on ids inside this inflated layout, so inflation must
        // come first.
        inflate(context, R.layout.layout_vm_mirror_control, this);
        panelMain = findViewById(R.id.layout_child0);
        panelDpi = findViewById(R.id.layout_child1);
        panelResolution = findViewById(R.id.layout_child2);
        btBack = findViewById(R.id.iv_back);
        btHome = findViewById(R.id.iv_home);
        btRecent = findViewById(R.id.iv_recent);
        dpiLabel = findViewById(R.id.tv_dpi_first);
        resolutionText = findViewById(R.id.tv_resolution);
        btDpiEnlarge = findViewById(R.id.iv_dpi_enlarge);
        dpiText = findViewById(R.id.tv_dpi);
        btDpiReduce = findViewById(R.id.iv_dpi_reduce);
        btDpiConfirm = findViewById(R.id.iv_dpi_confirm);
        resolutionFullscreen = findViewById(R.id.tv_resolution_fullscreen);
        resolution4x3 = findViewById(R.id.tv_resolution_4x3);

        // Applies the current theme's normal-state icons and text colours at once.
        onThemeChanged(ThemeManager.get().getTheme());

        setBackgroundResource(R.drawable.bg_split_mirror_control);

        btDpiEnlarge.setImageResource(R.drawable.theme_ivi_float_ic_enlarge_normal);
        btDpiEnlarge.setBackgroundResource(R.drawable.bg_vm_mirror_control_item_normal);
        btDpiReduce.setImageResource(R.drawable.theme_ivi_float_ic_reduce_normal);
        btDpiReduce.setBackgroundResource(R.drawable.bg_vm_mirror_control_item_normal);
        btDpiConfirm.setImageResource(R.drawable.theme_ivi_float_ic_confirm_normal);
        btDpiConfirm.setBackgroundResource(R.drawable.bg_vm_mirror_control_item_normal);
        resolutionFullscreen.setBackgroundResource(R.drawable.bg_vm_mirror_control_item_selected);
        resolution4x3.setBackgroundResource(R.drawable.bg_vm_mirror_control_item_selected);

        resolutionFullscreen.setText(VmDpiResolutionManager.ResolutionType.RESOLUTION_TYPE_FULL_SCREEN.getDescribe());
        resolution4x3.setText(VmDpiResolutionManager.ResolutionType.RESOLUTION_TYPE_4X3.getDescribe());

        // margin is final and assigned only here; the clamping and snapping code all read it.
        margin = DimenUtil.dp2PixelSize(context, 6.0F);

        // Home and Recent start hidden, and the main panel starts as the shown child.
        setBtHomeVisible(false);
        setBtRecentVisible(false);
        setDisplayedChild(0);
    }

    /**
     * 0 shows the main panel, 1 the DPI panel and 2 the resolution panel. Any other index changes
     * nothing.
     */
    private void setDisplayedChild(int index) {
        L.d("VMMirrorControlLayout", "setDisplayedChild: " + index);

        if (index == 0) {
            panelMain.setVisibility(View.VISIBLE);
            panelDpi.setVisibility(View.GONE);
            panelResolution.setVisibility(View.GONE);
        } else if (1 == index) {
            panelMain.setVisibility(View.GONE);
            panelDpi.setVisibility(View.VISIBLE);
            panelResolution.setVisibility(View.GONE);
        } else if (2 == index) {
            panelMain.setVisibility(View.GONE);
            panelDpi.setVisibility(View.GONE);
            panelResolution.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Calls super.layout directly, which places the view at the given coordinates relative to its
     * parent.
     */
    private void layoutAt(int left, int top, int right, int bottom) {
        L.d("VMMirrorControlLayout", "_layout: l=" + left + " ,t=" + top + " ,r=" + right + " ,b=" + bottom);
        super.layout(left, top, right, bottom);
    }

    private boolean isPointInView(View v, int newX, int newY) {
        // Views that are GONE or INVISIBLE never report a hit, so hidden Home and Recent buttons
        // cannot be pressed.
        if (v.getVisibility() == VISIBLE) {
            Rect r = new Rect();
            // Window-relative rectangles are shifted to screen coordinates and compared with raw
            // event coordinates, so the hit test still works after this view is moved by layoutAt.
            v.getGlobalVisibleRect(r);
            int[] windowOrigin = new int[2];
            v.getRootView().getLocationOnScreen(windowOrigin);
            r.offset(windowOrigin[0], windowOrigin[1]);
            return r.contains(newX, newY);
        }
        return false;
    }

    /**
     * Runs only from ACTION_UP for non-drag gestures, with raw screen coordinates. At most one
     * branch fires per tap.
     */
    public void _performClick(int newX, int newY) {
        L.d("VMMirrorControlLayout", "_performClick() x:" + newX + ", y:" + newY);

        if (panelMain.getVisibility() == VISIBLE) {
            if (isPointInView(btBack, newX, newY)) {
                L.d("VMMirrorControlLayout", "onBackClick()");
                if (onActionListener != null)
                    onActionListener.onBackClick();
            } else if (isPointInView(btHome, newX, newY)) {
                L.d("VMMirrorControlLayout", "onHomeClick()");
                if (onActionListener != null)
                    onActionListener.onHomeClick();
            } else if (isPointInView(btRecent, newX, newY)) {
                L.d("VMMirrorControlLayout", "onRecentClick()");
                if (onActionListener != null)
                    onActionListener.onRecentClick();
            } else if (isPointInView(dpiLabel, newX, newY)) {
                L.d("VMMirrorControlLayout", "tvDpiFirst()");

                // Opening a sub-panel only switches visibility; the listener is not notified until
                // a choice is confirmed.
                setDisplayedChild(1);
            } else if (isPointInView(resolutionText, newX, newY)) {
                L.d("VMMirrorControlLayout", "tvResolution()");

                setDisplayedChild(2);
            }
        } else if (panelDpi.getVisibility() == VISIBLE) {
            if (isPointInView(btDpiEnlarge, newX, newY)) {
                L.d("VMMirrorControlLayout", "ivDpiEnlarge()");
                // A step that would leave 0.5..2 is rejected inside setDpiRatio; only the boundary
                // images are refreshed.
                setDpiRatio(dpiRatio.add(dpiStep));
            } else if (isPointInView(btDpiReduce, newX, newY)) {
                L.d("VMMirrorControlLayout", "ivDpiReduce()");
                setDpiRatio(dpiRatio.subtract(dpiStep));
            } else if (isPointInView(btDpiConfirm, newX, newY)) {
                L.d("VMMirrorControlLayout", "ivDpiConfirm()");

                // The panel returns to the main view before the listener receives the ratio now
                // held in dpiRatio.
                setDisplayedChild(0);

                if (onActionListener != null)
                    onActionListener.onDpiConfirm(dpiRatio);
            }
        } else if (panelResolution.getVisibility() == VISIBLE) {
            if (isPointInView(resolutionFullscreen, newX, newY)) {
                L.d("VMMirrorControlLayout", "tvResolutionFullscreen()");

                // The chosen type is only passed to the listener. resolutionType and the label
                // change only when setResolutionType is called.
                setDisplayedChild(0);

                if (onActionListener != null)
                    onActionListener.onResolutionConfirm(VmDpiResolutionManager.ResolutionType.RESOLUTION_TYPE_FULL_SCREEN);
            } else if (isPointInView(resolution4x3, newX, newY)) {
                L.d("VMMirrorControlLayout", "tvResolution4x3()");

                setDisplayedChild(0);

                if (onActionListener != null)
                    onActionListener.onResolutionConfirm(VmDpiResolutionManager.ResolutionType.RESOLUTION_TYPE_4X3);
            }
        }
    }

    public VmDpiResolutionManager.ResolutionType getResolutionType() {
        L.d("VMMirrorControlLayout", "getResolutionType: " + this.resolutionType);
        return this.resolutionType;
    }

    /**
     * Runs posted, after a layout pass, so that width and height are known. The view is made
     * visible at the end in every case.
     */
    private void placeInParent(Rect parentSize) {
        if (parentHeight > 0) {
            // Vertically centred top used as the fallback. For example, a parent height of 720 and
            // a height of 200 give 260.
            int marginTop = parentHeight / 2 - height / 2;
            Position position = getSavedLayoutPosition(getContext());
            if (position != null) {
                int left, top, right, bottom;
                // The saved left is not used; the side flag alone chooses between the left and
                // right margins.
                if (position.onLeft) {
                    left = margin;
                } else {
                    left = parentWidth - width - margin;
                }
                top = position.top;
                right = left + width;
                bottom = top + height;

                Rect rect = new Rect(left, top, right, bottom);
                Rect _parentSize = new Rect(parentSize);
                _parentSize.inset(margin, margin);

                L.d("VMMirrorControlLayout", "layoutDefault() parentSize:" + parentSize + ", _parentSize:" + _parentSize + ", rect:" + rect);

                // The saved spot is reused only if it lies fully inside the parent rectangle
                // shrunk by margin on every side. Otherwise the panel goes to the left margin,
                // vertically centred.
                if (_parentSize.contains(rect)) {
                    layoutAt(left, top, left + width, top + height);
                } else {
                    layoutAt(margin, marginTop, margin + width, marginTop + height);
                }
            } else {
                layoutAt(margin, marginTop, margin + width, marginTop + height);
            }
        }

        setVisibility(VISIBLE);
    }

    /**
     * An empty parent rectangle leaves both the parent size and the visibility untouched.
     */
    public void layoutDefault(Rect parentSize) {
        if (parentSize.isEmpty()) {
            return;
        }

        // The view stays invisible until placeInParent has placed it, so it does not appear at a
        // stale spot first.
        setVisibility(INVISIBLE);
        parentWidth = parentSize.width();
        parentHeight = parentSize.height();

        // Placed after the pending layout pass so the view's own size is known
        post(() -> placeInParent(parentSize));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Cached here because onTouchEvent and placeInParent read width and height rather than
        // measuring.
        width = w;
        height = h;

        L.d("VMMirrorControlLayout", "onSizeChanged: mWidth:" + width + ", mHeight:" + height);
    }

    /**
     * Sets only the normal-state look; pressed looks are applied in onTouchEvent from the current
     * theme.
     */
    public void onThemeChanged(Theme theme) {
        L.d("VMMirrorControlLayout", "onThemeChanged： " + theme);

        btBack.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_float_ic_back));
        btHome.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_float_ic_home));
        btRecent.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_float_ic_menu));

        dpiLabel.setTextColor(theme.color(R.color.c_t14));
        resolutionText.setTextColor(theme.color(R.color.c_t14));

        dpiText.setTextColor(theme.color(R.color.c_t14));
        resolutionFullscreen.setTextColor(theme.color(R.color.c_t14));
        resolution4x3.setTextColor(theme.color(R.color.c_t14));
    }

    // ============================================================ //
    // getter & setter
    // ============================================================ //

    public void setBtHomeVisible(boolean visible) {
        btHome.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setBtRecentVisible(boolean visible) {
        btRecent.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setOnActionListener(OnActionListener onActionListener) {
        this.onActionListener = onActionListener;

        L.d("VMMirrorControlLayout", "setOnActionListener: " + onActionListener);
    }

    /**
     * Updates the main-panel label and marks, through setSelected, the option that matches the
     * given type.
     */
    public void setResolutionType(VmDpiResolutionManager.ResolutionType resolutionType) {
        this.resolutionType = resolutionType;

        L.d("VMMirrorControlLayout", "setResolutionType: " + this.resolutionType);

        resolutionText.setText(this.resolutionType.getDescribe());
        resolutionFullscreen.setSelected(VmDpiResolutionManager.ResolutionType.RESOLUTION_TYPE_FULL_SCREEN == resolutionType);
        resolution4x3.setSelected(VmDpiResolutionManager.ResolutionType.RESOLUTION_TYPE_4X3 == resolutionType);
    }

    /**
     * Controls whether the DPI label can be seen or tapped in the main panel; a GONE label never
     * matches in isPointInView.
     */
    public void setVmDpiVisible(boolean visible) {
        L.d("VMMirrorControlLayout", "setVmDpiVisible: " + visible);

        dpiLabel.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setVmResolutionVisible(boolean visible) {
        L.d("VMMirrorControlLayout", "setVmResolutionVisible: " + visible);

        resolutionText.setVisibility(visible ? VISIBLE : GONE);
    }
}
