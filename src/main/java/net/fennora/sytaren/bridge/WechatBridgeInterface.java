/*
 * Returns the WeChat assistant's current message-sending type as an int.
 */
package net.fennora.sytaren.bridge;


/**
 * 微信助手状态
 */
public interface WechatBridgeInterface {

    int getSendMsgType();
}
