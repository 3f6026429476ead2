/*
 * Contract for the push registration id, token upload and release, and third-party authorization,
 * profile lookup and unauthorization.
 */
package net.fennora.sytaren.bridge;

import android.app.Activity;

/**
 * 推送注册信息与第三方授权登录
 */
public interface UmengBridgeInterface {

    String getRegistrationId();

    void release();

    void uploadUmengToken(String deviceToken);

    void doOauthVerify(Activity activity, SharePlatform platform, UmengAuthListener listener);

    void getPlatformInfo(Activity activity, SharePlatform platform, UmengAuthListener listener);

    void deleteOauth(Activity activity, SharePlatform platform, UmengAuthListener listener);
}
