// Stand-in for the Baidu car SDK licence client (not served): the answer of a licence request.
package com.baidu.mapauto.auth;

import java.util.Map;

public interface AuthCallback {
    void onSuccess(Map<String, Integer> result);

    void onError(int errorCode, String message);
}
