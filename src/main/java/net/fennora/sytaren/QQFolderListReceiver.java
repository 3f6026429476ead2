/*
 * Receives the folder list and uses only its first entry: with playAfterAuth its songs start
 * playing, and then it opens in the layer stack. A null or empty list, or a null first entry, does
 * nothing.
 */
package net.fennora.sytaren;

import com.google.gson.reflect.TypeToken;
import com.tencent.qqmusic.third.api.contract.Data;

import java.util.List;

import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.utils.GsonUtils;

class QQFolderListReceiver implements QQMusicApi.DataReceiveListener {
    final PhonePalaceGridRoot root;
    final boolean playAfterAuth;
    
    QQFolderListReceiver(PhonePalaceGridRoot root, boolean playAfterAuth) {
        this.root = root;
        this.playAfterAuth = playAfterAuth;
    }
    
    @Override
    public void onReceive(boolean success, String data) {
        PhonePalaceGridRoot root = this.root;
        boolean playAfterAuth = this.playAfterAuth;
        List<Data.FolderInfo> list = GsonUtils.parseArray(data, new TypeToken<List<Data.FolderInfo>>() {}.getType());
        if (list != null && !list.isEmpty()) {
            Data.FolderInfo folderInfo = list.get(0);
            if (folderInfo != null) {
                // Playback is requested before the layer change, and playAfterAuth also chooses
                // openMusicFolder's path.
                if (playAfterAuth) {
                    root.playFolderSongs(folderInfo);
                }
                PhonePalaceGridRoot.openMusicFolder(root, folderInfo, playAfterAuth);
            }
        }
    }
}
