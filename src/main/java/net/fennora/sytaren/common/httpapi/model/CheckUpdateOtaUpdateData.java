/*
 * Holds one OTA update entry from an update-check response, plus client-side download state
 * (status and progress) that callers set while downloading. It travels between components as a
 * Parcelable, with the constructor reading fields in exactly the order writeToParcel writes them.
 * Local file names for the package, icon and MD5 file are derived lazily from softwareId,
 * versionCode and the URL suffix, then cached. The icon and package URL getters rewrite an http:
 * scheme to https: in place, so later reads of the fields, including by toString, see the
 * rewritten value.
 */
package net.fennora.sytaren.common.httpapi.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.text.DecimalFormat;

import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * OTA 检测更新 data 对象
 */
public class CheckUpdateOtaUpdateData implements Parcelable {

    /**
     * Download states stored in status; a new object starts at STATUS_DEFAULT and only setStatus
     * or unparcelling changes it.
     */
    public static final int STATUS_DEFAULT = 1;   // 默认状态
    public static final int STATUS_WAITING = 2;   // 等待下载
    public static final int STATUS_DOWNING = 3;  // 下载中
    public static final int STATUS_PAUSE = 4;  // 下载暂停
    public static final int STATUS_COMPLETE = 5;  // 下载完成

    // format
    private static final DecimalFormat PROGRESS_FORMAT = new DecimalFormat("0.0");

    private String softwareId;
    private int versionCode;
    private String versionCodeDesc;
    private int isFullDist; // 是否全量包
    private String pkgTitle;
    private String pkgPath;
    private String pkgMd5;
    private long pkgSize;
    private String detail;
    private int requestVersionCode;
    private String name;
    private String icon;
    private String createdAt;
    private String updatedAt;

    // 自定义download name
    private String downloadPkgName = "";
    /**
     * The three cached download names are not written to the Parcel, so a copy recreated from a
     * Parcel rebuilds them on first access from its own fields.
     */
    private String downloadIconName = "";
    private String downloadMd5Name = "";

    // 自定义状态
    private int status = STATUS_DEFAULT;
    // 自定义进度
    private double progress;

    public CheckUpdateOtaUpdateData() {
    }

    /**
     * Reads fields in the same order and with the same types as writeToParcel; adding or
     * reordering a field in one without the other shifts every later read.
     */
    protected CheckUpdateOtaUpdateData(Parcel in) {
        softwareId = in.readString();
        versionCode = in.readInt();
        versionCodeDesc = in.readString();
        isFullDist = in.readInt();
        pkgTitle = in.readString();
        pkgPath = in.readString();
        pkgMd5 = in.readString();
        pkgSize = in.readLong();
        detail = in.readString();
        requestVersionCode = in.readInt();
        name = in.readString();
        icon = in.readString();
        createdAt = in.readString();
        updatedAt = in.readString();
        status = in.readInt();
        progress = in.readDouble();
    }

    /**
     * Returns the extension of a URL or file name including its dot, after dropping any query
     * string; null, empty or dot-less input gives an empty string. Example: "dl/app.apk?t=1"
     * becomes "dl/app.apk" and then ".apk".
     */
    public static String getSuffix(String name) {
        String suffix = "";
        if(name != null && name.length() > 0){
            if(name.contains("?"))
                name = name.substring(0, name.indexOf("?"));
            // lastIndexOf picks the final dot, so "a.tar.gz" yields ".gz".
            if(name.contains("."))
                suffix = name.substring(name.lastIndexOf("."));
        }
        return suffix;
    }

    /**
     * Used by the Android framework to rebuild instances from a Parcel via the protected
     * constructor.
     */
    public static final Creator<CheckUpdateOtaUpdateData> CREATOR = new Creator<CheckUpdateOtaUpdateData>() {
        @Override
        public CheckUpdateOtaUpdateData createFromParcel(Parcel in) {
            return new CheckUpdateOtaUpdateData(in);
        }

        @Override
        public CheckUpdateOtaUpdateData[] newArray(int size) {
            return new CheckUpdateOtaUpdateData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getDetail() {
        return detail;
    }

    // 自定义download icon name
    public String getDownloadIcoName() {

        // Built once and cached; later changes to softwareId, versionCode or icon do not alter an
        // already-built name. Example: softwareId "s9", versionCode 12, icon ending "logo.png"
        // gives "s9.12.png"; a null softwareId is formatted as the text "null".
        if(downloadIconName.length() <= 0){
            downloadIconName = String.format("%s.%s%s", softwareId, versionCode, getSuffix(icon));

        }
        if(downloadIconName.length() <= 0){
            return "";
        }

        return downloadIconName;
    }

    public String getDownloadMd5Name() {

        // Same caching as the other names; softwareId "s9" with versionCode 12 gives "s9.12.md5",
        // independent of pkgMd5.
        if (downloadMd5Name.length() <= 0) {
            // 格式：软件id.版本码.md5
            downloadMd5Name = String.format("%s.%s.md5", softwareId, versionCode);
        }

        if(downloadMd5Name.length() <= 0){
            return "";
        }

        return downloadMd5Name;
    }

    // 自定义download name
    public String getDownloadPkgName() {
        // Cached like the icon name; the suffix comes from pkgPath at the first call, so a pkgPath
        // like ".../up.zip?sig=x" gives "s9.12.zip".
        if(downloadPkgName.length() <= 0){
            downloadPkgName = String.format("%s.%s%s", softwareId, versionCode, getSuffix(pkgPath));

        }
        if(downloadPkgName.length() <= 0){
            return  "";
        }

        return downloadPkgName;
    }

    /**
     * Mutates the icon field: replace swaps every "http:" occurrence for "https:", not only the
     * leading scheme, and the change persists for later calls and for writeToParcel.
     */
    public String getIcon() {

        // form http to https
        if(icon != null && icon.length() >0 && icon.startsWith("http:")){
            icon = icon.replace("http:", "https:");
            L.d("OTA", "getPkgPath() change icon https: " + pkgPath);
        }

        return icon;
    }

    public int getIsFullDist() {
        return isFullDist;
    }

    public String getName() {

        return name;
    }

    public String getPkgMd5() {
        return pkgMd5;
    }

    /**
     * Same in-place http: to https: rewrite as getIcon, applied to the package URL.
     */
    public String getPkgPath() {

        // form http to https
        if(pkgPath != null && pkgPath.length() >0 && pkgPath.startsWith("http:")){
            pkgPath = pkgPath.replace("http:", "https:");
            L.d("OTA", "getPkgPath() change pkgPath https: " + pkgPath);
        }

        return pkgPath;
    }

    public long getPkgSize() {
        return pkgSize;
    }

    public String getPkgTitle() {
        return pkgTitle;
    }

    public double getProgress() {
        return progress;
    }

    public int getRequestVersionCode() {
        return requestVersionCode;
    }

    /**
     * Formats progress with one decimal and a percent sign, e.g. 42.36 gives "42.4%"; zero or
     * negative progress shows "0.1%" rather than "0.0%".
     */
    public String getShowProgress() {
        if (progress > 0) {
            return PROGRESS_FORMAT.format(progress) + "%";
        }
        return "0.1%";
    }

    public String getSoftwareId() {
        return softwareId;
    }

    public int getStatus() {
        return status;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionCodeDesc() {

        return versionCodeDesc;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public void setIsFullDist(int isFullDist) {
        this.isFullDist = isFullDist;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPkgMd5(String pkgMd5) {
        this.pkgMd5 = pkgMd5;
    }

    public void setPkgPath(String pkgPath) {
        this.pkgPath = pkgPath;
    }

    public void setPkgSize(long pkgSize) {
        this.pkgSize = pkgSize;
    }

    public void setPkgTitle(String pkgTitle) {
        this.pkgTitle = pkgTitle;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public void setRequestVersionCode(int requestVersionCode) {
        this.requestVersionCode = requestVersionCode;
    }

    public void setSoftwareId(String softwareId) {
        this.softwareId = softwareId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setUpdatedAt(String updatedAt) {
        this.updatedAt = updatedAt;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionCodeDesc(String versionCodeDesc) {
        this.versionCodeDesc = versionCodeDesc;
    }

    @Override
    public String toString() {
        // Builds a JSON summary for display or logging; a JSONException is only printed, so the
        // string then holds just the keys added before the failure.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("softwareId", softwareId);
            jsonObject.put("name", name);
            jsonObject.put("pkgTitle", pkgTitle);
            jsonObject.put("requestVersionCode", requestVersionCode);
            jsonObject.put("versionCode", versionCode);
            jsonObject.put("status", status);
            jsonObject.put("progress", progress);
            // These getters fill the download-name caches as a side effect, so calling toString
            // fixes the names from the current field values.
            jsonObject.put("downloadPkgName", getDownloadPkgName());
            jsonObject.put("downloadIconName", getDownloadIcoName());
            jsonObject.put("downloadMd5Name", getDownloadMd5Name());
            jsonObject.put("pkgPath", pkgPath);
            // pkgPath and icon are read from the fields directly, so they show https only if their
            // getters ran earlier.
            jsonObject.put("icon", icon);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Order and types must mirror the Parcel constructor; status and progress are included so
        // download state survives the trip, while the cached names are not.
        parcel.writeString(softwareId);
        parcel.writeInt(versionCode);
        parcel.writeString(versionCodeDesc);
        parcel.writeInt(isFullDist);
        parcel.writeString(pkgTitle);
        parcel.writeString(pkgPath);
        parcel.writeString(pkgMd5);
        parcel.writeLong(pkgSize);
        parcel.writeString(detail);
        parcel.writeInt(requestVersionCode);
        parcel.writeString(name);
        parcel.writeString(icon);
        parcel.writeString(createdAt);
        parcel.writeString(updatedAt);
        parcel.writeInt(status);
        parcel.writeDouble(progress);
    }

}
