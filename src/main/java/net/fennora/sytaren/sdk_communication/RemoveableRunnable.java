package net.fennora.sytaren.sdk_communication;

/**
 * A connect/disconnect callback of a PXCBasePair. By default it runs once and is then removed;
 * callbacks that must run on every event override removeWhenExecute to return false.
 */
public abstract class RemoveableRunnable implements Runnable {

    /**
     * Return false to keep the callback for every later event.
     */
    public boolean removeWhenExecute() {
        return true;
    }
}
