package net.fennora.sytaren.permission;

import android.util.Pair;

import java.io.Serializable;
import java.util.ArrayList;

import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;

/**
 * One permission the link needs beyond the runtime ones (overlay, notification access,
 * accessibility, screen capture, Bluetooth, notifications). Its tips are [0] the phone's text and
 * [1] the car's text, each {title, description, icon}; checkPermission gives 1 when granted and 2
 * when it still needs the user (DangerPermissionCheckHelper's codes).
 */
public class DangerPermission implements Serializable {
    /**
     * These ids set the order in which getAll asks for the permissions. They also pick the check
     * in checkPermission and the screen in DangerousPermissionFragment.request.
     */
    public static final int FLOAT_VIEW = 1;
    public static final int NOTIFY = 2;
    public static final int ACCESSIBILITY = 3;
    public static final int SCREEN = 4;
    public static final int BLUETOOTH = 5;
    public static final int NOTIFY_BAR = 6;

    private final int oderId;
    private final int from;
    private final Tips[] tips;

    /**
     * Resource ids of one tip: title, description, icon.
     */
    public static class Tips implements Serializable {
        private final int[] tips;

        public Tips(int title, int description, int icon) {
            this.tips = new int[]{title, description, icon};
        }

        public int[] getTips() {
            return tips;
        }
    }

    public DangerPermission(int oderId, int from, int title, int description, int icon) {
        this.oderId = oderId;
        this.from = from;
        Tips tip = new Tips(title, description, icon);
        // Both entries hold the same Tips object, so the phone text and the car text are
        // identical.
        this.tips = new Tips[]{tip, tip};
    }

    /**
     * The permissions in the order they are asked, for a request coming from "from"
     * (DangerPermissionCheckHelper.FROM_*).
     */
    public static ArrayList<DangerPermission> getAll(int from) {
        // Every call builds a new list and new objects, so callers can filter or keep the result
        // freely.
        ArrayList<DangerPermission> list = new ArrayList<>();
        list.add(new DangerPermission(FLOAT_VIEW, from, R.string.d_permission_content_floatview, R.string.d_permission_desc_floatview, R.drawable.selector_logo_floatview));
        list.add(new DangerPermission(NOTIFY, from, R.string.d_permission_content_notify, R.string.d_permission_desc_notify, R.drawable.selector_logo_notify));
        list.add(new DangerPermission(ACCESSIBILITY, from, R.string.d_permission_content_accessbility, R.string.d_permission_desc_accessbility, R.drawable.selector_logo_screen));
        list.add(new DangerPermission(SCREEN, from, R.string.d_permission_content_screen, R.string.d_permission_desc_screen, R.drawable.selector_logo_screen));
        list.add(new DangerPermission(BLUETOOTH, from, R.string.d_permission_content_bluetooth, R.string.d_permission_desc_bluetooth, R.drawable.theme_ivi_common_img_bluetooth_open));
        list.add(new DangerPermission(NOTIFY_BAR, from, R.string.d_permission_content_notifybar, R.string.d_permission_desc_notifybar, R.drawable.selector_logo_notifybar));
        return list;
    }

    public int getOderId() {
        return oderId;
    }

    public Tips[] getTips() {
        return tips;
    }

    /**
     * Icons for the guide pictures: first the not-granted, then the granted icon.
     */
    public Pair<int[], int[]> getImgPair() {
        // Only the icon of the phone tip ([2]) is used. The granted side is always the success
        // picture.
        return new Pair<>(new int[]{tips[0].getTips()[2]}, new int[]{R.drawable.permission_success});
    }

    public int checkPermission() {
        switch (oderId) {
            case FLOAT_VIEW:
                return DangerPermissionCheckHelper.showFloatView();
            case NOTIFY:
                return DangerPermissionCheckHelper.showNotificationPermission();
            case ACCESSIBILITY:
                // Only the accessibility check depends on where the request came from.
                return DangerPermissionCheckHelper.showAccessibility(from);
            case SCREEN:
                return DangerPermissionCheckHelper.showScreen();
            case BLUETOOTH:
                return DangerPermissionCheckHelper.showBluetooth();
            case NOTIFY_BAR:
                return DangerPermissionCheckHelper.showNotifyBarView();
            // An unknown id counts as granted, so it never holds the guide open.
            default:
                return DangerPermissionCheckHelper.STATU_SUCCESS;
        }
    }

    @Override
    public String toString() {
        return "DangerPermission{" + oderId + "}";
    }
}
