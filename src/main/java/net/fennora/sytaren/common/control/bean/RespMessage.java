package net.fennora.sytaren.common.control.bean;

/**
 * Status and text of the car's answer to a control.
 */
public class RespMessage {
    private final int status;
    private final String msg;

    public RespMessage(int status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    public int getStatus() {
        return status;
    }

    public String getMsg() {
        return msg;
    }

    /**
     * Only status 0 counts as success; every other value, negative ones included, is a failure.
     */
    public boolean isSuccess() {
        return status == 0;
    }
}
