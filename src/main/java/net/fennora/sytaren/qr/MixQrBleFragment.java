/*
 * Hosts two stacked child views in one FrameLayout, a QR scanner and a Bluetooth LE scanner, and a
 * radio group that makes exactly one of them visible, starting with QR. Start, stop,
 * activity-created and theme events are forwarded to the QR view only. A BLE connection is
 * reported to the listener as the device name and address, and a finish request from either view
 * closes the fragment. A hint about BLE connecting fades in three seconds after the view is built,
 * until the user opens the BLE tab while it is showing; that choice is stored in preferences.
 */
package net.fennora.sytaren.qr;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import net.fennora.sytaren.bluetooth.bean.IDevice;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.inter.OnQrScanExecuteListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.AnimationUtils;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public class MixQrBleFragment extends BaseFragment {
    /**
     * With this constructor executeListener stays null, so the QR view gets a null listener and
     * BLE connections are not reported.
     */
    public MixQrBleFragment(){}

    public MixQrBleFragment(OnQrScanExecuteListener executeListener) {
        super();
        this.executeListener = executeListener;
    }

    @Override
    public String getSelfTag() {
        return "MixQrBleFragment";
    }

    private FrameLayout containerLayout;
    private QrScanView qrScanView;
    private BleScanView bleScanView;
    private RadioGroup tabGroup;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment; it both
     * delays the hint and lets onTabChecked cancel it before it runs.
     */
    private final Handler handler = new Handler();
    private TextView bleHintText;
    /**
     * Posted 3000 ms after view creation, then fades the hint in over 1000 ms.
     */
    private final Runnable showHintRunnable = new Runnable() {
        @Override
        public void run() {
            AnimationUtils.showAndHiddenAnimation(bleHintText, AnimationUtils.AnimationState.STATE_SHOW, 1000L);
        }
    };

    private OnQrScanExecuteListener executeListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mix_qr_ble, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Child views are torn down with the fragment view and the fields are cleared, so a later
     * onViewCreated builds new instances instead of reusing the destroyed ones.
     */
    @Override
    public void onDestroyView() {
        if (qrScanView != null) {
            qrScanView.onDestroy();
            qrScanView = null;
        }
        if (bleScanView != null) {
            bleScanView.onDestroy();
            bleScanView = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onStart() {
        // Only the QR view takes part in start and stop; the BLE view gets no lifecycle calls
        // besides onDestroy.
        if (qrScanView != null) {
            qrScanView.onStart();
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        if (qrScanView != null) {
            qrScanView.onStop();
        }
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        containerLayout = (FrameLayout) view.findViewById(R.id.fl_container);
        // The fields are cleared in onDestroyView, so each onViewCreated builds fresh views for
        // the new container.
        if (qrScanView == null) {
            qrScanView = new QrScanView(mActivity);
            qrScanView.setBundle(getArguments());
            qrScanView.setOnExecuteListener(executeListener);
            qrScanView.setOnActionListener(this::finish);
            qrScanView.setVisibility(View.VISIBLE);
        }
        if (bleScanView == null) {
            bleScanView = new BleScanView(mActivity);
            bleScanView.setOnActionListener(new OnScanActionListener() {
                @Override
                public void onBleConnected(IDevice device) {
                    if (executeListener != null) {
                        executeListener.onBleConnectedCallback(device.name, device.address);
                    }
                }

                @Override
                public void onFinish() {
                    finish();
                }
            });
            bleScanView.setVisibility(View.GONE);
        }
        // The BLE view is added first, so the QR view sits above it in the FrameLayout; which one
        // shows is decided by visibility, not by order.
        containerLayout.addView(bleScanView);
        containerLayout.addView(qrScanView);
        tabGroup = (RadioGroup) view.findViewById(R.id.rg_tab);
        tabGroup.setOnCheckedChangeListener(this::onTabChecked);
        // Checking rb_qr runs onTabChecked, which gives the QR view VISIBLE and the BLE view GONE,
        // matching the visibilities set above.
        tabGroup.check(R.id.rb_qr);

        bleHintText = (TextView) view.findViewById(R.id.tv_hint_ble_connect);

        // The preference defaults to true, so the hint is scheduled on every view creation until
        // onTabChecked writes false.
        if (SpUtil.getBoolean(mActivity, "sp_need_show_ble_connect_pop", true)) {
            handler.postDelayed(showHintRunnable, 3000L);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (qrScanView != null) {
            qrScanView.onActivityCreated(savedInstanceState);
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        View view = getView();
        if (view != null) {
            view.setBackgroundColor(theme.color(R.color.C_Main_BG));
        }
        if (qrScanView != null) {
            qrScanView.onThemeChanged(theme);
        }
    }

    /**
     * Choosing rb_ble at 2 seconds cancels the pending hint before it appears; at 5 seconds the
     * hint is visible, so it fades out over 1000 ms and the preference is set to false. Ids other
     * than rb_qr and rb_ble change nothing.
     */
    private void onTabChecked(RadioGroup group, int checkedId) {
        if (qrScanView != null && bleScanView != null) {
            if (checkedId == R.id.rb_qr) {
                qrScanView.setVisibility(View.VISIBLE);
                bleScanView.setVisibility(View.GONE);
            } else if (checkedId == R.id.rb_ble) {
                qrScanView.setVisibility(View.GONE);
                bleScanView.setVisibility(View.VISIBLE);
                bleScanView.firstShow();
                handler.removeCallbacks(showHintRunnable);
                // The preference is only written when the hint is not GONE, so whether it is
                // written depends on the hint's visibility at the moment of the switch.
                if (bleHintText.getVisibility() != View.GONE) {
                    AnimationUtils.showAndHiddenAnimation(bleHintText, AnimationUtils.AnimationState.STATE_HIDDEN, 1000L);
                    SpUtil.put(mActivity, "sp_need_show_ble_connect_pop", Boolean.FALSE);
                }
            }
        } else {
            // Reached when a tab event arrives while the child views are null, for example after
            // onDestroyView cleared them.
            L.e(getSelfTag(), "qrScanView == " + qrScanView + " bleScanView == " + bleScanView);
        }
    }
}
