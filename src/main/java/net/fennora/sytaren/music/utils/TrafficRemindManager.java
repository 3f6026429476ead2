package net.fennora.sytaren.music.utils;

/**
 * The reminder that online music uses mobile data: given once per run of the app, either as the
 * dialog before playing or as a spoken hint.
 */
public class TrafficRemindManager {
    private static final TrafficRemindManager sInstance = new TrafficRemindManager();
    /**
     * Held in memory only, so the reminder is due again after each start of the app.
     */
    private volatile boolean dialogRemind = false;
    private volatile boolean speechRemind = false;

    public static TrafficRemindManager get() {
        return sInstance;
    }

    /**
     * True until either kind was given; volatile so a flag set on one thread is seen here.
     */
    public boolean isNeedRemind() {
        return !dialogRemind && !speechRemind;
    }

    public void setDialogRemind(boolean remind) {
        dialogRemind = remind;
    }

    public void setSpeechRemind(boolean remind) {
        speechRemind = remind;
    }
}
