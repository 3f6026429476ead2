/*
 * Game list layer. onCreate binds the two game blocks and posts a sizing pass 30 ms later that
 * fits icons and blocks to the measured container, then hides the landlord block so only the
 * fishing game shows. Tapping a game opens a warning dialog. Confirming it checks the network and
 * asks GameBziManager for the fishing game URL. On success it adds a MirrorGamePage for that URL
 * and pauses music, and failures end in a toast. NOT_SHOW_AGAIN is the preference key shared with
 * DisclaimersLayer and MirrorGameCenterCard.
 */
package net.fennora.sytaren.game.layer;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.LayerStandardTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.dialog.StandardDialog;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.GameBziManager;
import net.fennora.sytaren.common.httpapi.response.GameBziReaponse;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.music.MusicPlayerStatusManager;
import net.fennora.sytaren.music.manager.MusicPlaying;
import net.fennora.sytaren.music.manager.MusicPlayingManager;
import net.fennora.sytaren.music.qq.QQMusicApi;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GameCenterLayer extends BaseLayer {
    public static final String TAG = "GameCenterLayer";

    public static final String NOT_SHOW_AGAIN = "game_disclaimers_not_show_again";

    private LayerStandardTitleView titleView;
    private View landlordBlock;
    private View fishingBlock;
    private View pageBg;
    private TextView ddzText;
    private TextView hlbyText;
    private int gameCode = 818;
    private int pageType = 2;

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public int getLayoutId() {
        return OrientationManager.get().isPort(getContext()) ? R.layout.layer_game_center_port : R.layout.layer_game_center_land;
    }

    @Override
    public void onCreate(View rootView) {
        super.onCreate(rootView);
        titleView = rootView.findViewById(R.id.title_view);
        landlordBlock = rootView.findViewById(R.id.ec_fight_the_landload_block);
        fishingBlock = rootView.findViewById(R.id.happy_fishing_block);
        pageBg = rootView.findViewById(R.id.page_bg);
        ddzText = rootView.findViewById(R.id.text_ddz);
        hlbyText = rootView.findViewById(R.id.text_hlby);
        landlordBlock.setOnClickListener(gameClickListener);
        fishingBlock.setOnClickListener(gameClickListener);

        View parent_container = rootView.findViewById(R.id.parent_container); //父布局
        ImageView iconDdz = rootView.findViewById(R.id.icon_ddz);
        ImageView iconHlby = rootView.findViewById(R.id.icon_hlby);

        // Deferred by 30 ms so parent_container has a chance to be measured. Before measurement
        // getMeasuredWidth and getMeasuredHeight return 0, and every size below would be computed
        // from that.
        rootView.postDelayed(() -> {//竖屏下图片尺寸自适应
            boolean isPort = OrientationManager.get().isPort(getContext());
            if (isPort) {
                // These casts require the icons to sit in RelativeLayouts and the blocks in a
                // ConstraintLayout in the portrait layout.
                RelativeLayout.LayoutParams parentLp = (RelativeLayout.LayoutParams) iconDdz.getLayoutParams();
                // Worked example in pixels: a container 376 wide gives sw 360 and icon side
                // (int)82.8 = 82. blockWidth is 16 + 82.8 = 98.8, and margin is (int)((360 − 3 ×
                // 98.8) / 4) = (int)15.9 = 15, which spaces three blocks with four equal gaps.
                double sw = parent_container.getMeasuredWidth() - 16; //总宽度 16是左右margin
                int ddzLayoutWidth = (int) (0.23 * sw);
                int ddzLayoutHeight = ddzLayoutWidth;
                double blockWidth = 16.0 + 0.23 * sw; //总占用宽度 16是左右margin
                int margin = (int) ((sw - 3 * blockWidth) / 4.0);
                parentLp.width = parentLp.height = ddzLayoutWidth;
                // The 8-pixel margins on each side of the icon make up the 16 added to blockWidth.
                parentLp.setMargins(8, 0, 8, 8);
                iconDdz.setLayoutParams(parentLp);

                ConstraintLayout.LayoutParams blockParams = (ConstraintLayout.LayoutParams) landlordBlock.getLayoutParams();
                blockParams.width = (int) blockWidth;
                blockParams.setMargins(margin, 24, 0, 0);
                landlordBlock.setLayoutParams(blockParams);
                landlordBlock.setVisibility(View.VISIBLE);

                RelativeLayout.LayoutParams parentLp1 = (RelativeLayout.LayoutParams) iconHlby.getLayoutParams();
                parentLp1.width = ddzLayoutWidth;
                parentLp1.height = ddzLayoutHeight;
                parentLp1.setMargins(8, 0, 8, 8);
                iconHlby.setLayoutParams(parentLp1);

                ConstraintLayout.LayoutParams blockParams1 = (ConstraintLayout.LayoutParams) fishingBlock.getLayoutParams();
                blockParams1.width = (int) blockWidth; //总占用宽度
                blockParams1.setMargins(margin, 24, 0, 0);
                fishingBlock.setLayoutParams(blockParams1);
            } else {
                // Landscape makes both icons squares of 40% of the container's measured height,
                // e.g. 500 high gives 200 × 200; the blocks keep their layout widths.
                android.view.ViewGroup.LayoutParams lp = iconDdz.getLayoutParams();
                int height = (int) (parent_container.getMeasuredHeight() * 0.4);
                lp.width = height;
                lp.height = height;
                iconDdz.setLayoutParams(lp);

                android.view.ViewGroup.LayoutParams lp1 = iconHlby.getLayoutParams();
                lp1.width = (int) (parent_container.getMeasuredHeight() * 0.4);
                lp1.height = (int) (parent_container.getMeasuredHeight() * 0.4);
                iconHlby.setLayoutParams(lp1);
            }
            // Runs in both orientations after sizing and overrides the VISIBLE set in the portrait
            // branch, so only the fishing block is visible.
            landlordBlock.setVisibility(View.GONE); //隐藏斗地主游戏
            fishingBlock.setVisibility(View.VISIBLE);

        }, 30);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        titleView.onThemeChanged(theme);
        pageBg.setBackgroundColor(theme.color(R.color.c_bg));
        hlbyText.setTextColor(theme.color(R.color.c_t12));
        ddzText.setTextColor(theme.color(R.color.c_t12));
    }

    /**
     * Shared by both game blocks; the view id sets gameCode to 818 for the fishing block and 911
     * for any other.
     */
    OnSingleClickListener gameClickListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            if (v.getId() == R.id.happy_fishing_block) {
                gameCode = 818;
            } else {
                gameCode = 911;
            }

            MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
            // If the factory cannot supply a dialog, the tap does nothing.
            if (dialog == null) return;
            dialog.setTitle(R.string.warning);
            dialog.setContent(R.string.warning_content);
            dialog.setEnterText(R.string.go_game);
            dialog.setActionListener(new StandardDialog.OnActionListener() {
                @Override
                public void onEnterClick() {
                    // The request starts only when a network is available; otherwise a toast
                    // reports it and confirming does nothing else.
                    if (NetUtils.isOpenNetWork(getContext())) {
                        GameBziManager manager = new GameBziManager();
                        manager.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<GameBziReaponse>() {

                            @Override
                            public void onSuccess(GameBziReaponse gameBziReaponse, String message) {
                                // UI work is done on the main thread through
                                // CBThreadPoolExecutor.runOnMainThread, whichever thread delivers
                                // the response.
                                CBThreadPoolExecutor.runOnMainThread(() -> {
                                    String game_url = "";
                                    // The page opens only for a non-null response with a non-empty
                                    // fishing URL. A null response or empty URL gives the
                                    // game_load_failure toast.
                                    if (gameBziReaponse != null && (game_url = gameBziReaponse.getFishing_game_url()) != null && game_url.length() > 0) {
                                        L.d(TAG(), "GameBziManager gameurl" + game_url);
                                        MirrorGamePage page = new MirrorGamePage();
                                        page.setGameUrl(game_url);
                                        LayerManager.get().add(page);
                                        pauseMusic(GameCenterLayer.this); //游戏开始 暂停音乐
                                    } else {
                                        MToast.show(R.string.game_load_failure);
                                    }
                                });
                            }

                            @Override
                            public void onFailure(Throwable throwable, String responseStr) {
                                L.d(TAG(), "GameBziManager onFailure" + responseStr);
                                if (TextUtils.isEmpty(responseStr)) {
                                    L.e(TAG(), throwable.getMessage());
                                } else {
                                    try {
                                        JSONObject jsonObject = new JSONObject(responseStr);
                                        String mesageStr = jsonObject.optString(jsonObject.optString("message"));
                                        // Text looked up from the parsed object is shown as is; if
                                        // it is empty, the generic failure toast is used.
                                        if (TextUtils.isEmpty(mesageStr)) {
                                            MToast.show(R.string.game_load_failure);
                                        } else {
                                            MToast.show(mesageStr);
                                        }
                                        return;
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                MToast.show(R.string.game_load_failure);
                            }

                        });
                        // The listener is set before this call so the request's result has a
                        // receiver.
                        manager.fishing();
                    } else {
                        MToast.show(getContext(),R.string.stander_network_avoid);
                    }
                }
            });
            dialog.show();
        }
    };

    /**
     * Pauses the active player when a game starts, tagging the request "GAME". For the current
     * type "qplay" it calls pause on the QQMusicApi client. Otherwise it calls playPause only
     * while isOriginalPlaying is true, so a stopped player is not started. A missing manager or no
     * current playback does nothing.
     */
    static void pauseMusic(GameCenterLayer gameCenterLayer) {
        MusicPlayingManager musicManager = MusicPlayingManager.get();
        if (musicManager != null) {
            MusicPlaying musicPlaying = musicManager.getMusicPlaying();
            if (musicPlaying != null) {
                if (TextUtils.equals(musicPlaying.getCurrentMusicType(), "qplay")) {
                    // qq 音乐
                    QQMusicApi.getInstance(gameCenterLayer.getContext()).pause("GAME");
                } else if (MusicPlayerStatusManager.isOriginalPlaying()) {
                    musicPlaying.playPause("GAME");
                }
            }
        }
    }
}
