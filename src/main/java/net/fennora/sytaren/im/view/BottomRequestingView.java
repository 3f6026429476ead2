/*
 * Shows the fixed label with zero to three trailing dots, which change every 300 ms while
 * requesting.
 */
package net.fennora.sytaren.im.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

/** Requesting the microphone, bottom style: a line of text whose dots run while it waits. */
public class BottomRequestingView extends RequestingView {
    private static final String TEXT = "正在请求对讲";
    private final TextView textView;
    private int dots;
    private boolean running;
    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            // Cycles 0, 1, 2, 3, 0: starting from 0, the runs show one, two, then three dots, then
            // the bare label, so a full cycle takes 1.2 seconds. dots is not reset on stop, so a
            // restart carries on from the last count.
            dots = (dots + 1) % 4;
            StringBuilder text = new StringBuilder(TEXT);
            for (int i = 0; i < dots; i++) text.append('.');
            textView.setText(text);
            if (running) postDelayed(this, 300L);
        }
    };

    BottomRequestingView(Context context) {
        super(context);
        textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
        textView.setText(TEXT);
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void startRequestingAnimation() {
        // Keeps a second start from posting step twice, which would double the speed.
        if (running) return;
        running = true;
        post(step);
    }

    @Override
    protected void stopRequestingAnimation() {
        running = false;
        removeCallbacks(step);
    }
}
