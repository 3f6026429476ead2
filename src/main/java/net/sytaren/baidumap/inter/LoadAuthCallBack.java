package net.sytaren.baidumap.inter;

public interface LoadAuthCallBack {
    /**
     * 鉴权结果回调
     *
     * @param status 鉴权结果
     */
    void onError(int code, String status);

    /**
     * Success path; the flag carries the result alongside onError.
     */
    void onSuccess(boolean isSuccess);
}
