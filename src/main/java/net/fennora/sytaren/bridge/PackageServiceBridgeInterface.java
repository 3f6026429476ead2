/*
 * Contract for binding and unbinding the package and socket services, starting and stopping the
 * socket service, and running the update checks.
 */
package net.fennora.sytaren.bridge;


/**
 * 更新检查与后台服务（包服务、socket 服务）
 */
public interface PackageServiceBridgeInterface {

    void bindPackageService();

    void unbindPackageService();

    void bindSocketService();

    void unbindSocketService();

    void startSocketService();

    void stopSocketService();

    void checkEcUpdate(boolean manual);

    void checkRV10Update();

    void checkRV20Update();
}
