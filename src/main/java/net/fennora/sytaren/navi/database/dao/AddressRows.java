/*
 * Row helpers shared by the history and favorite DAOs. owner gives the owner column and its value.
 * match builds a parameterized where clause and fills its arguments in placeholder order. values
 * builds the insert row. read and readOne turn cursor rows back into SearchAddress objects.
 * Callers are expected to pass the same owner array to match and values, so a row written for an
 * owner can be found again.
 */
package net.fennora.sytaren.navi.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.MyUuid;

/**
 * Shared row mapping of the "history" and "favorite" tables, which both store a SearchAddress,
 * and the owner rule both follow: the logged-in user (user_id), else the device uuid.
 */
final class AddressRows {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private AddressRows() {
    }

    /**
     * Returns {column, value}. For example, with no logged-in user it returns {"uuid", the device
     * uuid}, and after login {"user_id", the id}. Rows saved before login stay under the uuid and
     * are not found while a user is logged in.
     */
    static String[] owner(Context context) {
        String userId = Accounts.getUserId(context);
        if (TextUtils.isEmpty(userId)) {
            return new String[]{"uuid", MyUuid.getUuid(context)};
        }
        return new String[]{"user_id", userId};
    }

    /**
     * The where clause that finds the owner's row of this place: by poi id when the place has one,
     * else by name and point.
     */
    static String match(String[] owner, SearchAddress address, List<String> args) {
        // The owner value goes in first because the owner placeholder comes first in both clauses.
        args.add(owner[1]);
        // A place with a poi id is matched by that id alone, apart from the owner.
        if (!TextUtils.isEmpty(address.getPoi_id())) {
            args.add(address.getPoi_id());
            return owner[0] + " = ? AND poi_id = ?";
        }
        // Null fields become "" and the columns are wrapped in IFNULL. For example, a place with a
        // null name matches a row whose name is NULL, because both sides compare as "".
        args.add(nonNull(address.getName()));
        args.add(nonNull(address.getPoint_latitude()));
        args.add(nonNull(address.getPoint_longitude()));
        // The four arguments fill the four placeholders in the order they were added.
        return owner[0] + " = ? AND IFNULL(name, '') = ? AND IFNULL(point_latitude, '') = ? AND IFNULL(point_longitude, '') = ?";
    }

    private static String nonNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * The row gets the owner column only, sync_service 0 (not synced), and the place fields. No
     * time or _id is set here.
     */
    static ContentValues values(String[] owner, SearchAddress address) {
        ContentValues values = new ContentValues();
        values.put(owner[0], owner[1]);
        values.put("type", address.getType());
        // sync_service is always written as 0 here, whatever the address holds.
        values.put("sync_service", 0);
        values.put("ad_code", address.getAd_code());
        values.put("district", address.getDistrict());
        values.put("poi_id", address.getPoi_id());
        values.put("point_latitude", address.getPoint_latitude());
        values.put("point_longitude", address.getPoint_longitude());
        values.put("name", address.getName());
        return values;
    }

    /**
     * Reads from the cursor's current position to its end. The cursor is not closed here; that
     * stays with the caller.
     */
    static List<SearchAddress> read(Cursor cursor, boolean favorite) {
        List<SearchAddress> list = new ArrayList<>();
        while (cursor.moveToNext()) {
            list.add(readOne(cursor, favorite));
        }
        return list;
    }

    /**
     * getColumnIndexOrThrow throws when a column is missing. So favorite must be true only for
     * favorite-table cursors, which carry the extra columns.
     */
    static SearchAddress readOne(Cursor cursor, boolean favorite) {
        SearchAddress address = new SearchAddress();
        address.set_id(cursor.getInt(cursor.getColumnIndexOrThrow("_id")));
        address.setUuid(cursor.getString(cursor.getColumnIndexOrThrow("uuid")));
        address.setUser_id(cursor.getString(cursor.getColumnIndexOrThrow("user_id")));
        address.setTime(cursor.getLong(cursor.getColumnIndexOrThrow("time")));
        address.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
        address.setSync_service(cursor.getInt(cursor.getColumnIndexOrThrow("sync_service")));
        address.setAd_code(cursor.getString(cursor.getColumnIndexOrThrow("ad_code")));
        address.setDistrict(cursor.getString(cursor.getColumnIndexOrThrow("district")));
        address.setPoi_id(cursor.getString(cursor.getColumnIndexOrThrow("poi_id")));
        address.setPoint_latitude(cursor.getString(cursor.getColumnIndexOrThrow("point_latitude")));
        address.setPoint_longitude(cursor.getString(cursor.getColumnIndexOrThrow("point_longitude")));
        address.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
        // The favorite flag is only set to true here; history rows leave it as constructed.
        if (favorite) {
            address.setFavorite(true);
            address.setNew_name(cursor.getString(cursor.getColumnIndexOrThrow("new_name")));
            address.setIsStick(cursor.getInt(cursor.getColumnIndexOrThrow("is_sticky")));
            address.setStickTime(cursor.getLong(cursor.getColumnIndexOrThrow("sticky_time")));
        }
        return address;
    }
}
