/*
 * Declares a JPush common-service subclass that adds no behavior.
 */
package com.example.wuyang_honda.messageReceiver;

import cn.jpush.android.service.JCommonService;

public class JPushCustomService extends JCommonService {
}
