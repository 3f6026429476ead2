package net.fennora.sytaren.utils;

import android.content.Context;

import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_PAGE_LIST_RESULT;

/**
 * 车机桌面上的本地页面快捷方式：页面号、名称与图标 MD5（车机按 MD5 取图标）
 */
class LocalShortcutUtil {

    private LocalShortcutUtil() {
    }

    /**
     * Null when the page has no icon, since the car cannot show the entry without one.
     */
    static ECP_P2C_PAGE_LIST_RESULT.Shortcut create(Context context, int page, int nameRes) {
        String md5 = IconDataUtil.getIconMd5(context, page);
        // Both null and empty MD5 mean the page has no icon.
        if (md5 == null || md5.isEmpty()) {
            L.d("LocalShortcutUtil", "create() no icon for page " + page);
            return null;
        }
        ECP_P2C_PAGE_LIST_RESULT.Shortcut shortcut = new ECP_P2C_PAGE_LIST_RESULT.Shortcut();
        shortcut.setPage(page);
        // The name is resolved in the given context's current locale.
        shortcut.setName(context.getString(nameRes));
        shortcut.setIcon_md5(md5);
        return shortcut;
    }
}
