/*
 * Builds the path of a JSON update-info file inside the app's private "my-bins" directory, which
 * getDir creates if it does not exist.
 */
package net.fennora.sytaren.stats;

import android.content.Context;

/**
 * 应用私有文件的位置
 */
public class FennoraProp {

    /**
     * 升级信息文件：私有目录 my-bins 下的 net_fennora_update_5.0.json
     */
    public static String getEcUpdateFile(Context context) {
        return context.getDir("my-bins", Context.MODE_PRIVATE).getAbsolutePath() + "/net_fennora_update_5.0.json";
    }
}
