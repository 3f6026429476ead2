/*
 * Looks up car data from fixed tables: a province-to-plate-prefix table matched by name prefix,
 * and a brand tree read from a raw JSON resource into a static cache. getCarCnName turns a stored
 * "brand#...#series" id string into a display name by searching that cache. getCarBrand fills the
 * cache lazily, and both loaders lock on the class.
 */
package net.fennora.sytaren.common.utils;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.entity.CarEntity;
import net.fennora.sytaren.utils.L;

/**
 * Car data of the profile and the plate input: the car brands and series (res/raw/car_brand.json)
 * and the provinces with their plate abbreviation.
 */
public class CarUtil {
    private static final String TAG = "CarUtil";

    /**
     * Province and its plate abbreviation.
     */
    public static final String[][] arrays = {
            {"北京", "京"}, {"天津", "津"}, {"河北", "冀"}, {"山西", "晋"}, {"内蒙古", "蒙"},
            {"辽宁", "辽"}, {"吉林", "吉"}, {"黑龙江", "黑"}, {"上海", "沪"}, {"江苏", "苏"},
            {"浙江", "浙"}, {"安徽", "皖"}, {"福建", "闽"}, {"江西", "赣"}, {"山东", "鲁"},
            {"河南", "豫"}, {"湖北", "鄂"}, {"湖南", "湘"}, {"广东", "粤"}, {"广西", "桂"},
            {"海南", "琼"}, {"重庆", "渝"}, {"四川", "川"}, {"贵州", "贵"}, {"云南", "云"},
            {"西藏", "藏"}, {"陕西", "陕"}, {"甘肃", "甘"}, {"青海", "青"}, {"宁夏", "宁"},
            {"新疆", "新"}
    };

    /**
     * Null until the first load, then always a list, empty when the resource could not be read.
     */
    private static List<CarEntity> brands;

    private CarUtil() {
    }

    /**
     * The plate abbreviation of a province ("北京市" or "北京" -> "京"), "" when unknown.
     */
    public static String getCityCarSimple(Context context, String province) {
        if (TextUtils.isEmpty(province)) {
            return "";
        }
        // Prefix match where the first table row wins, so text after the province name is ignored;
        // the context argument is not read.
        for (String[] item : arrays) {
            if (province.startsWith(item[0])) {
                return item[1];
            }
        }
        return "";
    }

    public static synchronized List<CarEntity> getCarBrand(Context context) {
        if (brands == null) {
            refreshCarBrand(context);
        }
        return brands;
    }

    /**
     * Reads the brand list again.
     */
    public static synchronized void refreshCarBrand(Context context) {
        // Filled locally and assigned once at the end; on a failure the brands parsed before it
        // are kept and the error is only logged.
        List<CarEntity> list = new ArrayList<>();
        try (InputStream in = context.getResources().openRawResource(R.raw.car_brand)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            // Bytes are gathered first so UTF-8 characters split across read chunks still decode
            // correctly.
            JSONArray array = new JSONArray(out.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                list.add(parse(array.getJSONObject(i)));
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        brands = list;
    }

    /**
     * Recursive, so brand, series and model levels share one shape; a missing id gives 0 and
     * children that are not objects are skipped.
     */
    private static CarEntity parse(JSONObject json) {
        CarEntity entity = new CarEntity(json.optInt("id"), json.optString("cname"));
        JSONArray subs = json.optJSONArray("subs");
        if (subs != null) {
            for (int i = 0; i < subs.length(); i++) {
                JSONObject sub = subs.optJSONObject(i);
                if (sub != null) {
                    entity.getSubs().add(parse(sub));
                }
            }
        }
        return entity;
    }

    /**
     * The name of a stored car "brandId#seriesGroup#seriesId" (or "brandId"): "brand series";
     * the stored text itself when the ids are unknown.
     */
    public static String getCarCnName(Context context, String car) {
        if (TextUtils.isEmpty(car)) {
            return car;
        }
        String[] parts = car.split("#");
        try {
            int brandId = Integer.parseInt(parts[0]);
            for (CarEntity brand : getCarBrand(context)) {
                if (brand.getId() != brandId) {
                    continue;
                }
                if (parts.length > 1) {
                    // Only the first and last parts are read: "12#3#45" looks for brand 12, then
                    // for id 45 among its series and, failing that, among each series' models; the
                    // middle part is never used.
                    int seriesId = Integer.parseInt(parts[parts.length - 1]);
                    for (CarEntity series : brand.getSubs()) {
                        if (series.getId() == seriesId) {
                            return brand.getCname() + " " + series.getCname();
                        }
                        for (CarEntity model : series.getSubs()) {
                            if (model.getId() == seriesId) {
                                return brand.getCname() + " " + model.getCname();
                            }
                        }
                    }
                }
                // Known brand but no matching series, or no series part at all: the brand name
                // alone.
                return brand.getCname();
            }
        } catch (NumberFormatException e) {
            // A non-numeric id, like an unknown brand, gives back the stored text unchanged.
            return car;
        }
        return car;
    }
}
