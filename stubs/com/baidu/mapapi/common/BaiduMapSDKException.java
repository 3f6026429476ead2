// Stand-in for the Baidu map SDK (not served): the error it raises when it cannot start.
package com.baidu.mapapi.common;

public class BaiduMapSDKException extends RuntimeException {
    public BaiduMapSDKException(String message) {
        super(message);
    }
}
