/*
 * FrameLayout that fills itself with the HUD layout for the "none" guide state. Each constructor
 * chains to the four-argument one, which chooses the landscape or portrait layout by the bridge's
 * isMirrorLand flag.
 */
package net.sytaren.baidumap.view.mirror;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.fennora.sytaren.baidumap.R;

public class GuidePanelHudNone extends FrameLayout {

    public GuidePanelHudNone(@NonNull Context context) {
        this(context, null);
    }

    public GuidePanelHudNone(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuidePanelHudNone(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public GuidePanelHudNone(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The layout is chosen only at construction; a later change in the flag has no effect on
        // this instance.
        inflate(getContext(), EngineBaiduBridge.getImpl().isMirrorLand() ? R.layout.navi_guide_hud_none_land : R.layout.navi_guide_hud_none_port, this);
    }


}
