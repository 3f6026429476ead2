/*
 * Builds a static header card that shows the app title. It meets the IHomeCard contract with type
 * NONE and a 48 dp height, and every lifecycle and click method does nothing. Its only runtime
 * behaviour is recoloring the title when the theme changes.
 */
package net.fennora.sytaren.view.home2;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;

public class TitleCard extends FrameLayout implements IHomeCard, OnThemeChangedListener {

    private TextView titleView;

    public TitleCard(Context context) {
        this(context, null);
    }

    public TitleCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.card_title, this);

        titleView = findViewById(R.id.tv_card_title_name);
        titleView.setText(R.string.my_app);
    }

    @Override
    public IHomeType getIHomeType() {
        return IHomeType.NONE;
    }

    @Override
    public float getViewHeight() {
        // 48 dp is converted to pixels; at a density of 2.0 this gives 96 px.
        final float height = 48f;
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, dm);
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void topClick() {

    }

    @Override
    public void bottomLeftClick() {

    }

    @Override
    public void bottomRightClick() {

    }

    @Override
    public void onThemeChanged(Theme theme) {
        // The title takes its color from the new theme's C_Text_Scend entry. Until the first theme
        // callback, the layout's color stays.
        titleView.setTextColor(theme.color(R.color.C_Text_Scend));
    }
}
