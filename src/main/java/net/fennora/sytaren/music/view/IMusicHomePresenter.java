package net.fennora.sytaren.music.view;

import android.content.Context;

/**
 * The presenter behind a music card: play controls from the card, the car keys and Bluetooth.
 */
public interface IMusicHomePresenter {
    void init(IMusicHome musicHome, Context context);

    void registerCallBack();

    void homeClick();

    void homeLongClick();

    void homeBLEClick();

    /**
     * from names where the command came from, e.g. the card, a car key or Bluetooth.
     */
    void playOrPause(String from);

    void playNext(String from);

    void playPrev(String from);

    void blePlay(String from);

    void blePlayPre(String from);

    void setClickStatusListener(ClickPlayStatusListener listener);

    void destroy();
}
