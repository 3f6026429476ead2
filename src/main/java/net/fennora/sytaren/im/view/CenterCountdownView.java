/*
 * Center-position countdown popup that inflates its layout into the CountdownView base and fills a
 * room name and member line from the constructor arguments. Volume refreshes from the base class
 * go to a TalkingVolumeView, and the time text shows the bare countdown number.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
import android.widget.TextView;

import net.fennora.sytaren.common.R;

public class CenterCountdownView extends CountdownView {

    private TextView roomNameText;
    private TextView roomMemberText;
    private TalkingVolumeView volumeView;
    private TextView timeText;

    CenterCountdownView(Context context, String roomId, String friendId, int countdown, OnActionListener onActionListener) {
        super(context, countdown, onActionListener);
        inflate(context, R.layout.im_popup_view_countdown, this);
        roomNameText = findViewById(R.id.tv_room_name);
        roomMemberText = findViewById(R.id.tv_room_member);
        volumeView = findViewById(R.id.volume_view);
        timeText = findViewById(R.id.tv_time);

        // The raw roomId goes into the room name field and friendId into the member field, without
        // lookup or formatting.
        roomNameText.setText(roomId);
        roomMemberText.setText(friendId);
    }

    @Override
    protected void refreshVolume(float volume) {
        volumeView.refreshVolume(volume);
    }

    @Override
    protected void onTimeVisibility(boolean countdownEnabled, int countdown) {
        // No unit is appended, so a countdown of 5 shows as "5"; when disabled the text keeps its
        // last value but is hidden.
        if(countdownEnabled) timeText.setText(String.format("%s", countdown));
        timeText.setVisibility(countdownEnabled ? VISIBLE : GONE);
    }
}
