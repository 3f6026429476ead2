// Stand-in for the Baidu navigation SDK (not served): receives the result of a licence check.
package com.baidu.navisdk.adapter;

public interface IBNLicenseListener {
    void onSuccess(boolean authorized);

    void onError(int code, String message);
}
