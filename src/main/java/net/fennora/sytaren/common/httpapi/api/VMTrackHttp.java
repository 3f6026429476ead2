package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.VmTrackRequest;

/**
 * Reports that the twin space was opened on a car.
 */
public class VMTrackHttp extends HttpApiBase<VmTrackRequest, Object> {

    @Override
    public String getApiName() {
        return "vm-track";
    }

    /**
     * No response class is named; only the request type is a real body class.
     */
    @Override
    protected Class<Object> getClazz() {
        return null;
    }
}
