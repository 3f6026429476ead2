package net.fennora.sytaren.im.view;

import android.content.Context;

/** Request error in the centred (car screen) style of the talking popup. */
public class MirrorCenterRequestErrorView extends RequestErrorView {

    MirrorCenterRequestErrorView(Context context, String roomId, String message, OnActionListener onActionListener) {
        // 20dp text for the centred car-screen popup; the phone style uses 16dp.
        super(context, roomId, message, onActionListener, 20f);
    }
}
