/*
 * Copies a raw List into a new typed list, or returns null when the object is not a List.
 */
package net.sytaren.baidumap.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * <desc> list util</desc>
 */
public class ListUtil {
    public static <T> List<T> castList(Object obj, Class<T> clazz) {
        List<T> lists = new ArrayList<T>();
        if (obj instanceof List<?>) {
            for (Object o : (List<?>) obj) {
                // Any element not of clazz throws ClassCastException; null elements pass through
                // as null.
                lists.add(clazz.cast(o));
            }
            return lists;
        }
        return null;
    }
}
