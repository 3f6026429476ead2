/*
 * Answers from the KeyConfig flag for third-party app support.
 */
package net.fennora.sytaren.utils;

import net.fennora.sytaren.config.KeyConfig;

/**
 * 语音“打开应用管理”是否可用
 */
public class SlaverOpenHelper {

    public static boolean supportOpenManagerApp() {
        return KeyConfig.get().supportThirdApp();
    }
}
