package net.fennora.sytaren.navi.presenter;

import android.content.Context;

/**
 * Title bar of a room page: leaving it and showing the room's name and member count.
 */
public interface TitlePresenter {

    void goBack(Context context);

    void setRoomName(String name);

    /**
     * The member count arrives already as text.
     */
    void setRoomPeople(String people);
}
