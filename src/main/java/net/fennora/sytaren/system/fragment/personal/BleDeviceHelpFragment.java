/*
 * Shows a static help page: the layout is inflated and its back icon hands the press to the
 * hosting activity.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;

/**
 * Help page of the Bluetooth accessories (tyre sensors, remote key, HUD): text and a back button.
 */
public class BleDeviceHelpFragment extends BaseFragment {
    @Override
    public String getSelfTag() {
        return "BleDeviceHelpFragment";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_ble_device_help, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.iv_back).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // getActivity is null once the fragment is detached, so a late click does nothing.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });
    }
}
