package net.fennora.sytaren.im.view;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * One state of the talking popup (requesting, countdown, request error). MirrorTalkieDialog adds
 * it to its container and calls onAdd, and onRemove before it replaces or closes it.
 */
public abstract class TalkingBaseView extends RelativeLayout {
    public static final String TAG = "IM-Talking";

    TalkingBaseView(Context context) {
        super(context);
    }

    /**
     * Start timers and animations in onAdd and stop them in onRemove, so none outlive the view.
     */
    protected void onAdd() {
    }

    protected void onRemove() {
    }
}
