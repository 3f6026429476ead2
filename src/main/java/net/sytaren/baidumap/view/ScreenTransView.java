/*
 * Overlay that gathers a bottom bar, a "look all" button and an exit-confirmation panel, and turns
 * their taps into calls on one OnClickListener held by this view. The constructor inflates the
 * layout and wires the listeners. Public setters then pass destination text, status and day mode
 * on to the bottom bar. Two delayed runnables act as five-second timers: one fires the look-all
 * callback in auto mode, the other hides the confirmation panel. Until setOnClickListener is
 * called, the null checks drop every forwarded tap.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import net.fennora.sytaren.baidumap.R;
import net.fennora.sytaren.utils.L;

public class ScreenTransView extends FrameLayout implements View.OnClickListener, BottomBarTransView.ClickCallBack {

    private static final String TAG = "ScreenTransView";
    private BottomBarTransView bottomBarTransView;
    private ExpendTransView expendTransView;
    private View vLookAll;
    private ImageView imgLookAll;
    private TextView tvLookAll;
    private View llExitConfirm;


    public ScreenTransView(@NonNull Context context) {
        this(context, null);
    }

    public ScreenTransView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScreenTransView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Every public method uses the views bound here. Registering this as the bottom bar's callback
     * is what routes its left, middle, right and continue taps into the methods below.
     */
    private void init(Context context) {
        // 绑定视图
        inflate(context, R.layout.view_screen_trans, this);
        bottomBarTransView = (BottomBarTransView)findViewById(R.id.v_bottom_bar);
        expendTransView = (ExpendTransView)findViewById(R.id.v_expend_trans);
        vLookAll = findViewById(R.id.v_look_all);
        vLookAll.setOnClickListener(this);
        imgLookAll = (ImageView)findViewById(R.id.img_look_all);
        tvLookAll = (TextView)findViewById(R.id.tv_look_all);
        llExitConfirm = findViewById(R.id.ll_exit_confirm);
        findViewById(R.id.tv_cancel).setOnClickListener(this);
        findViewById(R.id.tv_confirm).setOnClickListener(this);
        bottomBarTransView.setCallBack(this);
        setBottomBarX();
    }

    public void setBottomBarX(){
        L.d(TAG, "setBottomBarX ");
    }

    //设置导航目的地信息
    public void setNaviDestInfo(String name, String time){
        bottomBarTransView.setNaviDestInfo(name, time);
    }

    /**
     * Posted on tvLookAll's handler. The removeCallbacks at the end clears any duplicate post of
     * this runnable that is still queued.
     */
    private final Runnable autoFullviewRunnable = new Runnable() {
        @Override
        public void run() {
            if(onClickListener != null){
                onClickListener.onLookAllClick();
            }
            tvLookAll.removeCallbacks(autoFullviewRunnable);
        }
    };
    //设置是否是全览模式
    public void setLookAll(String textContent, boolean needAuto){
        tvLookAll.setText(textContent);
        if(needAuto)
            if(TextUtils.equals(textContent, "退出全览")) {
                L.d(TAG, "setLookAll");
                tvLookAll.removeCallbacks(autoFullviewRunnable);
                tvLookAll.postDelayed(autoFullviewRunnable, 5 * 1000);
            }else{
                tvLookAll.removeCallbacks(autoFullviewRunnable);
            }
    }

    //显示导航状态栏
    public void showNaviStatus(){
        bottomBarTransView.showNaviStatus();
    }

    //显示继续导航状态栏
    public void showContinueStatus(){
        bottomBarTransView.showContinueStatus();
    }

    /**
     * Each of the four resources is picked from one of two sets by the flag. The flag is also
     * passed on, so the bottom bar switches together with this view.
     */
    public void setDayMode(boolean dayMode){
        llExitConfirm.setBackground(ContextCompat.getDrawable(getContext(), dayMode? R.drawable.trans_bottom_bg_night: R.drawable.trans_bottom_bg));
        vLookAll.setBackground(ContextCompat.getDrawable(getContext(), dayMode? R.drawable.selector_common_control_btn_bg_night: R.drawable.selector_common_control_btn_bg));
        imgLookAll.setImageDrawable(ContextCompat.getDrawable(getContext(), dayMode? R.drawable.ic_fullview_mode_night: R.drawable.ic_fullview_mode));
        tvLookAll.setTextColor(ContextCompat.getColor(getContext(), dayMode? R.color.trans_text_night: R.color.trans_text));
        bottomBarTransView.setDayMode(dayMode);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Cancelling also drops the queued auto-hide, so a hide scheduled by onRightClick cannot
        // fire later.
        if(id == R.id.tv_cancel){
            llExitConfirm.setVisibility(GONE);
            llExitConfirm.removeCallbacks(autoHideRunnable);
        }else if(id == R.id.tv_confirm){
            if(onClickListener != null){
                onClickListener.onExitNaviClick();
            }
        }else if(id == R.id.v_look_all){
            if(onClickListener != null){
                onClickListener.onLookAllClick();
            }
        }
    }

    /**
     * Left and middle taps both arrive as onMoreClick, so the listener cannot tell them apart.
     */
    @Override
    public void onLeftClick() {
        if(onClickListener != null){
            onClickListener.onMoreClick();
        }
    }

    @Override
    public void onMiddleClick() {
        if(onClickListener != null){
            onClickListener.onMoreClick();
        }
    }

    private final Runnable autoHideRunnable = new Runnable() {
        @Override
        public void run() {
            if(llExitConfirm != null){
                llExitConfirm.setVisibility(GONE);
            }
        }
    };
    /**
     * Shows the exit confirmation and schedules autoHideRunnable to close it after 5 * 1000 ms,
     * unless tv_cancel removes it first.
     */
    @Override
    public void onRightClick() {
        llExitConfirm.setVisibility(View.VISIBLE);
        llExitConfirm.postDelayed(autoHideRunnable, 5 * 1000);
    }

    @Override
    public void onContinueClick() {
        if(onClickListener != null){
            onClickListener.onContinueClick();
        }
    }


    public interface OnClickListener {
        void onExitNaviClick();

        void onMoreClick();

        void onContinueClick();

        void onLookAllClick();
    }

    private ScreenTransView.OnClickListener onClickListener;

    /**
     * Because the parameter is the nested interface, this overloads View.setOnClickListener rather
     * than overriding it, and the view's own click handling is unaffected.
     */
    public void setOnClickListener(ScreenTransView.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }
}
