/*
 * Callbacks for a third-party sign-in step. The action argument holds one of UmengBridge's ACTION_
 * constants; for example, 2 means the profile was fetched.
 */
package net.fennora.sytaren.bridge;

import java.util.Map;

/**
 * 第三方（微信、QQ）授权登录的回调；action 为授权动作（授权、取资料、取消授权）
 */
public interface UmengAuthListener {
    void onStart(SharePlatform platform);

    void onComplete(SharePlatform platform, int action, Map<String, String> info);

    void onError(SharePlatform platform, int action, Throwable t);

    void onCancel(SharePlatform platform, int action);
}
