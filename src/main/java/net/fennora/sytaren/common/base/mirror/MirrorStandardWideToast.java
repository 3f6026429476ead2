package net.fennora.sytaren.common.base.mirror;

/**
 * Standard toast that takes 80% of the screen width also in landscape, for long texts.
 */
public class MirrorStandardWideToast extends MirrorStandardToast {

    public MirrorStandardWideToast(ToastContainer container) {
        super(container);
    }

    @Override
    protected int getLandWidth() {
        // For example, a screen 1920 px wide gives 1536 px. The cast drops any fraction.
        return (int) (getResources().getDisplayMetrics().widthPixels * 0.8f);
    }
}
