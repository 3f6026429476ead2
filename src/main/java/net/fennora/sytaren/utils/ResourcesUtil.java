package net.fennora.sytaren.utils;

import android.content.res.Resources;

import net.fennora.sytaren.common.base.MainApplication;

/**
 * 资源 id 的名字，用于日志
 */
public class ResourcesUtil {

    /**
     * Entry name of the resource, or the id in hex when it has none.
     */
    public static String getIdName(int id) {
        try {
            return MainApplication.getInstance().getResources().getResourceEntryName(id);
        } catch (Resources.NotFoundException | NullPointerException e) {
            return "0x" + Integer.toHexString(id);
        }
    }
}
