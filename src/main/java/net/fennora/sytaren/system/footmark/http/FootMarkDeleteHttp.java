package net.fennora.sytaren.system.footmark.http;

import net.fennora.sytaren.common.httpapi.HttpApiBase;

/**
 * The footprint call that deletes a trip on the account server.
 */
public class FootMarkDeleteHttp extends HttpApiBase<FootMarkDeleteRequest, Object> {

    @Override
    protected Class<Object> getClazz() {
        // Returns null: this call gives no response class of its own.
        return null;
    }

    @Override
    public String getApiName() {
        return "footmark-delete";
    }
}
