/*
 * Runs the navigation settings panel that slides over the map for car, motorcycle or bicycle mode,
 * picked by the KEY_CAR_TYPE argument, and for a page type, picked by KEY_PAGE_TYPE. onCreate
 * binds the views, reads the current car or moto settings from NaviDataManager into working
 * strategy, restriction, plate and engine-size fields, and applyPageType decides which rows are
 * shown. Settings pushed later through the registered NavigationDataCallback re-sync the map mode,
 * broadcast, orientation, cruise and traffic controls with their listeners detached. User taps and
 * recognized voice phrases go through the same listeners, or through simulated clicks. onDestroy
 * writes the working strategy, restriction switch, plate and engine size back through
 * NaviDataManager and hands over the re-plan callback. So setClickAddWayPointRunnable must be
 * called before onCreate for the add-waypoint row to appear, and setAgainPlanRunnable before
 * onDestroy for its callback to be passed on.
 */
package net.fennora.sytaren.navi.layer;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.ConnectType;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.Layer;
import net.fennora.sytaren.common.base.mirror.LayerManager;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MapBaseLayer;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.base.mirror.anim.Anim;
import net.fennora.sytaren.common.base.mirror.anim.TranslateAnim;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.fennora.sytaren.common.entity.MotoPathStrategy;
import net.fennora.sytaren.common.entity.PathStrategy;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.common.inter.StandardOnActionListener;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.database.dao.UserDestinationsDao;
import net.fennora.sytaren.navi.database.model.Destination;
import net.fennora.sytaren.navi.driver.bean.NavigationCompleteData;
import net.fennora.sytaren.navi.layer.driver.MirrorSearchDriver;
import net.fennora.sytaren.navi.layer.view.CarModeCheckedTextView;
import net.fennora.sytaren.navi.layer.view.CheckedImageView;
import net.fennora.sytaren.navi.manager.MapEventManager;
import net.fennora.sytaren.navi.presenter.CarSettings;
import net.fennora.sytaren.navi.presenter.MotoSettings;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.presenter.inter.callback.NavigationDataCallback;
import net.fennora.sytaren.navi.state.ActionFrom;
import net.fennora.sytaren.navi.state.CarType;
import net.fennora.sytaren.navi.view.NaviStrategySelectedView;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.speech.DestinationUpdateEntity;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.VoicePresenter;
import net.fennora.sytaren.speech.presenter.VoiceStateProxy;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.SpUtil;

import org.greenrobot.eventbus.EventBus;

/**
 * Voice control comes in through IVoiceController: getMvwWords offers the phrases to listen for,
 * and mvwSuccess maps recognized text to the same actions a tap would take.
 */
public class MirrorNaviSettingLayer extends MapBaseLayer implements IVoiceController {
    /**
     * Argument key for the page type. Its int value picks TYPE_FOLLOW, TYPE_ROUTER or TYPE_NAVI in
     * applyPageType; a missing key reads as 0, which matches none of them, so the layout's own
     * visibilities stay in place.
     */
    public static final String KEY_PAGE_TYPE = "KEY_PAGE_TYPE";
    public static final int TYPE_FOLLOW = 1;
    public static final int TYPE_NAVI = 3;
    public static final int TYPE_ROUTER = 2;
    /**
     * Matches either the single word 完成, or 列表 or 设置 with an optional leading 收起 or 关闭, so a bare
     * 设置 and 关闭设置 both close the panel in mvwSuccess.
     */
    private static final Pattern commandPattern01 = Pattern.compile("(((完成))|((收起)|(关闭))?((列表)|(设置)))");

    //地图模式
    private static final Pattern commandPattern02 = Pattern.compile("自动模式");
    private static final Pattern commandPattern03 = Pattern.compile("白天模式");
    private static final Pattern commandPattern04 = Pattern.compile("((夜晚)|(夜间))(模式)");
    //实时路况
    private static final Pattern commandPattern05 = Pattern.compile("打开(实时)?路况");
    /**
     * Both traffic patterns make 实时 optional, so 打开路况 and 打开实时路况 lead to the same branch.
     */
    private static final Pattern commandPattern06 = Pattern.compile("关闭(实时)?路况");
    //策略设置
    private static final Pattern commandPattern07 = Pattern.compile("开启不走高速");
    /**
     * Each strategy item has three phrase forms: the 开启-prefixed form, the bare form and the
     * 关闭-prefixed form. mvwSuccess uses matches(), which needs the whole text to fit, so a bare
     * pattern never fires for a prefixed phrase and the three forms never collide, whatever order
     * the branches are in.
     */
    private static final Pattern commandPattern08 = Pattern.compile("开启高速优先");
    private static final Pattern commandPattern09 = Pattern.compile("开启避免收费");
    private static final Pattern commandPattern10 = Pattern.compile("开启躲避拥堵");
    private static final Pattern commandPattern11 = Pattern.compile("不走高速");
    private static final Pattern commandPattern12 = Pattern.compile("高速优先");
    private static final Pattern commandPattern13 = Pattern.compile("避免收费");
    private static final Pattern commandPattern14 = Pattern.compile("躲避拥堵");
    private static final Pattern commandPattern15 = Pattern.compile("关闭不走高速");
    private static final Pattern commandPattern16 = Pattern.compile("(关闭高速优先)");
    private static final Pattern commandPattern17 = Pattern.compile("(关闭避免收费)");
    private static final Pattern commandPattern18 = Pattern.compile("(关闭躲避拥堵)");
    //限行
    private static final Pattern commandPattern19 = Pattern.compile("(打开小客车避开限行)");
    private static final Pattern commandPattern20 = Pattern.compile("(关闭小客车避开限行)");
    //设置车头朝向
    private static final Pattern commandPattern21 = Pattern.compile("(车头((向)|(朝))上)|(3d模式)", Pattern.CASE_INSENSITIVE);
    /**
     * Both orientation patterns are CASE_INSENSITIVE, so 3D模式 and 2D模式 from getMvwWords still
     * match the lowercase 3d and 2d here. This one accepts an optional 正 and either 向 or 朝, e.g.
     * both 北朝上 and 正北向上.
     */
    private static final Pattern commandPattern22 = Pattern.compile("(正?北((向)|(朝))上)|(2d模式)", Pattern.CASE_INSENSITIVE);
    //翻页
    private static final Pattern commandPattern23 = Pattern.compile("(上一页)");
    /**
     * The page-up and page-down phrases only scroll the ScrollView fully to the top or the bottom;
     * there are no intermediate pages.
     */
    private static final Pattern commandPattern24 = Pattern.compile("(下一页)");
    //导航播报
    private static final Pattern commandPattern25 = Pattern.compile("简洁模式");
    /**
     * The broadcast phrases feed the same buttons as taps, so broadcastListener sends the mode to
     * NaviDataManager.
     */
    private static final Pattern commandPattern26 = Pattern.compile("详细模式");
    private static final Pattern commandPattern27 = Pattern.compile("静音模式");
    private TextView wechatSendDestinationText;
    private ImageView wechatSendDestinationIcon;
    /**
     * Badge on the send-destination row. onResume hides it once the preference flag is set, and a
     * tap on the row sets that flag.
     */
    private View redDotView;
    private TextView homeAndCompanyTitle;
    private ImageView homeAndCompanyIcon;
    private TextView homeAddressTitle;
    private TextView homeAddressText;
    private ImageView homeAddressIcon;
    private TextView companyAddressTitle;
    private TextView companyAddressText;
    private ImageView companyAddressIcon;

    /**
     * Callback run after the settings are saved in onDestroy. It receives whether the add-waypoint
     * row was tapped while the panel was open.
     */
    public interface AgainPlanRunnable<T> {
        void run(T action);
    }

    /**
     * Receives the orientation chosen by tap (one of the MODE_ constants) and, on close,
     * onLifeCycle(true) if any orientation change was counted.
     */
    public interface OnCarModeActionListener {
        int MODE_HEAD_UP = 1;
        int MODE_NORTH_UP = 2;
        int MODE_3D_MODEL = 3;

        void onCarModeClick(int mode);
        void onLifeCycle(boolean closed);
    }

    private ScrollView scrollView;
    private LinearLayout naviSettingContainer;
    private ConstraintLayout mapModeLayout;
    private ConstraintLayout broadcastLayout;
    private ConstraintLayout addWayPointLayout;
    private ConstraintLayout restrictionsLayout;
    private ConstraintLayout carModeLayout;
    private ConstraintLayout autoCruiseLayout;
    private ConstraintLayout wechatSendLayout;
    private ConstraintLayout homeAndCompanyLayout;
    private ConstraintLayout homeAddressLayout;
    private ConstraintLayout companyAddressLayout;
    private ConstraintLayout addCarNumberLayout;
    private View trafficLayout;
    private NaviStrategySelectedView strategyView;
    private TextView mapModeTitle;
    private CarModeCheckedTextView mapDayButton;
    private CarModeCheckedTextView mapNightButton;
    private CarModeCheckedTextView mapAutoButton;
    private TextView broadcastTitle;
    private CarModeCheckedTextView broadcastDetailButton;
    private CarModeCheckedTextView broadcastConciseButton;
    private CarModeCheckedTextView broadcastMuteButton;
    private TextView addWayPointText;
    private ImageView addWayPointIcon;
    private TextView trafficTitle;
    private CheckedImageView trafficSwitch;
    private TextView restrictionsTitle;
    private CheckedImageView restrictionsSwitch;
    private TextView addCarNumberTitle;
    private ImageView addCarNumberIcon;
    private TextView carNumberText;
    private TextView carModeTitle;
    private CarModeCheckedTextView carHeadUpButton;
    private CarModeCheckedTextView northUpButton;
    private CarModeCheckedTextView car3dButton;
    private TextView autoCruiseTitle;
    private CheckedImageView autoCruiseSwitch;
    /**
     * Counts every callback of carModeListener. onUpdateCarMode detaches that listener before it
     * sets buttons, so only changes made while the listener is attached are counted, and onDestroy
     * reports to carModeActionListener only when the count is at least 1.
     */
    private int checkChangeCount = 0;
    /**
     * Snapshot of the path strategy read from settings in onCreate. The working copy below starts
     * equal to it.
     */
    private final PathStrategy defaultCarStrategy = new PathStrategy();
    private final MotoPathStrategy defaultMotoStrategy = new MotoPathStrategy();
    /**
     * Working copies that onDestroy saves. The strategy view callbacks, setCarRoute and
     * setMotoRoute overwrite them through set, so the final value is whichever came last.
     */
    private final PathStrategy carStrategy = new PathStrategy();
    private final MotoPathStrategy motoStrategy = new MotoPathStrategy();
    /**
     * Plate string passed to the line-setting layer and saved on close. It is seeded from the car
     * or moto settings in onCreate and replaced by onLayerResult.
     */
    private String carNumber;
    //motorcycle
    private int motorcycleCc;
    /**
     * null until the user toggles cruise. After that it holds the user's choice, and
     * onUpdateAutoCruise ignores pushed values that differ from it.
     */
    private Boolean autoCruiseUserSet;
    /**
     * Same rule as autoCruiseUserSet, for the restriction switch: null means no user choice yet,
     * so any pushed value is applied.
     */
    private Boolean restrictionsUserSet;
    /**
     * Set only by the add-waypoint tap, then passed to againPlanRunnable when the layer is
     * destroyed.
     */
    private boolean addWayPointClicked;
    /**
     * One-shot action for the add-waypoint row. applyPageType shows the row only when this is
     * non-null, and the tap handler clears it after running it.
     */
    private Runnable addWayPointRunnable;
    private AgainPlanRunnable<Boolean> againPlanRunnable;
    private Destination homeDestination;
    private Destination companyDestination;
    /**
     * Defaults to a gasoline car when no KEY_CAR_TYPE argument is given. isMoto and isBicycle
     * compare against it.
     */
    private CarType carType = CarType.GASOLINE_CAR;
    private OnCarModeActionListener carModeActionListener;

    private boolean isBicycle() {
        return carType == CarType.BICYCLE;
    }

    /**
     * Handles taps on the home row, the company row and the combined home-and-company row. The
     * home and company rows open a search only when that destination is still unset, so a tap on a
     * row that already has an address does nothing here.
     */
    private final OnSingleClickListener destinationClickListener = new OnSingleClickListener() {
        // Opens the destination search on the top driver of the AMapLayer with Type 7, search_type
        // 0 for home or 1 for company, and request code 1, then closes this panel. It returns
        // silently if the map layer, its top driver or that driver's manager is missing, and then
        // the panel stays open.
        private void startSearch(int type) {
            Layer layer = LayerManager.get().findLayerByTag("AMapLayer");
            if (layer instanceof AMapLayer) {
                MirrorMapDriver mapDriver = ((AMapLayer) layer).getTopDriver();
                if (mapDriver == null || mapDriver.getDriverManager() == null) {
                    return;
                }
                Bundle bundle = new Bundle();
                bundle.putInt("Type", 7);
                bundle.putInt("search_type", type);
                L.d(TAG(), "startForResult MirrorSearchDriver");
                mapDriver.getDriverManager().startForResult(new MirrorSearchDriver(), bundle, 1);
                finish();
            }
        }

        @Override
        public void onSingleClick(View v) {
            if (R.id.cl_home_address == v.getId()) {
                if (homeDestination == null) {
                    startSearch(0);
                }
            } else if (R.id.cl_company_address == v.getId()) {
                if (companyDestination == null) {
                    startSearch(1);
                }
            } else if (R.id.cl_home_and_company_address == v.getId()) {
                // The combined row does not search. It opens the common-info layer through
                // ActivityBridge with editInfo set to navi, and the panel stays open.
                Bundle bundle = new Bundle();
                bundle.putString("editInfo", "navi");
                ActivityBridge.getImpl().toCommonInfoLayer(bundle);
            }
        }
    };

    /**
     * Handles the icons on the home and company rows. The icon id decides the type (0 home, 1
     * company), and any other id leaves type at -1, which does nothing. Deletion happens only
     * after the dialog is confirmed, and only if DialogFactory returns a dialog.
     */
    private final OnSingleClickListener deleteDestinationListener = new OnSingleClickListener() {
        @Override
        public void onSingleClick(View v) {
            // 0: home, 1: company
            int type = -1;
            if (v.getId() == R.id.iv_home_address) {
                type = 0;
            } else if (v.getId() == R.id.iv_company_address) {
                type = 1;
            }
            if (type != -1) {
                final int finalType = type;
                MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                if (dialog != null) {
                    dialog.setTitle(null);
                    dialog.setContent(R.string.are_you_sure_delete);
                    dialog.setActionListener(new StandardOnActionListener() {
                        @Override
                        public void onEnterClick() {
                            // Deletes the stored destination, announces the change and then
                            // re-reads the store, so the row text and icon reflect the deletion.
                            UserDestinationsDao.get().delete(MirrorNaviSettingLayer.this.getContext(), finalType);
                            DestinationUpdateEntity updateEntity = new DestinationUpdateEntity(finalType, -1, "");
                            // Event code 1100 is posted for home and 1101 for company, carrying
                            // the type, -1 and an empty string, so EventBus subscribers can tell
                            // which address was removed.
                            EventCenter<DestinationUpdateEntity> center = new EventCenter<>(finalType == 0 ? 1100 : 1101, updateEntity);
                            EventBus.getDefault().post(center);
                            refreshDestinations();
                        }
                    });
                    dialog.show();
                }
            }
        }
    };

    /**
     * In portrait only, shrinks the ScrollView to the height of its content when that content is
     * short, and pins it to the bottom, start and end of the parent with width 0, so it spans the
     * parent.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            int screenHeight = getView().getHeight();
            int naviSettingHeight = naviSettingContainer.getHeight();
            // For example, with a view height of 1000 and content height of 500, 500 < 600, so the
            // ScrollView becomes 500 tall at the bottom. With content height 700 the condition
            // fails and the layout is left as it is.
            if (naviSettingHeight < screenHeight * 0.6) {
                ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(scrollView.getLayoutParams());
                params.width = 0;
                params.height = naviSettingHeight;
                params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
                params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
                params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
                scrollView.setLayoutParams(params);
            }
        }
    };

    public void setAgainPlanRunnable(AgainPlanRunnable<Boolean> againPlanRunnable) {
        this.againPlanRunnable = againPlanRunnable;
    }

    /**
     * Registered in onCreate and unregistered in onDestroy. onUpdateNaviSetting forwards pushed
     * settings to the layer's own sync method.
     */
    private final NavigationDataCallback navigationCallback = new NavigationDataCallback() {
        @Override
        public void onUpdateNaviSetting(NavigationSetting setting) {
            L.d(TAG(), "onUpdateNaviSetting() setting: " + setting);
            MirrorNaviSettingLayer.this.onUpdateNaviSetting(setting);
        }

        @Override
        public void onUpdateLockStatus() {

        }

        @Override
        public void onNavigationComplete(NavigationCompleteData data) {
            // When navigation ends without follow-up navigation data, every layer is replaced by a
            // fresh AMapLayer, which also removes this panel. A null data object is ignored.
            if (data != null) {
                if (null == data.getAgainNaviData()) {
                    LayerManager.get().replaceAll(new AMapLayer());
                }
            }
        }
    };

    /**
     * Records the user's cruise choice so later pushed values cannot override it. The value is
     * saved to car settings only in onDestroy.
     */
    private final CheckedImageView.OnCheckedChangedListener autoCruiseListener = new CheckedImageView.OnCheckedChangedListener() {

        @Override
        public void onCheckedChanged(CheckedImageView checkedView) {
            autoCruiseUserSet = checkedView.isChecked();
        }
    };

    /**
     * Sends the switch state straight to NaviDataManager on each toggle, unlike the strategy and
     * restriction values, which wait until onDestroy.
     */
    private final CheckedImageView.OnCheckedChangedListener trafficListener = new CheckedImageView.OnCheckedChangedListener() {

        @Override
        public void onCheckedChanged(CheckedImageView checkedView) {
            NaviDataManager.get().setNavTrafficOpen(checkedView.isChecked());
        }
    };

    /**
     * Shows the plate row only while restrictions are on, and records the choice. When switched
     * on, it scrolls to the bottom after the next layout pass so the newly shown plate row is
     * visible.
     */
    private final CheckedImageView.OnCheckedChangedListener restrictionsListener = new CheckedImageView.OnCheckedChangedListener() {

        @Override
        public void onCheckedChanged(CheckedImageView checkedView) {
            addCarNumberLayout.setVisibility(checkedView.isChecked() ? View.VISIBLE : View.GONE);
            restrictionsUserSet = checkedView.isChecked();
            if (restrictionsUserSet) {
                scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
            }
        }
    };

    /**
     * Keeps the three broadcast buttons mutually exclusive and sends the mode: 1 for detail, 2 for
     * concise, 0 for mute, each tagged as coming from a click.
     */
    private final CarModeCheckedTextView.OnCheckedChangedListener broadcastListener = new CarModeCheckedTextView.OnCheckedChangedListener() {
        @Override
        public void onCheckedChanged(CarModeCheckedTextView checkedView) {
            // Uncheck events are ignored, including the ones raised when this handler unchecks the
            // other two buttons. Only the button that became checked sends a mode, so one tap
            // sends one mode.
            if (!checkedView.isChecked()) return;

            if (checkedView.getId() == R.id.iv_broadcast_detail) {
                broadcastConciseButton.setChecked(false);
                broadcastMuteButton.setChecked(false);
                NaviDataManager.get().setBroadcastMode(1, ActionFrom.FROM_CLICK);
            } else if (checkedView.getId() == R.id.iv_broadcast_concise) {
                broadcastDetailButton.setChecked(false);
                broadcastMuteButton.setChecked(false);
                NaviDataManager.get().setBroadcastMode(2, ActionFrom.FROM_CLICK);
            } else if (checkedView.getId() == R.id.iv_broadcast_mute) {
                broadcastDetailButton.setChecked(false);
                broadcastConciseButton.setChecked(false);
                NaviDataManager.get().setBroadcastMode(0, ActionFrom.FROM_CLICK);
            }
        }
    };

    /**
     * Keeps the three orientation buttons mutually exclusive and reports the chosen mode to
     * carModeActionListener when one is set. Unlike map mode and broadcast, nothing is sent to
     * NaviDataManager from here.
     */
    private final CarModeCheckedTextView.OnCheckedChangedListener carModeListener = new CarModeCheckedTextView.OnCheckedChangedListener() {

        @Override
        public void onCheckedChanged(CarModeCheckedTextView checkedView) {
            // Counted before the id checks, so uncheck callbacks add to the count as well.
            checkChangeCount++;
            if (checkedView.getId() == R.id.tv_car_headup) {
                if (checkedView.isChecked()) {
                    northUpButton.setChecked(false);
                    car3dButton.setChecked(false);
                    if (carModeActionListener != null) {
                        carModeActionListener.onCarModeClick(OnCarModeActionListener.MODE_HEAD_UP);
                    }
                }
            } else if (checkedView.getId() == R.id.tv_north_up) {
                if (checkedView.isChecked()) {
                    carHeadUpButton.setChecked(false);
                    car3dButton.setChecked(false);
                    if (carModeActionListener != null) {
                        carModeActionListener.onCarModeClick(OnCarModeActionListener.MODE_NORTH_UP);
                    }
                }
            } else if (checkedView.getId() == R.id.tv_car_3d) {
                if (checkedView.isChecked()) {
                    carHeadUpButton.setChecked(false);
                    northUpButton.setChecked(false);
                    if (carModeActionListener != null) {
                        carModeActionListener.onCarModeClick(OnCarModeActionListener.MODE_3D_MODEL);
                    }
                }
            }
        }

    };

    /**
     * Keeps day, night and auto mutually exclusive and sends LIGHT, DARK or AUTO to
     * NaviDataManager. Uncheck events do nothing.
     */
    private final CarModeCheckedTextView.OnCheckedChangedListener mapModeListener = new CarModeCheckedTextView.OnCheckedChangedListener() {

        @Override
        public void onCheckedChanged(CarModeCheckedTextView checkedView) {
            if (checkedView.getId() == R.id.iv_map_day) {
                if (checkedView.isChecked()) {
                    mapNightButton.setChecked(false);
                    mapAutoButton.setChecked(false);
                    NaviDataManager.get().setMapMode(ThemeMode.LIGHT);
                }
            } else if (checkedView.getId() == R.id.iv_map_night) {
                if (checkedView.isChecked()) {
                    mapDayButton.setChecked(false);
                    mapAutoButton.setChecked(false);
                    NaviDataManager.get().setMapMode(ThemeMode.DARK);
                }
            } else if (checkedView.getId() == R.id.iv_map_auto) {
                if (checkedView.isChecked()) {
                    mapDayButton.setChecked(false);
                    mapNightButton.setChecked(false);
                    NaviDataManager.get().setMapMode(ThemeMode.AUTO);
                }
            }
        }

    };

    @Override
    public String[] getBizTypes() {
        return new String[]{"navigation_setting"};
    }

    @Override
    public int getLayoutId() {
        // Picks the landscape or portrait layout at inflation time. Both layouts must provide
        // every id looked up in onCreate.
        return OrientationManager.get().isLand(getContext()) ?
                R.layout.layer_mirror_navi_setting_land : R.layout.layer_mirror_navi_setting_port;
    }

    @Override
    public String getStatFriendlyName() {
        return TAG();
    }


    /**
     * Binds views, wires listeners, applies the arguments and seeds the working values from stored
     * settings. Setters that affect visibility, such as setClickAddWayPointRunnable, must already
     * have been called, because applyPageType runs here.
     */
    @Override
    public void onCreate(View view) {
        super.onCreate(view);
        scrollView = view.findViewById(R.id.scroll_view);
        mapModeLayout = view.findViewById(R.id.cl_map_mode);
        broadcastLayout = view.findViewById(R.id.cl_broadcast);
        addWayPointLayout = view.findViewById(R.id.cl_add_way_point);
        restrictionsLayout = view.findViewById(R.id.cl_restrictions);
        carModeLayout = view.findViewById(R.id.cl_car_mode);
        autoCruiseLayout = view.findViewById(R.id.cl_auto_cruise);
        wechatSendLayout = view.findViewById(R.id.cl_wechat_send_destination);
        strategyView = view.findViewById(R.id.cl_strategy);
        mapModeTitle = view.findViewById(R.id.tv_map_mode_title);
        mapDayButton = view.findViewById(R.id.iv_map_day);
        mapNightButton = view.findViewById(R.id.iv_map_night);
        mapAutoButton = view.findViewById(R.id.iv_map_auto);
        broadcastTitle = view.findViewById(R.id.tv_broadcast_title);
        broadcastDetailButton = view.findViewById(R.id.iv_broadcast_detail);
        broadcastConciseButton = view.findViewById(R.id.iv_broadcast_concise);
        broadcastMuteButton = view.findViewById(R.id.iv_broadcast_mute);
        addWayPointText = view.findViewById(R.id.tv_add_way_point);
        addWayPointIcon = view.findViewById(R.id.iv_add_way_point_more);
        trafficLayout = view.findViewById(R.id.cl_traffic);
        trafficTitle = view.findViewById(R.id.tv_traffic_title);
        trafficSwitch = view.findViewById(R.id.iv_traffic);
        restrictionsTitle = view.findViewById(R.id.tv_restrictions_title);
        restrictionsSwitch = view.findViewById(R.id.iv_restrictions);
        addCarNumberTitle = view.findViewById(R.id.tv_add_car_number);
        addCarNumberIcon = view.findViewById(R.id.iv_add_car_number_more);
        carNumberText = view.findViewById(R.id.tv_car_number);
        wechatSendDestinationText = view.findViewById(R.id.tv_wechat_send_destination);
        wechatSendDestinationIcon = view.findViewById(R.id.iv_wechat_send_destination);
        redDotView = view.findViewById(R.id.v_red_dot);
        carModeTitle = view.findViewById(R.id.tv_car_mode_title);
        carHeadUpButton = view.findViewById(R.id.tv_car_headup);
        northUpButton = view.findViewById(R.id.tv_north_up);
        car3dButton = view.findViewById(R.id.tv_car_3d);
        autoCruiseTitle = view.findViewById(R.id.tv_auto_cruise_title);
        autoCruiseSwitch = view.findViewById(R.id.iv_auto_cruise);
        naviSettingContainer = view.findViewById(R.id.ll_navi_setting);

        homeAndCompanyLayout = view.findViewById(R.id.cl_home_and_company_address);
        homeAndCompanyTitle = view.findViewById(R.id.tv_home_and_company_address_title);
        homeAndCompanyIcon = view.findViewById(R.id.iv_home_and_company_address);

        homeAddressLayout = view.findViewById(R.id.cl_home_address);
        homeAddressTitle = view.findViewById(R.id.tv_home_address_title);
        homeAddressText = view.findViewById(R.id.tv_iv_home_address);
        homeAddressIcon = view.findViewById(R.id.iv_home_address);

        companyAddressLayout = view.findViewById(R.id.cl_company_address);
        companyAddressTitle = view.findViewById(R.id.tv_company_address_title);
        companyAddressText = view.findViewById(R.id.tv_iv_company_address);
        companyAddressIcon = view.findViewById(R.id.iv_company_address);

        // A tap on the root view, outside the panel content, acts as the mirror back action.
        view.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                LayerManager.get().pressMirrorBack();
            }
        });

        // Adding a waypoint is refused with a toast while a route is being planned. Otherwise the
        // panel closes and the one-shot runnable runs once and is cleared.
        addWayPointText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (NaviDataManager.get().isPlaning()) {
                    MToast.show(MainApplication.getInstance().getString(R.string.speech_is_route_planing));
                    return;
                }
                // Set before finish, so onDestroy passes true to againPlanRunnable.
                addWayPointClicked = true;
                finish();
                if (addWayPointRunnable != null) {
                    addWayPointRunnable.run();
                    addWayPointRunnable = null;
                }
            }
        });

        // Tears down any active voice session first, then either asks for login when no account
        // token exists or opens the send-location guide layer.
        wechatSendLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                if (VoicePresenter.getPresenter().isAlive()) {
                    VoiceStateProxy.get().destroyVoice();
                }
                // Set on every tap, logged in or not, so the red dot stays hidden from the next
                // onResume on.
                SpUtil.put(getContext(), "sp_wechat_send_location_red_dot", true);
                if (TextUtils.isEmpty(Accounts.getToken(getContext()))) {
                    EventBus.getDefault().post("event_need_user_login");
                } else {
                    LayerManager.get().add(new WechatSendLocationGuideLayer());
                }
            }
        });

        addCarNumberLayout = view.findViewById(R.id.cl_add_car_number);
        // Opens the line-setting layer with the current car type, plate and engine size, using
        // request code 1. The reply is read in onLayerResult.
        addCarNumberLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("KEY_CAR_TYPE", carType.type());
                bundle.putString("KEY_CAR_NUMBER", carNumber);
                bundle.putInt("KEY_MOTORCYCLE_CC", motorcycleCc);
                LayerManager.get().startForResult(new NavigationLineSettingLayer(), bundle, 1);
            }
        });

        // The strategy view reports every change, and the working copy takes it. The lambdas
        // return null to satisfy the callback's return type.
        strategyView.setOnCarStrategyChangedListener(strategy -> {
            carStrategy.set(strategy);
            return null;
        });
        strategyView.setOnMotoStrategyChangedListener(strategy -> {
            motoStrategy.set(strategy);
            return null;
        });

        homeAndCompanyLayout.setOnClickListener(destinationClickListener);
        homeAddressLayout.setOnClickListener(destinationClickListener);
        companyAddressLayout.setOnClickListener(destinationClickListener);
        homeAddressIcon.setOnClickListener(deleteDestinationListener);
        companyAddressIcon.setOnClickListener(deleteDestinationListener);

        // Theme and data callbacks are added here and removed in onDestroy, so both lifecycles
        // must pair up.
        ThemeManager.get().addMapThemeChangeListener(this);
        NaviDataManager.get().registerDataCallback(navigationCallback);
        // The page type is applied before carType is read from the same bundle, so applyPageType
        // runs while carType still holds its earlier value.
        Bundle bundle = getArguments();
        if (bundle != null) {
            applyPageType(bundle.getInt(KEY_PAGE_TYPE));
            carType = CarType.convert(bundle.getString("KEY_CAR_TYPE", CarType.GASOLINE_CAR.type()));
        }

        refreshDestinations();

        // The moto path seeds the working strategy, plate and engine size from the moto settings
        // and hides the broadcast row whatever the page type chose.
        if (isMoto()) {
            MotoSettings motoSettings = NaviDataManager.setting().getMotoSettings();
            MotoPathStrategy originStrategy = motoSettings.getPathStrategy();
            L.d(TAG(), String.format("onCreate moto pathStrategy:%s", originStrategy));
            defaultMotoStrategy.set(originStrategy);
            motoStrategy.set(defaultMotoStrategy);
            carNumber = motoSettings.carNumber();
            motorcycleCc = motoSettings.getMotorcycleCC();
            // The strategy view is filled only when the page type left it visible; on other page
            // types it keeps its own state.
            if (strategyView.getVisibility() == View.VISIBLE) {
                strategyView.setMotoPathStrategy(originStrategy);
            }
            // restrictionsUserSet is still null here, so the stored restriction value is always
            // applied at creation.
            onUpdateRestrictions(motoSettings.isRestrictions());
            onUpdateCarNumber(motoSettings.carNumber());
            broadcastLayout.setVisibility(View.GONE);
        } else if (isBicycle()) {
            strategyView.setVisibility(View.GONE);
            trafficLayout.setVisibility(View.GONE);
            restrictionsLayout.setVisibility(View.GONE);
            addCarNumberLayout.setVisibility(View.GONE);
            broadcastLayout.setVisibility(View.GONE);
        } else {
            CarSettings carSettings = NaviDataManager.setting().getCarSettings();
            PathStrategy originStrategy = carSettings.getPathStrategy();
            L.d(TAG(), String.format("onCreate car pathStrategy:%s", originStrategy));
            defaultCarStrategy.set(originStrategy);
            carStrategy.set(defaultCarStrategy);
            carNumber = carSettings.carNumber();
            if (strategyView.getVisibility() == View.VISIBLE) {
                strategyView.setCarPathStrategy(originStrategy);
            }
            onUpdateRestrictions(carSettings.isRestrictions());
            onUpdateCarNumber(carSettings.carNumber());
        }

        // The shrink-to-content listener is added only in portrait; landscape keeps the layout's
        // own ScrollView size.
        if (!OrientationManager.get().isLand(getContext())) {
            naviSettingContainer.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
    }

    private boolean isMoto() {
        return carType == CarType.MOTO;
    }

    /**
     * Reads home (0) and company (1) from the store. A missing entry shows the not-set text and
     * clears the cached destination; a found entry is cached and its address shown. The row icon
     * becomes the delete drawable when an address exists and the enter drawable otherwise.
     */
    final void refreshDestinations() {
        Context context = getContext();
        Destination home = UserDestinationsDao.get().queryItem(context, 0);
        if (home != null) {
            homeDestination = home;
        } else {
            homeAddressText.setText(getContext().getString(R.string.im_destination_not_setting));
            if (homeDestination != null) {
                homeDestination = null;
            }
        }
        Destination company = UserDestinationsDao.get().queryItem(context, 1);
        if (company != null) {
            companyDestination = company;
        } else {
            companyAddressText.setText(getContext().getString(R.string.im_destination_not_setting));
            if (companyDestination != null) {
                companyDestination = null;
            }
        }
        // Addresses are written after both lookups, so a row always shows the latest cached
        // address.
        if (homeDestination != null) {
            homeAddressText.setText(homeDestination.getDest_address());
        }
        if (companyDestination != null) {
            companyAddressText.setText(companyDestination.getDest_address());
        }
        Theme theme = ThemeManager.get().getTheme();
        homeAddressIcon.setImageDrawable(theme.drawable(getContext(), homeDestination != null ? R.drawable.theme_ivi_personal_ic_delete : R.drawable.theme_ivi_common_list_ic_enter));
        companyAddressIcon.setImageDrawable(theme.drawable(getContext(), companyDestination != null ? R.drawable.theme_ivi_personal_ic_delete : R.drawable.theme_ivi_common_list_ic_enter));
    }

    /**
     * Saves the panel's choices when it closes. For moto it saves strategy, restriction switch,
     * plate and engine size; for cars it also saves the cruise switch to car settings; a bicycle
     * saves nothing and its re-plan callback is dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The orientation listener hears onLifeCycle(true) only if at least one orientation
        // callback was counted while the panel was open.
        if (carModeActionListener != null && checkChangeCount >= 1) {
            carModeActionListener.onLifeCycle(true);
        }
        ThemeManager.get().removeMapThemeChangeListener(this);
        NaviDataManager.get().unRegisterDataCallback(navigationCallback);
        MVWPresenter.getInstance().updatePageDomain();
        naviSettingContainer.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        // Wraps againPlanRunnable so it receives addWayPointClicked as read when it runs.
        // NaviDataManager receives it with the new settings and decides when it runs.
        Runnable runnable = null;
        if (againPlanRunnable != null) {
            runnable = () -> againPlanRunnable.run(addWayPointClicked);
        }
        // The switch state is read at close time, so a restriction change made by tap or by voice
        // is what gets saved.
        boolean restrictions = restrictionsSwitch.isChecked();
        if (isMoto()) {
            L.d(TAG(), String.format("onDestroy() moto pathStrategy:%s,restrictions:%s,carNumber:%s,motorcycleCC:%s", motoStrategy, restrictions, carNumber, motorcycleCc));
            NaviDataManager.get().updateMotoAgainRouteSetting(motoStrategy, restrictions, carNumber, motorcycleCc, runnable);
        } else if (!isBicycle()) {
            NaviDataManager.setting().getCarSettings().setAutoAimless(autoCruiseSwitch.isChecked());
            L.d(TAG(), String.format("onDestroy() car pathStrategy:%s,restrictions:%s,carNumber:%s", carStrategy, restrictions, carNumber));
            NaviDataManager.get().updateAgainRouteSetting(carStrategy, restrictions, carNumber, runnable);
        }
    }

    /**
     * Takes the plate and engine size only for request 1 with result -1 and a non-null bundle. The
     * plate is the province part followed by the number part, with missing parts read as empty
     * strings; a missing engine size becomes 0.
     */
    @Override
    public void onLayerResult(int request, int result, Bundle bundle) {
        if (request == 1 && result == -1 && bundle != null) {
            carNumber = bundle.getString("KEY_CAR_NUMBER_PROVINCE", "") + bundle.getString("KEY_CAR_NUMBER", "");
            onUpdateCarNumber(carNumber);
            motorcycleCc = bundle.getInt("KEY_MOTO_MOTORCYCLE_CC", 0);
        }
    }

    /**
     * Returning true means the layer handles theme listening itself; it registers with
     * ThemeManager in onCreate and unregisters in onDestroy.
     */
    @Override
    public boolean useThemeListenerBySelf() {
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each pause notifies NaviDataManager of a lock-status update.
        NaviDataManager.get().onUpdateLockStatus();
    }

    @Override
    public void onPostCreate() {
        super.onPostCreate();
        // Asks NaviDataManager to refresh once the layer is built; pushed settings come back
        // through navigationCallback.
        NaviDataManager.get().refreshNavigationSetting();
    }

    /**
     * When the connected product reports isNiProduct, the page type is applied again, so row
     * visibility can follow the new connection.
     */
    public void onPxcConnected(boolean isConnect) {
        L.d(TAG(), " onPxcConnected() --->> isConnect = " + isConnect);
        if (PXCService.getInstance(getContext()).getPXCForCar().isNiProduct()) {
            Bundle bundle = getArguments();
            if (bundle != null) {
                applyPageType(bundle.getInt(KEY_PAGE_TYPE));
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        MVWPresenter.getInstance().updatePageDomain();
        // The red dot is shown only when the send row has never been tapped and the Config check
        // on the next line is false.
        boolean isWechatRedDotShow = SpUtil.getBoolean(getContext(), "sp_wechat_send_location_red_dot", false);
        if (isWechatRedDotShow || Config.isFord())
            redDotView.setVisibility(View.GONE);
        else
            redDotView.setVisibility(View.VISIBLE);
    }

    /**
     * Reapplies every color and drawable from the given theme. The home and company icons use the
     * same delete-or-enter choice as refreshDestinations, so a theme change does not reset them.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        scrollView.setBackgroundColor(theme.color(R.color.c_popup_bg));
        strategyView.onThemeChanged(theme);
        mapModeTitle.setTextColor(theme.color(R.color.c_t1));
        mapDayButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_checked_button));
        mapNightButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_checked_button));
        mapAutoButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_checked_button));
        mapDayButton.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text));
        mapNightButton.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text));
        mapAutoButton.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text));
        broadcastTitle.setTextColor(theme.color(R.color.c_t1));
        broadcastDetailButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_checked_button));
        broadcastConciseButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_checked_button));
        broadcastMuteButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_checked_button));
        broadcastDetailButton.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text));
        broadcastConciseButton.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text));
        broadcastMuteButton.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text));
        trafficTitle.setTextColor(theme.color(R.color.c_t1));
        trafficSwitch.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_ic_switch));
        restrictionsTitle.setTextColor(theme.color(R.color.c_t1));
        restrictionsSwitch.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_ic_switch));
        addCarNumberTitle.setTextColor(theme.color(R.color.c_t1));
        addCarNumberIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_list_ic_enter));
        carNumberText.setTextColor(theme.color(R.color.c_t2));
        carModeTitle.setTextColor(theme.color(R.color.c_t1));
        carHeadUpButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_checked_button));
        northUpButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_checked_button));
        carHeadUpButton.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text));
        northUpButton.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text));
        car3dButton.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_navi_checked_button));
        car3dButton.setTextColor(theme.colorStateList(R.color.theme_color_navi_setting_title_text));
        addWayPointText.setTextColor(theme.color(R.color.c_t1));
        addWayPointIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_list_ic_enter));
        autoCruiseTitle.setTextColor(theme.color(R.color.c_t1));
        autoCruiseSwitch.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_ic_switch));
        wechatSendDestinationText.setTextColor(theme.color(R.color.c_t1));
        wechatSendDestinationIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_list_ic_enter));

        homeAndCompanyTitle.setTextColor(theme.color(R.color.c_t1));
        homeAndCompanyIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_list_ic_enter));

        homeAddressTitle.setTextColor(theme.color(R.color.c_t1));
        homeAddressText.setTextColor(theme.color(R.color.c_t2));
        homeAddressIcon.setImageDrawable(theme.drawable(getContext(), homeDestination != null ? R.drawable.theme_ivi_personal_ic_delete : R.drawable.theme_ivi_common_list_ic_enter));

        companyAddressTitle.setTextColor(theme.color(R.color.c_t1));
        companyAddressText.setTextColor(theme.color(R.color.c_t2));
        companyAddressIcon.setImageDrawable(theme.drawable(getContext(), companyDestination != null ? R.drawable.theme_ivi_personal_ic_delete : R.drawable.theme_ivi_common_list_ic_enter));
    }

    @Override
    public void onThemeModeChanged(ThemeMode themeMode) {
        // A theme mode change is shown only on the map-mode buttons, with their listener detached,
        // so it is not sent back to NaviDataManager.
        onUpdateMapMode(themeMode);
    }

    /**
     * The first pushed value is always applied. After a user toggle, only pushed values equal to
     * the user's choice get through. For example, if the user turned cruise off, a push of true
     * returns early while a push of false is applied. The listener is attached after setChecked,
     * so the sync itself is not recorded as a user choice.
     */
    public void onUpdateAutoCruise(boolean checked) {
        if (!(autoCruiseUserSet == null || autoCruiseUserSet == checked)) return;

        this.autoCruiseSwitch.setChecked(checked);
        this.autoCruiseSwitch.setOnCheckedChangedListener(autoCruiseListener);
    }

    /**
     * Sets exactly one orientation button from the pushed flags: both flags true selects 3D,
     * headUp alone selects head-up, and anything else selects north-up. Listeners are detached
     * around the changes, so the sync neither counts in checkChangeCount nor reaches
     * carModeActionListener.
     */
    public void onUpdateCarMode(boolean headUp, boolean headUp3d) {
        if (headUp && headUp3d) {
            this.carHeadUpButton.setOnCheckedChangedListener(null);
            this.northUpButton.setOnCheckedChangedListener(null);
            this.car3dButton.setOnCheckedChangedListener(null);
            this.carHeadUpButton.setChecked(false);
            this.northUpButton.setChecked(false);
            this.car3dButton.setChecked(true);
            this.carHeadUpButton.setOnCheckedChangedListener(carModeListener);
            this.northUpButton.setOnCheckedChangedListener(carModeListener);
            this.car3dButton.setOnCheckedChangedListener(carModeListener);
        } else if (headUp) {
            this.carHeadUpButton.setOnCheckedChangedListener(null);
            this.northUpButton.setOnCheckedChangedListener(null);
            this.car3dButton.setOnCheckedChangedListener(null);
            this.carHeadUpButton.setChecked(true);
            this.northUpButton.setChecked(false);
            this.car3dButton.setChecked(false);
            this.carHeadUpButton.setOnCheckedChangedListener(carModeListener);
            this.northUpButton.setOnCheckedChangedListener(carModeListener);
            this.car3dButton.setOnCheckedChangedListener(carModeListener);
        } else {
            this.northUpButton.setOnCheckedChangedListener(null);
            this.carHeadUpButton.setOnCheckedChangedListener(null);
            this.car3dButton.setOnCheckedChangedListener(null);
            this.northUpButton.setChecked(true);
            this.carHeadUpButton.setChecked(false);
            this.car3dButton.setChecked(false);
            this.northUpButton.setOnCheckedChangedListener(carModeListener);
            this.carHeadUpButton.setOnCheckedChangedListener(carModeListener);
            this.car3dButton.setOnCheckedChangedListener(carModeListener);
        }
    }

    /**
     * A null or empty plate shows the not-set text.
     */
    public void onUpdateCarNumber(String number) {
        if (number == null || number.length() <= 0) {
            this.carNumberText.setText(R.string.value_not_set);
        } else {
            this.carNumberText.setText(number);
        }
    }

    /**
     * Listeners are detached while the buttons are set, so syncing from a pushed mode does not
     * call setMapMode back.
     */
    public void onUpdateMapMode(ThemeMode mode) {
        this.mapDayButton.setOnCheckedChangedListener(null);
        this.mapNightButton.setOnCheckedChangedListener(null);
        this.mapAutoButton.setOnCheckedChangedListener(null);
        switch (mode) {
            case LIGHT:
                this.mapDayButton.setChecked(true);
                this.mapNightButton.setChecked(false);
                this.mapAutoButton.setChecked(false);
                break;
            case DARK:
                this.mapNightButton.setChecked(true);
                this.mapDayButton.setChecked(false);
                this.mapAutoButton.setChecked(false);
                break;
            case AUTO:
                this.mapAutoButton.setChecked(true);
                this.mapDayButton.setChecked(false);
                this.mapNightButton.setChecked(false);
                break;
            // Any other mode leaves all three buttons unchanged, and the listeners are still
            // reattached.
            default:
                break;
        }

        this.mapDayButton.setOnCheckedChangedListener(mapModeListener);
        this.mapNightButton.setOnCheckedChangedListener(mapModeListener);
        this.mapAutoButton.setOnCheckedChangedListener(mapModeListener);
    }

    /**
     * Full sync from pushed settings. Map mode, broadcast, orientation, cruise and traffic are
     * each set with their listeners held off or attached only afterwards, so no value is echoed
     * back as a user action.
     */
    public void onUpdateNaviSetting(NavigationSetting setting) {
        onUpdateMapMode(setting.getMapMode());
        this.broadcastDetailButton.setOnCheckedChangedListener(null);
        this.broadcastConciseButton.setOnCheckedChangedListener(null);
        this.broadcastMuteButton.setOnCheckedChangedListener(null);

        // Only the matching button is set to checked here. The others are not touched, and an
        // unknown mode value checks none.
        switch (setting.broadcastMode()) {
            case 1:
                this.broadcastDetailButton.setChecked(true);
                break;
            case 2:
                this.broadcastConciseButton.setChecked(true);
                break;
            case 0:
                this.broadcastMuteButton.setChecked(true);
                break;
        }

        this.broadcastDetailButton.setOnCheckedChangedListener(broadcastListener);
        this.broadcastConciseButton.setOnCheckedChangedListener(broadcastListener);
        this.broadcastMuteButton.setOnCheckedChangedListener(broadcastListener);

        //更新车头朝向
        onUpdateCarMode(setting.isHeadUp(), setting.isHeadUp_3d());

        //巡航
        onUpdateAutoCruise(setting.autoAimless());

        // Traffic comes from the stored navigation traffic setting rather than from the pushed
        // settings object.
        onUpdateTraffic(SettingsDao.getInstance(getContext()).queryCurrentNaviTraffic(getContext()));
    }

    /**
     * Same user-choice rule as onUpdateAutoCruise. The plate row follows the switch state after
     * the update, and also after an ignored update, since the early return leaves the row as the
     * listener last set it.
     */
    public void onUpdateRestrictions(boolean checked) {
        if (!(restrictionsUserSet == null || restrictionsUserSet == checked)) return;

        this.restrictionsSwitch.setChecked(checked);
        restrictionsSwitch.setOnCheckedChangedListener(restrictionsListener);
        addCarNumberLayout.setVisibility(restrictionsSwitch.isChecked() ? View.VISIBLE : View.GONE);
    }

    /**
     * The stored value is applied before the listener is attached, so the initial sync does not
     * call setNavTrafficOpen.
     */
    public void onUpdateTraffic(boolean isOpen) {
        this.trafficSwitch.setChecked(isOpen);
        this.trafficSwitch.setOnCheckedChangedListener(trafficListener);
    }

    /**
     * Phrases offered for voice recognition. They cover orientation, the four strategy items, map
     * mode and broadcast mode, while mvwSuccess also handles closing, traffic, restriction and
     * paging phrases when they arrive.
     */
    @Override
    public List<String> getMvwWords() {
        return Arrays.asList(new String[]{"2D模式", "3D模式", "车头向上", "北向上", "正北向上", "正北朝上", "车头朝上", "北朝上",
                "开启躲避拥堵", "关闭躲避拥堵", "开启避免收费", "关闭避免收费", "开启不走高速", "关闭不走高速",
                "开启高速优先", "关闭高速优先", "白天模式", "夜间模式", "夜晚模式", "自动模式", "详细模式", "简洁模式", "静音模式"});
    }

    /**
     * Returns true when the text matched a command and false otherwise. Most actions are posted to
     * the UI thread as simulated clicks, so they run through the same listeners as taps.
     */
    @Override
    public boolean mvwSuccess(String txzShowingObject, IProcessInterceptor handler) {
        L.d(TAG(), "asrControl TxzShowingObject text == " + txzShowingObject);
        // The close phrases and the inherited BACK pattern both trigger back, posted on the
        // ScrollView's queue.
        if (commandPattern01.matcher(txzShowingObject).matches() || BACK.matcher(txzShowingObject).matches()) {
            scrollView.post(() -> LayerManager.get().onBackPressed());
        } else if (commandPattern02.matcher(txzShowingObject).matches()) {
            // performClick simulates a tap, so mapModeListener sends the chosen mode as a tap
            // would.
            mapAutoButton.post(mapAutoButton::performClick);
        } else if (commandPattern03.matcher(txzShowingObject).matches()) {
            mapDayButton.post(mapDayButton::performClick);
        } else if (commandPattern04.matcher(txzShowingObject).matches()) {
            mapNightButton.post(mapNightButton::performClick);
        } else if (commandPattern05.matcher(txzShowingObject).matches()) {
            // The map traffic switch is changed through MapEventManager only when the stored state
            // differs, so opening traffic that is already open does nothing but still counts as
            // handled.
            boolean isRoad = SettingsDao.getInstance(getContext()).queryCurrentTraffic(getContext());
            if (!isRoad) MapEventManager.get().onSpeechMapTraffic(true);
            return true;
        } else if (commandPattern06.matcher(txzShowingObject).matches()) {
            boolean isRoad = SettingsDao.getInstance(getContext()).queryCurrentTraffic(getContext());
            if (isRoad) MapEventManager.get().onSpeechMapTraffic(false);
            return true;
        } else if (commandPattern07.matcher(txzShowingObject).matches()) {
            // Prefixed phrases pass true or false. The bare phrase passes null, and strategyView
            // decides what null does.
            strategyView.performCarAvoidHighSpeedClick(true);
        } else if (commandPattern11.matcher(txzShowingObject).matches()) {
            strategyView.performCarAvoidHighSpeedClick(null);
        } else if (commandPattern15.matcher(txzShowingObject).matches()) {
            strategyView.performCarAvoidHighSpeedClick(false);
        } else if (commandPattern08.matcher(txzShowingObject).matches()) {
            strategyView.performCarPriorityHighSpeedClick(true);
        } else if (commandPattern12.matcher(txzShowingObject).matches()) {
            strategyView.performCarPriorityHighSpeedClick(null);
        } else if (commandPattern16.matcher(txzShowingObject).matches()) {
            strategyView.performCarPriorityHighSpeedClick(false);
        } else if (commandPattern09.matcher(txzShowingObject).matches()) {
            strategyView.performCarAvoidCostClick(true);
        } else if (commandPattern13.matcher(txzShowingObject).matches()) {
            strategyView.performCarAvoidCostClick(null);
        } else if (commandPattern17.matcher(txzShowingObject).matches()) {
            strategyView.performCarAvoidCostClick(false);
        } else if (commandPattern10.matcher(txzShowingObject).matches()) {
            strategyView.performCarAvoidCongestionClick(true);
        } else if (commandPattern14.matcher(txzShowingObject).matches()) {
            strategyView.performCarAvoidCongestionClick(null);
        } else if (commandPattern18.matcher(txzShowingObject).matches()) {
            strategyView.performCarAvoidCongestionClick(false);
        } else if (commandPattern19.matcher(txzShowingObject).matches()) {
            // Under Config.isLHU the restriction phrases are reported as not handled, matching
            // applyPageType, which hides that switch there.
            if (Config.isLHU()) return false;
            // The click is posted only when the state differs, since a click flips the switch; an
            // open phrase when it is already on leaves it on.
            if (!restrictionsSwitch.isChecked()) {
                restrictionsSwitch.post(restrictionsSwitch::performClick);
            }
            return true;
        } else if (commandPattern20.matcher(txzShowingObject).matches()) {
            if (Config.isLHU()) return false;
            if (restrictionsSwitch.isChecked()) {
                restrictionsSwitch.post(restrictionsSwitch::performClick);
            }
            return true;
        } else if (commandPattern21.matcher(txzShowingObject).matches()) {
            // The 3d模式 phrase also lands here and selects carHeadUpButton, not car3dButton. The
            // click is skipped when the button is already checked.
            if (!carHeadUpButton.isChecked()) {
                CBThreadPoolExecutor.runOnMainThread(carHeadUpButton::performClick);
            }
            return true;
        } else if (commandPattern22.matcher(txzShowingObject).matches()) {
            if (!northUpButton.isChecked()) {
                CBThreadPoolExecutor.runOnMainThread(northUpButton::performClick);
            }
            return true;
        }
        else if (commandPattern24.matcher(txzShowingObject).matches()) {
            // Next page scrolls to the bottom and previous page to the top, each after the next
            // layout pass.
            scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
        }
        else if (commandPattern23.matcher(txzShowingObject).matches()) {
            scrollView.post(() -> scrollView.fullScroll(View.FOCUS_UP));
        }
        else if (commandPattern26.matcher(txzShowingObject).matches()) {
            broadcastDetailButton.post(broadcastDetailButton::performClick);
        } else if (commandPattern25.matcher(txzShowingObject).matches()) {
            broadcastConciseButton.post(broadcastConciseButton::performClick);
        }
        else if (commandPattern27.matcher(txzShowingObject).matches()) {
            broadcastMuteButton.post(broadcastMuteButton::performClick);
        }
        else {
            // Unrecognized text is reported as not handled, so other handlers can take it.
            return false;
        }
        return true;
    }

    @Override
    public boolean goneTop() {
        return false;
    }

    /**
     * Slides in from the offset computed for the current orientation to the resting position,
     * passing 200 as the last TranslateAnim argument.
     */
    @Override
    public Anim createEnterAnim() {
        PointF offset = computeSlideOffset();
        Anim anim = new TranslateAnim(offset.x, 0, offset.y, 0, 200);
        anim.setAnimListener(new Anim.AnimListener() {
            boolean reported = false;

            @Override
            public void onUpdate(float progress) {
                super.onUpdate(progress);
                // The shadow background is applied once, when progress first reaches 0.99; the
                // flag stops it from being set again on later updates.
                if (progress >= 0.99f) {
                    if (reported) return;
                    reported = true;
                    getView().setBackgroundResource(R.drawable.map_layer_shadow);
                }
            }
        });
        return anim;
    }

    /**
     * Slides back out to the same offset. The shadow is cleared at the start, so it does not move
     * with the panel.
     */
    @Override
    public Anim createExitAnim() {
        PointF offset = computeSlideOffset();
        Anim anim = new TranslateAnim(0, offset.x, 0, offset.y, 200);
        anim.setAnimListener(new Anim.AnimListener() {
            @Override
            public void onStart() {
                super.onStart();
                getView().setBackgroundColor(Color.TRANSPARENT);
            }
        });
        return anim;
    }

    /**
     * The offset is the larger container side along one axis. For example, landscape at 1920x720
     * gives (1920, 0), a slide from the side, and portrait at 720x1280 gives (0, 1280), a slide
     * from the bottom.
     */
    private PointF computeSlideOffset() {
        PointF offset = new PointF();
        Rect containerSize = getContainerSize();
        int width = containerSize.width();
        int height = containerSize.height();
        boolean isLand = OrientationManager.get().isLand(getContext());
        offset.x = isLand ? Math.max(width, height) : 0;
        offset.y = isLand ? 0 : Math.max(width, height);
        return offset;
    }

    public void setCarModeActionListener(OnCarModeActionListener listener) {
        this.carModeActionListener = listener;
    }

    /**
     * Overwrites the working car strategy that onDestroy saves; the strategy view is not updated.
     */
    public void setCarRoute(PathStrategy strategy) {
        carStrategy.set(strategy);
    }

    public void setMotoRoute(MotoPathStrategy strategy) {
        motoStrategy.set(strategy);
    }

    /**
     * Must be set before onCreate, because applyPageType shows the add-waypoint text and icon only
     * when this is non-null.
     */
    public void setClickAddWayPointRunnable(Runnable runnable) {
        this.addWayPointRunnable = runnable;
    }

    /**
     * Sets row visibility for the page type, then applies overrides that hold for every type:
     * add-waypoint follows the runnable, Config.isLHU hides the restriction controls, and sdk or
     * connect-type checks can hide auto cruise. An unmatched type skips the switch but still gets
     * the overrides.
     */
    private void applyPageType(int type) {
        PXCForCar pxcForCar = PXCService.getInstance(getContext()).getPXCForCar();
        switch (type) {
            case TYPE_FOLLOW:
                homeAndCompanyLayout.setVisibility(View.VISIBLE);
                strategyView.setVisibility(View.GONE);
                mapModeLayout.setVisibility(View.VISIBLE);
                broadcastLayout.setVisibility(View.GONE);
                carModeLayout.setVisibility(View.GONE);
                restrictionsLayout.setVisibility(View.VISIBLE);
                addWayPointLayout.setVisibility(View.GONE);
                // On the follow page, cruise shows only for a gasoline car that is not connecting
                // to an NI product, and only when KeyConfig supports it.
                if (NaviDataManager.setting().getCurrentCarType() != CarType.GASOLINE_CAR) {
                    autoCruiseLayout.setVisibility(View.GONE);
                } else if (pxcForCar.isConnecting() && pxcForCar.isNiProduct()) {
                    autoCruiseLayout.setVisibility(View.GONE);
                } else {
                    autoCruiseLayout.setVisibility(KeyConfig.get().supportAutoCruise() ? View.VISIBLE : View.GONE);
                }
                if (Config.isLHU() || Config.isFord() || !KeyConfig.get().supportWechatSendDestination() || PXCService.getInstance(getContext()).getPXCForCar().isFWNCCProduct()) {
                    wechatSendLayout.setVisibility(View.GONE);
                } else {
                    wechatSendLayout.setVisibility(View.VISIBLE);
                }
                trafficLayout.setVisibility(View.GONE);
                break;
            case TYPE_ROUTER:
                strategyView.setVisibility(View.GONE);
                mapModeLayout.setVisibility(View.VISIBLE);
                broadcastLayout.setVisibility(View.GONE);
                carModeLayout.setVisibility(View.GONE);
                restrictionsLayout.setVisibility(View.VISIBLE);
                addWayPointLayout.setVisibility(View.GONE);
                autoCruiseLayout.setVisibility(View.GONE);
                wechatSendLayout.setVisibility(View.GONE);
                trafficLayout.setVisibility(View.GONE);
                break;
            case TYPE_NAVI:
                strategyView.setVisibility(View.VISIBLE);
                mapModeLayout.setVisibility(View.VISIBLE);
                // This reads carType at the time of the call, which in onCreate is before the
                // KEY_CAR_TYPE argument is read.
                broadcastLayout.setVisibility(isBicycle() || isMoto() ? View.GONE : View.VISIBLE);
                carModeLayout.setVisibility(View.VISIBLE);
                restrictionsLayout.setVisibility(View.VISIBLE);
                addWayPointLayout.setVisibility(View.VISIBLE);
                autoCruiseLayout.setVisibility(View.GONE);
                wechatSendLayout.setVisibility(View.GONE);
                trafficLayout.setVisibility(View.VISIBLE);
                break;
        }
        // Text and icon are toggled without the container, so on the navi page the row container
        // can be visible while its contents are hidden.
        if (addWayPointRunnable != null) {
            addWayPointText.setVisibility(View.VISIBLE);
            addWayPointIcon.setVisibility(View.VISIBLE);
        } else {
            addWayPointText.setVisibility(View.GONE);
            addWayPointIcon.setVisibility(View.GONE);
        }
        if (Config.isLHU()) {
            restrictionsTitle.setVisibility(View.GONE);
            restrictionsSwitch.setVisibility(View.GONE);
            carNumberText.setVisibility(View.GONE);
        }
        // For moto configurations, the restriction row is hidden when the navigation settings
        // report no moto driver support, overriding the page type.
        if ((Config.isMotorGy() || Config.isMotoOrEasyRide()) && !NaviDataManager.get().getNavigationSetting().supportMotoDriver()) {
            restrictionsLayout.setVisibility(View.GONE);
        }
        // The recorded connection type defaults to STANDARD when nothing was stored. An NI
        // connection, or an sdk without aimless support, hides cruise even on the follow page.
        ConnectType connectType = ConnectType.convertType(SpUtil.getInt(getContext(),
                "KEY_RECORD_CONNECT_TYPE", ConnectType.STANDARD.value()));
        if (!KeyConfig.sdkConfig().supportAutoAimless() || connectType == ConnectType.NI) {
            autoCruiseLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public String TAG() {
        return "MirrorNaviSettingLayer";
    }
}
