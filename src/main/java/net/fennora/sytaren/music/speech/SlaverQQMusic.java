/*
 * Voice handler that recognises a spoken request to disconnect QQ Music. process marks its result
 * as succeeded only when the whole recognised text matches cmd_unlink_music and QQ Music is
 * enabled for this channel. The returned result's doAction may then start QQ Music discovery.
 */
package net.fennora.sytaren.music.speech;

import android.content.Context;

import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.music.data.source.local.QPlayController;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.speech.model.SRData;
import net.fennora.sytaren.speech.presenter.VoiceSlaver;
import net.fennora.sytaren.utils.ChannelUtil;

public class SlaverQQMusic extends VoiceSlaver {

    /**
     * Matches the whole text, case-insensitively: an optional pronoun, optional 想 and 要, then 断开
     * or 关闭, then QQ音乐. For example "我想断开qq音乐" matches.
     */
    public static final Pattern cmd_unlink_music = Pattern.compile("^(?:我|朕|你|寡人|俺)?想?要?(?:断开|关闭)QQ音乐$", Pattern.CASE_INSENSITIVE);

    private boolean isConnect = false;

    private Context context;

    public SlaverQQMusic(Context context) {
        this.context = context;
    }

    @Override
    public ProcessResult process(SRData data, boolean keepAlive) {
        QQMusicProcessResult processResult = new QQMusicProcessResult();
        String text = data.getRawText();
        // Text that does not match leaves the result at None with no TTS string.
        if (cmd_unlink_music.matcher(text).matches() && ChannelUtil.isQQMusicEnable(context)) {
            isConnect = false;
            processResult.setResultCode(ProcessResultCode.Succeed);
            processResult.ttsString = getExecutableString(MainApplication.getInstance());
        }

        return processResult;
    }

    @Override
    public String getStatFriendlyName() {
        return "QQ音乐";
    }

    private class QQMusicProcessResult extends ProcessResult {
        private ProcessResultCode resultCode = ProcessResultCode.None;

        private String ttsString;

        @Override
        public ProcessResultCode getResult() {
            return resultCode;
        }

        @Override
        public String getTTS() {
            return ttsString;
        }

        @Override
        public Object getObject() {
            return null;
        }

        public void setResultCode(ProcessResultCode resultCode) {
            this.resultCode = resultCode;
        }

        @Override
        public void doAction() {
            // Reads the outer isConnect when the action runs, not when process ran. Discovery
            // starts only for a succeeded result while isConnect is set and the API reports no
            // connection.
            if (resultCode == ProcessResultCode.Succeed) {
                if (isConnect && !QQMusicApi.getInstance(MainApplication.getInstance()).isConnected()) {
                    QPlayController.discoverQQMusic(MainApplication.getInstance());
                }
            }
        }

        @Override
        public boolean isReplaceFragment() {
            return true;
        }

        @Override
        public boolean isReplaceLayer() {
            return true;
        }
    }

}
