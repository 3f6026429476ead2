/*
 * Shows a fixed-size, centered mirror dialog with a talkie user's profile (avatar with level, id,
 * name, gender, age, city, car, distance and speed) and a navigate button. onCreate sizes the
 * content and inflates it, and initView binds the views and wires the button. setUser fills the
 * fields and stores the user's coordinates as the button's tag, which the click handler passes to
 * OnActionListener. Between onShow and onDismiss the dialog is registered for map theme changes,
 * and onThemeChanged recolors every bound view.
 */
package net.fennora.sytaren.navi.layer;

import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.amap.api.navi.model.NaviLatLng;

import java.text.DecimalFormat;

import net.fennora.sytaren.common.base.mirror.DialogContainer;
import net.fennora.sytaren.common.base.mirror.EcMirrorDialog;
import net.fennora.sytaren.common.utils.CarUtil;
import net.fennora.sytaren.common.view.LevelIconImageView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.OutlineProvider;

public class MirrorTalkieUserDialog extends EcMirrorDialog implements OnThemeChangedListener {

    private View bgView;
    private LevelIconImageView iconView;
    private TextView idText;
    private TextView nameText;
    private TextView genderText;
    private TextView ageText;

    private TextView cityText;
    private TextView carText;
    private TextView distanceText;
    private TextView speedText;

    private TextView cityTitleText;
    private TextView carTitleText;
    private TextView distanceTitleText;
    private TextView speedTitleText;
    private View line1;
    private View line2;
    private View line3;
    private TextView naviText;

    private OnActionListener actionListener;

    public MirrorTalkieUserDialog(DialogContainer container) {
        super(container);
    }

    @Override
    public int getDialogHeight() {
        // Converts 208dp to pixels with the current display density, so a density of 2.0 gives
        // 416px; the cast truncates any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 208, getResources().getDisplayMetrics());
    }

    public int getDialogWidth() {
        // The width is 324dp, converted the same way; onCreate pairs it with getDialogHeight to
        // build the layout params.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 324, getResources().getDisplayMetrics());
    }

    @Override
    public int getShadeColor() {
        return ThemeManager.get().getMapTheme().color(R.color.c_s);
    }

    public void initView() {
        bgView = findViewById(R.id.cl_bg);
        iconView = findViewById(R.id.iv_icon);
        idText = findViewById(R.id.tv_id);
        nameText = findViewById(R.id.tv_name);

        genderText = findViewById(R.id.tv_gender);
        ageText = findViewById(R.id.tv_age);

        cityText = findViewById(R.id.tv_city);
        carText = findViewById(R.id.tv_car);
        distanceText = findViewById(R.id.tv_distance);
        speedText = findViewById(R.id.tv_speed);

        cityTitleText = findViewById(R.id.tv_city_title);
        carTitleText = findViewById(R.id.tv_car_title);
        distanceTitleText = findViewById(R.id.tv_distance_title);
        speedTitleText = findViewById(R.id.tv_speed_title);

        line1 = findViewById(R.id.v_line1);
        line2 = findViewById(R.id.v_line2);
        line3 = findViewById(R.id.v_line3);

        naviText = findViewById(R.id.tv_navi);
        // Tapping the navigate button dismisses the dialog and passes the stored target point to the
        // action listener.
        naviText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The dialog closes first on every tap. The listener is only called when setUser
                // stored a NaviLatLng tag, so a user without coordinates just closes the dialog.
                MirrorTalkieUserDialog.this.dismiss();
                Object tag = view.getTag();
                if (actionListener != null && tag instanceof NaviLatLng) {
                    actionListener.onStartNaviClick((NaviLatLng) tag);
                }
            }
        });
        // Clips the background view to a rounded rectangle whose radius comes from R.dimen.r_3.
        OutlineProvider.clipRoundRect(bgView, R.dimen.r_3);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDialogWidth(), getDialogHeight());
        params.gravity = Gravity.CENTER;
        setContentView(R.layout.mirror_dialog_talkie_user, params);
        // initView must run after setContentView, because every findViewById lookup needs the
        // inflated layout.
        initView();
    }

    @Override
    public void onDismiss(int reason) {
        super.onDismiss(reason);
        // Unregisters what onShow registered, so a dismissed dialog no longer receives theme
        // callbacks.
        ThemeManager.get().removeMapThemeChangeListener(this);
    }

    @Override
    public void onShow() {
        super.onShow();
        // Registering here ties theme updates to the visible period of the dialog.
        ThemeManager.get().addMapThemeChangeListener(this);
    }

    @Override
    public void onThemeChanged(Theme theme) {
        bgView.setBackgroundColor(theme.color(R.color.c_popup_bg));
        int mainTextColor = theme.color(R.color.c_t1);
        int subTextColor = theme.color(R.color.c_t2);
        int lineColor = theme.color(R.color.c_l4);

        nameText.setTextColor(mainTextColor);
        idText.setTextColor(subTextColor);

        genderText.setTextColor(subTextColor);
        ageText.setTextColor(subTextColor);

        cityText.setTextColor(mainTextColor);
        carText.setTextColor(mainTextColor);
        distanceText.setTextColor(mainTextColor);
        speedText.setTextColor(mainTextColor);

        cityTitleText.setTextColor(subTextColor);
        carTitleText.setTextColor(subTextColor);
        distanceTitleText.setTextColor(subTextColor);
        speedTitleText.setTextColor(subTextColor);

        line1.setBackgroundColor(lineColor);
        line2.setBackgroundColor(lineColor);
        line3.setBackgroundColor(lineColor);

        naviText.setBackground(theme.drawable(getContext(), R.drawable.theme_c_popup_btn_selector));
        naviText.setTextColor(theme.color(R.color.c_t1));
    }

    public void setActionListener(OnActionListener actionListener) {
        this.actionListener = actionListener;
    }

    public void setUser(IUser user) {
        iconView.setLevel(user.getLevel());
        MapUtil.glideDisplayCircleIcon(getContext(), user.getAvatar(), iconView, true);

        idText.setText(String.format("(%s)", user.getId()));

        // The alias wins when it is non-empty; otherwise the real name is used, and an empty
        // string is shown when both are empty.
        nameText.setText(TextUtils.isEmpty(user.getAliasName()) ? (TextUtils.isEmpty(user.getName())) ? "" : user.getName() : user.getAliasName());
        genderText.setText(user.getGender());

        // The age stays 0 when no birth year is given, and any non-positive age is shown as "--".
        int age = 0;
        if (!TextUtils.isEmpty(user.getBirthYear())) {
            age = GeneralUtil.getAge(user.getBirthYear());
        }
        ageText.setText(age <= 0 ? "--" : Integer.toString(age));

        cityText.setText(TextUtils.isEmpty(user.getCity()) ? "--" : user.getCity());

        String car = "";
        if (!TextUtils.isEmpty(user.getCar())) {
            // The car code is mapped to a display name through CarUtil, and an empty mapping also
            // falls back to "--".
            car = CarUtil.getCarCnName(getContext(), user.getCar());
        }
        carText.setText(TextUtils.isEmpty(car) ? "--" : car);

        float distance = 0;
        double lat = user.getLatitude();
        double lon = user.getLongitude();
        // A zero latitude or longitude counts as no location. In that case no tag is set and the
        // distance stays 0, which is shown as "--".
        if (lat != 0 && lon != 0) {
            naviText.setTag(new NaviLatLng(lat, lon));
            LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
            if (locationInfo != null) {
                // The distance is only computed when a current location is known; otherwise it
                // stays 0.
                distance = MapUtil.calculateTowPointDistance(lat, lon, locationInfo.latitude, locationInfo.longitude);
            }
        }

        DecimalFormat format = new DecimalFormat("0.0");
        // The distance is divided by 1000 and labelled km, so 1234 becomes "1.2km" with the "0.0"
        // pattern.
        distanceText.setText(distance <= 0 ? "--" : format.format(distance / 1000) + "km");

        double speed = user.getSpeed();
        // Multiplying by 3.6 turns metres per second into km/h, so a speed of 10 shows "36.0km/h".
        speedText.setText(speed <= 0 ? "--" : format.format(speed * 3.6) + "km/h");
    }


    public interface OnActionListener {
        void onStartNaviClick(NaviLatLng latLng);
    }
}
