/*
 * The two platforms accepted by the third-party sign-in calls.
 */
package net.fennora.sytaren.bridge;

/**
 * 第三方登录/分享平台
 */
public enum SharePlatform {
    WEIXIN,
    QQ
}
