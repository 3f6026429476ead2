/*
 * Inflates the navigation bottom bar layout into itself, listens for clicks on four of its views
 * and forwards each click, by view id, to an optional ClickCallBack. Callers update the
 * remaining-time and arrival texts and swap which middle button is visible between the navigating
 * and continue states. They also switch backgrounds, text colours and top icons between two
 * resource sets.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

/**
 * 开始导航后 底部的操作栏
 */
public class BottomBarTransView extends ConstraintLayout implements View.OnClickListener {
    private static final String TAG = "BottomBarTransView";
    private View clBottomBar;
    private TextView tv_left, tv_right, vMiddleContinue;
    // 导航中
    private View vMiddle;
    // 目的地信息
    private TextView tv_time_dist, tv_arrive_ime;

    /**
     * May stay null; every click checks it before forwarding.
     */
    private ClickCallBack callBack;

    public BottomBarTransView(Context context) {
        this(context, null);
    }

    public BottomBarTransView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBarTransView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Inflating with this as root adds the layout's views as children, so the lookups below
        // must come after it.
        inflate(getContext(), R.layout.view_bottom_bar_trans, this);
        clBottomBar = findViewById(R.id.cl_bottom_bar);
        // Left and right are wired without keeping references; only their text labels are stored
        // for theming.
        findViewById(R.id.v_left).setOnClickListener(this);
        vMiddle = findViewById(R.id.v_middle);
        vMiddle.setOnClickListener(this);
        findViewById(R.id.v_right).setOnClickListener(this);
        vMiddleContinue = findViewById(R.id.v_middle_continue);
        vMiddleContinue.setOnClickListener(this);

        tv_time_dist = findViewById(R.id.tv_time_dist);
        tv_arrive_ime = findViewById(R.id.tv_arrive_ime);
        tv_left = findViewById(R.id.tv_left);
        tv_right = findViewById(R.id.tv_right);
    }

    @Override
    public void onClick(View v) {
        // Clicks from views with any other id are ignored.
        int vId = v.getId();
        if (vId == R.id.v_left) {
            if (callBack != null) {
                callBack.onLeftClick();
            }
        } else if (vId == R.id.v_middle) {
            if (callBack != null) {
                callBack.onMiddleClick();
            }
        } else if (vId == R.id.v_right) {
            if (callBack != null){
                callBack.onRightClick();
            }
        } else if (vId == R.id.v_middle_continue) {
            if (callBack != null){
                callBack.onContinueClick();
            }
        }
    }

    /**
     * 设置目的地剩余信息
     * @param timeDist time + dist
     * @param arriveTime arriveTime
     */
    public void setNaviDestInfo(String timeDist, String arriveTime){
        // A null argument leaves that line's current text, so either line can be updated alone.
        if (timeDist != null){
            tv_time_dist.setText(timeDist);
        }
        if (arriveTime != null){
            tv_arrive_ime.setText(arriveTime);
        }
    }

    public void showContinueStatus() {
        // INVISIBLE rather than GONE keeps each button's space, so swapping them does not shift
        // the layout.
        vMiddleContinue.setVisibility(VISIBLE);
        vMiddle.setVisibility(INVISIBLE);
    }

    public void showNaviStatus() {
        vMiddleContinue.setVisibility(INVISIBLE);
        vMiddle.setVisibility(VISIBLE);
    }

    public void setDayMode(boolean isDayMode) {
        L.d(TAG, "setDayMode isNight = " + isDayMode);
        // Passing true selects the resources whose names end in _night for the background, texts
        // and icons; false selects the plain ones.
        clBottomBar.setBackground(ContextCompat.getDrawable(getContext(), isDayMode ? R.drawable.trans_bottom_bg_night : R.drawable.trans_bottom_bg));
        tv_time_dist.setTextColor(ContextCompat.getColor(getContext(),isDayMode? R.color.trans_text_night:R.color.trans_text));
        tv_arrive_ime.setTextColor(ContextCompat.getColor(getContext(),isDayMode? R.color.trans_text_night:R.color.trans_text));

        tv_left.setTextColor(ContextCompat.getColor(getContext(),isDayMode? R.color.trans_text_night:R.color.trans_text));
        // Only the top drawable is set; the left, right and bottom slots are cleared.
        tv_left.setCompoundDrawablesWithIntrinsicBounds(null,ContextCompat.getDrawable(getContext(),isDayMode?R.drawable.ic_left_more_night:R.drawable.ic_left_more),null,null);
        tv_right.setTextColor(ContextCompat.getColor(getContext(),isDayMode? R.color.trans_text_night:R.color.trans_text));
        tv_right.setCompoundDrawablesWithIntrinsicBounds(null,ContextCompat.getDrawable(getContext(),isDayMode?R.drawable.ic_right_exit_night:R.drawable.ic_right_exit),null,null);
    }

    public void setCallBack(ClickCallBack callBack) {
        // Replaces any earlier callback; passing null stops clicks from being forwarded.
        this.callBack = callBack;
    }

    // 点击回调
    public interface ClickCallBack {
        // 左侧
        void onLeftClick();

        // 中间
        void onMiddleClick();

        // 右侧
        void onRightClick();

        // 继续导航
        void onContinueClick();
    }
}
