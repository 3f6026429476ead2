/*
 * Bottom-position countdown popup that inflates its own layout into the CountdownView base and
 * shows the remaining time in a single text field.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
import android.widget.TextView;

import net.fennora.sytaren.common.R;

public class BottomCountdownView extends CountdownView {
    private TextView timeText;

    BottomCountdownView(Context context, String roomId, String friendId, int countdown, OnActionListener onActionListener) {
        super(context, countdown, onActionListener);
        inflate(context, R.layout.im_popup_view_bottom_countdown, this);
        timeText = findViewById(R.id.tv_time);
    }

    @Override
    protected void onTimeVisibility(boolean countdownEnabled, int countdown) {
        // The number gets an "s" suffix, so 5 shows as "5s"; the text is hidden rather than
        // cleared when the countdown is off.
        if(countdownEnabled) timeText.setText(String.format("%ss", countdown));
        timeText.setVisibility(countdownEnabled ? VISIBLE : GONE);
    }
}
