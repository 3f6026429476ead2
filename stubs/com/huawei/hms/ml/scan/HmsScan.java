// Stand-in for the Huawei HMS scan kit (com.huawei.hms:scanplus, not served): one decoded code,
// as the kit's RemoteView hands it to its result callback.
package com.huawei.hms.ml.scan;

public class HmsScan {
    public static final int QRCODE_SCAN_TYPE = 1;
    public static final int ALL_SCAN_TYPE = 0;

    private final String originalValue;
    private final int scanType;

    public HmsScan(String originalValue, int scanType) {
        this.originalValue = originalValue;
        this.scanType = scanType;
    }

    public String getOriginalValue() {
        return originalValue;
    }

    public int getScanType() {
        return scanType;
    }
}
