/*
 * Title bar for the footprint screen, with a back button and two tabs, "my footprint" and "mileage
 * ranking". Which tab is selected is never kept in a field: it is read back from whichever
 * underline view (mFootMarkLine or mRankLine) is VISIBLE. A tab click first moves the underline
 * and then calls startRequest. startRequest checks the network and either reports that it is
 * offline or calls onDisplay, which picks the listener callback from the underline that is now
 * visible. The listener is optional, and every callback is skipped while it is null.
 */
package net.fennora.sytaren.system.footmark.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.NetUtils;

public class UserFootMarkTitle extends FrameLayout {

    private View mBack, mFootMarkLine, mRankLine;
    private LinearLayout mIndicator;
    private TextView mFootMark, mMileageRanking;
    /**
     * May stay null; every callback site checks it before calling.
     */
    private OnTitleActionListener mActionListener;
    private Context mContext;

    /**
     * Only forwards the click; the view does nothing else itself on back.
     */
    private OnSingleClickListener mBackClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            if (null != mActionListener) {
                mActionListener.onBackClick();
            }
        }
    };


    /**
     * The underline must be switched before startRequest, because onDisplay chooses the callback
     * from underline visibility. Swapping the two lines would fire the callback for the previous
     * tab.
     */
    private OnSingleClickListener mFootMarkListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            mFootMarkLine.setVisibility(View.VISIBLE);
            mRankLine.setVisibility(View.INVISIBLE);
            // Text colors change only when both tabs are shown (showTitle(0)). When a single tab
            // is shown, its color is left unchanged.
            if(mFootMark.getVisibility() == View.VISIBLE && mMileageRanking.getVisibility() == View.VISIBLE){
                mFootMark.setTextColor(mContext.getResources().getColor(R.color.all_text_blue));
                mMileageRanking.setTextColor(mContext.getResources().getColor(R.color.white));
            }
            startRequest();
        }
    };
    /**
     * Mirror of the footprint tab listener: move the underline to the ranking tab first, then
     * request, so that onDisplay fires onDisplayMileageRanking.
     */
    private OnSingleClickListener mMileageRankingListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            mRankLine.setVisibility(View.VISIBLE);
            mFootMarkLine.setVisibility(View.INVISIBLE);
            if(mMileageRanking.getVisibility() == View.VISIBLE && mFootMark.getVisibility() == View.VISIBLE){
                mMileageRanking.setTextColor(mContext.getResources().getColor(R.color.all_text_blue));
                mFootMark.setTextColor(mContext.getResources().getColor(R.color.white));
            }
            startRequest();
        }
    };

    /**
     * type: 0显示全部1:只显示我的足迹，2：只显示里程排行
     */
    public void showTitle(int type) {
        // Type 0 shows the indicator and both tabs. Any other value hides the indicator. 1 keeps
        // only the footprint tab and 2 keeps only the ranking tab. Any other value leaves the
        // tabs' own visibility as it was.
        if (0 == type) {
            mIndicator.setVisibility(View.VISIBLE);
            mFootMark.setVisibility(View.VISIBLE);
            mMileageRanking.setVisibility(View.VISIBLE);
        } else {
            mIndicator.setVisibility(View.GONE);
            if (1 == type) {
                mFootMark.setVisibility(View.VISIBLE);
                mMileageRanking.setVisibility(View.GONE);
            } else if (2 == type) {
                mFootMark.setVisibility(View.GONE);
                mMileageRanking.setVisibility(View.VISIBLE);
            }
        }
    }

    public interface OnTitleActionListener {
        void onBackClick();
        void onNotOpenNetWork();
        void onDisplayMileageRanking();
        void onDisplayMyFootMarkInfo();
    }

    public void setOnTitleActionListener(OnTitleActionListener listener) {
        mActionListener = listener;
    }

    public UserFootMarkTitle(Context context) {
        super(context);
        init(context);
    }

    public UserFootMarkTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserFootMarkTitle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        mContext = context;
        inflate(context, R.layout.foot_mark_title, this);
        initView();
        initListener();
    }

    private void initView() {
        mBack = findViewById(R.id.iv_system_back);
        mIndicator = (LinearLayout) findViewById(R.id.ll_indicator);
        mFootMark = (TextView) findViewById(R.id.cb_my_foot_mark);
        mMileageRanking = (TextView) findViewById(R.id.cb_mileage_ranking);
        mFootMarkLine = findViewById(R.id.view_footmark);
        mRankLine = findViewById(R.id.view_rank);
    }

    private void initListener() {
        mBack.setOnClickListener(mBackClickListener);
        mFootMark.setOnClickListener(mFootMarkListener);
        mMileageRanking.setOnClickListener(mMileageRankingListener);
    }

    /**
     * Moves only the underline. Unlike a tab click, it does not recolor the text and does not call
     * the listener.
     */
    public void setCheckItem(boolean checkedFootMark) {
        if(checkedFootMark){
            changeChecked(mFootMarkLine, mRankLine);
        }else{
            changeChecked(mRankLine, mFootMarkLine);
        }
    }

    /**
     * INVISIBLE rather than GONE, so the hidden underline still takes its space and the tabs do
     * not shift.
     */
    private void changeChecked(View toShow, View toHide) {
        toShow.setVisibility(View.VISIBLE);
        toHide.setVisibility(View.INVISIBLE);
    }

    /**
     * Offline, no display callback fires; only onNotOpenNetWork is reported.
     */
    public void startRequest() {
        if (NetUtils.isOpenNetWork(mContext)) {//有网络的情况下
            onDisplay();
        } else {//无网络的情况下
            if (null != mActionListener) {
                mActionListener.onNotOpenNetWork();
            }
        }
    }

    /**
     * If neither underline is visible, no callback is made. The footprint line is checked first,
     * so it wins if both are visible.
     */
    public void onDisplay() {
        if(mFootMarkLine.getVisibility() == View.VISIBLE){
            if(null != mActionListener){
                mActionListener.onDisplayMyFootMarkInfo();
            }
        }else if(mRankLine.getVisibility() == View.VISIBLE){
            if(null != mActionListener){
                mActionListener.onDisplayMileageRanking();
            }
        }
    }


    /**
     * Selection is inferred from the underline, so it reflects the last changeChecked or tab
     * click.
     */
    public boolean isCheckedMileageRanking(){
        return mRankLine.getVisibility() == View.VISIBLE;
    }

    public boolean isCheckedFootmark(){
        return mFootMarkLine.getVisibility() == View.VISIBLE;
    }

    /**
     * Skips the network check that a tab click does and calls the display callback directly. The
     * text colors are not changed.
     */
    public void setMyFootMarkChecked(){
        changeChecked(mFootMarkLine, mRankLine);
        onDisplay();
    }

    public void setRankingChecked() {
        changeChecked(mRankLine, mFootMarkLine);
        onDisplay();
    }

    public void onDestroyView() {
    }
}
