/*
 * A panel with two alternative contents: a no-network block with a message and a refresh icon, and
 * a separate hint text. notOpenNetWork and setHintMessage each show one, hide the other, then make
 * the whole panel visible, while hide only hides the panel. Taps on the refresh icon are passed to
 * the listener given by setOnRefreshListener.
 */
package net.fennora.sytaren.system.footmark.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;

public class FootMarkCheckNetWorkView extends FrameLayout {
    private Context mContext;
    private TextView mCheckMessage;
    private TextView mHintMessage;
    private ImageView mRefresh;
    private LinearLayout mNotOpenNetWorkView;
    private OnRefreshActionListener mRefreshListener;

    public FootMarkCheckNetWorkView(Context context) {
        super(context);
        init(context);
    }

    public FootMarkCheckNetWorkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FootMarkCheckNetWorkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        inflate(context, R.layout.foot_mark_check_net_work, this);
        mNotOpenNetWorkView = findViewById(R.id.network_not_open);
        mCheckMessage = findViewById(R.id.check_net_work_message);
        mRefresh = findViewById(R.id.refresh);
        mHintMessage = findViewById(R.id.hint_message);
        // The refresh icon is the only control here; its taps reach the outer code only after
        // setOnRefreshListener has been called.
        mRefresh.setOnClickListener(mRefreshClickListener);
    }

    /**
     * Swaps the hint for the failure message but leaves the panel's own visibility unchanged, so
     * the text appears only if the panel is already visible.
     */
    public void getFootMarkFailed(int msgId) {
        if (mHintMessage.getVisibility() == VISIBLE) {
            mHintMessage.setVisibility(GONE);
        }
        mCheckMessage.setText(msgId);
        mNotOpenNetWorkView.setVisibility(VISIBLE);
    }

    public void notOpenNetWork() {
        if (mHintMessage.getVisibility() == VISIBLE) {
            mHintMessage.setVisibility(GONE);
        }
        mCheckMessage.setText(R.string.stander_network_avoid);
        mNotOpenNetWorkView.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    /**
     * Inner block and hint stay as they are, so whichever show method runs next decides what
     * appears.
     */
    public void hide() {
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
        }
    }


    /**
     * Hides the no-network block so the hint is the only content shown.
     */
    public void setHintMessage(int resId) {
        if (mNotOpenNetWorkView.getVisibility() == VISIBLE) {
            mNotOpenNetWorkView.setVisibility(GONE);
        }
        mHintMessage.setText(resId);
        mHintMessage.setVisibility(VISIBLE);
        setVisibility(VISIBLE);
    }

    private OnSingleClickListener mRefreshClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (null != mRefreshListener) {
                mRefreshListener.onClickRefresh();
            }
        }
    };

    public void setOnRefreshListener(OnRefreshActionListener listener) {
        mRefreshListener = listener;
    }

    public interface OnRefreshActionListener {
        void onClickRefresh();
    }

}
