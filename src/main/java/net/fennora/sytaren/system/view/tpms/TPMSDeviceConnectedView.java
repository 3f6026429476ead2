/*
 * Shows a connected tyre-pressure device as four tyre views and a divider line, all inflated from
 * one layout in the constructor. setDevice passes each tyre of the device to the tyre view for the
 * same wheel. A tap on any tyre's error area goes through one shared tyre listener to the outer
 * OnActionListener. Orientation changes reach only the divider line.
 */
package net.fennora.sytaren.system.view.tpms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import net.fennora.sytaren.bluetooth.bean.ITyre;
import net.fennora.sytaren.common.entity.TPMSDevice;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.view.custom.TPMSConnectedTyreView;
import net.fennora.sytaren.system.view.custom.TPMSSegmentationLineView;

public class TPMSDeviceConnectedView extends FrameLayout {

    private TPMSConnectedTyreView mLeftFront, mRightFront, mLeftBehind, mRightBehind;
    private TPMSSegmentationLineView mLineView;

    private OnActionListener mActionListener;

    /**
     * One instance serves all four tyre views and passes on the tapped tyre; with no outer
     * listener set, the tap is dropped.
     */
    private TPMSConnectedTyreView.OnActionListener mTyreActionListener = new TPMSConnectedTyreView.OnActionListener() {
        @Override
        public void onErrorClick(ITyre tyre) {
            if (mActionListener != null) {
                mActionListener.onTyreErrorClick(tyre);
            }
        }
    };

    public TPMSDeviceConnectedView(Context context) {
        this(context, null);
    }

    public TPMSDeviceConnectedView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TPMSDeviceConnectedView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // inflate must run first, because the findViewById lookups in initView only find children
        // once the layout is attached to this view; initListener in turn needs the fields that
        // initView fills.
        inflate(context, R.layout.view_tpms_device_connected, this);
        initView();
        initListener();
    }

    private void initView() {
        mLeftFront = findViewById(R.id.left_front);
        mRightFront = findViewById(R.id.right_front);
        mLeftBehind = findViewById(R.id.left_behind);
        mRightBehind = findViewById(R.id.right_behind);
        mLineView = findViewById(R.id.line);
    }

    private void initListener() {
        mLeftFront.setActionListener(mTyreActionListener);
        mRightFront.setActionListener(mTyreActionListener);
        mLeftBehind.setActionListener(mTyreActionListener);
        mRightBehind.setActionListener(mTyreActionListener);
    }

    /**
     * A null device changes nothing, so the tyre values shown before stay on screen.
     */
    public void setDevice(TPMSDevice tpmsDevice) {
        if (tpmsDevice != null) {
            mLeftFront.setTyre(tpmsDevice.leftFront);
            mRightFront.setTyre(tpmsDevice.rightFront);
            mLeftBehind.setTyre(tpmsDevice.leftBehind);
            mRightBehind.setTyre(tpmsDevice.rightBehind);
        }
    }

    public void onOrientationChanged(boolean isLandscape) {
        if (mLineView != null) {
            mLineView.onOrientationChanged(isLandscape);
        }
    }

    /**
     * Can be set at any time; passing null stops error taps from being passed on.
     */
    public void setActionListener(OnActionListener actionListener) {
        mActionListener = actionListener;
    }

    public interface OnActionListener {
        void onTyreErrorClick(ITyre tyre);
    }
}
