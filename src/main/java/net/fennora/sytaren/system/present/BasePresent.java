package net.fennora.sytaren.system.present;

/**
 * A presenter that follows its page's life.
 */
public interface BasePresent {
    /**
     * Called with the page's own pause, resume and destroy.
     */
    void pause();

    void resume();

    void destroy();
}
