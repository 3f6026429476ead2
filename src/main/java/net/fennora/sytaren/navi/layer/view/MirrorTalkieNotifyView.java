package net.fennora.sytaren.navi.layer.view;

import android.content.Context;
import android.util.AttributeSet;

import net.fennora.sytaren.navi.driver.view.common.ImSmallNotificationView;

/**
 * Talkie banner on the car's guidance screen (who speaks, who came online); the same banner as
 * on the phone map.
 */
public class MirrorTalkieNotifyView extends ImSmallNotificationView {

    /**
     * Each constructor passes straight to the matching super constructor, so the banner inflates
     * from XML and behaves exactly like ImSmallNotificationView.
     */
    public MirrorTalkieNotifyView(Context context) {
        super(context);
    }

    public MirrorTalkieNotifyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MirrorTalkieNotifyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
