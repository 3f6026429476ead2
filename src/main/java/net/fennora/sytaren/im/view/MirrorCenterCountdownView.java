/*
 * Countdown popup for the mirror layout. It inflates its own layout, shows the room name and
 * member text, and implements the CountdownView hooks by showing the remaining time and passing
 * volume levels to the volume view.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
import android.widget.TextView;

import net.fennora.sytaren.common.R;

public class MirrorCenterCountdownView extends CountdownView {

    private TextView roomNameView;
    private TextView roomMemberView;
    private TalkingVolumeView volumeView;
    private TextView timeView;

    MirrorCenterCountdownView(Context context, String roomName, String roomMember, int time, OnActionListener listener) {
        super(context, time, listener);
        inflate(context, R.layout.mirror_im_popup_view_countdown, this);
        roomNameView = findViewById(R.id.tv_room_name);
        roomMemberView = findViewById(R.id.tv_room_member);
        volumeView = findViewById(R.id.volume_view);
        timeView = findViewById(R.id.tv_time);
        roomNameView.setText(roomName);
        roomMemberView.setText(roomMember);
    }

    @Override
    protected void onTimeVisibility(boolean visible, int time) {
        // The number is written only while visible. When hidden, the view keeps the last value but
        // takes no space in the layout because it is GONE.
        if (visible) {
            timeView.setText(String.format("%s", time));
        }
        timeView.setVisibility(visible ? VISIBLE : GONE);
    }

    @Override
    protected void refreshVolume(float volume) {
        volumeView.refreshVolume(volume);
    }

}
