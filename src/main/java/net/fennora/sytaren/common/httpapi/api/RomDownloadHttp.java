/*
 * Declares the rom-download call: RomDownloadRequest is the body and RomDownloadResponse is the
 * type the answer is read into.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.RomDownloadRequest;
import net.fennora.sytaren.common.httpapi.response.RomDownloadResponse;

/**
 * Asks for the newest twin-space ROM.
 */
public class RomDownloadHttp extends HttpApiBase<RomDownloadRequest, RomDownloadResponse> {

    @Override
    public String getApiName() {
        // Call name handed to HttpApiBase.
        return "rom-download";
    }

    @Override
    protected Class<RomDownloadResponse> getClazz() {
        return RomDownloadResponse.class;
    }
}
