/*
 * Body of the map licence binding call: formatData sets action_name and builds a new Data with the
 * device, terminal, escort terminal, user and names in one step.
 */
package net.fennora.sytaren.common.httpapi.request;

/**
 * Map licence binding of a car terminal to the user.
 */
public class GaoDeBindingInfoRequest extends BaseRequest {
    private String action_name;
    private Data data;

    /**
     * Replaces any earlier data object; each argument lands in the Data field of the same name,
     * null included.
     */
    public void formatData(String actionName, String deviceId, String terminalId, String escortTerminalId, String userId, String nickName, String deviceName) {
        this.action_name = actionName;
        Data d = new Data();
        d.device_id = deviceId;
        d.terminal_id = terminalId;
        d.escort_terminal_id = escortTerminalId;
        d.user_id = userId;
        d.nick_name = nickName;
        d.device_name = deviceName;
        this.data = d;
    }

    public static class Data {
        private String device_id;
        private String terminal_id;
        private String escort_terminal_id;
        private String user_id;
        private String nick_name;
        private String device_name;
    }
}
