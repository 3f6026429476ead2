/*
 * Wraps a FootMarkView and a hint text, showing either the footmark list or a message while data
 * is requested or when there is none. The host forwards lifecycle calls (create, save, resume,
 * pause, destroy view) straight to the inner view. Events from FootMarkView update isNoHasFootMark
 * and the visibility of the two children. Network and request failures are passed up to the
 * OnActionListener if one is set.
 */
package net.fennora.sytaren.system.footmark.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.fennora.sytaren.system.R;

public class UserFootMark extends FrameLayout {
    private Context mContext;
    private TextView mTvHint;
    private FootMarkView mFootMarkView;
    private OnActionListener mActionListener;

    /**
     * Remembers whether the last data fill found no footmarks; reset to false when a request
     * starts and handed to the inner view on display.
     */
    private boolean isNoHasFootMark = false;

    public UserFootMark(Context context) {
        super(context);
        init(context);
    }

    public UserFootMark(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserFootMark(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setActionListener(OnActionListener listener) {
        this.mActionListener = listener;
    }

    private void init(Context context) {
        mContext = context;
        inflate(mContext, R.layout.foot_mark_info, this);
        mFootMarkView = findViewById(R.id.foot_mark_view);
        mTvHint = findViewById(R.id.tv_hint);
        // Attached at construction so the inner view's events drive the hint and visibility from
        // the start.
        mFootMarkView.setOnActionListener(mFootMarkActionListener);
    }

    public void onCreate(Bundle savedInstanceState) {
        mFootMarkView.onCreate(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle outState) {
        mFootMarkView.onSaveInstanceState(outState);
    }

    public void onResume() {
        mFootMarkView.onResume();

    }

    public void onPause() {
        mFootMarkView.onPause();
    }

    public void onDestroyView() {
        mFootMarkView.onDestroyView();
    }

    public void display() {
        // Passes the remembered empty state to the inner view; before any data fill it is false.
        mFootMarkView.display(isNoHasFootMark);
    }

    /**
     * 隐藏所有条目的删除iv
     */
    public void hideDeleteStatus() {
        if (null != mFootMarkView) {
            mFootMarkView.hideDeleteStatus();
        }
    }

    /**
     * 是否处于长按状态
     *
     * @return true 长按状态
     */
    public boolean isLongClickStatus() {
        return mFootMarkView != null && mFootMarkView.isLongClickStatus();
    }

    public void changeLayoutOnMain(boolean isMain) {
        if (mFootMarkView != null) {
            mFootMarkView.autoLayout(isMain);
        }
    }

    private FootMarkView.OnFootMarkActionListener mFootMarkActionListener = new FootMarkView.OnFootMarkActionListener() {
        @Override
        public void onNotOpenNewWork() {
            if (mActionListener != null) {
                mActionListener.onNotOpenNewWork();
            }
        }

        @Override
        public void onStartRequest(int msgId) {
            // Clearing the flag means a pending result is not treated as empty; the list stays
            // hidden and the hint shows the given message until the fill finishes.
            isNoHasFootMark = false;
            mFootMarkView.setVisibility(GONE);
            mTvHint.setText(msgId);
            mTvHint.setVisibility(VISIBLE);
        }

        @Override
        public void onFootMarkDataFillFinish(boolean nohasFootMark) {
            // For example, true hides the list and shows the no-footmark text, while false hides
            // the hint and shows the list.
            isNoHasFootMark = nohasFootMark;
            if (nohasFootMark) {
                mFootMarkView.setVisibility(GONE);
                mTvHint.setText(R.string.no_has_foot_mark);
                mTvHint.setVisibility(VISIBLE);
            } else {
                mTvHint.setVisibility(GONE);
                mFootMarkView.setVisibility(VISIBLE);
            }
        }

        @Override
        public void onRequestFailure() {
            // Failures reach the host only when a listener is set; otherwise they are dropped
            // here.
            if (mActionListener != null) {
                mActionListener.onRequestFailure();
            }
        }
    };


    public interface OnActionListener {

        void onNotOpenNewWork();

        void onRequestFailure();
    }
}
