/*
 * Converts place objects from the search service, the location provider, saved and room
 * destinations and voice results into SearchAddress values. Each convert builds a new
 * SearchAddress, returns it empty for null input, and copies name, ids and a district line,
 * writing coordinates as text through setPoint. District lines come from join, which concatenates
 * parts without separators. The list methods map convert over their input, and convertTipList
 * keeps only the tips isPoi accepts.
 */
package net.fennora.sytaren.navi.utils;

import android.text.TextUtils;

import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.help.Tip;
import com.amap.api.services.poisearch.SubPoiItem;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.database.model.SearchAddress;
import net.fennora.sytaren.navi.driver.bean.RoomDestination;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.speech.NaviSpeechItem;
import net.fennora.sytaren.utils.L;

/**
 * Turns the places of the search service, the voice assistant, the talkie room and the saved
 * places into the SearchAddress the search and route pages work with.
 */
public class SearchResultUtil {
    private static final String TAG = "SearchResultUtil";

    private SearchResultUtil() {
    }

    /**
     * Coordinates are stored as Double.toString text, so 31.2 becomes "31.2"; when a source has no
     * point, neither field is set and both keep whatever SearchAddress starts with.
     */
    private static void setPoint(SearchAddress address, double latitude, double longitude) {
        address.setPoint_latitude(Double.toString(latitude));
        address.setPoint_longitude(Double.toString(longitude));
    }

    /**
     * Appends the parts in order with no separator, skipping null or empty parts and any part
     * already found as a substring of the text built so far. For example, ("北京市", "北京市", "朝阳区")
     * gives "北京市朝阳区". Only a later part contained in earlier text is dropped, not the reverse:
     * ("朝阳", "北京市朝阳区") keeps both.
     */
    private static String join(String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (!TextUtils.isEmpty(part) && builder.indexOf(part) < 0) {
                builder.append(part);
            }
        }
        return builder.toString();
    }

    public static SearchAddress convert(PoiItem item) {
        SearchAddress address = new SearchAddress();
        // Null input yields an empty SearchAddress rather than null; the other single-object
        // converts do the same.
        if (item == null) {
            return address;
        }
        address.setName(item.getTitle());
        address.setPoi_id(item.getPoiId());
        address.setAd_code(item.getAdCode());
        address.setDistrict(getDistrict(item));
        address.setTypeCode(item.getTypeCode());
        address.setEnter(item.getEnter());
        address.setExit(item.getExit());
        LatLonPoint point = item.getLatLonPoint();
        if (point != null) {
            setPoint(address, point.getLatitude(), point.getLongitude());
        }
        return address;
    }

    /**
     * A sub place (an entrance, a car park) of the POI, named after both.
     */
    public static SearchAddress convert(PoiItem item, SubPoiItem subItem) {
        // Starts from the parent POI, so the ad code, type code, entrance and exit stay the
        // parent's. Only the name, id, point and a non-empty snippet come from the sub item.
        SearchAddress address = convert(item);
        if (subItem == null) {
            return address;
        }
        // Uses the sub name, or the sub title when the sub name is empty. With a parent the result
        // becomes "parent-sub", e.g. title "机场" and sub name "P2" give "机场-P2".
        String subName = TextUtils.isEmpty(subItem.getSubName()) ? subItem.getTitle() : subItem.getSubName();
        address.setName(item == null ? subName : item.getTitle() + "-" + subName);
        address.setPoi_id(subItem.getPoiId());
        if (!TextUtils.isEmpty(subItem.getSnippet())) {
            address.setDistrict(subItem.getSnippet());
        }
        LatLonPoint point = subItem.getLatLonPoint();
        if (point != null) {
            setPoint(address, point.getLatitude(), point.getLongitude());
        }
        return address;
    }

    public static SearchAddress convert(Tip tip) {
        SearchAddress address = new SearchAddress();
        if (tip == null) {
            return address;
        }
        address.setName(tip.getName());
        address.setPoi_id(tip.getPoiID());
        address.setAd_code(tip.getAdcode());
        address.setTypeCode(tip.getTypeCode());
        // District text, then address, joined without a separator; an address that already repeats
        // the district inside it is still appended whole.
        address.setDistrict(join(tip.getDistrict(), tip.getAddress()));
        LatLonPoint point = tip.getPoint();
        if (point != null) {
            setPoint(address, point.getLatitude(), point.getLongitude());
        }
        return address;
    }

    public static SearchAddress convert(LocationInfo info) {
        SearchAddress address = new SearchAddress();
        if (info == null) {
            return address;
        }
        // Falls back to the street address when no POI name is known.
        address.setName(TextUtils.isEmpty(info.poiName) ? info.address : info.poiName);
        address.setAd_code(info.cityCode);
        address.setDistrict(getDistrict(info));
        if (info.point != null) {
            setPoint(address, info.point.latitude, info.point.longitude);
        }
        return address;
    }

    public static SearchAddress convert(Destination destination) {
        SearchAddress address = new SearchAddress();
        if (destination == null) {
            return address;
        }
        address.setName(destination.getDest_name());
        address.setDistrict(destination.getDest_address());
        LatLng point = destination.getPoint();
        if (point != null) {
            setPoint(address, point.latitude, point.longitude);
        }
        return address;
    }

    public static SearchAddress convert(RoomDestination destination) {
        SearchAddress address = new SearchAddress();
        if (destination == null) {
            return address;
        }
        address.setName(destination.getName());
        address.setDistrict(destination.getDistrict());
        LatLng point = destination.getPoint();
        if (point != null) {
            setPoint(address, point.latitude, point.longitude);
        }
        return address;
    }

    public static SearchAddress convert(NaviSpeechItem item) {
        SearchAddress address = new SearchAddress();
        if (item == null) {
            return address;
        }
        address.setName(item.getTitle());
        address.setPoi_id(item.getPoiId());
        address.setAd_code(item.getAdCode());
        address.setDistrict(item.getSubTitle());
        // Written unconditionally, unlike the other converts, so the item's getLat and getLng
        // values are stored whatever they are.
        setPoint(address, item.getLat(), item.getLng());
        return address;
    }

    /**
     * Each element goes through convert, so a null element becomes an empty entry instead of being
     * skipped; a null list gives an empty list.
     */
    public static ArrayList<SearchAddress> convertPoiList(List<PoiItem> items) {
        ArrayList<SearchAddress> list = new ArrayList<>();
        if (items != null) {
            for (PoiItem item : items) {
                list.add(convert(item));
            }
        }
        return list;
    }

    /**
     * Only the tips that are places (see isPoi).
     */
    public static List<SearchAddress> convertTipList(List<Tip> tips) {
        List<SearchAddress> list = new ArrayList<>();
        if (tips != null) {
            for (Tip tip : tips) {
                // Tips failing isPoi are dropped, so the result can be shorter than the input;
                // order is kept.
                if (isPoi(tip)) {
                    list.add(convert(tip));
                }
            }
        }
        return list;
    }

    /**
     * A tip is a place when it has an id and a point; bus lines and bare keywords are not.
     */
    public static boolean isPoi(Tip tip) {
        return tip != null && !TextUtils.isEmpty(tip.getPoiID()) && tip.getPoint() != null;
    }

    /**
     * The second line of a place: city, district and street address.
     */
    public static String getDistrict(PoiItem item) {
        if (item == null) {
            return "";
        }
        // City, area name and snippet, in that order; see join for how repeats are dropped.
        return join(item.getCityName(), item.getAdName(), item.getSnippet());
    }

    public static String getDistrict(LocationInfo info) {
        if (info == null) {
            return "";
        }
        // Same rule as for a POI, from the location's city, district, street and street number.
        return join(info.city, info.district, info.street, info.streetNum);
    }

    public static void printTips(List<Tip> tips) {
        if (tips == null) {
            return;
        }
        for (Tip tip : tips) {
            // One debug line per tip, with name, district, address, id and point separated by " |
            // ".
            L.d(TAG, "tip: " + tip.getName() + " | " + tip.getDistrict() + " | " + tip.getAddress() + " | " + tip.getPoiID() + " | " + tip.getPoint());
        }
    }
}
