/*
 * A vertical card holding a zoom-in button and a zoom-out button, which report taps to one
 * OnClickButton listener. After calling super, each of the four constructors runs the same three
 * steps: inflate the layout into this view, force vertical orientation, then bind the buttons.
 */
package net.sytaren.baidumap.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;

import net.fennora.sytaren.baidumap.R;

public class MapZoomButtonView extends LinearLayout {

    private OnClickButton mOnClickButton;

    public MapZoomButtonView(Context context) {
        super(context);
        inflate(getContext(), R.layout.view_map_zoom_button, this);
        setOrientation(VERTICAL);
        bindButtons();
    }

    public MapZoomButtonView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflate(getContext(), R.layout.view_map_zoom_button, this);
        setOrientation(VERTICAL);
        bindButtons();
    }

    public MapZoomButtonView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.view_map_zoom_button, this);
        setOrientation(VERTICAL);
        bindButtons();
    }

    public MapZoomButtonView(Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(getContext(), R.layout.view_map_zoom_button, this);
        setOrientation(VERTICAL);
        bindButtons();
    }

    /**
     * The listeners are bound after inflation, so the button ids are present.
     */
    private void bindButtons() {
        // The card background is set here, so every construction path gets it.
        setBackgroundResource(R.drawable.baidu_c_card_r1_bg);
        findViewById(R.id.button_zoom_in).setOnClickListener(v -> {
            // The listener is read at tap time, so it can be set after construction. With no
            // listener set, a tap does nothing.
            if (null != mOnClickButton) {
                mOnClickButton.clickZoomInButton();
            }
        });
        findViewById(R.id.button_zoom_out).setOnClickListener(v -> {
            if (null != mOnClickButton) {
                mOnClickButton.clickZoomOutButton();
            }
        });
    }

    public void setOnClickButton(OnClickButton onClickButton) {
        this.mOnClickButton = onClickButton;
    }

    /**
     * clickZoomInButton and clickZoomOutButton each fire once per tap on their own button.
     */
    public interface OnClickButton {
        void clickZoomInButton();

        void clickZoomOutButton();
    }
}
