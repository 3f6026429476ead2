/*
 * Stand-in for in.srain.cube.views.ptr.PtrFrameLayout of the ultra-pull-to-refresh load-more fork
 * (setMode / Mode are not in the served ultra-ptr): a ViewGroup of a header and one content view.
 * Pulling down (Mode REFRESH or BOTH, when the handler allows) past the header height starts a
 * refresh (onRefreshBegin); pulling up (LOAD_MORE or BOTH, with a PtrHandler2) starts a load-more;
 * refreshComplete closes it again within durationToClose.
 */
package in.srain.cube.views.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike the library's frame, which moves header and content with offsetTopAndBottom, reports each
 * position change to its UI handlers and by default needs a pull of 1.2 header heights, this stub
 * shifts both views by translationY. It starts a refresh once the drag divided by resistance
 * reaches one header height: with a 100 px header and resistance 1.7, that is a 170 px drag.
 */
public class PtrFrameLayout extends ViewGroup {

    public enum Mode {
        NONE,
        REFRESH,
        LOAD_MORE,
        BOTH
    }

    private final int touchSlop;
    private final List<PtrUIHandler> uiHandlers = new ArrayList<>();
    private Mode mode = Mode.BOTH;
    private PtrHandler ptrHandler;
    private View headerView;
    private View contentView;
    private int durationToClose = 200;
    private float resistance = 1.7f;
    private float downY;
    private boolean dragging;
    private boolean loadingMore;
    private boolean refreshing;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public Mode getMode() {
        return mode;
    }

    public void setPtrHandler(PtrHandler handler) {
        this.ptrHandler = handler;
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        if (handler != null && !uiHandlers.contains(handler)) {
            uiHandlers.add(handler);
            handler.onUIReset(this);
        }
    }

    public void setHeaderView(View header) {
        if (headerView != null) {
            removeView(headerView);
        }
        headerView = header;
        addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDurationToClose(int duration) {
        this.durationToClose = duration;
    }

    public void setResistance(float resistance) {
        this.resistance = resistance <= 0 ? 1f : resistance;
    }

    public boolean isRefreshing() {
        return refreshing || loadingMore;
    }

    private View content() {
        if (contentView == null || contentView.getParent() != this) {
            contentView = null;
            for (int i = 0; i < getChildCount(); i++) {
                if (getChildAt(i) != headerView) {
                    contentView = getChildAt(i);
                    break;
                }
            }
        }
        return contentView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == headerView) {
                measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = content();
        if (content != null) {
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
        }
        if (headerView != null) {
            int h = headerView.getMeasuredHeight();
            headerView.layout(0, -h, headerView.getMeasuredWidth(), 0);
        }
    }

    private int headerHeight() {
        return headerView == null ? 0 : Math.max(headerView.getMeasuredHeight(), 1);
    }

    private boolean canRefresh() {
        return (mode == Mode.REFRESH || mode == Mode.BOTH) && ptrHandler != null
                && ptrHandler.checkCanDoRefresh(this, content(), headerView);
    }

    private boolean canLoadMore() {
        return (mode == Mode.LOAD_MORE || mode == Mode.BOTH) && ptrHandler instanceof PtrHandler2
                && ((PtrHandler2) ptrHandler).checkCanDoLoadMore(this, content(), null);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (isRefreshing() || content() == null) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                float dy = ev.getY() - downY;
                if ((dy > touchSlop && canRefresh()) || (dy < -touchSlop && canLoadMore())) {
                    dragging = true;
                    for (PtrUIHandler handler : uiHandlers) {
                        handler.onUIRefreshPrepare(this);
                    }
                }
                break;
            default:
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!dragging) {
            return super.onTouchEvent(event);
        }
        float offset = (event.getY() - downY) / resistance;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveTo(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (offset >= headerHeight()) {
                    moveTo(headerHeight());
                    refreshing = true;
                    for (PtrUIHandler handler : uiHandlers) {
                        handler.onUIRefreshBegin(this);
                    }
                    ptrHandler.onRefreshBegin(this);
                } else if (offset <= -headerHeight() && canLoadMore()) {
                    loadingMore = true;
                    ((PtrHandler2) ptrHandler).onLoadMoreBegin(this);
                } else {
                    close();
                }
                return true;
            default:
                return true;
        }
    }

    private void moveTo(float offset) {
        View content = content();
        if (content != null) {
            content.setTranslationY(offset);
        }
        if (headerView != null) {
            headerView.setTranslationY(Math.max(0, offset));
        }
    }

    private void close() {
        View content = content();
        if (content != null) {
            content.animate().translationY(0).setDuration(durationToClose).start();
        }
        if (headerView != null) {
            headerView.animate().translationY(0).setDuration(durationToClose).start();
        }
        for (PtrUIHandler handler : uiHandlers) {
            handler.onUIReset(this);
        }
    }

    /**
     * Ends a refresh or load-more and closes the header.
     */
    public void refreshComplete() {
        if (refreshing) {
            for (PtrUIHandler handler : uiHandlers) {
                handler.onUIRefreshComplete(this);
            }
        }
        refreshing = false;
        loadingMore = false;
        close();
    }

    /**
     * Starts a refresh as if pulled down.
     */
    public void autoRefresh() {
        if (isRefreshing() || ptrHandler == null || mode == Mode.NONE || mode == Mode.LOAD_MORE) {
            return;
        }
        refreshing = true;
        moveTo(headerHeight());
        for (PtrUIHandler handler : uiHandlers) {
            handler.onUIRefreshBegin(this);
        }
        ptrHandler.onRefreshBegin(this);
    }
}
