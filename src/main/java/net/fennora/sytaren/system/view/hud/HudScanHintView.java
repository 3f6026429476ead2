/*
 * Inflates the view_hud_scan_hint layout into this FrameLayout. show and hide toggle its
 * visibility, and the host decides when the hint appears.
 */
package net.fennora.sytaren.system.view.hud;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.fennora.sytaren.system.R;

public class HudScanHintView extends FrameLayout {

    public HudScanHintView(Context context) {
        this(context, null);
    }

    public HudScanHintView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HudScanHintView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        inflate(context, R.layout.view_hud_scan_hint, this);

        ImageView vDeviceIcon = findViewById(R.id.iv_device_icon);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        // GONE removes the hint from the layout, so surrounding views take its space.
        setVisibility(View.GONE);
    }
}
