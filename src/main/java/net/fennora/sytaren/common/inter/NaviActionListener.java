package net.fennora.sytaren.common.inter;

import java.util.List;
import java.util.Map;

/**
 * Answers of the map to a voice request (identified by requestId).
 */
public interface NaviActionListener {
    void naviSuccess(String requestId, List<Map<String, String>> results);

    /**
     * Each callback carries requestId, so a listener can match answers to requests.
     */
    void naviSuccessAction(String requestId, int action, String name, double[] location);

    void naviFail(String requestId, int code);
}
