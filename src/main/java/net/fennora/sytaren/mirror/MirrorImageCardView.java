/*
 * Home-screen card that shows one tappable tile for screen mirroring. onCreate inflates a
 * landscape or portrait layout, binds the tile, title and icon, wires the tile's click to
 * performTopClick and then applies the current theme. onThemeChanged re-skins those same three
 * views, so it relies on onCreate having bound them first.
 */
package net.fennora.sytaren.mirror;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.MobclickAgent;
import net.fennora.sytaren.common.field.NewMotion;
import net.fennora.sytaren.common.home.IHomeType;
import net.fennora.sytaren.common.view.IMirrorCard;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.EcManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

public class MirrorImageCardView extends IMirrorCard {
    private TextView titleView;
    private View blockView;
    private ImageView iconView;

    public MirrorImageCardView(Context context) {
        super(context);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IMirrorCard.inflate(getContext(), OrientationManager.get().isLand(getContext()) ? R.layout.mirror_full_fill_card_land : R.layout.mirror_full_fill_card_port, this);
        blockView = findViewById(R.id.v_block);
        titleView = findViewById(R.id.tv_title);
        iconView = findViewById(R.id.iv_icon);
        titleView.setText(R.string.function_mirror);
        // The tile's id is changed here, so from this point on it is found by
        // R.id.v_personal_center and no longer by R.id.v_block.
        blockView.setId(R.id.v_personal_center);
        blockView.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                performTopClick();
                MobclickAgent.onAction(NewMotion.HOME_CARD_CLICK, "屏幕镜像");
            }
        });
        // This runs last because onThemeChanged dereferences all three views found above.
        onThemeChanged(ThemeManager.get().getTheme());
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        blockView.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_home_mirror_card));
        iconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_cardhome_ic_mirror));
        titleView.setTextColor(theme.color(R.color.c_t1));
    }

    /**
     * Mirror projection is only requested with a FragmentActivity; when the top activity is of
     * another type or is null, instanceof is false and the click does nothing.
     */
    public void performTopClick() {
        if (ActivityStackManager.getInstance().getTopActivity() instanceof FragmentActivity) {
            L.d("MirrorTypeCardView", "performTopClick() ---------->");
            EcManager.getManager().requestMirrorProjection((FragmentActivity) ActivityStackManager.getInstance().getTopActivity());
        }
    }

    /**
     * The recorded string and the card type both come from IHomeType.IMAGE, which keeps the two in
     * step.
     */
    @Override
    public String getRecordedString() {
        return IHomeType.IMAGE.toString();
    }

    @Override
    public IHomeType getCardType() {
        return IHomeType.IMAGE;
    }
}
