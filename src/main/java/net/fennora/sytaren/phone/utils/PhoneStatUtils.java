package net.fennora.sytaren.phone.utils;

import android.content.Context;

import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.field.NewMotion;

/**
 * Counts how calls are started (dial pad, contacts, voice, favourites).
 */
public class PhoneStatUtils {
    public static void onEvent(Context context, String way) {
        // The label is the fixed prefix plus way, so each way of starting a call is counted under
        // its own label.
        MobclickAgent.onAction(NewMotion.GLOBAL_CONNECTED_USE_FUNCTION, "打电话-" + way);
    }
}
