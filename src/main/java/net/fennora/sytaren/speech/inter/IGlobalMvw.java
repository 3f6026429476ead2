/*
 * Registers page listeners for global wake-up. Pause and resume each take a PauseType, so a resume
 * names the cause it ends.
 */
package net.fennora.sytaren.speech.inter;

import net.fennora.sytaren.speech.mvw.MVWListener;

/**
 * Global wake-up: page listeners and the pause causes.
 */
public interface IGlobalMvw {
    void addMVMCommandListener(MVWListener listener);

    void removeMVMCommandListener(MVWListener listener);

    int getGlobalMVMStatus();

    void pauseGlobalMVW(IMVWPresenter.PauseType pauseType);

    void resumeGlobalMVW(IMVWPresenter.PauseType pauseType);
}
