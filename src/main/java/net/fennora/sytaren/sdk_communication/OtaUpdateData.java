/*
 * Mutable holder for one firmware package's metadata: callers fill it through the setters, then
 * toJson copies every field into a new JSONObject under fixed keys. Nothing is validated, so unset
 * strings stay null and unset numbers stay 0.
 */
package net.fennora.sytaren.sdk_communication;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One car firmware package as the phone describes it to the car (ECP_P2C_OTA_DOWNLOAD_FROM_PHONE).
 */
public class OtaUpdateData {
    private String sid;
    private int vc;
    private String vcDesc;
    private String vcTitle;
    private String vcDetail;
    private int isFullDist;
    private String name;
    private long size;
    private String packageName;
    private String icon;
    private String md5;
    private String createTime;
    private String modifyTime;

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setVc(int vc) {
        this.vc = vc;
    }

    public void setVcDesc(String vcDesc) {
        this.vcDesc = vcDesc;
    }

    public void setVcTitle(String vcTitle) {
        this.vcTitle = vcTitle;
    }

    public void setVcDetail(String vcDetail) {
        this.vcDetail = vcDetail;
    }

    public void setIsFullDist(int isFullDist) {
        this.isFullDist = isFullDist;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setPackage(String packageName) {
        this.packageName = packageName;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setModifyTime(String modifyTime) {
        this.modifyTime = modifyTime;
    }

    /**
     * Builds a fresh object on each call, so later setter calls do not change JSON returned
     * earlier.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // org.json's put with a null value removes the key, so any string field left unset is
            // absent from the output rather than written as null.
            object.put("sid", sid);
            object.put("vc", vc);
            object.put("vcDesc", vcDesc);
            object.put("vcTitle", vcTitle);
            object.put("vcDetail", vcDetail);
            // isFullDist is an int, not a boolean, and is written as the number given.
            object.put("isFullDist", isFullDist);
            object.put("name", name);
            object.put("size", size);
            // The field packageName is written under the key "package", matching setPackage rather
            // than the field name.
            object.put("package", packageName);
            object.put("icon", icon);
            object.put("md5", md5);
            object.put("createTime", createTime);
            object.put("modifyTime", modifyTime);
        } catch (JSONException ignored) {
            // keys are constant and values plain
        }
        return object;
    }
}
