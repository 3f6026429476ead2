package net.fennora.sytaren.common;

import android.text.TextUtils;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_MUSIC_INFO;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_NOTIFY_MUSIC_INFO_COVER;
import net.fennora.sytaren.sdk_communication.PXCService;

/**
 * Sends the playing music's info and cover to the car, and tells where the current music comes
 * from: "net.fennora" for this app's player, else the package of the app in the twin space (VM).
 */
public class SendMusicInfoManager {
    public static final String SOURCE_LOCAL = "net.fennora";
    private static volatile SendMusicInfoManager instance;
    /**
     * The field is volatile so a callback set on one thread is seen on others.
     */
    private volatile MusicSourceCallback callback;

    /**
     * Gives the source of the music playing now.
     */
    public interface MusicSourceCallback {
        String getCurrentMusicSource();
    }

    private SendMusicInfoManager() {
    }

    public static SendMusicInfoManager getInstance() {
        if (instance == null) {
            synchronized (SendMusicInfoManager.class) {
                if (instance == null) {
                    instance = new SendMusicInfoManager();
                }
            }
        }
        return instance;
    }

    public void setCallback(MusicSourceCallback callback) {
        this.callback = callback;
    }

    public String getCurrentMusicSource() {
        // The callback is read once, so a concurrent setCallback(null) cannot clear it between the
        // check and the call.
        MusicSourceCallback current = callback;
        String source = current == null ? null : current.getCurrentMusicSource();
        // With no callback, or an empty source, the music counts as local.
        return TextUtils.isEmpty(source) ? SOURCE_LOCAL : source;
    }

    /**
     * True when the current music plays in an app of the twin space.
     */
    public boolean isCurrentMusicVM() {
        // With no callback set, this is always false.
        return !SOURCE_LOCAL.equals(getCurrentMusicSource());
    }

    public void send_ECP_P2C_MUSIC_INFO(ECP_P2C_MUSIC_INFO musicInfo) {
        PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(musicInfo);
    }

    public void send_ECP_P2C_NOTIFY_MUSIC_INFO_COVER(ECP_P2C_NOTIFY_MUSIC_INFO_COVER cover) {
        PXCService.getInstance(MainApplication.getInstance()).getPXCForCar().addSendCmdIfConnected(cover);
    }
}
