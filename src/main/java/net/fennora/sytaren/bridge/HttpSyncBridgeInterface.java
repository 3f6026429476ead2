/*
 * Account sync actions the host implements. None returns a result, and only the last takes data:
 * an SDK login response.
 */
package net.fennora.sytaren.bridge;

import net.fennora.sytaren.common.httpapi.response.LoginResponseOnSdk;

/**
 * 账号数据与服务器同步：退出登录、清除预置应用配置、上传附加数据、保存 SDK 登录结果
 */
public interface HttpSyncBridgeInterface {

    void loginOut();

    void clearPreAddAppsConfig();

    void uploadExtraDataToServer();

    void saveLoginSuccessDataOnSdk(LoginResponseOnSdk response);
}
