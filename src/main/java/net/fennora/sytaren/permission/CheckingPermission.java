/*
 * Base type for one permission item. Subclasses supply the type number, the current state, the
 * request action and the two easy-connecting flags. The base holds display data: titles, phone and
 * car texts, icon resource ids, a from value, the permission names and image-text pairs, all
 * filled in through setters. equals identifies an item by its concrete class and permissionType,
 * and getRequestRationaleKey derives a per-type preferences key from the same number.
 */
package net.fennora.sytaren.permission;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public abstract class CheckingPermission implements Serializable {

    /**
     * Protected so subclasses can fill it directly; it stays null unless set, and a subclass may
     * override getPermissions and ignore it.
     */
    protected String[] permissions;

    private String permissionTittle;

    private String contentOnPhone;
    private String contentOnCar;
    private String subContentOnCar;
    private String contentSettingOnCar;

    private String descOnCar;
    private String descOnPhone;

    private int iconOnPhone;
    private int iconOnCar;
    private int iconOnCarForRequestPermission;
    private int iconOnCarForSetting;

    private int from;

    /**
     * Starts as an empty list. The getter returns this same list, so a caller's changes show here,
     * and the setter replaces it, possibly with null.
     */
    private List<ImageTextPair> imageTextPairs = new ArrayList<>();

    /**
     * Permission states.
     */
    public enum PermissionState {
        STATE_GRANT,
        STATE_GRANT_AND_REQUEST,
        STATE_DENY
    }

    /**
     * Returns the current state of this permission.
     */
    abstract public PermissionState checkPermission();


    public String getContentOnCar() {
        return contentOnCar;
    }

    public String getContentOnPhone() {
        return contentOnPhone;
    }

    public String getContentSettingOnCar() {
        return contentSettingOnCar;
    }

    public String getDescOnCar() {
        return descOnCar;
    }

    public String getDescOnPhone() {
        return descOnPhone;
    }

    public int getFrom() {
        return from;
    }

    public int getIconOnCar() {
        return iconOnCar;
    }

    public int getIconOnCarForRequestPermission() {
        return iconOnCarForRequestPermission;
    }

    public int getIconOnCarForSetting() {
        return iconOnCarForSetting;
    }

    public int getIconOnPhone() {
        return iconOnPhone;
    }

    public List<ImageTextPair> getImageTextPairs() {
        return imageTextPairs;
    }

    public String getPermissionTittle() {
        return permissionTittle;
    }

    public String[] getPermissions() {
        return permissions;
    }

    public String getRequestRationaleKey(){
        // One key per type; for example permissionType 3 gives "3-deniedForever".
        // CheckingNotificationBarPermission reads it to choose the settings path.
        return String.format(Locale.getDefault(), "%d-deniedForever", permissionType());
    };

    public String getSubContentOnCar() {
        return subContentOnCar;
    }

    @Override
    public int hashCode() {
        // Objects.hash would hash the array by identity, so its contents are folded in separately
        // with Arrays.hashCode.
        int result = Objects.hash(permissionTittle, contentOnPhone, contentOnCar, contentSettingOnCar, descOnCar, descOnPhone, iconOnPhone, iconOnCar, iconOnCarForRequestPermission, iconOnCarForSetting, from, imageTextPairs);
        result = 31 * result + Arrays.hashCode(permissions);
        return result;
    }

    /**
     * Defined per subclass from the device and target SDK, or as a constant; toString reports only
     * the setting variant.
     */
    abstract public boolean isEasyConnectingPermission();

    public abstract boolean isEasyConnectingSettingPermission();

    public abstract int permissionType();

    /**
     * Request permission
     */
    public abstract void requestPermission(Context context, ActivityResultLauncher<String[]> requestLauncher, ActivityResultLauncher<Intent> settingLauncher);

    public void setContentOnCar(String contentOnCar) {
        this.contentOnCar = contentOnCar;
    }

    public void setContentOnPhone(String contentOnPhone) {
        this.contentOnPhone = contentOnPhone;
    }

    public void setContentSettingOnCar(String contentSettingOnCar) {
        this.contentSettingOnCar = contentSettingOnCar;
    }

    public void setDescOnCar(String descOnCar) {
        this.descOnCar = descOnCar;
    }

    public void setDescOnPhone(String descOnPhone) {
        this.descOnPhone = descOnPhone;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setIconOnCar(int iconOnCar) {
        this.iconOnCar = iconOnCar;
    }

    public void setIconOnCarForRequestPermission(int iconOnCarForRequestPermission) {
        this.iconOnCarForRequestPermission = iconOnCarForRequestPermission;
    }

    public void setIconOnCarForSetting(int iconOnCarForSetting) {
        this.iconOnCarForSetting = iconOnCarForSetting;
    }

    public void setIconOnPhone(int iconOnPhone) {
        this.iconOnPhone = iconOnPhone;
    }

    public void setImageTextPairs(List<ImageTextPair> imageTextPairs) {
        this.imageTextPairs = imageTextPairs;
    }

    public void setPermissionTittle(String permissionTittle) {
        this.permissionTittle = permissionTittle;
    }

    public void setPermissions(String[] permissions) {
        this.permissions = permissions;
    }

    public void setSubContentOnCar(String subContentOnCar) {
        this.subContentOnCar = subContentOnCar;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means instances of two different subclasses are never equal, even
        // when they share a permissionType.
        if (o == null || getClass() != o.getClass()) return false;

        CheckingPermission that = (CheckingPermission) o;

        // Two instances of the same class are equal when their types match, whatever their texts,
        // icons or permissions hold.
        return this.permissionType() == that.permissionType();
    }

    @NonNull
    @Override
    public String toString() {
        // Calls the abstract methods, so subclass logic, including SDK checks, runs each time this
        // string is built.
        return "CheckingPermission{" +
                "permissions = " + Arrays.toString(permissions) +
                ",type = " + permissionType() +
                ",isEasyConnectingSettingPermission = " + isEasyConnectingSettingPermission() +
                '}';
    }
}
