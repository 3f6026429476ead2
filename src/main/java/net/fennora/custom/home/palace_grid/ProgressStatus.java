package net.fennora.custom.home.palace_grid;

/**
 * Download state shown over a grid icon: none, waiting, running (wave) or paused.
 */
public enum ProgressStatus {
    /**
     * DEFAULT is the state with nothing drawn over the icon.
     */
    DEFAULT,
    WAIT,
    PROGRESS,
    PAUSE
}
