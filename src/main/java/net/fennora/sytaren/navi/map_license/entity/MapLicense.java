/*
 * Holds one map license record and checks it: the license text is Base64-decoded, RSA-decrypted
 * and split on colons, and it is valid only when the part before the first dot of its fourth field
 * equals the channel.
 */
package net.fennora.sytaren.navi.map_license.entity;

import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.rsa.utils.RSAUtils;
import net.fennora.sytaren.utils.GsonUtils;
import net.fennora.sytaren.utils.L;

public class MapLicense {
    public static boolean isLicenseValid(String license, String channel) {
        if (null != license) {
            try {
                // Any failure, such as bad Base64, failed decryption or fewer than four
                // colon-separated fields, is logged and gives false. An empty channel also gives
                // false, though decryption still runs first. E.g. decrypted text a:b:c:ch1.x
                // matches channel ch1.
                String licenseDecode = new String(RSAUtils.decrypt(Base64.decode(license, Base64.NO_WRAP)), StandardCharsets.UTF_8);
                String[] licenseArr = licenseDecode.split(":");
                return !TextUtils.isEmpty(channel) && channel.equals(licenseArr[3].split("\\.")[0]);
            } catch (Exception e) {
                L.e("MapLicense", e);
                return false;
            }
        } else
            return false;
    }

    private String license;
    private String channel;
    private String uuid;
    /**
     * Defaults to -1, which matches neither platform constant.
     */
    private int platform = -1;


    public static final int PLATFORM_BAIDU = 0;

    public static final int PLATFORM_GAO_DE = 1;

    @Override
    public String toString() {
        return GsonUtils.toJson(this);
    }

    public String getChannel() {
        return channel;
    }

    public String getLicense() {
        return license;
    }

    /**
     * Joins platform and uuid with a dash, e.g. platform 1 with uuid u7 gives 1-u7; an unset
     * record gives -1-null.
     */
    public String getLicenseKey() {
        return platform + "-" + uuid;
    }

    public int getPlatform() {
        return platform;
    }

    public String getUuid() {
        return uuid;
    }


    public boolean isValid() {
        return isLicenseValid(license, channel);
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setLicense(String license) {
        this.license = license;
    }

    public void setPlatform(int platform) {
        this.platform = platform;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
}
