/*
 * Holds one searched or saved place: identity and sync fields, the place's name, district and area
 * code, a point stored as latitude and longitude strings, pin state, and optional enter and exit
 * points. The coordinate getters parse those two strings on each call into the map, navigation or
 * search-service point type, and return null when either string is empty or cannot be parsed.
 * Instances move between components as a Parcelable, whose write and read methods must handle the
 * fields in the same order. toString renders a subset of the fields as indented JSON.
 */
package net.fennora.sytaren.navi.database.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.navi.model.NaviLatLng;
import com.amap.api.services.core.LatLonPoint;

import java.io.Serializable;
import java.util.Objects;

import net.fennora.sytaren.utils.L;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchAddress implements Serializable, Parcelable {

    /**
     * Rebuilds instances through the Parcel constructor; newArray only allocates an array of nulls
     * of the requested length.
     */
    public static final Creator<SearchAddress> CREATOR = new Creator<SearchAddress>() {
        @Override
        public SearchAddress createFromParcel(Parcel in) {
            return new SearchAddress(in);
        }

        @Override
        public SearchAddress[] newArray(int size) {
            return new SearchAddress[size];
        }
    };
    /**
     * Tag passed to the logger when coordinate parsing fails.
     */
    static String logTag = "SearchAddress";
    /**
     * Row id, exposed through get_id and set_id; it is parcelled and takes part in equality like
     * every other instance field.
     */
    private int dbId;
    private String uuid;
    private String userId;
    private long time;
    private int type;
    private int syncService;

    private String adCode;
    private String district;
    private String poiId;// 某个节点的ID 值
    /**
     * Coordinates are kept as decimal strings, and getPoint, getLatLng and getNaviPoint each parse
     * them again on every call.
     */
    private String pointLatitude;
    private String pointLongitude;
    private String name;
    /**
     * Pin flag stored as an int rather than a boolean, with stickTime as its timestamp; neither is
     * interpreted in this class.
     */
    private int isStick;
    private long stickTime;
    private String newName;
    private boolean favorite;
    private String typeCode;
    /**
     * Optional extra points; getExitNaviPoint prefers them over the parsed main point.
     */
    private LatLonPoint enter;
    private LatLonPoint exit;


    public SearchAddress() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so adding, removing or reordering a field on one side only gives every later read the
     * wrong value.
     */
    protected SearchAddress(Parcel in) {
        dbId = in.readInt();
        uuid = in.readString();
        userId = in.readString();
        time = in.readLong();
        type = in.readInt();
        syncService = in.readInt();
        adCode = in.readString();
        district = in.readString();
        poiId = in.readString();
        pointLatitude = in.readString();
        pointLongitude = in.readString();
        name = in.readString();
        isStick = in.readInt();
        stickTime = in.readLong();
        newName = in.readString();
        // favorite travels as a single byte, 1 for true and 0 for false; any nonzero byte reads
        // back as true.
        favorite = in.readByte() != 0;
        typeCode = in.readString();
        // writeParcelable also records the class, so a null point comes back as null; the
        // LatLonPoint class loader lets the reader create the instance.
        enter = in.readParcelable(LatLonPoint.class.getClassLoader());
        exit = in.readParcelable(LatLonPoint.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SearchAddress)) return false;
        SearchAddress that = (SearchAddress) o;
        // Every instance field takes part, including the row id, timestamps and pin state, so two
        // records for the same place with different ids or times are unequal.
        return dbId == that.dbId && time == that.time && type == that.type && syncService == that.syncService && isStick == that.isStick && stickTime == that.stickTime && favorite == that.favorite && Objects.equals(uuid, that.uuid) && Objects.equals(userId, that.userId) && Objects.equals(adCode, that.adCode) && Objects.equals(district, that.district) && Objects.equals(poiId, that.poiId) && Objects.equals(pointLatitude, that.pointLatitude) && Objects.equals(pointLongitude, that.pointLongitude) && Objects.equals(name, that.name) && Objects.equals(typeCode, that.typeCode) && Objects.equals(newName, that.newName) && Objects.equals(enter, that.enter) && Objects.equals(exit, that.exit);
    }

    @Override
    public int hashCode() {
        // Hashes the same nineteen fields that equals compares, so equal objects get equal hashes.
        // Because changing any field changes the hash, an instance should not be changed while it
        // is a key in a hash set or map.
        return Objects.hash(dbId, uuid, userId, time, type, syncService, adCode, district, poiId, pointLatitude, pointLongitude, name, isStick, stickTime, typeCode, newName, enter, exit, favorite);
    }

    public String getAd_code() {
        return adCode;
    }

    public void setAd_code(String ad_code) {
        this.adCode = ad_code;
    }

    public String getDistrict() {
        return district;
    }

    public void setDistrict(String district) {
        this.district = district;
    }

    public LatLonPoint getEnter() {
        return enter;
    }

    public void setEnter(LatLonPoint enter) {
        this.enter = enter;
    }

    public LatLonPoint getExit() {
        return exit;
    }

    public void setExit(LatLonPoint exit) {
        this.exit = exit;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    /**
     * Picks the point to navigate to: enter if set, otherwise exit, otherwise the parsed main
     * point, which may be null. The main point is parsed first even when enter or exit wins, so a
     * bad coordinate string is still logged in that case.
     */
    public NaviLatLng getExitNaviPoint() {
        NaviLatLng endPoint = getNaviPoint();
        if (enter != null) {
            endPoint = new NaviLatLng(enter.getLatitude(), enter.getLongitude());
        } else if (exit != null) {
            endPoint = new NaviLatLng(exit.getLatitude(), exit.getLongitude());
        }
        return endPoint;
    }


    public int getIsStick() {
        return isStick;
    }

    public void setIsStick(int isStick) {
        this.isStick = isStick;
    }


    public LatLng getLatLng() {
        // TextUtils.isEmpty returns true for null and for zero-length strings, so a missing
        // coordinate on either side returns null before any parsing.
        if (TextUtils.isEmpty(pointLatitude) || TextUtils.isEmpty(pointLongitude)) {
            return null;
        }
        // A string such as "31.23" parses to 31.23. Text such as "31,23" throws
        // NumberFormatException, which is logged and turned into a null result instead of being
        // rethrown.
        try {
            double latitude = 0;
            if (pointLatitude != null) {
                latitude = Double.parseDouble(pointLatitude);
            }
            double longitude = 0;
            if (pointLongitude != null) {
                longitude = Double.parseDouble(pointLongitude);
            }
            return new LatLng(latitude, longitude);
        } catch (NumberFormatException e) {
            L.e(logTag, e);
            return null;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Uses the same parsing rules as getLatLng but builds the navigation SDK's point type.
     */
    public NaviLatLng getNaviPoint() {
        if (TextUtils.isEmpty(pointLatitude) || TextUtils.isEmpty(pointLongitude)) {
            return null;
        }
        try {
            double latitude = 0;
            if (pointLatitude != null) {
                latitude = Double.parseDouble(pointLatitude);
            }
            double longitude = 0;
            if (pointLongitude != null) {
                longitude = Double.parseDouble(pointLongitude);
            }
            return new NaviLatLng(latitude, longitude);
        } catch (NumberFormatException e) {
            L.e(logTag, e);
            return null;
        }
    }

    public String getNew_name() {
        return newName;
    }

    public void setNew_name(String new_name) {
        this.newName = new_name;
    }

    public String getPoi_id() {
        return poiId;
    }

    public void setPoi_id(String poi_id) {
        this.poiId = poi_id;
    }

    /**
     * Uses the same parsing rules again and produces the search service's point type; each library
     * has its own coordinate class, hence three separate getters.
     */
    public LatLonPoint getPoint() {
        if (TextUtils.isEmpty(pointLatitude) || TextUtils.isEmpty(pointLongitude)) {
            return null;
        }
        try {
            double latitude = 0;
            if (pointLatitude != null) {
                latitude = Double.parseDouble(pointLatitude);
            }
            double longitude = 0;
            if (pointLongitude != null) {
                longitude = Double.parseDouble(pointLongitude);
            }
            return new LatLonPoint(latitude, longitude);
        } catch (NumberFormatException e) {
            L.e(logTag, e);
            return null;
        }
    }

    public String getPoint_latitude() {
        return pointLatitude;
    }

    /**
     * The value is stored as given with no validation; a malformed string shows up only later, as
     * a null from the coordinate getters.
     */
    public void setPoint_latitude(String point_latitude) {
        this.pointLatitude = point_latitude;
    }

    public String getPoint_longitude() {
        return pointLongitude;
    }

    public void setPoint_longitude(String point_longitude) {
        this.pointLongitude = point_longitude;
    }

    public long getStickTime() {
        return stickTime;
    }

    public void setStickTime(long stickTime) {
        this.stickTime = stickTime;
    }

    public int getSync_service() {
        return syncService;
    }

    public void setSync_service(int sync_service) {
        this.syncService = sync_service;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public void setTypeCode(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getUser_id() {
        return userId;
    }

    public void setUser_id(String user_id) {
        this.userId = user_id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int get_id() {
        return dbId;
    }

    public void set_id(int _id) {
        this.dbId = _id;
    }

    @Override
    public String toString() {
        // Builds JSON with two-space indentation from the identity, name, location and coordinate
        // fields only. Sync, pin, favorite, typeCode and the enter and exit points are left out.
        // If the JSON library throws, the stack trace is printed and an empty string is returned.
        try {
            JSONObject searchAddressJson = new JSONObject();
            searchAddressJson.put("poi_id", poiId);
            searchAddressJson.put("_id", dbId);
            searchAddressJson.put("name", name);
            searchAddressJson.put("district", district);
            searchAddressJson.put("ad_code", adCode);
            searchAddressJson.put("point_latitude", pointLatitude);
            searchAddressJson.put("point_longitude", pointLongitude);
            return searchAddressJson.toString(2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return "";
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the format that the Parcel constructor reads back; keep both
        // lists aligned field by field.
        dest.writeInt(dbId);
        dest.writeString(uuid);
        dest.writeString(userId);
        dest.writeLong(time);
        dest.writeInt(type);
        dest.writeInt(syncService);
        dest.writeString(adCode);
        dest.writeString(district);
        dest.writeString(poiId);
        dest.writeString(pointLatitude);
        dest.writeString(pointLongitude);
        dest.writeString(name);
        dest.writeInt(isStick);
        dest.writeLong(stickTime);
        dest.writeString(newName);
        dest.writeByte((byte) (favorite ? 1 : 0));
        dest.writeString(typeCode);
        dest.writeParcelable(enter, flags);
        dest.writeParcelable(exit, flags);
    }
}
