/*
 * Receives two flags: whether to show the top banner and the AI button.
 */
package net.fennora.sytaren.common.base.mirror;

public interface StatusBarContentCallback {
    void onShowContent(boolean showTopBanner, boolean showAiButton);
}
