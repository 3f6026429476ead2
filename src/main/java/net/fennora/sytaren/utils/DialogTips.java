/*
 * Holds the settings for a tip dialog: display flags, an orientation flag, an integer source code,
 * an integer operate mode, and confirm and deny callbacks, each starting from the default given in
 * its field initializer. Callers fill it through the setters and read it back through the getters;
 * no method here runs the callbacks or checks one field against another. toString reports six of
 * the fields and leaves out the notification flags, switchFront, openApp and the callbacks.
 */
package net.fennora.sytaren.utils;

public class DialogTips {

    private boolean showLandScape = false;
    private boolean showSafeDrive = false;
    private boolean showToMirror = false;
    private boolean showNotificationBar = false;
    private boolean showNotification = false;
    /**
     * Starts at 0; nothing in this class checks it against the two constants below, so any int can
     * be stored.
     */
    private int showOperateOnPhone = 0;
    private boolean land = false;
    /**
     * Starts at -1, so a caller can tell that no source has been set yet.
     */
    private int openSource = -1;
    /**
     * The only flag that defaults to true.
     */
    private boolean switchFront = true;
    private boolean openApp = false;
    public static final int SHOW_OPERATE_WHEN_FLOAT_WINDOW = 4; // 悬浮窗点击
    public static final int SHOW_OPERATE_WHEN_TO_MIRROR = 8; // 车机投屏点击
    /**
     * Package-private with no getter, so only classes in this package can read the stored
     * callbacks directly.
     */
    Runnable sureRunnable;
    Runnable denyRunnable;


    public void setCancelRunnable(Runnable cancelRunnable) {
    }

    public int getOpenSource() {
        return openSource;
    }

    public int getShowOperateOnPhone() {
        return showOperateOnPhone;
    }

    public boolean isLand() {
        return land;
    }

    public boolean isOpenApp() {
        return openApp;
    }

    public boolean isShowLandScape() {
        return showLandScape;
    }

    public boolean isShowNotification() {
        return showNotification;
    }

    public boolean isShowNotificationBar() {
        return showNotificationBar;
    }

    public boolean isShowSafeDrive() {
        return showSafeDrive;
    }

    public boolean isShowToMirror() {
        return showToMirror;
    }

    public boolean isSwitchFront() {
        return switchFront;
    }

    public void setDenyRunnable(Runnable denyRunnable) {
        this.denyRunnable = denyRunnable;
    }

    public void setLand(boolean land) {
        this.land = land;
    }

    public void setOpenApp(boolean openApp) {
        this.openApp = openApp;
    }

    public void setOpenSource(int openSource) {
        this.openSource = openSource;
    }

    public void setShowLandScape(boolean showLandScape) {
        this.showLandScape = showLandScape;
    }

    public void setShowNotification(boolean showNotification) {
        this.showNotification = showNotification;
    }

    public void setShowNotificationBar(boolean showNotificationBar) {
        this.showNotificationBar = showNotificationBar;
    }

    public void setShowOperateOnPhone(int showOperateOnPhone) {
        this.showOperateOnPhone = showOperateOnPhone;
    }

    public void setShowSafeDrive(boolean showSafeDrive) {
        this.showSafeDrive = showSafeDrive;
    }

    public void setShowToMirror(boolean showToMirror) {
        this.showToMirror = showToMirror;
    }

    public void setSureRunnable(Runnable sureRunnable) {
        this.sureRunnable = sureRunnable;
    }

    public void setSwitchFront(boolean switchFront) {
        this.switchFront = switchFront;
    }

    @Override
    public String toString() {
        // The output labels the land field as "isLand".
        return "DialogTips{" + "showLandScape=" + showLandScape + ", showSafeDrive=" + showSafeDrive + ", showToMirror=" + showToMirror + ", showOperateOnPhone=" + showOperateOnPhone + ", isLand=" + land + ", openSource=" + openSource + '}';
    }

}
