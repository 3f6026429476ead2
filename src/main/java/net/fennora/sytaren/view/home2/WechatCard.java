/*
 * A home card view that inflates its layout, wires click handlers and registers itself on the
 * default EventBus during construction, unregistering in onDestroy. Tapping the card background
 * opens a DangerousPermissionFragment through ActivityBridge whenever
 * DangerPermissionCheckHelper.wechatPermissionSuccess() returns false. It reports a fixed 110 dp
 * height and IHomeType.WECHAT, and its bottom-click and refresh hooks do nothing.
 */
package net.fennora.sytaren.view.home2;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.permission.DangerousPermissionFragment;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WechatCard extends AbstractHomeCardView implements IHomeCard {
    private View cardBgView;
    private Context context;
    /**
     * Read by the bottom view's click listener.
     */
    private boolean enabled = true;

    public WechatCard(Context context) {
        this(context, null);
        this.context = context;
    }

    public WechatCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        this.context = context;
    }

    public WechatCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.card_wechat, this);
        ImageView ivMute = findViewById(R.id.iv_mute);
        cardBgView = findViewById(R.id.view_card_bg);
        ImageView ivIcon = findViewById(R.id.iv_icon);
        TextView tvTitle = findViewById(R.id.tv_title);
        View bottomView = findViewById(R.id.view_card_bg);
        setupListeners();
    }

    private void setupListeners() {
        // Registration happens per instance in the constructor, so each card must reach onDestroy
        // or the default EventBus keeps a reference to it. EventBus needs at least one @Subscribe
        // method to register, which onEventMainThread supplies.
        EventBus.getDefault().register(this);
        cardBgView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (!DangerPermissionCheckHelper.wechatPermissionSuccess()) {
                    Bundle bundle = new Bundle();
                    // The bundle goes to the fragment unchanged along with the replace request.
                    bundle.putInt("from_which", 0);
                    ActivityBridge.getImpl().replaceFragment(new DangerousPermissionFragment(), bundle);
                }
            }
        });
        findViewById(R.id.rl_bottom_wechat).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (enabled) {
                }
            }
        });
    }

    public void onEasyConnectChanged(boolean state) {

    }

    /**
     * Delivered on the main thread. Because generics are erased, any posted Pair reaches this
     * method, and unboxing pair.first would throw for a null first value.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(Pair<Integer, Boolean> pair) {
        if (pair.first == 0) {
            boolean needRefresh = pair.second;
        }
    }

    @Override
    public float getViewHeight() {
        // Converts 110 dp to pixels; at a density of 2.0 this is 220.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
    }

    @Override
    public void topClick() {
        // Guards against performClick on a missing view.
        if (cardBgView != null) {
            cardBgView.performClick();
        }
    }

    @Override
    public void bottomLeftClick() {

    }

    @Override
    public void bottomRightClick() {

    }

    @Override
    public void onResume() {
        // Hands onMainThreadResume to CBThreadPoolExecutor.runOnMainThread rather than calling it
        // directly.
        CBThreadPoolExecutor.runOnMainThread(this::onMainThreadResume);
    }

    private void onMainThreadResume() {

    }

    @Override
    public void onDestroy() {
        // Undoes the registration made in setupListeners.
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public IHomeType getIHomeType() {
        return IHomeType.WECHAT;
    }
}
