package net.fennora.sytaren.music.speech.txzplayer;

import net.fennora.sytaren.music.speech.MusicSpeechModel;
import net.fennora.sytaren.music.speech.SlaverNewMusic;
import net.fennora.sytaren.music.speech.dispatcher.BaseMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.LocalMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.QQMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.RadioMusicDispatcher;
import net.fennora.sytaren.music.speech.dispatcher.XmlyMusicDispatcher;
import net.fennora.sytaren.music.utils.TxzMusicHelper;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.TxzBusiness;
import net.fennora.sytaren.speech.txz.tmp.ITmpDisableReason;

import java.util.ArrayList;
import java.util.List;

/**
 * The music business of the TXZ voice platform: it makes the media players that TXZ asks for
 * music, audio (Ximalaya, radio), QQ Music, favourites, downloads and news, wired to the music
 * slaver's dispatchers, and registers them with the engine.
 */
public class TxzMusicTools extends TxzBusiness {

    /**
     * The music slaver the players work for.
     */
    public interface TxzMusicSlaverActionListener {
        MusicSpeechModel getSpeechModel();

        SlaverNewMusic.SlaverMusicResult getResult();

        String getStatFriendlyName();
    }

    private final List<TxzBasePlayer> players = new ArrayList<>();
    private TxzMusicSlaverActionListener actionListener;

    /**
     * Replaces the whole player set on every call. All players are built first, and only then is
     * init() run on each, in list order.
     */
    public void initDispatcher(LocalMusicDispatcher local, XmlyMusicDispatcher xmly, QQMusicDispatcher qq,
                               RadioMusicDispatcher radio, BaseMusicDispatcher defaultDispatcher,
                               TxzMusicSlaverActionListener listener) {
        actionListener = listener;
        // Cleared so a second call does not keep the players of the first.
        players.clear();
        players.add(new TxzBasePlayer(local, xmly, qq, radio, defaultDispatcher, listener));
        players.add(new TxzAudioPlayer(radio, xmly, listener));
        players.add(new TxzMusicQQPlayer(qq, listener));
        players.add(new TxzMusicFavorPlayer(listener));
        players.add(new TxzXmlyFavorPlayer(listener, xmly));
        players.add(new TxzMusicDownloadPlayer(local, listener));
        players.add(new TxzNewsPlayer(listener));
        for (TxzBasePlayer player : players) {
            player.init();
        }
    }

    @Override
    public void newSession() {
        super.newSession();
        // Every new session starts with no goal player chosen.
        TxzMusicHelper.getInstance().setGoalPlayer(null);
    }

    public static ITmpDisableReason createDisableReason(boolean disable, boolean exit, String reason) {
        return new ITmpDisableReason(disable, exit, reason);
    }

    /** Not handled here, and nothing is said. */
    public static ITmpDisableReason createSilenceDisableReason() {
        return new ITmpDisableReason(true, false, "");
    }

    /** Not handled here; the platform says its own answer. */
    public static ITmpDisableReason createDefaultDisableReason() {
        return new ITmpDisableReason(true, false, null);
    }

    @Override
    public String getStatFriendlyName() {
        // Falls back to the class name until initDispatcher has set a listener.
        return actionListener != null ? actionListener.getStatFriendlyName() : "TxzMusicTools";
    }

    @Override
    public String[] getBizTypes() {
        return new String[]{"music", "audio"};
    }

    @Override
    public boolean mvwSuccess(String command, IProcessInterceptor interceptor) {
        // Always false, and the interceptor is not used.
        return false;
    }
}
