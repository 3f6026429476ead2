/*
 * Shows an in-call notice. The constructor inflates the notice layout and looks up its name text,
 * icon and name container. showNotice then switches to the call background and shows the given
 * name, or a fixed fallback text. After five seconds a posted task restores a transparent
 * background, shows the packed-up phone icon and hides the name row.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fennora.sytaren.ec.R;

public class VirtualPhoneNotice extends RelativeLayout {

    private TextView nameView;
    private ImageView iconView;
    private LinearLayout nameLayout;

    /**
     * Both shorter constructors chain to the three-argument one, so inflation and view lookup
     * happen in one place.
     */
    public VirtualPhoneNotice(Context context) {
        this(context, null);
    }

    public VirtualPhoneNotice(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VirtualPhoneNotice(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.layout_virtual_phone_notice, this);
        nameView = findViewById(R.id.tv_name);
        iconView = findViewById(R.id.icon);
        nameLayout = findViewById(R.id.ll_name);
    }


    void showNotice(String name) {
        if (nameView != null) {
            this.setBackgroundResource(R.drawable.bg_virtual_phone);
            iconView.setImageResource(R.drawable.transparent);
            nameLayout.setVisibility(VISIBLE);
            // A null or empty name shows the fixed fallback text instead.
            if (name != null && name.length() > 0) {
                nameView.setText(name);
            } else {
                nameView.setText("通话中...");
            }
        }
        // Runs on the UI thread 5000 ms after each call and undoes the visual changes made above.
        postDelayed(()->{
            this.setBackgroundResource(R.drawable.transparent);
            iconView.setImageResource(R.drawable.icon_phone_packed_up);
            nameLayout.setVisibility(GONE);
        }, 5000);
    }
}
