/*
 * Shows a scan prompt with a device icon and a scan button, plus a text link whose tap hands off
 * to an app-opening helper. Callers toggle the whole view with show and hide, and move the icon
 * and the button with changeLayout.
 */
package net.fennora.sytaren.system.view.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.utils.OpenTaobaoTmallApp;

public class TPMSScanHintView extends RelativeLayout {

    private ImageView mDeviceIcon;
    private OmitButton mDeviceScan;
    private TextView mTVMarcket;
    public TPMSScanHintView(Context context) {
        this(context, null);
    }

    public TPMSScanHintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TPMSScanHintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_tpms_scan_hint_port, this);

        initView();
        initListener();
        initParams();
    }

    private void initView() {
        mDeviceIcon = findViewById(R.id.iv_device_icon);
        mDeviceScan = findViewById(R.id.btn_device_scan);
        mTVMarcket = findViewById(R.id.tv_goto_marcket);
    }

    /**
     * Uses this view's context, so the helper runs from whatever host inflated the view.
     */
    private void gotoWebPage() {
        OpenTaobaoTmallApp.openApp(getContext(), true, "");
    }

    /**
     * Only the link text gets this listener; the icon and the scan button get none here.
     */
    private OnSingleClickListener onSingleClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View view) {
            gotoWebPage();
        }
    };

    private void initListener() {
        mTVMarcket.setOnClickListener(onSingleClickListener);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * GONE also frees the view's space in the parent, unlike INVISIBLE.
     */
    public void hide() {
        setVisibility(View.GONE);
    }

    /**
     * Mode 1 sets the icon's top margin from R.dimen.x300 and the button's bottom margin from
     * R.dimen.x90. Mode 2 sets the icon's top margin to 0 and takes the button's bottom margin
     * from R.dimen.x48. Any other value leaves both margins as they were and only re-applies the
     * same params.
     */
    public void changeLayout(int mode) {
        RelativeLayout.LayoutParams deviceIconLP = (RelativeLayout.LayoutParams) mDeviceIcon.getLayoutParams();
        RelativeLayout.LayoutParams deviceScanLP = (RelativeLayout.LayoutParams) mDeviceScan.getLayoutParams();

        if (mode == 1) {
            deviceIconLP.topMargin = (int)getResources().getDimension(R.dimen.x300);
            deviceScanLP.bottomMargin = (int)getResources().getDimension(R.dimen.x90);
        } else if (mode == 2) {
            deviceIconLP.topMargin = 0;
            deviceScanLP.bottomMargin = (int)getResources().getDimension(R.dimen.x48);
        }

        mDeviceIcon.setLayoutParams(deviceIconLP);
        mDeviceScan.setLayoutParams(deviceScanLP);
    }

    private void initParams() {

    }

    public void onDestroy(){};
}
