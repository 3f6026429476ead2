/*
 * Converts coordinates between WGS84, GCJ02 and BD09, and also offers a Gauss projection and a
 * degree-minute string parser. WGS84 to GCJ02 adds a shift built from polynomial and sine terms on
 * offsets from (105, 35), scaled into degrees by ellipsoid radius terms. The reverse reuses that
 * shift through transform and reflects it. BD09 conversions work in polar form around the GCJ02
 * point, and conver dispatches on integer codes, chaining through GCJ02 between WGS84 and BD09.
 * Public conversions take and return longitude first, while transform and outOfChina take latitude
 * first.
 */
package com.mideto.group.geohash.util;

public class LonlatConver {
    public static final double pi = 3.14159265358979324;
    public static final double ee = 0.00669342162296594323;
    public static final double a = 6378245.0;

    public static double[] wgs84_to_gcj02(double lon, double lat) {
        // Points outside the box get no offset, as in transform.
        if (outOfChina(lat, lon)) {
            return new double[]{lon, lat};
        }
        // The shift terms use offsets from longitude 105 and latitude 35, e.g. (116.4, 39.9)
        // becomes (11.4, 4.9).
        double lat2 = lat - 35.0D;
        double lon2 = lon - 105.0D;
        double dLat = transformLat(lon2, lat2);
        double dLng = transformLon(lon2, lat2);
        double radLat = lat / 180.0D * 3.141592653589793D;
        double g = Math.sin(radLat);
        // g is 1 - ee·sin²(lat). The latitude divisor's numerator 6335552.717… equals a·(1 - ee),
        // and the longitude divisor also scales by cos(lat).
        g = 1.0D - 0.00669342162296594323D * g * g;
        double sc = Math.sqrt(g);
        double dLng2 = dLng * 180.0D / (6378245.0D / sc * Math.cos(radLat) * 3.141592653589793D);
        double dLat2 = dLat * 180.0D / (6335552.717000426D / (g * sc) * 3.141592653589793D);
        return new double[]{lon + dLng2, lat + dLat2};
    }

    public static double[] gcj02_to_wgs84(double lon, double lat) {
        // transform returns latitude first, so gps[1] is the shifted longitude.
        double[] gps = transform(lat, lon);
        // WGS84 is estimated as gcj - shift(gcj), written 2·gcj - f(gcj). Because the shift is
        // taken at the GCJ02 point, not the unknown WGS84 one, this is close to the inverse but
        // not exact.
        double lontitude = lon * 2.0D - gps[1];
        double latitude = lat * 2.0D - gps[0];
        return new double[]{lontitude, latitude};
    }

    public static double[] gcj02_to_bd09(double lon, double lat) {
        // The point is treated as a vector: its length gets a small sine-of-latitude term, its
        // angle a small cosine-of-longitude term, then offsets 0.0065 and 0.006 are added.
        double z = Math.sqrt(lon * lon + lat * lat) + 2.0E-5D * Math.sin(lat * 3.141592653589793D * 3000.0D / 180.0D);
        double theta = Math.atan2(lat, lon) + 3.0E-6D * Math.cos(lon * 3.141592653589793D * 3000.0D / 180.0D);
        double bd_lon = z * Math.cos(theta) + 0.0065D;
        double bd_lat = z * Math.sin(theta) + 0.006D;
        return new double[]{bd_lon, bd_lat};
    }

    public static double[] bd09_to_gcj02(double lon, double lat) {
        // Offsets are removed first and the perturbations are computed from the shifted point, so
        // a round trip with gcj02_to_bd09 is close but not exact.
        double x = lon - 0.0065D;
        double y = lat - 0.006D;
        double z = Math.sqrt(x * x + y * y) - 2.0E-5D * Math.sin(y * 3.141592653589793D * 3000.0D / 180.0D);
        double theta = Math.atan2(y, x) - 3.0E-6D * Math.cos(x * 3.141592653589793D * 3000.0D / 180.0D);
        double gg_lon = z * Math.cos(theta);
        double gg_lat = z * Math.sin(theta);
        return new double[]{gg_lon, gg_lat};
    }

    public static double[] bd09_to_wgs84(double lon, double lat) {
        // The second step inherits the approximation of gcj02_to_wgs84.
        double[] gcj02 = bd09_to_gcj02(lon, lat);
        return gcj02_to_wgs84(gcj02[0], gcj02[1]);
    }

    public static double[] wgs84_to_bd09(double lon, double lat) {
        // Points outside the box pass the first step unchanged but still get the BD09 offset.
        double[] gcj02 = wgs84_to_gcj02(lon, lat);
        return gcj02_to_bd09(gcj02[0], gcj02[1]);
    }

    // 返回 {纬度, 经度}
    private static double[] transform(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        double lat2 = lat - 35.0D;
        double lon2 = lon - 105.0D;
        double dLat = transformLat(lon2, lat2);
        double dLng = transformLon(lon2, lat2);
        double radLat = lat / 180.0D * 3.141592653589793D;
        double g = Math.sin(radLat);
        g = 1.0D - 0.00669342162296594323D * g * g;
        double sc = Math.sqrt(g);
        double dLng2 = dLng * 180.0D / (6378245.0D / sc * Math.cos(radLat) * 3.141592653589793D);
        double dLat2 = dLat * 180.0D / (6335552.717000426D / (g * sc) * 3.141592653589793D);
        return new double[]{lat + dLat2, lon + dLng2};
    }

    /**
     * x and y are the offsets lon-105 and lat-35; sqrt(|x|) keeps negative offsets defined.
     */
    private static double transformLat(double x, double y) {
        double ret = -100.0D + 2.0D * x + 3.0D * y + 0.2D * y * y + 0.1D * x * y + 0.2D * Math.sqrt(Math.abs(x));
        ret += (20.0D * Math.sin(6.0D * x * 3.141592653589793D) + 20.0D * Math.sin(2.0D * x * 3.141592653589793D)) * 2.0D / 3.0D;
        ret += (20.0D * Math.sin(y * 3.141592653589793D) + 40.0D * Math.sin(y / 3.0D * 3.141592653589793D)) * 2.0D / 3.0D;
        ret += (160.0D * Math.sin(y / 12.0D * 3.141592653589793D) + 320.0D * Math.sin(y * 3.141592653589793D / 30.0D)) * 2.0D / 3.0D;
        return ret;
    }

    /**
     * Callers pass offsets from (105, 35), not raw coordinates.
     */
    public static double transformLon(double lon, double lat) {
        double ret = 300.0D + lon + 2.0D * lat + 0.1D * lon * lon + 0.1D * lon * lat + 0.1D * Math.sqrt(Math.abs(lon));
        ret += (20.0D * Math.sin(6.0D * lon * 3.141592653589793D) + 20.0D * Math.sin(2.0D * lon * 3.141592653589793D)) * 2.0D / 3.0D;
        ret += (20.0D * Math.sin(lon * 3.141592653589793D) + 40.0D * Math.sin(lon / 3.0D * 3.141592653589793D)) * 2.0D / 3.0D;
        ret += (150.0D * Math.sin(lon / 12.0D * 3.141592653589793D) + 300.0D * Math.sin(lon / 30.0D * 3.141592653589793D)) * 2.0D / 3.0D;
        return ret;
    }

    /**
     * For "E" the first three characters are degrees, for "N" the first two; the rest are minutes
     * divided by 60. "11630.0000","E" gives "116.5"; "3954.1230","N" gives "39.90205".
     */
    public static String gpsToWgs84(String s, String ew) {
        String temp = "";
        // Null or empty input gives "0.0"; an ew other than "E" or "N" gives "".
        if (s == null || s.equals("")) {
            return "0.0";
        }
        if (ew.equals("E")) {
            String lng = s.substring(0, 3);
            String local = s.substring(3, s.length());
            temp = String.valueOf(Double.parseDouble(lng) + Double.parseDouble(local) / 60.0D);
            // Long results are cut to 11 characters (10 for latitude), keeping the input's degree
            // digits and the text from the decimal point.
            if (temp.length() > 11) {
                temp = lng + temp.substring(temp.indexOf("."), 11);
            }
        } else if (ew.equals("N")) {
            String lng = s.substring(0, 2);
            String local = s.substring(2, s.length());
            temp = String.valueOf(Double.parseDouble(lng) + Double.parseDouble(local) / 60.0D);
            if (temp.length() > 10) {
                temp = lng + temp.substring(temp.indexOf("."), 10);
            }
        }
        return temp;
    }


    /**
     * Returns {easting, northing} in metres for a 6-degree zone Gauss–Krüger projection on the
     * WGS84 ellipsoid.
     */
    public static double[] wgs84_To_Gauss6(double lng, double lat) {
        double[] xy = new double[2];
        double sa = 6378137.0D;
        double sb = 6356752.3142451793D;

        // The cast truncates: lng 116.4 gives ZoneNum 19 and central meridian 117.
        int ZoneNum = (int) (lng / 6.0D);
        double longitude1 = ZoneNum * 6 + 3;
        longitude1 = longitude1 * 3.141592653589793D / 180.0D;
        double longitude2 = lng * 3.141592653589793D / 180.0D;
        double latitude1 = lat * 3.141592653589793D / 180.0D;
        double ee = 1.0D - sb * sb / (sa * sa);
        double ee2 = ee / (1.0D - ee);
        double NN = sa / Math.sqrt(1.0D - ee * Math.sin(latitude1) * Math.sin(latitude1));
        double T = Math.tan(latitude1) * Math.tan(latitude1);
        double C = ee2 * Math.cos(latitude1) * Math.cos(latitude1);
        double A = (longitude2 - longitude1) * Math.cos(latitude1);
        // Meridian arc length; the decimals are 3/64, 5/256, 3/32 and 45/1024.
        double M =
                sa * ((1.0D - ee / 4.0D - 0.046875D * ee * ee - 0.01953125D * ee * ee * ee) * latitude1 - (3.0D * ee / 8.0D + 0.09375D * ee * ee + 0.0439453125D * ee * ee * ee)
                        * Math.sin(2.0D * latitude1) + (15.0D * ee * ee / 256.0D + 0.0439453125D * ee * ee * ee) * Math.sin(4.0D * latitude1) - 35.0D / 3072.0D * ee * ee * ee
                        * Math.sin(6.0D * latitude1));
        // Easting adds 500000 plus (ZoneNum+1) million, putting the zone number in front; 116.4°,
        // 39.9° gives about 20,448,700.
        xy[0] =
                NN * (A + (1.0D - T + C) * Math.pow(A, 3.0D) / 6.0D + (5.0D - 18.0D * T + T * T + 14.0D * C - 58.0D * ee2) * Math.pow(A, 5.0D) / 120.0D) + (500000L + (ZoneNum + 1) * 1000000L);
        xy[1] = M + NN * Math.tan(latitude1) * (A * A / 2.0D + (5.0D - T + 9.0D * C + 4.0D * C * C) * Math.pow(A, 4.0D) / 24.0D
                + (61.0D - 58.0D * T + T * T + 270.0D * C - 330.0D * ee2) * Math.pow(A, 6.0D) / 720.0D);

        return xy;
    }


    /**
     * 坐标转换方法
     *
     * @param lng        经度
     * @param lat        纬度
     * @param lngSystemA 源坐标系
     * @param lngSystemB 目标坐标系
     * @return 转换后的坐标 {经度, 纬度}
     * 坐标系枚举：
     * 0 WGS84(GPS)
     * 1 BD09(百度)
     * 2 GCJ02
     */
    public static double[] conver(double lng, double lat, int lngSystemA, int lngSystemB) {
        // Equal codes return the input without any box check.
        if (lngSystemA == lngSystemB) {
            return new double[]{lng, lat};
        }
        // For (1, 0) this runs bd09_to_gcj02, then gcj02_to_wgs84.
        if (lngSystemA == 0 && lngSystemB == 1) {
            return wgs84_to_bd09(lng, lat);
        } else if (lngSystemA == 0 && lngSystemB == 2) {
            return wgs84_to_gcj02(lng, lat);
        } else if (lngSystemA == 1 && lngSystemB == 0) {
            return bd09_to_wgs84(lng, lat);
        } else if (lngSystemA == 1 && lngSystemB == 2) {
            return bd09_to_gcj02(lng, lat);
        } else if (lngSystemA == 2 && lngSystemB == 0) {
            return gcj02_to_wgs84(lng, lat);
        } else if (lngSystemA == 2 && lngSystemB == 1) {
            return gcj02_to_bd09(lng, lat);
        } else {
            // Codes outside 0–2 return the input unchanged.
            return new double[]{lng, lat};
        }
    }


    /**
     * 判断是否在中国的范围内
     *
     * @param lat 纬度
     * @param lon 经度
     * @return 不在范围内时为 true
     */
    public static boolean outOfChina(double lat, double lon) {
        // Bounds are inclusive, so longitude 72.004 counts as inside.
        if (lon < 72.004D || lon > 137.8347D) {
            return true;
        } else if (lat < 0.8293D || lat > 55.8271D) {
            return true;
        }
        return false;
    }

}
