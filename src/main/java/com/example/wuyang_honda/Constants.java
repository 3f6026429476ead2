/*
 * Holds fixed strings for a push-message setup: app credentials, two channel names for method
 * calls and events, data tags, and labels marking the kind of callback data.
 */
package com.example.wuyang_honda;

/**
 * @description:Xiaomi 推送
 */
public class Constants {
    public static final String APP_ID ="YOUR_APP_ID";

    public static final String APP_KEY = "YOUR_APP_KEY";

    public static final String PUSH_MSG_METHOD_CHANEL = "com.push.xiaomi.msg.method";
    public static final String PUSH_MSG_EVENT_CHANEL =  "com.push.xiaomi.msg.event";

    public static final String PushTag ="push";
    public static final String RegIdTag ="regid";

    public static final String DATA_Reg ="XiaoMi_RegId";///回调类型
    public static final String DATA_Push ="XiaoMi_Push";///回调类型
    public static final String  Extras= "extras";

}
