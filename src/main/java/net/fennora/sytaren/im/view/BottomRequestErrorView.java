package net.fennora.sytaren.im.view;

import android.content.Context;

/** Request error in the bottom (phone-wide) style of the talking popup. */
public class BottomRequestErrorView extends RequestErrorView {

    BottomRequestErrorView(Context context, String roomId, String message, OnActionListener onActionListener) {
        // 16dp text for the phone's bottom popup; the car style uses 20dp.
        super(context, roomId, message, onActionListener, 16f);
    }
}
