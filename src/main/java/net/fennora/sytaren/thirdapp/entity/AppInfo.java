/*
 * Parcelable app entry: package name and type from AppBaseEntity, plus label, orientation flag,
 * user-set flag, user id, list position, visibility and version. The parcel constructor reads
 * fields in exactly the order writeToParcel writes them, so adding a field means changing both at
 * the same spot. getName fills the label lazily from the package manager. Equality and hashing use
 * only the package name, so list lookups such as contains and indexOf match by package.
 */
package net.fennora.sytaren.thirdapp.entity;

import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;

import net.fennora.sytaren.common.base.MainApplication;

/**
 * A phone app as the app manager keeps it: two AppInfos are equal when their package names are.
 * is_landscape_srceen is 1 for portrait and 2 for landscape.
 */
public class AppInfo extends AppBaseEntity implements Parcelable {
    private String name;
    /**
     * Starts at 1, portrait, the same as the database column default.
     */
    private int is_landscape_srceen = 1;
    private int is_user_set;
    private String userId;
    private int position;
    /**
     * New entries start visible. Visibility travels through the parcel as 1 or 0.
     */
    private boolean visible = true;
    private int versionCode;
    private String versionName;

    public AppInfo() {
    }

    public AppInfo(String packageName) {
        setPackage_name(packageName);
    }

    protected AppInfo(Parcel in) {
        // Base-class fields come first, package name then type, mirroring writeToParcel.
        setPackage_name(in.readString());
        setType(in.readInt());
        name = in.readString();
        is_landscape_srceen = in.readInt();
        is_user_set = in.readInt();
        userId = in.readString();
        position = in.readInt();
        // Any value other than 1 reads as false.
        visible = in.readInt() == 1;
        versionCode = in.readInt();
        versionName = in.readString();
    }

    /**
     * Required by Parcelable; rebuilds an AppInfo through the parcel constructor above.
     */
    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getPackage_name());
        dest.writeInt(getType());
        dest.writeString(name);
        dest.writeInt(is_landscape_srceen);
        dest.writeInt(is_user_set);
        dest.writeString(userId);
        dest.writeInt(position);
        dest.writeInt(visible ? 1 : 0);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The label is read from the package manager the first time it is asked for when none was
     * set.
     */
    public String getName() {
        // The "blank" package is the add-entry placeholder and never gets a label lookup.
        if (name == null && getPackage_name() != null && !"blank".equals(getPackage_name())) {
            try {
                PackageManager pm = MainApplication.getInstance().getPackageManager();
                // The label is cached in the field, so later calls skip the package manager. A
                // missing package leaves name null, and the next call tries again.
                name = pm.getApplicationLabel(pm.getApplicationInfo(getPackage_name(), 0)).toString().trim();
            } catch (PackageManager.NameNotFoundException ignored) {
                // not installed: no name
            }
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIs_landscape_srceen() {
        return is_landscape_srceen;
    }

    public void setIs_landscape_srceen(int is_landscape_srceen) {
        this.is_landscape_srceen = is_landscape_srceen;
    }

    public int getIs_user_set() {
        return is_user_set;
    }

    public void setIs_user_set(int is_user_set) {
        this.is_user_set = is_user_set;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppInfo)) return false;
        String packageName = getPackage_name();
        String other = ((AppInfo) o).getPackage_name();
        // Two entries with null package names are equal, matching hashCode's 0.
        return packageName != null ? packageName.equals(other) : other == null;
    }

    @Override
    public int hashCode() {
        return getPackage_name() != null ? getPackage_name().hashCode() : 0;
    }

    @Override
    public String toString() {
        // Reads the field rather than getName(), so printing never triggers a package manager
        // lookup.
        return "AppInfo{package_name='" + getPackage_name() + "', name='" + name
                + "', is_landscape_srceen=" + is_landscape_srceen + ", position=" + position
                + ", visible=" + visible + "}";
    }
}
