package net.fennora.sytaren.system.view.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import net.fennora.sytaren.system.R;

/**
 * Header of the list of found accessories ("nearby devices").
 */
public class DeviceScanHeaderView extends FrameLayout {

    /**
     * There is only this code constructor, so the view can't be declared in an XML layout.
     */
    public DeviceScanHeaderView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.view_device_scan_header, this, true);
    }
}
