/*
 * Static lookups that map PermissionCheck permission constants to the icon and text resources
 * shown on the car screen and the phone screen. Each method is a switch over the same constants.
 * Related permissions share a case, and any constant not listed falls to a default. Several cases
 * branch on whether the device runs Android 13 (API 33, TIRAMISU) or later, because media
 * permissions are split there. For an unlisted constant, the text methods return a fixed literal
 * instead of a resource string.
 */
package net.fennora.sytaren.permission;

import android.content.Context;
import android.os.Build;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.utils.PermissionCheck;

public class PermissionTextImgUtils {

    /**
     * This returns the first car-screen icon set (the names ending in 1). Location and front
     * location share one icon, and background location uses the "position2" icon. Bluetooth
     * connect, bluetooth and nearby devices share the device icon. Notification bar and cast
     * screen share the screenshot icon. Any unlisted constant gets the setting icon.
     */
    public static int getRequestPermissionOnCar(int routePermission) {
        int imag;
        // Case labels must be distinct constant values, so a new PermissionCheck constant that
        // reuses an existing value will not compile here.
        switch (routePermission) {
            case PermissionCheck.PERMISSION_RECORDER:
                imag = R.drawable.theme_ivi_common_img_microphone1;
                break;
            case PermissionCheck.PERMISSION_READ_CALL_LOG:
                imag = R.drawable.theme_ivi_common_img_recents1;
                break;
            case PermissionCheck.PERMISSION_READ_CONTACTS:
                imag = R.drawable.theme_ivi_common_img_contacts1;
                break;
            case PermissionCheck.PERMISSION_LOCATION:
            case PermissionCheck.PERMISSION_FRONT_LOCATION:
                imag = R.drawable.theme_ivi_common_img_position1;
                break;
            case PermissionCheck.PERMISSION_CALL_PHONE:
                imag = R.drawable.theme_ivi_common_img_keypad1;
                break;
            case PermissionCheck.PERMISSION_READ_SDCARD:
            case PermissionCheck.PERMISSION_READ_AND_WRITE_SDCARD:
            case PermissionCheck.PERMISSION_READ_MEDIA_AUDIO:
                // All three storage and audio constants take this branch. On API 33 or later they
                // show the music icon, and below that the media icon. For example, READ_SDCARD on
                // API 30 gives the media icon.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    imag = R.drawable.theme_ivi_common_img_music1;
                }else {
                    imag = R.drawable.theme_ivi_common_img_media1;
                }
                break;
            case PermissionCheck.PERMISSION_BACKGROUND_LOCATION:
                imag = R.drawable.theme_ivi_common_img_position2;
                break;
            case PermissionCheck.PERMISSION_CAMERA:
                imag = R.drawable.theme_ivi_common_img_camera1;
                break;
            case PermissionCheck.PERMISSION_BLUETOOTH_CONNECT:
            case PermissionCheck.PERMISSION_BLUETOOTH:
            case PermissionCheck.PERMISSION_NEARBY_DEVICES:
                imag = R.drawable.theme_ivi_common_img_device1;
                break;
            case PermissionCheck.PERMISSION_READ_PHONE_STATE:
                imag = R.drawable.theme_ivi_common_img_state1;
                break;
            case PermissionCheck.PERMISSION_NOTIFICATION_BAR:
            case PermissionCheck.PERMISSION_CAST_SCREEN:
                imag = R.drawable.theme_ivi_common_img_screenshot;
                break;
            default:
                imag = R.drawable.theme_ivi_common_img_setting;
                break;
        }
        return imag;
    }

    /**
     * This returns the phone-screen icon set. Background location has its own "backend" icon here,
     * and notification bar and cast screen share the screenshot icon.
     */
    public static int getImgOnPhone(int routePermission) {
        int imag;
        switch (routePermission) {
            case PermissionCheck.PERMISSION_RECORDER:
                imag = R.drawable.theme_ivi_purview_ic_microphone;
                break;
            case PermissionCheck.PERMISSION_READ_CALL_LOG:
                imag = R.drawable.theme_ivi_purview_ic_recents;
                break;
            case PermissionCheck.PERMISSION_READ_CONTACTS:
                imag = R.drawable.theme_ivi_purview_ic_contacts;
                break;
            case PermissionCheck.PERMISSION_LOCATION:
            case PermissionCheck.PERMISSION_FRONT_LOCATION:
                imag = R.drawable.theme_ivi_purview_ic_position;
                break;
            case PermissionCheck.PERMISSION_CALL_PHONE:
                imag = R.drawable.theme_ivi_purview_ic_keypad;
                break;
            // Unlike the car icon method, both storage constants always get the media icon; only
            // READ_MEDIA_AUDIO depends on the OS version.
            case PermissionCheck.PERMISSION_READ_SDCARD:
            case PermissionCheck.PERMISSION_READ_AND_WRITE_SDCARD:
                imag = R.drawable.theme_ivi_purview_ic_media;
                break;
            case PermissionCheck.PERMISSION_READ_MEDIA_AUDIO:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    imag = R.drawable.theme_ivi_purview_ic_music;
                }else {
                    imag = R.drawable.theme_ivi_purview_ic_media;
                }
                break;
            case PermissionCheck.PERMISSION_BACKGROUND_LOCATION:
                imag = R.drawable.theme_ivi_purview_ic_backend;
                break;
            case PermissionCheck.PERMISSION_CAMERA:
                imag = R.drawable.theme_ivi_purview_ic_camera;
                break;
            case PermissionCheck.PERMISSION_BLUETOOTH_CONNECT:
            case PermissionCheck.PERMISSION_BLUETOOTH:
            case PermissionCheck.PERMISSION_NEARBY_DEVICES:
                imag = R.drawable.theme_ivi_purview_ic_device;
                break;
            case PermissionCheck.PERMISSION_NOTIFICATION_BAR:
            case PermissionCheck.PERMISSION_CAST_SCREEN:
                imag = R.drawable.theme_ivi_purview_ic_screenshot;
                break;
            // READ_PHONE_STATE has no case of its own. It lands here and gets the state icon, as
            // does any unknown constant.
            default:
                imag = R.drawable.theme_ivi_purview_ic_state;
                break;
        }
        return imag;
    }

    /**
     * This returns the second car-screen icon set (the names ending in 2), used for the
     * settings-style request. Here background location is grouped with location and front location
     * and shares the "position2" icon. The screenshot and setting icons are the same drawables
     * that getRequestPermissionOnCar returns.
     */
    public static int getRequestSettingPermissionOnCar(int routePermission) {
        int imag;
        switch (routePermission) {
            case PermissionCheck.PERMISSION_RECORDER:
                imag = R.drawable.theme_ivi_common_img_microphone2;
                break;
            case PermissionCheck.PERMISSION_READ_CALL_LOG:
                imag = R.drawable.theme_ivi_common_img_recents2;
                break;
            case PermissionCheck.PERMISSION_READ_CONTACTS:
                imag = R.drawable.theme_ivi_common_img_contacts2;
                break;
            case PermissionCheck.PERMISSION_LOCATION:
            case PermissionCheck.PERMISSION_FRONT_LOCATION:
            case PermissionCheck.PERMISSION_BACKGROUND_LOCATION:
                imag = R.drawable.theme_ivi_common_img_position2;
                break;
            case PermissionCheck.PERMISSION_CALL_PHONE:
                imag = R.drawable.theme_ivi_common_img_keypad2;
                break;
            case PermissionCheck.PERMISSION_READ_SDCARD:
            case PermissionCheck.PERMISSION_READ_AND_WRITE_SDCARD:
            case PermissionCheck.PERMISSION_READ_MEDIA_AUDIO:
                // The version split matches getRequestPermissionOnCar: music2 on API 33 or later,
                // and media2 below that, for all three storage and audio constants.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    imag = R.drawable.theme_ivi_common_img_music2;
                }else {
                    imag = R.drawable.theme_ivi_common_img_media2;
                }
                break;
            case PermissionCheck.PERMISSION_CAMERA:
                imag = R.drawable.theme_ivi_common_img_camera2;
                break;
            case PermissionCheck.PERMISSION_NOTIFICATION_BAR:
            case PermissionCheck.PERMISSION_CAST_SCREEN:
                imag = R.drawable.theme_ivi_common_img_screenshot;
                break;
            case PermissionCheck.PERMISSION_BLUETOOTH_CONNECT:
            case PermissionCheck.PERMISSION_BLUETOOTH:
            case PermissionCheck.PERMISSION_NEARBY_DEVICES:
                imag = R.drawable.theme_ivi_common_img_device2;
                break;
            case PermissionCheck.PERMISSION_READ_PHONE_STATE:
                imag = R.drawable.theme_ivi_common_img_state2;
                break;
            default:
                imag = R.drawable.theme_ivi_common_img_setting;
                break;
        }
        return imag;
    }

    /**
     * This returns the localized title for a permission on the phone screen. The context is only
     * used after the switch. So an unknown constant returns the literal even with a null context,
     * while a listed constant with a null context fails in getString.
     */
    public static String getContentTittleOnPhone(Context context, int routePermission) {
        int strId;
        switch (routePermission) {
            case PermissionCheck.PERMISSION_RECORDER:
                strId = R.string.permission_record_tittle_onPhone;
                break;
            case PermissionCheck.PERMISSION_READ_CALL_LOG:
                strId = R.string.permission_call_logs_tittle_onPhone;
                break;
            case PermissionCheck.PERMISSION_READ_CONTACTS:
                strId = R.string.permission_contacts_tittle_onPhone;
                break;
            case PermissionCheck.PERMISSION_LOCATION:
            case PermissionCheck.PERMISSION_FRONT_LOCATION:
                strId = R.string.permission_front_location_tittle_onPhone;
                break;
            case PermissionCheck.PERMISSION_CALL_PHONE:
                strId = R.string.permission_dail_tittle_onPhone;
                break;
            case PermissionCheck.PERMISSION_READ_SDCARD:
            case PermissionCheck.PERMISSION_READ_AND_WRITE_SDCARD:
            case PermissionCheck.PERMISSION_READ_MEDIA_AUDIO:
                // The three storage and audio constants share one title, and only the resource
                // chosen depends on the version. API 33 or later gives the "_13" title, and older
                // versions give the plain sdcard title.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    strId = R.string.permission_sdcard_tittle_onPhone_13;
                }else {
                    strId = R.string.permission_sdcard_tittle_onPhone;
                }
                break;
            case PermissionCheck.PERMISSION_BACKGROUND_LOCATION:
                strId = R.string.permission_background_location_tittle_onPhone;
                break;
            case PermissionCheck.PERMISSION_CAMERA:
                strId = R.string.permission_camera_tittle_onPhone;
                break;
            case PermissionCheck.PERMISSION_BLUETOOTH_CONNECT:
            case PermissionCheck.PERMISSION_BLUETOOTH:
            case PermissionCheck.PERMISSION_NEARBY_DEVICES:
                strId = R.string.permission_nearby_device_tittle_onPhone;
                break;
            case PermissionCheck.PERMISSION_READ_PHONE_STATE:
                strId = R.string.permission_read_phone_state_tittle_onPhone;
                break;
            case PermissionCheck.PERMISSION_NOTIFICATION_BAR:
                // The notification bar title reuses permission_content_notify_bar, the same
                // resource that getContentDescOnPhone returns as its description.
                strId = R.string.permission_content_notify_bar;
                break;
            case PermissionCheck.PERMISSION_CAST_SCREEN:
                strId = R.string.permission_cast_screen_tittle_onPhone;
                break;
            default:
                // This fallback is a fixed literal, not a resource, so it does not change with the
                // app's locale.
                return "\u6743\u9650\u8bf4\u660e";
        }

        return context.getString(strId);
    }

    /**
     * This returns the main body text for a permission on the phone screen. It uses the same
     * constant groups as the title, except that storage and audio are split into three cases.
     */
    public static String getContentOnPhone(Context context, int routePermission) {
        int strId;
        switch (routePermission) {
            case PermissionCheck.PERMISSION_RECORDER:
                strId = R.string.permission_record_onPhone;
                break;
            case PermissionCheck.PERMISSION_READ_CALL_LOG:
                strId = R.string.permission_call_logs_onPhone;
                break;
            case PermissionCheck.PERMISSION_READ_CONTACTS:
                strId = R.string.permission_contacts_onPhone;
                break;
            case PermissionCheck.PERMISSION_LOCATION:
            case PermissionCheck.PERMISSION_FRONT_LOCATION:
                strId = R.string.permission_front_location_onPhone;
                break;
            case PermissionCheck.PERMISSION_CALL_PHONE:
                strId = R.string.permission_dail_onPhone;
                break;
            case PermissionCheck.PERMISSION_READ_SDCARD:
                // READ_SDCARD shows the image text on API 33 or later, and the sdcard text below
                // that. For example, it gives permission_image_onPhone on API 33 and
                // permission_sdcard_onPhone on API 30.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    strId = R.string.permission_image_onPhone;
                }else {
                    strId = R.string.permission_sdcard_onPhone;
                }
                break;
            // READ_AND_WRITE_SDCARD shows the sdcard text on every version.
            case PermissionCheck.PERMISSION_READ_AND_WRITE_SDCARD:
                strId = R.string.permission_sdcard_onPhone;
                break;
            case PermissionCheck.PERMISSION_READ_MEDIA_AUDIO:
                // READ_MEDIA_AUDIO shows the music text on API 33 or later. Below that it falls
                // back to the same sdcard text, so all three storage constants read alike on older
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                    strId = R.string.permission_music_onPhone;
                }else {
                    strId = R.string.permission_sdcard_onPhone;
                }
                break;
            case PermissionCheck.PERMISSION_BACKGROUND_LOCATION:
                strId = R.string.permission_background_location_onPhone;
                break;
            case PermissionCheck.PERMISSION_CAMERA:
                strId = R.string.permission_camera_onPhone;
                break;
            case PermissionCheck.PERMISSION_BLUETOOTH_CONNECT:
            case PermissionCheck.PERMISSION_BLUETOOTH:
            case PermissionCheck.PERMISSION_NEARBY_DEVICES:
                strId = R.string.permission_nearby_device_onPhone;
                break;
            case PermissionCheck.PERMISSION_READ_PHONE_STATE:
                strId = R.string.permission_read_phone_state_onPhone;
                break;
            case PermissionCheck.PERMISSION_NOTIFICATION_BAR:
                strId = R.string.permission_notification_bar_onPhone;
                break;
            case PermissionCheck.PERMISSION_CAST_SCREEN:
                strId = R.string.permission_cast_screen_onPhone;
                break;
            default:
                // Same fixed literal fallback as the title, returned without touching the context.
                return "\u6743\u9650\u8bf4\u660e";
        }

        return context.getString(strId);
    }

    /**
     * This returns the secondary description text. Its case structure matches getContentOnPhone,
     * with image, sdcard and music descriptions chosen the same way for the three storage
     * constants.
     */
    public static String getContentDescOnPhone(Context context, int routePermission) {
        int strId;
        switch (routePermission) {
            case PermissionCheck.PERMISSION_RECORDER:
                strId = R.string.permission_record_desc_onPhone;
                break;
            case PermissionCheck.PERMISSION_READ_CALL_LOG:
                strId = R.string.permission_call_logs_desc_onPhone;
                break;
            case PermissionCheck.PERMISSION_READ_CONTACTS:
                strId = R.string.permission_contacts_desc_onPhone;
                break;
            case PermissionCheck.PERMISSION_LOCATION:
            case PermissionCheck.PERMISSION_FRONT_LOCATION:
                strId = R.string.permission_front_location_desc_onPhone;
                break;
            case PermissionCheck.PERMISSION_CALL_PHONE:
                strId = R.string.permission_dail_desc_onPhone;
                break;
            case PermissionCheck.PERMISSION_READ_SDCARD:
                // On API 33 or later, READ_SDCARD gives the image description. Below that it gives
                // the sdcard description, which READ_AND_WRITE_SDCARD always uses.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    strId = R.string.permission_image_desc_onPhone;
                } else {
                    strId = R.string.permission_sdcard_desc_onPhone;
                }
                break;
            case PermissionCheck.PERMISSION_READ_AND_WRITE_SDCARD:
                strId = R.string.permission_sdcard_desc_onPhone;
                break;
            case PermissionCheck.PERMISSION_READ_MEDIA_AUDIO:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    strId = R.string.permission_music_desc_onPhone;
                } else {
                    strId = R.string.permission_sdcard_desc_onPhone;
                }
                break;
            case PermissionCheck.PERMISSION_BACKGROUND_LOCATION:
                strId = R.string.permission_background_location_desc_onPhone;
                break;
            case PermissionCheck.PERMISSION_CAMERA:
                strId = R.string.permission_camera_desc_onPhone;
                break;
            case PermissionCheck.PERMISSION_BLUETOOTH_CONNECT:
            case PermissionCheck.PERMISSION_BLUETOOTH:
            case PermissionCheck.PERMISSION_NEARBY_DEVICES:
                strId = R.string.permission_nearby_device_desc_onPhone;
                break;
            case PermissionCheck.PERMISSION_READ_PHONE_STATE:
                strId = R.string.permission_read_phone_state_desc_onPhone;
                break;
            case PermissionCheck.PERMISSION_NOTIFICATION_BAR:
                // The notification bar description is the same resource as its title in
                // getContentTittleOnPhone, so the title and the description show identical text.
                strId = R.string.permission_content_notify_bar;
                break;
            case PermissionCheck.PERMISSION_CAST_SCREEN:
                strId = R.string.permission_cast_screen_desc_onPhone;
                break;
            default:
                return "\u6743\u9650\u8bf4\u660e";
        }

        return context.getString(strId);
    }

}
