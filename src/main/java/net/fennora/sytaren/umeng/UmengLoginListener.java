package net.fennora.sytaren.umeng;

import java.util.Map;

import net.fennora.sytaren.bridge.SharePlatform;

/**
 * Told how a third-party login or bind through UmengAccounts ended.
 */
public interface UmengLoginListener {
    void onLoginSuccess(SharePlatform platform, int action, Map<String, String> data);

    /**
     * A failure carries the same platform and action as a success, plus an error text.
     */
    void onLoginFail(SharePlatform platform, int action, String err);
}
