/*
 * Declares the error-report call: an ErrorReportRequest holding the error list goes out, and the
 * answer is read as ResponseBase.
 */
package net.fennora.sytaren.common.httpapi.api;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.base.ResponseBase;
import net.fennora.sytaren.common.httpapi.request.ErrorReportRequest;

/**
 * Sends client error records.
 */
public class ErrorReport extends HttpApiBase<ErrorReportRequest, ResponseBase> {

    @Override
    public String getApiName() {
        return "error-report";
    }

    @Override
    protected Class<ResponseBase> getClazz() {
        // ResponseBase has no fields.
        return ResponseBase.class;
    }
}
