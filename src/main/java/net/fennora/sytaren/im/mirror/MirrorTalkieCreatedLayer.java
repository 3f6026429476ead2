/*
 * Confirmation layer shown after a room is created. It reads the room id from the "roomId"
 * argument and displays it with a space between each character. Its one button leaves for a
 * navigation or map layer. The layout depends on whether the screen is in portrait orientation.
 */
package net.fennora.sytaren.im.mirror;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.navi.layer.AMapLayer;
import net.fennora.sytaren.navi.layer.NaviLayer;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;

public class MirrorTalkieCreatedLayer extends BaseLayer {
    private ImageView iconView;
    private TextView tipsView;
    private TextView roomNumberView;
    private Button joinButton;
    private String roomId;

    /**
     * The join button replaces this layer with NaviLayer when navigation is running and the SDK
     * config does not ask for a direct talkie start; otherwise it opens AMapLayer with Type 5 in
     * the bundle.
     */
    private OnSingleClickListener clickListener = new OnSingleClickListener(1000) {
        @Override
        public void onSingleClick(View view) {
            if (view == joinButton) {
                if (NaviDataManager.isOnNavigation() && !KeyConfig.sdkConfig().isDirectStartTalkie()) {
                    LayerManager.get().replace(new NaviLayer());
                } else {

                    Bundle bundle = new Bundle();
                    bundle.putInt("Type", 5);
                    LayerManager.get().replace(new AMapLayer(), bundle);
                }
            }
        }
    };

    @Override
    public void onCreate(View container) {
        super.onCreate(container);
        LinearLayout root = container.findViewById(R.id.ll_root);
        iconView = container.findViewById(R.id.iv_ico);
        tipsView = container.findViewById(R.id.tv_tips);
        roomNumberView = container.findViewById(R.id.tv_room_number);
        joinButton = container.findViewById(R.id.btn_join);

        // A missing bundle or empty roomId only logs and leaves the room number text as it is in
        // the layout.
        Bundle bundle = getArguments();
        if(bundle != null && !TextUtils.isEmpty(bundle.getString("roomId"))){
            roomId = bundle.getString("roomId");
            String showBlankRoomId = "";
            String originRoomId = roomId;
            if (originRoomId != null) {
                int roomIdLen = originRoomId.length();
                // Each character except the last gets a trailing space, so "1234" becomes "1 2 3
                // 4" and a one-character id stays as it is.
                for (int i = 0; i < roomIdLen; i++) {
                    char charTemp = originRoomId.charAt(i);
                    showBlankRoomId += i==roomIdLen-1 ? charTemp : (charTemp+" ");
                }
            }
            roomNumberView.setText(showBlankRoomId);
        }else{
            L.p(TAG(), "必须携带roomId参数");
        }
        joinButton.setOnClickListener(clickListener);
    }

    @Override
    public String TAG() {
        return "MirrorTalkieCreatedLayer";
    }

    @Override
    public int getLayoutId() {
        // The portrait layout is chosen when OrientationManager reports portrait, and the
        // landscape one otherwise.
        return OrientationManager.get().isPort(getContext())? R.layout.layer_talkie_created_port: R.layout.layer_talkie_created;
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        iconView.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_img_success));
        tipsView.setTextColor(theme.color(R.color.c_t2));
        roomNumberView.setTextColor(theme.color(R.color.c_t1));
        joinButton.setTextColor(theme.color(R.color.c_t3));
        joinButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_radius_3_button));
    }

}
