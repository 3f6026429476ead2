package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;

/**
 * Credits shop; only its signed headers are used.
 */
public class Integral extends HttpApiBase<Object, Object> {

    @Override
    public String getApiName() {
        return "integral";
    }

    /**
     * Null class: no response type is named, since only the signed headers are used.
     */
    @Override
    protected Class<Object> getClazz() {
        return null;
    }
}
