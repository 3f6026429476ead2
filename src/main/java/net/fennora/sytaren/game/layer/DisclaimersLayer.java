/*
 * Disclaimer page shown before the game center. Its text scrolls inside the TextView, and a
 * tappable row toggles a "not show again" checkbox whose state is saved under
 * GameCenterLayer.NOT_SHOW_AGAIN. The confirm button saves that state again and swaps this layer
 * for login or for the game center. MirrorGameCenterCard.performTopClick reads the same key, so
 * once true is saved this page is skipped.
 */
package net.fennora.sytaren.game.layer;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.system.layer.MirrorLoginLayer;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.SpUtil;

public class DisclaimersLayer extends BaseLayer {

    public static final String TAG = "DisclaimersLayer";
    private TextView contentView;
    private CheckBox checkBox;
    private TextView notifyText;
    private TextView knownButton;
    private String gameUrl;

    public DisclaimersLayer() {
        gameUrl = "";
    }

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        // The layout follows the orientation at creation time, and both variants must contain
        // every id looked up in onCreate.
        return OrientationManager.get().isPort(getContext()) ? R.layout.mirror_game_disclaimers_port : R.layout.mirror_game_disclaimers_land;
    }

    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        checkBox = rootView.findViewById(R.id.cb_mirror_type);
        notifyText = rootView.findViewById(R.id.tv_not_notify);
        knownButton = rootView.findViewById(R.id.tv_i_known);
        contentView = rootView.findViewById(R.id.content_textview);
        // Lets the content TextView scroll by itself without a surrounding ScrollView.
        contentView.setMovementMethod(ScrollingMovementMethod.getInstance());
        knownButton.setOnClickListener(this::onConfirmClick);

        // The whole row toggles the box and stores the new state immediately, so the choice
        // persists even when the page is left without confirming.
        rootView.findViewById(R.id.rl_mirror_type).setOnClickListener(v -> {
            //设置CheckBox状态
            checkBox.setChecked(!checkBox.isChecked());
            boolean isChecked = checkBox.isChecked();
            SpUtil.put(getContext(), GameCenterLayer.NOT_SHOW_AGAIN, isChecked);
            L.d(TAG(), "not_show_again checked= " + isChecked);
        });
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        contentView.setTextColor(theme.color(R.color.c_t12));
        knownButton.setTextColor(theme.color(R.color.c_t3));
        knownButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_radius_3_button));
        notifyText.setTextColor(theme.color(R.color.c_t13));
        checkBox.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_third_ic_checkbox));
    }

    /**
     * Stores the checkbox state again, then replaces this layer. An empty account token leads to
     * MirrorLoginLayer with KEY_LOGIN_ACTION 12, otherwise to GameCenterLayer. This is the same
     * choice as MirrorGameCenterCard.performTopClick, but it uses replace instead of add.
     */
    private void onConfirmClick(View v) {
        boolean isChecked = checkBox.isChecked();
        SpUtil.put(getContext(), GameCenterLayer.NOT_SHOW_AGAIN, isChecked);

        String token = Accounts.getToken(getContext());
        if (TextUtils.isEmpty(token)) {
            Bundle bundle = new Bundle();
            bundle.putInt("KEY_LOGIN_ACTION", 12);
            LayerManager.get().replace(new MirrorLoginLayer(), bundle);
        }else {
            GameCenterLayer gameCenterLayer = new GameCenterLayer();
            LayerManager.get().replace(gameCenterLayer);
        }
    }

    public String getGame_url() {
        return gameUrl;
    }

    public void setGame_url(String game_url) {
        this.gameUrl = game_url;
    }
}
