/*
 * Draws a portrait navigation overlay on top of the map and turns navigation events into on-screen
 * state. Events come in through the overridden callbacks: route info, satellites, speed, cameras,
 * lanes, junction images, service areas and traffic. Those callbacks write into child views found
 * once in the constructor. Taps and recognised voice phrases go the other way, out through one
 * OnActionListener. showingCross, inRoom, the broadcast modes and the view tags are shared state
 * that replaceComplex and replaceConcise read when they rebuild the layout with the cloned
 * ConstraintSet. Any callback should flip showingCross or inRoom before calling resumeMode,
 * because the layout methods branch on those values.
 */
package net.fennora.sytaren.navi.layer;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.amap.api.navi.enums.AMapNaviParallelRoadStatus;
import com.amap.api.navi.model.AMapLaneInfo;
import com.amap.api.navi.model.AMapNaviCameraInfo;
import com.amap.api.navi.model.AMapServiceAreaInfo;
import com.amap.api.navi.model.AMapTrafficStatus;
import com.amap.api.navi.view.DriveWayView;
import com.amap.api.navi.view.MirrorDriverWayView;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import net.fennora.sytaren.common.CustomMadeManager;
import net.fennora.sytaren.common.database.dao.SettingsDao;
import net.sytaren.baidumap.view.BatteryView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.driver.view.i.IMapModeView;
import net.fennora.sytaren.navi.helper.bean.ImMessage;
import net.fennora.sytaren.navi.inter.IVirtualNaviView;
import net.fennora.sytaren.navi.inter.OnSpeechGlobeAction;
import net.fennora.sytaren.navi.layer.view.CrossDrawable;
import net.fennora.sytaren.navi.layer.view.MirrorNaviExitPortView;
import net.fennora.sytaren.navi.layer.view.MirrorNaviInfoPortView;
import net.fennora.sytaren.navi.layer.view.MirrorServerView;
import net.fennora.sytaren.navi.layer.view.MirrorSpeedView;
import net.fennora.sytaren.navi.layer.view.MirrorTalkieNotifyView;
import net.fennora.sytaren.navi.layer.view.NaviOverspeedView;
import net.fennora.sytaren.navi.layer.view.TrafficStatusBar;
import net.fennora.sytaren.navi.manager.TxzMapTools;
import net.fennora.sytaren.navi.presenter.NaviDataManager;
import net.fennora.sytaren.navi.presenter.NavigationInfo;
import net.fennora.sytaren.navi.presenter.NavigationSetting;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.inter.IVoiceController;
import net.fennora.sytaren.speech.presenter.MVWPresenter;
import net.fennora.sytaren.speech.presenter.TTSPresenter;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.theme.ThemeMode;
import net.fennora.sytaren.theme.ThemeSetting;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.view.TimeView;

public class VirtualNaviViewPort extends IMapModeView implements IVirtualNaviView, OnThemeChangedListener, OnSpeechGlobeAction, IVoiceController {

    /**
     * Single receiver for every tap and voice action; each handler checks it for null, so actions
     * arriving before setActionListener are dropped silently.
     */
    private OnActionListener actionListener;
    /**
     * Voice phrase patterns are used only with matches(), so a recognised text must equal one
     * whole alternative; a phrase that merely contains a match falls through to false in
     * mvwSuccess.
     */
    public final static Pattern BACK_RECOVER = Pattern.compile("(回自车)|((返回|回到)((当前)|(车辆)|(自车))位置)|((退出)|(取消))移图");
    private final static Pattern SETTING_PATTERN = Pattern.compile("((打开)|(我的)|(导航))?(设置)");
    public final static Pattern HEAD_UP = Pattern.compile("(车头[向朝]上)|((地图|(切换)(到)?)?3D(模式|视图)(显示)?)|(三维视图(显示)?)");
    private final static Pattern NORTH_UP_PATTERN = Pattern.compile("(正?北[向朝]上)|((地图|(切换)(到)?)?2D(模式|视图)(显示)?)|(二维视图(显示)?)");
    private final static Pattern OPEN_TRAFFIC_PATTERN = Pattern.compile("打开(实时)?路况");
    private final static Pattern CLOSE_TRAFFIC_PATTERN = Pattern.compile("关闭(实时)?路况");
    private final static Pattern STOP_OR_CLOSE_PATTERN = Pattern.compile("((停止)|(退出)|(取消)|(关闭))");
    private final static Pattern EXIT_PREVIEW_PATTERN = Pattern.compile("((退出)|(取消))((预览)|(查看全程))");
    private final static Pattern OVERVIEW_PATTERN = Pattern.compile("(全览(小窗)?)|((预览)|(查看)全程)|(航线预览)");
    private final static Pattern SWITCH_ROUTE_PATTERN = Pattern.compile("(切换路线)|(换条路)|(删除路线)");
    private final static Pattern ZOOM_IN_PATTERN = Pattern.compile("放大地图");
    private final static Pattern ZOOM_OUT_PATTERN = Pattern.compile("缩小地图");
    private final static Pattern AUTO_MODE_PATTERN = Pattern.compile("自动模式");
    private final static Pattern DAY_MODE_PATTERN = Pattern.compile("白天模式");
    private final static Pattern NIGHT_MODE_PATTERN = Pattern.compile("夜间模式");
    private final static Pattern REMAINING_TIME_PATTERN = Pattern.compile("还有多久");
    private final static Pattern REMAINING_DISTANCE_PATTERN = Pattern.compile("还有多远");
    private final static Pattern BROADCAST_ON_PATTERN = Pattern.compile("(((取消)|(关闭))(静音模式))|(打开语音播报)|(语音播报)");
    private final static Pattern BROADCAST_OFF_PATTERN = Pattern.compile("(关闭语音播报)|(静音模式)");
    private final static Pattern REFRESH_PATTERN = Pattern.compile("刷新");
    private final static Pattern CONTINUE_NAVI_PATTERN = Pattern.compile("继续导航");
    private final static Pattern END_NAVI_PATTERN = Pattern.compile("((停止)|(取消)|(结束))(导航)?");

    /**
     * Number of lanes that fit at the default 36x54 dp lane size; computed once from the lane
     * view's width after its first layout and 0 before that.
     */
    private int maxLaneCount;
    /**
     * Measured pixel width of driverWayView, captured in the same one-shot layout listener as
     * maxLaneCount.
     */
    private float driveWayWidth;

    private final ConstraintLayout rootLayout;
    /**
     * Cloned from rootLayout once in the constructor; connect calls change this copy cumulatively
     * and take effect only when applyTo(rootLayout) runs.
     */
    private final ConstraintSet constraintSet;
    private final ImageView gpsSignalIcon;
    private final TextView gpsSignalText;
    private final BatteryView batteryView;
    private final TimeView timeView;
    private final MirrorNaviInfoPortView naviInfoPort;
    private final MirrorNaviExitPortView naviExitPort;
    private final ImageView nextCrossIcon;
    private final TextView nextCrossDistanceText;
    private final TextView nextRoadNameText;
    private final TextView surplusDistanceTimeText;
    private final ImageView speakIcon;
    private final TextView exitText;
    private final TextView settingText;
    private final View serverAreaContainer;
    private final MirrorServerView serverAreaView;
    private final ImageView crossEnlargeImage;
    private final MirrorSpeedView speedView;
    private final NaviOverspeedView overspeedView;
    private final MirrorDriverWayView driverWayView;

    private final View complexContainer;
    private final ImageView backHomeIcon;
    private final ImageView zoomInIcon;
    private final ImageView zoomOutIcon;
    private final ImageView replanIcon;
    private final ImageView broadcastIcon;

    private final View conciseContainer;
    private final TrafficStatusBar trafficStatusBar;
    private final ImageView previewIcon;
    private final ImageView parallelRoadIcon;
    private final ImageView elevatedRoadIcon;
    private final TextView currentRoadNameText;
    private final TextView continueText;

    private final View notifyViewContainer;
    private final MirrorTalkieNotifyView talkieNotifyView;

    /**
     * Set by onJoinRoom and cleared by onNoInRoom; replaceConcise shows speakIcon only while it is
     * true and the build is not the SDK build.
     */
    private boolean inRoom;
    /**
     * True while a junction image (bitmap or model) is on screen; both layout methods hide most
     * controls and move the speed and lane views below the junction container while it is set.
     */
    private boolean showingCross;
    /**
     * Current voice broadcast mode: -1 means no setting received yet, so updateBroadcastIcon
     * leaves the icon alone and the voice "off" command does nothing; 0 is mute and any other
     * value is an audible mode.
     */
    private int broadcastMode = -1;
    /**
     * Audible mode saved when the broadcast button mutes; -1 until the first mute, in which case
     * unmuting falls back to mode 1.
     */
    private int lastBroadcastMode = -1;

    public VirtualNaviViewPort(Context context) {
        this(context, null);
    }

    public VirtualNaviViewPort(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Returns null when the formatted distance has no "/" separator, and onUpdateNaviInfo then
     * keeps the previous text. Otherwise the part before "/" becomes large bold white text (t_10)
     * and the part after becomes small white text (t_1) behind one space. For a formatted value
     * such as "350/m" the result is a bold "350" followed by " m".
     */
    public SpannableStringBuilder buildCrossDistance(Context context, int distance) {
        String text = MapUtil.getFormatNaviDistance(context, distance);
        if (text.contains("/")) {
            String[] texts = text.split("/");
            SpannableStringBuilder builder = new SpannableStringBuilder();
            SpannableString string1 = new SpannableString(texts[0]);
            string1.setSpan(new TextAppearanceSpan(null, Typeface.BOLD,
                            getDimenPixelSize(R.dimen.t_10), ColorStateList.valueOf(Color.WHITE), null),
                    0, string1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(string1);
            SpannableString string2 = new SpannableString(" " + texts[1]);
            string2.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL,
                            getDimenPixelSize(R.dimen.t_1), ColorStateList.valueOf(Color.WHITE), null),
                    0, string2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(string2);
            return builder;
        }
        return null;
    }

    /**
     * Distance and time are joined with two spaces, and each piece is styled by
     * buildSpannableText. A time text with exactly one "-" is split and its two halves are
     * appended back to back, so the "-" itself is dropped. Any other time text is kept whole.
     * Returns null if either formatted text is empty, so the caller leaves the old line in place.
     */
    public SpannableStringBuilder buildRetainDistance(Context context, int distance, int time) {
        String distanceText = MapUtil.getFormatNaviDistance(context, distance);
        String timeText = MapUtil.getCarNaviFormatTime(context, time, true);
        if (!TextUtils.isEmpty(distanceText) &&
                !TextUtils.isEmpty(timeText)) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(buildSpannableText(distanceText));
            builder.append("  ");
            String[] timeTexts = timeText.split("-");
            if (timeTexts.length == 2) {
                builder.append(buildSpannableText(timeTexts[0]));
                builder.append(buildSpannableText(timeTexts[1]));
            } else {
                builder.append(buildSpannableText(timeText));
            }
            return builder;
        }
        return null;
    }

    @Override
    public String[] getBizTypes() {
        return new String[] {"navigation_guide", "navigation_moving"};
    }

    @Override
    public Rect getCrossArea() {
        Rect area = new Rect();
        Rect root = new Rect();
        this.crossEnlargeImage.getGlobalVisibleRect(area);
        ViewParent parentL = getParent();
        if (getParent() instanceof View) {
            ((View) parentL).getGlobalVisibleRect(root);
        }
        L.e("VirtualNaviViewPort", "getCrossArea: area = " + area + ", root = " + root);
        int width = area.width();
        int height = area.height();
        int left = area.left - root.left;
        int top = area.top  - root.top;
        area.set(left, top, left + width, top + height);
        L.e("VirtualNaviViewPort", "modify: area = " + area);
        return area;
    }

    @Override
    public double getHudWidth() {
        // getWidth() / 2 is integer division done before widening to double, so an odd width such
        // as 801 yields 400.0, not 400.5.
        return this.getWidth() / 2;
    }

    @Override
    public List<String> getMvwWords() {
        return Arrays.asList("继续导航", "全览", "躲避拥堵", "避免收费", "不走高速",
                "高速优先", "导航设置", "打开设置", "静音模式", "语音播报", "还有多久", "前方怎么走", "2D模式", "3D模式", "白天模式",
                "夜间模式", "夜晚模式", "自动模式", "切换路线", "换条路", "停止导航", "打开实时路况", "关闭实时路况", "回到当前位置",
                "回到自车位置", "退出移图", "取消移图","正北向上", "正北朝上", "我的公司", "我要去公司", "回公司", "我要回家", "我的家", "目的地搜索", "收藏这里", "去这里");
    }

    @Override
    public int getNextCrossIconEnLargeHeight() {
        return this.crossEnlargeImage.getHeight();
    }

    @Override
    public double getViewWidth() {
        return this.getWidth();
    }

    @Override
    public boolean mvwSuccess(String text, IProcessInterceptor callback) {
        Context context = getContext();
        L.d("VirtualNaviViewPort", "text = " + text);
        if (STOP_OR_CLOSE_PATTERN.matcher(text).matches() || END_NAVI_PATTERN.matcher(text).matches()) {
            // Routed through the exit button's click, so voice stop goes through the same
            // onStopNaviClick handler as a tap.
            post(this.exitText::performClick);
            return true;
        } else if (BACK_RECOVER.matcher(text).matches() || EXIT_PREVIEW_PATTERN.matcher(text).matches()) {
            // Returning to the vehicle position and leaving preview both go through the continue
            // button's click, the same path as "continue navigation" below.
            post(this.continueText::performClick);
            return true;
        } else if (CONTINUE_NAVI_PATTERN.matcher(text).matches()) {
            post(this.continueText::performClick);
            return true;
        } else if (HEAD_UP.matcher(text).matches()) {
            post(this::onSpeechSettingLayerCarHeadUp);
            return true;
        } else if (NORTH_UP_PATTERN.matcher(text).matches()) {
            post(this::onSpeechSettingLayerCarNorthUp);
            return true;
        } else if (OPEN_TRAFFIC_PATTERN.matcher(text).matches()) {
            post(() -> onSpeechTraffic(true));
            return true;
        } else if (CLOSE_TRAFFIC_PATTERN.matcher(text).matches()) {
            post(() -> onSpeechTraffic(false));
            return true;
        } else if (OVERVIEW_PATTERN.matcher(text).matches()) {
            post(this::onSpeechPreview);
            return true;
        } else if (ZOOM_IN_PATTERN.matcher(text).matches()) {
            post(this.zoomInIcon::performClick);
            return true;
        } else if (ZOOM_OUT_PATTERN.matcher(text).matches()) {
            post(this.zoomOutIcon::performClick);
            return true;
        } else if (DAY_MODE_PATTERN.matcher(text).matches()) {
            ThemeSetting.setMapMode(context, ThemeMode.LIGHT);
            return true;
        } else if (NIGHT_MODE_PATTERN.matcher(text).matches()) {
            ThemeSetting.setMapMode(context, ThemeMode.DARK);
            return true;
        } else if (AUTO_MODE_PATTERN.matcher(text).matches()) {
            ThemeSetting.setMapMode(context, ThemeMode.AUTO);
            return true;
        } else if (REMAINING_DISTANCE_PATTERN.matcher(text).matches()) {
            // Both the remaining-distance and remaining-time questions speak the same preview text
            // from NaviDataManager.
            String tipText = NaviDataManager.get().getPreviewTTS();
            TTSPresenter.getPresenter(context).directionSpeak(tipText);
            return true;
        } else if (REMAINING_TIME_PATTERN.matcher(text).matches()) {
            String tipText = NaviDataManager.get().getPreviewTTS();
            TTSPresenter.getPresenter(context).directionSpeak(tipText);
            return true;
        } else if (SWITCH_ROUTE_PATTERN.matcher(text).matches()) {
            // Without a network the request is silently dropped, but the phrase still counts as
            // handled and returns true.
            if (NetUtils.isOpenNetWork(getContext())) {
                String tipText = context.getString(R.string.find_results_as_follow);
                TTSPresenter.getPresenter(context).directionSpeak(tipText);
                TxzMapTools.getInstance(context).doAction(66);
            }
            return true;
        } else if (SETTING_PATTERN.matcher(text).matches()) {
            this.settingText.post(this.settingText::performClick);
            return true;
        } else if (BROADCAST_ON_PATTERN.matcher(text).matches()) {  //打开语音播报
            // Unmute only clicks when currently muted (0); the click handler then restores the
            // saved audible mode. From -1 or an audible mode nothing happens.
            if (broadcastMode == 0) {
                broadcastIcon.post(broadcastIcon::performClick);
            }
            return true;
        } else if (BROADCAST_OFF_PATTERN.matcher(text).matches()) { //关闭语音播报
            // Mute only clicks when a known audible mode is active, so an unknown state (-1) or an
            // already-muted state is left untouched and a repeated command cannot toggle sound
            // back on.
            if (broadcastMode != 0 && broadcastMode != -1) {
                broadcastIcon.post(broadcastIcon::performClick);
            }
            return true;
        } else if (REFRESH_PATTERN.matcher(text).matches()) {
            replanIcon.post(replanIcon::performClick);
            return true;
        }
        return false;
    }

    /**
     * The same status object is stored as the tag of both road-switch icons; the parallel icon
     * reads its parallel flag and the elevated icon reads its elevated flag. Keeping it in the tag
     * lets onThemeChanged redraw the icons and lets their click handlers pass the status back
     * without a separate field.
     */
    public void notifyParallelRoad(AMapNaviParallelRoadStatus parallelRoadStatus) {
        parallelRoadIcon.setTag(parallelRoadStatus);
        updateParallelRoadIcon();
        elevatedRoadIcon.setTag(parallelRoadStatus);
        updateElevatedRoadIcon();
    }

    @Override
    public void onContinueNavi() {
        if (actionListener != null ) {
            actionListener.onContinueNaviClick();
        }
    }

    @Override
    public void onDestroy() {
        // Releases the service-area view; call this when the overlay is torn down.
        this.serverAreaView.onRemove();
    }

    @Override
    public void onGpsClose() {
        // Tag 0 is below the strong-signal threshold of 4, so a closed GPS displays as weak.
        gpsSignalText.setTag(0);
        updateGpsSignal();
    }

    @Override
    public void onHideCross() {
        // The flag is cleared before resumeMode because replaceComplex and replaceConcise branch
        // on it. The transparent drawable replaces the last junction bitmap, and the lane view
        // then returns to its position under the top HUD.
        showingCross = false;
        crossEnlargeImage.setImageResource(R.drawable.transparent);
        if (naviInfoPort != null) {
            naviInfoPort.onHideCross();
        }
        resumeMode();
        adjustDriveWayBelowHud();
    }

    @Override
    public void onHideLaneInfo() {
        // Clearing the children as well as hiding the view means the next onShowLaneInfo starts
        // from an empty lane view.
        driverWayView.removeAllViews();
        driverWayView.setVisibility(INVISIBLE);
    }

    @Override
    public void onHideModelCross() {
        // Same as onHideCross except the image view is not cleared, since a model junction does
        // not go through crossEnlargeImage's bitmap in onShowCross.
        showingCross = false;
        if (naviInfoPort != null) {
            naviInfoPort.onHideCross();
        }
        resumeMode();
        adjustDriveWayBelowHud();
    }

    /**
     * Changes the talk-button state and rebuilds the current layout so speakIcon visibility
     * follows it.
     */
    public void onJoinRoom() {
        this.inRoom = true;
        resumeMode();
    }

    public void onNoInRoom() {
        this.inRoom = false;
        resumeMode();
    }

    @Override
    public void onServiceAreaUpdate(AMapServiceAreaInfo[] locations) {
        if (serverAreaView != null) {
            serverAreaView.onServiceAreaUpdate(locations);
        }
    }

    /**
     * Scales the incoming junction bitmap into a new bitmap exactly the size of crossEnlargeImage,
     * so the view must already be laid out with a nonzero width and height. In a portrait safe
     * area the copy is wrapped in CrossDrawable with a 6 dp corner radius; otherwise it is set
     * directly. showingCross is set first so that resumeMode's layout hides the other panels, and
     * the lane view is then pinned to the bottom of the junction container.
     */
    @Override
    public void onShowCross(Bitmap bitmap) {
        L.ps("VirtualNaviViewPort", "onShowCross :  ");
        showingCross = true;
        Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Rect dst = new Rect(0, 0, crossEnlargeImage.getWidth(), crossEnlargeImage.getHeight());
        // The scaled copy keeps the source bitmap's pixel config; drawBitmap with src and dst
        // stretches the whole source to fill the destination, so aspect ratio follows the view,
        // not the bitmap.
        Bitmap tmp = Bitmap.createBitmap(dst.width(), dst.height(), bitmap.getConfig());
        Canvas canvas = new Canvas(tmp);
        canvas.drawBitmap(bitmap, src, dst, null);
        crossEnlargeImage.setScaleType(ImageView.ScaleType.FIT_XY);
        crossEnlargeImage.setVisibility(VISIBLE);
        if (OrientationManager.get().isSafeAreaPort(getContext())) {
            float radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
            crossEnlargeImage.setImageDrawable(new CrossDrawable(tmp, radius));
        } else {
            crossEnlargeImage.setImageBitmap(tmp);
        }

        if (naviInfoPort != null) {
            naviInfoPort.onShowCross();
        }
        resumeMode();
        adjustDriveWayAboveCross();
    }

    @Override
    public void onShowLaneInfo(AMapLaneInfo info) {
        if (info != null) {
            int width;
            int height;
            if (maxLaneCount > info.laneCount) {
                height = (int) DimenUtil.dp2Pixel(getContext(), 54);
                width = (int) DimenUtil.dp2Pixel(getContext(), 36);
            } else {
                width = (int) (driveWayWidth / info.laneCount -
                        DimenUtil.dp2Pixel(getContext(), 1));
                height = (int) (width * 1.5f);
            }
            L.d("VirtualNaviViewPort", "count = " + info.laneCount + ", width = " + width + ", height = " + height);
            driverWayView.setDriverViewParams(width, height, info.laneCount);
            driverWayView.loadDriveWayBitmap(info);
            // Brought to front so the lane strip draws over the junction image and other siblings
            // in the same parent.
            driverWayView.bringToFront();
            driverWayView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onShowModelCross() {
        showingCross = true;
        if (naviInfoPort != null) {
            naviInfoPort.onShowCross();
        }
        resumeMode();
        adjustDriveWayAboveCross();
    }

    @Override
    public void onSpeechPreview() {
        if (actionListener != null) {
            actionListener.onPreviewClick(false);
        }
    }

    @Override
    public void onSpeechRePlan() {
        if (actionListener != null) {
            actionListener.onRePlanClick();
        }
    }

    @Override
    public void onSpeechSettingLayerCarHeadUp() {
        if (actionListener != null) {
            actionListener.onCarModeClick(true);
        }
    }

    @Override
    public void onSpeechSettingLayerCarNorthUp() {
        if (actionListener != null) {
            actionListener.onCarModeClick(false);
        }
    }

    @Override
    public void onSpeechStopNavigationClick() {
        if (actionListener != null) {
            actionListener.onStopNaviClick();
        }
    }

    @Override
    public void onSpeechTraffic(boolean open) {
        if (actionListener != null) {
            if (open != SettingsDao.getInstance(getContext()).queryCurrentNaviTraffic(getContext())) {
                actionListener.onTrafficClick();
            }
        }
    }

    @Override
    public void onThemeChanged(Theme theme) {
        updateGpsSignal();
        updateParallelRoadIcon();
        updateElevatedRoadIcon();
        backHomeIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_back_home));
        zoomInIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_enlarge));
        zoomOutIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_lessen));
        replanIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_refresh));
        previewIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_viewall));
        currentRoadNameText.setTextColor(theme.color(R.color.c_t1));
        currentRoadNameText.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card7));
        timeView.setTextColor(theme.color(R.color.c_t14));
        batteryView.setBatteryColor(theme.color(R.color.c_t14));
        this.continueText.setTextColor(theme.color(R.color.c_t14));
        this.continueText.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_bg_card8));
        this.exitText.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_exit));
        this.settingText.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_setting));
        this.speakIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_talk));
        this.talkieNotifyView.onThemeChanged(theme);
        if (naviExitPort != null) {
            naviExitPort.onThemeChanged(theme);
        }
        updateBroadcastIcon();
    }

    /**
     * Head-up maps to the concise layout and north-up to the complex one.
     */
    public void onUpdateCarMode(boolean headUp) {
        if (headUp) {
            this.replaceMode(Mode.CONCISE);
        } else {
            this.replaceMode(Mode.COMPLEX);
        }
    }

    @Override
    public void onUpdateNaviInfo(NavigationInfo info) {
        if (naviInfoPort == null) {
            Bitmap icon = info.getRoadCrossIcon(getContext());
            if (icon != null) {
                nextCrossIcon.setImageBitmap(icon);
            }
            SpannableStringBuilder dis = buildCrossDistance(getContext(), info.getCurStepRetainDistance());
            if (dis != null) {
                nextCrossDistanceText.setText(dis);
            }
            nextRoadNameText.setText(info.getNextRoadName());
            SpannableStringBuilder retainInfo = buildRetainDistance(getContext(), info.getRetainAllDistance(), info.getRetainAllTime());
            if (retainInfo != null) {
                surplusDistanceTimeText.setText(retainInfo);
            }
        } else {
            naviInfoPort.onUpdateNaviInfo(info);
            if (naviExitPort != null) {
                naviExitPort.onUpdateNaviInfo(info);
            }
        }
        currentRoadNameText.setText(info.getCurrentRoadName());
    }

    public void onUpdateNaviSetting(NavigationSetting setting) {
        // Stores the mode before refreshing, so the voice mute/unmute checks in mvwSuccess see the
        // latest setting.
        broadcastMode = setting.broadcastMode();
        updateBroadcastIcon();
    }

    public void onUpdateRoomMessage(ImMessage message) {
        this.talkieNotifyView.onUpdateRoomMessage(message);
    }

    @Override
    public void onUpdateSatellites(int locSatelliteCount) {
        // The count is kept in the text view's tag so updateGpsSignal can be re-run later from
        // onThemeChanged without a new satellite event.
        gpsSignalText.setTag(locSatelliteCount);
        updateGpsSignal();
        if (KeyConfig.sdkConfig().supportDisplayVehicleSpeed()) {
            speedView.updateSatellites(locSatelliteCount);
        }
    }

    @Override
    public void onUpdateSpeed(float speed) {
        // The overspeed view is always updated; the speed view only when the configuration
        // supports showing vehicle speed, since the constructor hides it otherwise.
        if (KeyConfig.sdkConfig().supportDisplayVehicleSpeed()) {
            speedView.updateSpeed(speed);
        }
        overspeedView.updateSpeed(speed);
    }

    @Override
    public void onUpdateTraffic(int status, int speed, List<AMapTrafficStatus> statuses) {
        this.trafficStatusBar.update(status, speed, statuses);
    }

    @Override
    public void replaceComplex() {
        L.d("VirtualNaviViewPort", "replaceComplex, onShowCross: " + showingCross);
        if (showingCross) {
            if (OrientationManager.get().isSafeAreaPort(getContext())) {
                constraintSet.connect(R.id.tv_current_road_name, ConstraintSet.LEFT, R.id.port_percent_30, ConstraintSet.LEFT);
                constraintSet.applyTo(rootLayout);
                // INVISIBLE, not GONE, so the remaining-info text keeps its space and views
                // constrained to it do not shift while the junction is shown.
                this.surplusDistanceTimeText.setVisibility(View.INVISIBLE);
                this.exitText.setVisibility(View.GONE);
                this.settingText.setVisibility(View.GONE);
                this.serverAreaView.setVisibility(View.GONE);
                this.conciseContainer.setVisibility(View.GONE);
                this.complexContainer.setVisibility(View.GONE);
            } else {
                constraintSet.connect(R.id.speed_view, ConstraintSet.TOP, R.id.fl_cross_enlarge_container, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.driver_way, ConstraintSet.TOP, R.id.fl_cross_enlarge_container, ConstraintSet.BOTTOM);
                constraintSet.applyTo(rootLayout);
            }
            this.serverAreaContainer.setVisibility(View.GONE);
            this.conciseContainer.setVisibility(View.GONE);
            this.complexContainer.setVisibility(View.GONE);
            this.speakIcon.setVisibility(View.GONE);
            this.currentRoadNameText.setVisibility(View.VISIBLE);
        } else {
            if (OrientationManager.get().isSafeAreaPort(getContext())) {
                constraintSet.connect(R.id.tv_current_road_name, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                constraintSet.applyTo(rootLayout);
                this.surplusDistanceTimeText.setVisibility(View.VISIBLE);
                this.exitText.setVisibility(View.VISIBLE);
                this.settingText.setVisibility(View.VISIBLE);
                this.complexContainer.setVisibility(View.VISIBLE);
                this.conciseContainer.setVisibility(View.GONE);
                this.currentRoadNameText.setVisibility(View.GONE);
                this.continueText.setVisibility(View.VISIBLE);
            } else {
                constraintSet.connect(R.id.speed_view, ConstraintSet.TOP, R.id.cv_top_hud, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.driver_way, ConstraintSet.TOP, R.id.cv_top_hud, ConstraintSet.BOTTOM);
                constraintSet.applyTo(rootLayout);
                this.complexContainer.setVisibility(View.VISIBLE);
                this.conciseContainer.setVisibility(View.GONE);
                if (naviExitPort != null) {
                    naviExitPort.setVisibility(VISIBLE);
                    naviExitPort.replaceComplex();
                }
                this.currentRoadNameText.setVisibility(View.VISIBLE);
            }
            this.serverAreaContainer.setVisibility(View.VISIBLE);
            this.speakIcon.setVisibility(View.GONE);
        }
        this.notifyViewContainer.setVisibility(View.GONE);
        // Called after every layout change so the voice layer refreshes its page domain for the
        // controls now on screen.
        MVWPresenter.getInstance().updatePageDomain();
    }

    @Override
    public void replaceConcise() {
        L.d("VirtualNaviViewPort", "replaceConcise, onShowCross: " + showingCross);
        if (showingCross) {
            if (!OrientationManager.get().isSafeAreaPort(getContext())) {
                constraintSet.connect(R.id.speed_view, ConstraintSet.TOP, R.id.fl_cross_enlarge_container, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.driver_way, ConstraintSet.TOP, R.id.fl_cross_enlarge_container, ConstraintSet.BOTTOM);
                constraintSet.applyTo(rootLayout);
            } else {
                constraintSet.connect(R.id.tv_current_road_name, ConstraintSet.LEFT, R.id.port_percent_30, ConstraintSet.LEFT);
                constraintSet.applyTo(rootLayout);
                this.surplusDistanceTimeText.setVisibility(View.INVISIBLE);
                this.exitText.setVisibility(View.GONE);
                this.settingText.setVisibility(View.GONE);
            }
            this.serverAreaContainer.setVisibility(View.GONE);
            this.conciseContainer.setVisibility(View.GONE);
            this.complexContainer.setVisibility(View.GONE);
            this.notifyViewContainer.setVisibility(View.GONE);
            this.speakIcon.setVisibility(View.GONE);
            this.currentRoadNameText.setVisibility(View.VISIBLE);
        } else {
            if (!OrientationManager.get().isSafeAreaPort(getContext())) {
                constraintSet.connect(R.id.speed_view, ConstraintSet.TOP, R.id.cv_top_hud, ConstraintSet.BOTTOM);
                constraintSet.connect(R.id.driver_way, ConstraintSet.TOP, R.id.cv_top_hud, ConstraintSet.BOTTOM);
                constraintSet.applyTo(rootLayout);
                // INVISIBLE keeps the complex container's space so siblings constrained to it stay
                // put when switching modes.
                this.complexContainer.setVisibility(View.INVISIBLE);
                this.conciseContainer.setVisibility(View.VISIBLE);
                if (naviExitPort != null) {
                    naviExitPort.setVisibility(VISIBLE);
                    naviExitPort.replaceConcise();
                }
            } else {
                constraintSet.connect(R.id.tv_current_road_name, ConstraintSet.LEFT, ConstraintSet.PARENT_ID, ConstraintSet.LEFT);
                constraintSet.applyTo(rootLayout);
                this.surplusDistanceTimeText.setVisibility(View.VISIBLE);
                this.exitText.setVisibility(View.GONE);
                this.settingText.setVisibility(View.GONE);
                this.complexContainer.setVisibility(View.INVISIBLE);
                this.conciseContainer.setVisibility(View.VISIBLE);
                this.continueText.setVisibility(View.GONE);
                this.currentRoadNameText.setVisibility(View.VISIBLE);
            }
            this.serverAreaContainer.setVisibility(View.VISIBLE);
            this.notifyViewContainer.setVisibility(View.VISIBLE);
            if (Config.isSdk()) {
                this.speakIcon.setVisibility(View.GONE);
            } else {
                this.speakIcon.setVisibility(inRoom ? View.VISIBLE : View.GONE);
            }
        }
        MVWPresenter.getInstance().updatePageDomain();
    }

    public void setActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public void setNoneHudParams() {

    }

    public void setTrafficEnabled(boolean enabled) {

    }

    @Override
    public void updateIntervalCameraInfo(AMapNaviCameraInfo cameraInfo2, AMapNaviCameraInfo cameraInfo1, int segID) {
        if (KeyConfig.sdkConfig().supportDisplayVehicleSpeed()) {
            speedView.updateIntervalCameraInfo(cameraInfo2, cameraInfo1, segID);
        }
    }

    @Override
    public void updateSpeedCamera(AMapNaviCameraInfo[] cameraInfos) {
        // Point cameras feed both views, mirroring onUpdateSpeed: the speed view is conditional
        // and the overspeed view always receives them.
        if (KeyConfig.sdkConfig().supportDisplayVehicleSpeed()) {
            speedView.updateSpeedCamera(cameraInfos);
        }
        overspeedView.updateSpeedCamera(cameraInfos);
    }

    /**
     * Reads the status stored by notifyParallelRoad. Elevated flag 0 or no status hides the icon;
     * 1 and 2 pick the two bridge drawables from the current map theme. Any other nonzero value
     * shows the icon with whatever drawable it already had.
     */
    private void updateElevatedRoadIcon(){
        Object object = elevatedRoadIcon.getTag();
        if (object instanceof AMapNaviParallelRoadStatus) {
            AMapNaviParallelRoadStatus naviParallelRoadStatus = (AMapNaviParallelRoadStatus) object;
            int type = naviParallelRoadStatus.getmElevatedRoadStatusFlag();
            if(type == 0){
                elevatedRoadIcon.setVisibility(View.GONE);
            } else{
                elevatedRoadIcon.setVisibility(View.VISIBLE);
                if(type == 1) {
                    elevatedRoadIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_onbridge));
                }else if(type == 2) {
                    elevatedRoadIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_underbridge));
                }

            }
        } else {
            elevatedRoadIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Same scheme as updateElevatedRoadIcon, but driven by the parallel-road flag and the
     * main-road and side-road drawables.
     */
    private void updateParallelRoadIcon(){
        Object object = parallelRoadIcon.getTag();
        if (object instanceof AMapNaviParallelRoadStatus) {
            AMapNaviParallelRoadStatus naviParallelRoadStatus = (AMapNaviParallelRoadStatus) object;
            int type = naviParallelRoadStatus.getmParallelRoadStatusFlag();
            if(type == 0){
                parallelRoadIcon.setVisibility(View.GONE);
            }else{
                parallelRoadIcon.setVisibility(View.VISIBLE);
                if(type == 1) {
                    parallelRoadIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_mainroad));
                } else if (type == 2) {
                    parallelRoadIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_side));
                }

            }
        } else {
            parallelRoadIcon.setVisibility(View.GONE);
        }
    }

    /**
     * Picks the silence icon for mode 0 and the broadcast icon for any other known mode; while the
     * mode is -1 the icon is left as inflated.
     */
    private void updateBroadcastIcon() {
        if (broadcastMode != -1) {
            if (broadcastMode == 0) {
                broadcastIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_silence));
            } else {
                broadcastIcon.setImageDrawable(ThemeManager.get().getMapTheme().drawable(getContext(), R.drawable.theme_ivi_map_ic_broadcast));
            }
        }
    }

    private void updateGpsSignal() {
        // Does nothing until a satellite count has been stored in the tag. Four or more satellites
        // show the strong label, larger text and the normal icon; fewer show the weak label,
        // smaller text, a warning colour and the red icon. Colours always come from the dark
        // theme, regardless of the active map theme.
        Object object = gpsSignalText.getTag();
        if (object instanceof Integer) {
            int count = (Integer) object;
            Theme theme = ThemeManager.get().forceGetDarkTheme();
            if (count >= 4) {
                gpsSignalText.setText(R.string.strong);
                gpsSignalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.t_3));
                gpsSignalText.setTextColor(theme.color(R.color.c_t14));
                gpsSignalIcon.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_map_ic_gps));
            } else {
                gpsSignalText.setText(R.string.weak);
                gpsSignalText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.t_2));
                gpsSignalText.setTextColor(theme.color(R.color.c_navy_w));
                gpsSignalIcon.setImageResource(R.drawable.theme_ivi_map_ic_gps_red);
            }

        }
    }

    private void adjustDriveWayBelowHud() {
        // Anchors the lane view horizontally centred just below the top HUD with a fixed 56 dp
        // height and 10 dp top margin; used when no junction image is showing.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(this.driverWayView.getLayoutParams());
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToBottom = R.id.cv_top_hud;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = DimenUtil.dp2PixelSize(getContext(), 56);
        params.topMargin = DimenUtil.dp2PixelSize(getContext(), 10);
        this.driverWayView.setLayoutParams(params);
    }

    private void adjustDriveWayAboveCross() {
        // Anchors the lane view's bottom to the bottom of the junction container, so it overlays
        // the lower part of the junction image, with the same 56 dp height as the HUD placement.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(this.driverWayView.getLayoutParams());
        params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
        params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
        params.bottomToBottom = R.id.fl_cross_enlarge_container;
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = DimenUtil.dp2PixelSize(getContext(), 56);
        params.topMargin = DimenUtil.dp2PixelSize(getContext(), 10);
        this.driverWayView.setLayoutParams(params);
    }

    public VirtualNaviViewPort(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Inflates the layout into this view; every findViewById below depends on this having run
        // first.
        RelativeLayout.inflate(context, R.layout.layout_virtual_navi_port, this);
        rootLayout = findViewById(R.id.root);
        constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);
        // A ratio of -1 means no configured card ratio, so the layout's own guideline percent is
        // kept; otherwise the 30% guideline is moved and applied immediately, and constraintSet
        // keeps the new percent for later applies.
        float ratio = MirrorBaseDriver.getNaviCardRatio(rootLayout.getContext());
        if (ratio != -1f) {
            constraintSet.setGuidelinePercent(R.id.port_percent_30, ratio);
            constraintSet.applyTo(rootLayout);
        }
        gpsSignalIcon = findViewById(R.id.iv_gps_signal);
        gpsSignalText = findViewById(R.id.tv_gps_signal);
        batteryView = findViewById(R.id.battery_view);
        timeView = findViewById(R.id.time_view);
        naviInfoPort = findViewById(R.id.navi_info_port);
        naviExitPort = findViewById(R.id.navi_exit_port);
        nextCrossIcon = findViewById(R.id.iv_next_cross_icon);
        nextCrossDistanceText = findViewById(R.id.tv_next_cross_distance);
        nextRoadNameText = findViewById(R.id.tv_next_road_name);
        surplusDistanceTimeText = findViewById(R.id.tv_surplus_distance_time);
        speakIcon = findViewById(R.id.iv_speak);
        exitText = findViewById(R.id.tv_exit);
        settingText = findViewById(R.id.tv_setting);
        serverAreaContainer = findViewById(R.id.server_are_container);
        serverAreaView = findViewById(R.id.server_are_view);
        crossEnlargeImage = findViewById(R.id.iv_cross_enlarge);
        speedView = findViewById(R.id.speed_view);
        // Speed display is configuration-dependent, and every later speedView update is guarded by
        // the same check.
        if (!KeyConfig.sdkConfig().supportDisplayVehicleSpeed()) {
            speedView.setVisibility(View.GONE);
        }
        overspeedView = findViewById(R.id.navi_overspeed);
        driverWayView = findViewById(R.id.driver_way);
        // One-shot listener, removed on its first call, that captures the lane view's laid-out
        // width and derives maxLaneCount as width divided by 54 dp / 1.54 (about 35 dp),
        // truncated. Example at density 2: 600 px / 70.13 px ≈ 8.55, giving 8.
        driverWayView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                driverWayView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                driveWayWidth = driverWayView.getWidth();
                maxLaneCount = (int) (driveWayWidth / (DimenUtil.dp2Pixel(getContext(), 54) / 1.54f));
                L.d("VirtualNaviViewPort", "maxLaneCount = " + maxLaneCount);
            }
        });
        ImageView driverWayImage = findViewById(R.id.img_driver_way);

        complexContainer = findViewById(R.id.ll_complex_container);
        backHomeIcon = complexContainer.findViewById(R.id.iv_back_home);
        zoomInIcon = complexContainer.findViewById(R.id.iv_zoomin);
        zoomOutIcon = complexContainer.findViewById(R.id.iv_zoomout);
        replanIcon = complexContainer.findViewById(R.id.iv_replan);
        broadcastIcon = complexContainer.findViewById(R.id.iv_broadcast);
        conciseContainer = findViewById(R.id.ll_concise_container);
        trafficStatusBar = conciseContainer.findViewById(R.id.traffic_progress_bar);
        previewIcon = conciseContainer.findViewById(R.id.iv_preview);
        parallelRoadIcon = conciseContainer.findViewById(R.id.iv_switch_parallel_road);
        elevatedRoadIcon = conciseContainer.findViewById(R.id.iv_switch_elevated_road);
        currentRoadNameText = findViewById(R.id.tv_current_road_name);
        continueText = findViewById(R.id.tv_continue);
        notifyViewContainer = findViewById(R.id.notify_view_container);
        talkieNotifyView = findViewById(R.id.notify_view);

        speakIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onReqSpeakClick(false);
                }
            }
        });
        exitText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onStopNaviClick();
                }
            }
        });
        settingText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onSettingClick();
                }
            }
        });
        backHomeIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onBackHomeClick();
                }
            }
        });
        // The zoom buttons pass 0 to OnSingleClickListener, unlike the other buttons, which use
        // its default constructor.
        zoomInIcon.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onZoomInClick();
                }
            }
        });
        zoomOutIcon.setOnClickListener(new OnSingleClickListener(0) {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onZoomOutClick();
                }
            }
        });
        replanIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onRePlanClick();
                }
            }
        });
        broadcastIcon.setOnClickListener(new OnSingleClickListener() {
            // Toggles between mute and an audible mode. From mute it restores lastBroadcastMode,
            // or 1 if no mode was ever saved. From an audible mode it first saves the mode
            // currently held in NaviDataManager's setting, not the local field, then mutes.
            // Example: setting mode 2 → click saves 2 and sends 0 → next click sends 2. Nothing
            // changes when no listener is set.
            @Override
            public void onSingleClick(View v) {
                if(actionListener!=null){
                    if(broadcastMode==0){
                         broadcastMode = (lastBroadcastMode==-1?1:lastBroadcastMode);
                    }else{
                        lastBroadcastMode = NaviDataManager.get().getNavigationSetting().broadcastMode();
                        broadcastMode = 0;
                    }
                    actionListener.onSettingBroadcast(broadcastMode);
                    Log.e("vBroadcast","mode= "+(broadcastMode==1? "BROADCAST_TYPE_DETAIL":broadcastMode==0? "BROADCAST_TYPE_MUTE":"BROADCAST_TYPE_CONCISE"));
                    updateBroadcastIcon();
                }

            }
        });
        previewIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    actionListener.onPreviewClick(false);
                }
            }
        });
        parallelRoadIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    // A null status is passed on when the tag was never set, so the listener must
                    // accept null.
                    Object object = parallelRoadIcon.getTag();
                    AMapNaviParallelRoadStatus naviParallelRoadStatus = null;
                    if (object instanceof AMapNaviParallelRoadStatus) {
                        naviParallelRoadStatus = (AMapNaviParallelRoadStatus) object;
                    }
                    actionListener.onSwitchParallelRoadClick(naviParallelRoadStatus);
                }
            }
        });

        elevatedRoadIcon.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (actionListener != null) {
                    Object object = elevatedRoadIcon.getTag();
                    AMapNaviParallelRoadStatus naviParallelRoadStatus = null;
                    if (object instanceof AMapNaviParallelRoadStatus) {
                        naviParallelRoadStatus = (AMapNaviParallelRoadStatus) object;
                    }
                    actionListener.onSwitchElevatedRoadClick(naviParallelRoadStatus);
                }
            }
        });
        continueText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                L.d("VirtualNaviViewPort", "continue button click: " + actionListener);
                if (actionListener != null) {
                    actionListener.onContinueNaviClick();
                }
            }
        });
        // Tapping the HUD info area asks NaviDataManager to read out the navigation info, without
        // going through the listener.
        this.findViewById(R.id.view_hud_info).setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                NaviDataManager.get().readNaviInfo();
            }
        });
        // Back-home visibility starts from the custom-made configuration, but supportMotoHome
        // below can force it visible again, so that check must stay after this one.
        if (CustomMadeManager.config().showNaviBackHome(context)) {
            backHomeIcon.setVisibility(View.VISIBLE);
        } else {
            backHomeIcon.setVisibility(View.GONE);
        }
        previewIcon.setVisibility(View.GONE);
        // Hides the exit port's own exit and setting controls and its two divider lines; exit and
        // setting are offered by this view's exitText and settingText.
        naviExitPort.findViewById(R.id.tv_exit).setVisibility(GONE);
        naviExitPort.findViewById(R.id.tv_setting).setVisibility(GONE);
        naviExitPort.findViewById(R.id.line_begin).setVisibility(GONE);
        naviExitPort.findViewById(R.id.line_end).setVisibility(GONE);
        if (KeyConfig.get().supportMotoHome()) {
            backHomeIcon.setVisibility(View.VISIBLE);
        }
        // Zoom buttons are hidden whenever the overlay is hosted directly in an Activity context.
        if (getContext() instanceof Activity) {
            zoomOutIcon.setVisibility(View.GONE);
            zoomInIcon.setVisibility(View.GONE);
        }

        //自行车模式不显示路况条
        trafficStatusBar.setVisibility(NaviDataManager.setting().isBicycleType() ? GONE : VISIBLE);
    }

    /**
     * Splits on "/" and appends both parts in the same small white style with no separator, so the
     * "/" is simply removed; text without "/" gets that style as a whole. Unlike
     * buildCrossDistance, it never returns null.
     */
    private SpannableStringBuilder buildSpannableText(String sourceText) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        if (sourceText.contains("/")) {
            String[] texts = sourceText.split("/");
            SpannableString string1 = new SpannableString(texts[0]);
            string1.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL,
                            getDimenPixelSize(R.dimen.t_1), ColorStateList.valueOf(Color.WHITE), null),
                    0, string1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(string1);
            SpannableString string2 = new SpannableString(texts[1]);
            string2.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL,
                            getDimenPixelSize(R.dimen.t_1), ColorStateList.valueOf(Color.WHITE), null),
                    0, string2.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(string2);
        } else {
            SpannableString text = new SpannableString(sourceText);
            text.setSpan(new TextAppearanceSpan(null, Typeface.NORMAL,
                            getDimenPixelSize(R.dimen.t_1), ColorStateList.valueOf(Color.WHITE), null),
                    0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            builder.append(text);
        }
        return builder;
    }

    /**
     * Shows a ready-made bitmap stretched to the image view, without scaling a copy, touching
     * showingCross or changing the layout; onShowModelCross() handles the state and layout side.
     */
    public void onShowModelCross(Bitmap bitmap) {
        L.d("VirtualNaviViewPort", "onShowModelCross : bitmap ");
        crossEnlargeImage.setScaleType(ImageView.ScaleType.FIT_XY);
        crossEnlargeImage.setVisibility(VISIBLE);
        crossEnlargeImage.setImageBitmap(bitmap);
    }

    /**
     * Actions raised by this overlay. Button taps and voice commands both end up here, and the
     * caller carries out the real navigation, map or setting change.
     */
    public interface OnActionListener {

        void onBackHomeClick();

        void onPreviewClick(boolean click);

        void onSettingClick();

        void onZoomInClick();

        void onZoomOutClick();

        void onRePlanClick();

        void onSwitchParallelRoadClick(AMapNaviParallelRoadStatus parallelRoadStatus);

        void onSwitchElevatedRoadClick(AMapNaviParallelRoadStatus parallelRoadStatus);

        void onCarModeClick(boolean headUp);

        void onTrafficClick();

        void onContinueNaviClick();

        void onStopNaviClick();

        void onReqSpeakClick(boolean hasPermission);

        void onSettingBroadcast(int mode);
    }

    /**
     * Pixel size of a dimension resource, used for the span text sizes in the text builders.
     */
    private int getDimenPixelSize(int resId) {
        return getContext().getResources().getDimensionPixelSize(resId);
    }

    @Override
    public int getRlHeight() {
        return 0;
    }

    @Override
    public String getStatFriendlyName() {
        return "VirtualNaviViewPort";
    }
}
