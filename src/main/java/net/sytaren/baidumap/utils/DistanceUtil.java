/*
 * Measures the distance between two LatLng values by converting each one to a Baidu map point with
 * CoordUtil and passing both points to CoordUtil's distance method; -1 marks a null input or a
 * failed conversion.
 */
package net.sytaren.baidumap.utils;

import com.baidu.mapapi.model.CoordUtil;
import com.baidu.mapapi.model.LatLng;
import com.baidu.platform.comapi.basestruct.Point;

public class DistanceUtil {

    public static double getDistance(LatLng p1, LatLng p2) {
        if (p1 != null && p2 != null) {
            Point point1 = CoordUtil.ll2point(p1), point2 = CoordUtil.ll2point(p2);
            if (point1 != null && point2 != null) {
                return com.baidu.mapapi.model.CoordUtil.getDistance(point1, point2);
            }
        }
        return -1;
    }


}
