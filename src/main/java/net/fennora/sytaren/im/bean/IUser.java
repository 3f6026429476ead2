/*
 * Holds one room member's profile, role, online flag and last position. It is built from IM server
 * JSON by fromJson and carried between components as a Parcelable. fromJson also sets the self
 * flag by comparing the id with the signed-in user's id passed in. Parcelling writes every field
 * in a fixed order, with the three enums stored as ordinals and a missing invitation status as -1;
 * the screen point is not parcelled. Equality and hash code use the id alone.
 */
package net.fennora.sytaren.im.bean;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import net.fennora.sytaren.im.constants.BeInvitedStatus;
import net.fennora.sytaren.im.constants.ItemType;
import net.fennora.sytaren.im.constants.Relationship;

import org.json.JSONObject;

/**
 * A talkie user as the IM server describes it: profile, role (layer) in the room, online state and
 * the last reported position.
 */
public class IUser implements Parcelable {
    private String id;
    private String name;
    private String aliasName;
    private String avatar;
    private boolean online;
    private boolean self;
    private int layer;
    private double latitude;
    private double longitude;
    private double direction;
    private double speed;
    private int level;
    private String gender;
    private String city;
    private String birthYear;
    private String car;
    private boolean silenced;
    private boolean locationSharing;
    /**
     * Relationship and item type start with non-null defaults, so a user built by either public
     * constructor reports NONE and TYPE_USER.
     */
    private Relationship relationship = Relationship.NONE;
    /**
     * Left null until set; in a parcel, null is written as -1.
     */
    private BeInvitedStatus beInvitedStatus;
    private ItemType itemType = ItemType.TYPE_USER;
    private boolean select;
    /**
     * Not written to the parcel, so a copy rebuilt from a Parcel has a null point.
     */
    private Point point;

    public IUser() {
    }

    public IUser(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads in the exact order writeToParcel writes. Enums come back by ordinal, so the constant
     * order of Relationship, BeInvitedStatus and ItemType must agree between writer and reader. An
     * out-of-range number throws ArrayIndexOutOfBoundsException.
     */
    protected IUser(Parcel in) {
        id = in.readString();
        name = in.readString();
        aliasName = in.readString();
        avatar = in.readString();
        online = in.readInt() == 1;
        self = in.readInt() == 1;
        layer = in.readInt();
        latitude = in.readDouble();
        longitude = in.readDouble();
        direction = in.readDouble();
        speed = in.readDouble();
        level = in.readInt();
        gender = in.readString();
        city = in.readString();
        birthYear = in.readString();
        car = in.readString();
        silenced = in.readInt() == 1;
        locationSharing = in.readInt() == 1;
        relationship = Relationship.values()[in.readInt()];
        int status = in.readInt();
        // Any negative value, which the writer uses for null, gives back a null status.
        beInvitedStatus = status < 0 ? null : BeInvitedStatus.values()[status];
        itemType = ItemType.values()[in.readInt()];
        select = in.readInt() == 1;
    }

    /**
     * Reads a member object of the IM protocol; "location" is {"lat","lon","d","s"} when known.
     */
    public static IUser fromJson(JSONObject json, String selfId) {
        if (json == null) return null;
        // Uses "id" only when "userId" is absent. With neither key, optString yields an empty
        // string, so the id is "" rather than null.
        IUser user = new IUser(json.optString("userId", json.optString("id")), json.optString("name"));
        user.aliasName = json.optString("aliasName");
        user.avatar = json.optString("avatar");
        user.online = json.optBoolean("online");
        user.layer = json.optInt("layer");
        user.level = json.optInt("level");
        user.gender = json.optString("gender");
        user.city = json.optString("city");
        user.birthYear = json.optString("birthYear");
        user.car = json.optString("car");
        user.silenced = json.optBoolean("silenced");
        user.locationSharing = json.optBoolean("locationSharing");
        // Without a "location" object, latitude, longitude, direction and speed all stay 0.0.
        JSONObject location = json.optJSONObject("location");
        if (location != null) {
            // optDouble without a fallback returns NaN for a missing key. So {"lat":31.2} alone
            // gives a NaN longitude, while direction and speed fall back to 0.
            user.latitude = location.optDouble("lat");
            user.longitude = location.optDouble("lon");
            user.direction = location.optDouble("d", 0);
            user.speed = location.optDouble("s", 0);
        }
        // An empty selfId never marks anyone as self, even a user whose id came out as "".
        user.self = !TextUtils.isEmpty(selfId) && selfId.equals(user.id);
        return user;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAliasName() {
        return aliasName;
    }

    /** The alias set in the room if there is one, else the user's name. */
    public String getDisplayName() {
        // An empty alias counts as none; for example, alias "" with name "Kai" displays "Kai".
        return TextUtils.isEmpty(aliasName) ? name : aliasName;
    }

    public void setAliasName(String aliasName) {
        this.aliasName = aliasName;
    }

    public String getAvatar() {
        return avatar;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isSelf() {
        return self;
    }

    public boolean isOwner() {
        // The owner is exactly layer Permission.LAYER_OWNER (2); managers and members are not.
        return layer == Permission.LAYER_OWNER;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLocation(double latitude, double longitude, double direction, double speed) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.direction = direction;
        this.speed = speed;
    }

    public double getDirection() {
        return direction;
    }

    public double getSpeed() {
        return speed;
    }

    public int getLevel() {
        return level;
    }

    public String getGender() {
        return gender;
    }

    public String getCity() {
        return city;
    }

    public String getBirthYear() {
        return birthYear;
    }

    public String getCar() {
        return car;
    }

    public boolean isSilenced() {
        return silenced;
    }

    public void setSilenced(boolean silenced) {
        this.silenced = silenced;
    }

    public boolean isLocationSharing() {
        return locationSharing;
    }

    public void setLocationSharing(boolean locationSharing) {
        this.locationSharing = locationSharing;
    }

    public Relationship getRelationship() {
        return relationship;
    }

    public void setRelationship(Relationship relationship) {
        this.relationship = relationship;
    }

    public BeInvitedStatus getBeInvitedStatus() {
        return beInvitedStatus;
    }

    public void setBeInvitedStatus(BeInvitedStatus beInvitedStatus) {
        this.beInvitedStatus = beInvitedStatus;
    }

    public ItemType getItemType() {
        return itemType;
    }

    public void setItemType(ItemType itemType) {
        this.itemType = itemType;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    /** Screen position of the user's marker; only the map helpers set it. */
    public Point getPoint() {
        return point;
    }

    public void setPoint(Point point) {
        this.point = point;
    }

    @Override
    public boolean equals(Object o) {
        // Two users match when their ids match, whatever their other fields hold. A user with a
        // null id equals nothing, not even itself.
        return o instanceof IUser && id != null && id.equals(((IUser) o).id);
    }

    @Override
    public int hashCode() {
        // Uses the same id as equals, so equal users land in the same hash bucket.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public String toString() {
        return "IUser{id=" + id + ", name=" + getDisplayName() + ", online=" + online + ", layer=" + layer + "}";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(aliasName);
        dest.writeString(avatar);
        dest.writeInt(online ? 1 : 0);
        dest.writeInt(self ? 1 : 0);
        dest.writeInt(layer);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeDouble(direction);
        dest.writeDouble(speed);
        dest.writeInt(level);
        dest.writeString(gender);
        dest.writeString(city);
        dest.writeString(birthYear);
        dest.writeString(car);
        dest.writeInt(silenced ? 1 : 0);
        dest.writeInt(locationSharing ? 1 : 0);
        // A null relationship or item type is written as ordinal 0 and therefore reads back as the
        // first constant, NONE or TYPE_USER.
        dest.writeInt(relationship == null ? 0 : relationship.ordinal());
        // -1 marks a null status, which the Parcel constructor turns back into null.
        dest.writeInt(beInvitedStatus == null ? -1 : beInvitedStatus.ordinal());
        dest.writeInt(itemType == null ? 0 : itemType.ordinal());
        dest.writeInt(select ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<IUser> CREATOR = new Creator<IUser>() {
        @Override
        public IUser createFromParcel(Parcel in) {
            return new IUser(in);
        }

        @Override
        public IUser[] newArray(int size) {
            return new IUser[size];
        }
    };
}
