/*
 * Custom FrameLayout whose constructors all chain to the four-argument one, which inflates the
 * narrow HUD guide layout into this view. The bridge's isMirrorLand flag picks the landscape or
 * the portrait layout.
 */
package net.sytaren.baidumap.view.mirror;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.sytaren.baidumap.bridge.EngineBaiduBridge;
import net.fennora.sytaren.baidumap.R;

public class GuidePanelHudNarrow extends FrameLayout {

    public GuidePanelHudNarrow(@NonNull Context context) {
        this(context, null);
    }

    public GuidePanelHudNarrow(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GuidePanelHudNarrow(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    public GuidePanelHudNarrow(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        // The orientation is read once, when the view is built, so a later change in the flag does
        // not swap the inflated layout.
        inflate(getContext(), EngineBaiduBridge.getImpl().isMirrorLand() ? R.layout.navi_guide_hud_narrow_land : R.layout.navi_guide_hud_narrow_port,this);
    }

}
