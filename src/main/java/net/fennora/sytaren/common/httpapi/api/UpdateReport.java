package net.fennora.sytaren.common.httpapi.api;

import java.io.File;
import java.util.Collections;

import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.request.UpdateReportRequest;
import net.fennora.sytaren.common.httpapi.response.UpdateReportResponse;
import net.fennora.sytaren.utils.L;

/**
 * Reports the result of a car software update, with its log file.
 */
public class UpdateReport extends HttpApiBase<UpdateReportRequest, UpdateReportResponse> {

    private String fileName;
    private String filePath;

    @Override
    public String getApiName() {
        return "update-report";
    }

    @Override
    protected Class<UpdateReportResponse> getClazz() {
        return UpdateReportResponse.class;
    }

    /**
     * Flags this call as OTA-related for the base class.
     */
    @Override
    public boolean isOTACorrelation() {
        return true;
    }

    /**
     * The report file is sent with the report; post() then uploads it as a form.
     */
    public void setUploadFilePath(String fileName, String filePath) {
        this.fileName = fileName;
        this.filePath = filePath;
    }

    /**
     * True only when a path was set and names an existing regular file; a directory or missing
     * file falls back to the plain post.
     */
    @Override
    public boolean isUploadFile() {
        return filePath != null && new File(filePath).isFile();
    }

    @Override
    public void post() {
        if (isUploadFile()) {
            L.d(TAG, "upload " + fileName);
            // Sent as one text/plain form part; fileName is only logged, not passed to the upload.
            postByForm("text/plain", Collections.singletonList(new File(filePath)));
        } else {
            super.post();
        }
    }
}
