/*
 * A home card view whose background tap starts a purchase through the ConnectPro held by
 * CustomChargeManger, but only when NetUtils reports a network; offline it shows a toast instead.
 * The constructor inflates the layout, binds the background view and attaches the listener, in
 * that order. The card reports a fixed 110 dp height and IHomeType.TO_CUSTOM, and its lifecycle
 * and bottom-click hooks do nothing.
 */
package net.fennora.sytaren.view.home2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.system.pay.ConnectPro;
import net.fennora.sytaren.system.pay.CustomChargeManger;
import net.fennora.sytaren.utils.NetUtils;

public class ToCustomCard extends FrameLayout implements IHomeCard {

    private View cardBgView;

    public ToCustomCard(Context context) {
        this(context, null);
    }

    public ToCustomCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ToCustomCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Order matters: inflate must run before bindViews so findViewById can find the view, and
        // bindViews before attachClickListener so cardBgView is not null.
        inflate(context, R.layout.card_to_custom, this);
        bindViews();
        attachClickListener();
    }

    private void attachClickListener() {
        cardBgView.setOnClickListener(clickListener);
    }

    private void bindViews() {
        cardBgView = findViewById(R.id.view_card_bg);
    }

    /**
     * Field initializers run right after super(...), before the constructor body, so this listener
     * already exists when attachClickListener uses it.
     */
    private OnSingleClickListener clickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.view_card_bg) {
                ConnectPro connectPro = CustomChargeManger.getInstance().getConnectPro();
                if (NetUtils.isOpenNetWork(getContext())) {
                    // With no ConnectPro available the tap is silently ignored, even when online.
                    if (connectPro != null) {
                        connectPro.onPurchase(getContext(), 2, 1, ConnectPro.getSaveUUid());
                    }
                } else {
                    CToast.show(getContext().getString(R.string.stander_network_avoid));
                }
            }
        }
    };

    @Override
    public float getViewHeight() {
        // Converts 110 dp to pixels; at a density of 2.0 this is 220.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 110, getResources().getDisplayMetrics());
    }

    @Override
    public void topClick() {
        // Routes through performClick, so the same listener, network check included, handles it.
        cardBgView.performClick();
    }

    @Override
    public void bottomLeftClick() {

    }

    @Override
    public void bottomRightClick() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public IHomeType getIHomeType() {
        return IHomeType.TO_CUSTOM;
    }
}
