package net.fennora.sytaren.im.view;

import android.content.Context;

/**
 * The popup while the microphone is requested: its animation runs while it is shown.
 */
public abstract class RequestingView extends TalkingBaseView {

    RequestingView(Context context) {
        super(context);
    }

    @Override
    protected void onAdd() {
        // Paired with onRemove, so the animation runs only while the view is in the popup.
        startRequestingAnimation();
    }

    @Override
    protected void onRemove() {
        stopRequestingAnimation();
    }

    protected abstract void startRequestingAnimation();

    protected abstract void stopRequestingAnimation();
}
