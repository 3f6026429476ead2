/*
 * Implements the dial pad: twelve key views plus a dial button, all sharing one single-click
 * listener. A key sends its own label text through DiaviewCallback.addSingleDialCharacter, and the
 * dial button calls dial(). The callback must be set through setDialViewCallback before the first
 * click. onThemeChanged restyles the dial button, its icon and each key.
 */
package net.fennora.sytaren.phone.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Arrays;
import java.util.List;

import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.phone.R;
import net.fennora.sytaren.theme.Theme;

public class DialView extends ConstraintLayout {
    private DiaviewCallback callback;

    private View dialButton;
    private ImageView dialIcon;
    /**
     * The same id list both wires up the keys and identifies them in the click handler.
     * onThemeChanged treats each of these views as a TextView.
     */
    private static final List<Integer> dialButtonIds = Arrays.asList(R.id.tv_phone_dial_num1, R.id.tv_phone_dial_num2,
            R.id.tv_phone_dial_num3, R.id.tv_phone_dial_num4, R.id.tv_phone_dial_num5, R.id.tv_phone_dial_num6, R.id.tv_phone_dial_num7, R.id.tv_phone_dial_num8, R.id.tv_phone_dial_num9,
            R.id.tv_phone_dial_numstar, R.id.tv_phone_dial_numzero, R.id.tv_phone_dial_numjing);

    public DialView(Context context) {
        this(context, null);
    }

    public DialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DialView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ConstraintLayout.inflate(context, R.layout.layer_dial_layout, this);
        dialButton = findViewById(R.id.rl_dail_button);
        dialIcon = findViewById(R.id.iv_phone_dial_search_dial);
        for (Integer integer : dialButtonIds) {
            findViewById(integer).setOnClickListener(clickListener);
        }
        dialButton.setOnClickListener(clickListener);
    }

    private final OnSingleClickListener clickListener = new OnSingleClickListener(0) {
        @Override
        public void onSingleClick(View v) {
            int id = v.getId();
            // The key's displayed text is what gets typed, so the labels in the layout decide the
            // characters entered. A view must be a TextView and in the id list to count as a key.
            if (v instanceof TextView && dialButtonIds.contains(id)) {
                TextView dialNumber = (TextView) v;
                callback.addSingleDialCharacter(dialNumber.getText().toString());
            } else if (id == R.id.rl_dail_button) {
                callback.dial();
            }
        }
    };

    public void onThemeChanged(Theme theme) {
        dialButton.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dial));
        dialIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_tel_btn_ic_dial));
        // Each key gets the text color and background of the current theme, the same styling the
        // dial button receives above.
        for (Integer integer : dialButtonIds) {
            TextView button = findViewById(integer);
            button.setTextColor(theme.color(R.color.c_t1));
            button.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dial_number));
        }
    }

    interface DiaviewCallback {
        void addSingleDialCharacter(String character);

        void dial();
    }

    public void setDialViewCallback(DiaviewCallback callback) {
        this.callback = callback;
    }
}
