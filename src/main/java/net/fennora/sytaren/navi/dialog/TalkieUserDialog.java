/*
 * Shows a user's profile card. onCreate inflates the layout and initView binds the views and click
 * handlers; setUser then fills them from an IUser and chooses which footer row and which
 * moderation icon to show. The silence icon carries a string tag set by setUser, and its click
 * handler reads that tag back to choose between onSilenceClick and onCancelSilenceClick, so the
 * two methods share state through the view. The close controls only dismiss, while the chat button
 * dismisses and then notifies the OnActionListener. Theme changes restyle backgrounds directly and
 * recolour every TextView under rootView with a recursive walk.
 */
package net.fennora.sytaren.navi.dialog;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import net.fennora.sytaren.common.dialog.VirtualBaseDialog;
import net.fennora.sytaren.common.dialog.VirtualDialogLayer;
import net.fennora.sytaren.common.utils.CarUtil;
import net.fennora.sytaren.common.view.LevelIconImageView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Permission;
import net.fennora.sytaren.im.utils.IMUtil;
import net.fennora.sytaren.navi.R;
import net.fennora.sytaren.navi.location.LocationProviderProxy;
import net.fennora.sytaren.navi.model.LocationInfo;
import net.fennora.sytaren.navi.utils.MapUtil;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.GeneralUtil;
import net.fennora.sytaren.utils.L;

public class TalkieUserDialog extends VirtualBaseDialog {
    public static final int TYPE_INVITE = 1;
    public static final int TYPE_NAVI = 2;
    /**
     * Stored by setType, which initView calls again with the current value; setType only stores
     * it.
     */
    private int dialogType = TYPE_NAVI;

    private TextView closeText;
    private View lineView;

    private ImageView closeImage;
    // 头像
    private LevelIconImageView iconView;

    // 用户id
    private TextView idText;

    // 用户名
    private TextView nameText;

    // 性别
    private TextView genderText;

    private ImageView silenceImage;

    // 所在地
    private TextView cityText;

    // 年龄
    private TextView birthYearText;

    // 爱车
    private TextView carText;

    // 距离
    private TextView distanceText;

    // 速度
    private TextView speedText;

    private RelativeLayout closeLayout;

    private LinearLayout newParentLayout;

    private TextView chatText;

    private OnActionListener actionListener;

    private ViewGroup rootView;

    public TalkieUserDialog(VirtualDialogLayer virtualDialogLayer) {
        super(virtualDialogLayer);
    }

    public void initView() {
        rootView = (ViewGroup) findViewById(R.id.v_root);
        lineView = findViewById(R.id.v_line);

        closeText = (TextView) findViewById(R.id.tv_close);
        closeImage = (ImageView) findViewById(R.id.iv_close);
        iconView = (LevelIconImageView) findViewById(R.id.iv_icon);
        idText = (TextView) findViewById(R.id.tv_id);
        nameText = (TextView) findViewById(R.id.tv_name);
        genderText = (TextView) findViewById(R.id.tv_gender);
        silenceImage = (ImageView) findViewById(R.id.iv_silence);
        cityText = (TextView) findViewById(R.id.tv_city);
        birthYearText = (TextView) findViewById(R.id.tv_birth_year);
        carText = (TextView) findViewById(R.id.tv_car);
        distanceText = (TextView) findViewById(R.id.tv_distance);
        speedText = (TextView) findViewById(R.id.tv_speed);
        closeLayout = (RelativeLayout) findViewById(R.id.rl_close);
        newParentLayout = (LinearLayout) findViewById(R.id.ll_new_parent);
        chatText = (TextView) findViewById(R.id.tv_chat);

        // The tag set in setUser's silenced branch routes to onCancelSilenceClick, and the one set
        // in its allowed-to-silence branch routes to onSilenceClick. The match ignores case, and a
        // null or unmatched tag makes the click do nothing.
        silenceImage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                String tag = (String) silenceImage.getTag();
                if ("\u7981\u8a00".equalsIgnoreCase(tag)) {
                    if (actionListener != null) {
                        actionListener.onSilenceClick();
                    }
                } else if ("\u53d6\u6d88\u7981\u8a00".equalsIgnoreCase(tag)) {
                    if (actionListener != null) {
                        actionListener.onCancelSilenceClick();
                    }
                }
            }
        });

        // One listener is shared by both close controls, so they behave alike: dismiss only, with
        // no callback.
        OnSingleClickListener singleClickListener = new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        };

        closeImage.setOnClickListener(singleClickListener);
        closeLayout.setOnClickListener(singleClickListener);
        chatText.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // The card is already dismissed by the time the listener runs.
                dismiss();
                if (actionListener != null) {
                    actionListener.onSendPrivateChatClick();
                }
            }
        });

        setType(dialogType);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.setContentView(R.layout.dialog_im_user);
        initView();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        // applyThemeColors runs last, so for any TextView under rootView its colour overrides the
        // text colours set just above.
        super.onThemeChanged(theme);
        rootView.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg));
        lineView.setBackgroundColor(theme.color(R.color.C_Pop_Line));
        chatText.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_center_bg));
        chatText.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
        closeText.setBackground(theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_center_bg));
        closeText.setTextColor(theme.color(R.color.C_Pop_Text_Focus));
        applyThemeColors(theme, rootView);
    }

    public void setOnActionListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    public void setType(int type) {
        this.dialogType = type;
    }

    /**
     * Must run after onCreate, because it writes to views found in initView. Here the type can
     * only be SELF or NORMAL, decided by comparing the id with the current user through
     * IMUtil.isSelf.
     */
    public void setUser(final IUser user, boolean myGroupOnline, Permission permission) {
        String id = user.getId();
        user.getRelationship();
        Type type;
        if (IMUtil.isSelf(getContext(), id)) {
            type = Type.SELF;
        } else {
            type = Type.NORMAL;
        }
        String avatar = user.getAvatar();
        boolean online = user.isOnline();
        int level = user.getLevel();
        String userId = user.getId();
        String name = user.getName();
        String alias = user.getAliasName();
        String gender = user.getGender();
        String city = user.getCity();
        String birthYear = user.getBirthYear();
        String car = user.getCar();
        double latitude = user.getLatitude();
        double longitude = user.getLongitude();
        float speed = (float) user.getSpeed();
        boolean isSilence = user.isSilenced();
        // SELF shares its branch with the other non-NORMAL constants: the close row is shown and
        // the new-parent row is hidden, and NORMAL does the reverse.
        switch (type) {
            case ADD:
            case REQUESTING:
            case PENDING:
            case SELF:
            case DELETE:
                closeLayout.setVisibility(View.VISIBLE);
                newParentLayout.setVisibility(View.GONE);
                break;
            case NORMAL:
                closeLayout.setVisibility(View.GONE);
                newParentLayout.setVisibility(View.VISIBLE);
                break;
        }
        iconView.setLevel(level);
        MapUtil.glideDisplayCircleIcon(getContext(), avatar, iconView, online);
        // The id is wrapped in parentheses, so 12345 shows as (12345).
        idText.setText(String.format("(%s)", userId));
        // The alias wins over the name; when both are empty the field is blank rather than showing
        // a placeholder.
        nameText.setText(TextUtils.isEmpty(alias) ?
                TextUtils.isEmpty(name) ? "" : name
                : alias);
        genderText.setText(gender);

        L.p("TalkieUserDialog", "type:" + type);
        // The icon is hidden for oneself or when no permission object is given. A silenced user
        // always gets the cancel icon and tag, whatever allowSilence returns. Otherwise the
        // silence icon and tag appear only when allowSilence is true, and INVISIBLE keeps the
        // icon's space.
        if (type == Type.SELF) {
            silenceImage.setVisibility(View.INVISIBLE);
        } else if(permission == null) {
            silenceImage.setVisibility(View.INVISIBLE);
        } else if (isSilence) {
            silenceImage.setTag("\u53d6\u6d88\u7981\u8a00");
            silenceImage.setImageResource(R.drawable.icon_cancel_silence);
            silenceImage.setVisibility(View.VISIBLE);
        } else {
            if (permission.allowSilence()) {
                silenceImage.setTag("\u7981\u8a00");
                silenceImage.setImageResource(R.drawable.icon_silence);
                silenceImage.setVisibility(View.VISIBLE);
            } else {
                silenceImage.setVisibility(View.INVISIBLE);
            }
        }

        // A missing city shows as --.
        cityText.setText(TextUtils.isEmpty(city) ? "--" : city);
        int age = 0;
        if (!TextUtils.isEmpty(birthYear)) {
            age = GeneralUtil.getAge(birthYear);
        }
        // age stays 0 when birthYear is empty, and any result of 0 or below from getAge also shows
        // as --.
        birthYearText.setText(age <= 0 ? "--" : Integer.toString(age));
        // A car code is mapped through CarUtil; an empty code or an empty mapped name shows as --.
        String carName = TextUtils.isEmpty(car) ? "" : CarUtil.getCarCnName(getContext(), car);
        carText.setText(TextUtils.isEmpty(carName) ? "--" : carName);

        float distance = 0;
        // A latitude or longitude of exactly 0 counts as no position, and so does a missing
        // current location. Either case leaves distance at 0, so the field shows --.
        if (!(latitude == 0 || longitude == 0)) {
            LocationInfo locationInfo = LocationProviderProxy.get().getCurrentLocation();
            if (locationInfo != null) {
                distance = MapUtil.calculateTowPointDistance(latitude, longitude, locationInfo.latitude, locationInfo.longitude);
            }
        }

        // The divisions treat distance as metres and speed as metres per second: 2360 m shows as
        // 2.4km, and a speed of 10 shows as 36.0km/h. Values of 0 or below show as --.
        DecimalFormat decimalFormat = new DecimalFormat("0.0");
        distanceText.setText(distance <= 0 ? "--" : decimalFormat.format(distance / 1000) + "km");
        speedText.setText(speed <= 0 ? "--" : decimalFormat.format(speed * 3.6) + "km/h");
    }

    /**
     * ViewGroups are descended into rather than coloured. TextViews with the name, city, car,
     * distance or speed ids get the main colour, and every other TextView gets the secondary
     * colour.
     */
    private void applyThemeColors(Theme theme, ViewGroup root) {
        for (int i = 0, len = root.getChildCount(); i < len; i++) {
            View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyThemeColors(theme, (ViewGroup) child);
                continue;
            }
            if (child instanceof TextView) {
                if (child.getId() == R.id.tv_name || child.getId() == R.id.tv_city || child.getId() == R.id.tv_car || child.getId() == R.id.tv_distance || child.getId() == R.id.tv_speed) {
                    ((TextView) child).setTextColor(theme.color(R.color.C_Pop_Text_Main));
                } else {
                    ((TextView) child).setTextColor(theme.color(R.color.C_Pop_Text_Scend));
                }
            }
        }
    }

    // 好友的类型
    enum Type {
        /**
         * setUser only assigns SELF or NORMAL; the other constants appear only as case labels that
         * share SELF's branch.
         */
        ADD,
        DELETE,
        PENDING,
        REQUESTING,
        // 用户本身
        SELF,
        NORMAL
    }

    /**
     * Abstract with empty defaults so callers override only what they need; this class invokes
     * only onSendPrivateChatClick, onSilenceClick and onCancelSilenceClick.
     */
    public abstract static class OnActionListener {
        public void onNaviThere() {
        }

        public void onAddClick() {
        }

        public void onDeleteClick() {
        }

        public void onSendPrivateChatClick() {
        }

        public void onRejectClick() {
        }

        public void onAgreeClick() {
        }

        public void onPushGroupClick() {
        }

        public void onSilenceClick() {
        }

        public void onCancelSilenceClick() {
        }
    }
}
