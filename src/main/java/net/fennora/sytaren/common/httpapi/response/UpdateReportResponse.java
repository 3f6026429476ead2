package net.fennora.sytaren.common.httpapi.response;

/**
 * Answer of an update report.
 */
public class UpdateReportResponse {
}
