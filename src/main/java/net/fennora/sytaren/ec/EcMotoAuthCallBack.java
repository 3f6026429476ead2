package net.fennora.sytaren.ec;

/**
 * Asks the host app to show its login (two-wheeler builds); the user comes back through
 * EcManager.setMotoUser.
 */
public interface EcMotoAuthCallBack {
    /**
     * No arguments: the host app decides how and where to log in.
     */
    void showLogin();
}
