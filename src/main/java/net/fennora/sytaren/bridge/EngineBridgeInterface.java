/*
 * Four yes-or-no queries about voice engine features and whether the engine has initialised.
 */
package net.fennora.sytaren.bridge;


/**
 * 语音引擎能力（唤醒、语音识别开关、初始化状态）
 */
public interface EngineBridgeInterface {

    boolean supportSpeechWakeup();

    boolean disableVr();

    boolean supportGlobalMVW();

    boolean isEngineInitSuccess();
}
