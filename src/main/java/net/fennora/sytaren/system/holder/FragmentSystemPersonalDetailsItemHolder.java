/*
 * A single row of the personal-details list, built as a RelativeLayout that inflates its own
 * layout and picks its list of row labels from the Config build flags. setPosition or
 * setItemContent turns a position into a label from mItemNames. It then shows either the avatar
 * image or the value text. For non-custom rows it reads the stored value that matches the label
 * from SpUtil, falling back to the "not bound" or "not set" text. setChangePosition later updates
 * only the value text from a single String payload, keyed by fixed positions. setEnabled greys out
 * the texts and lays a cover over the avatar while disabled.
 */
package net.fennora.sytaren.system.holder;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.httpapi.SystemProp;
import net.fennora.sytaren.common.utils.CarUtil;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.source_bean.StringBean;
import net.fennora.sytaren.system.view.sub_inter.IFragmentSystemPersonalDetailsItemHolderView;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.GlideRoundImageViewTarget;
import net.fennora.sytaren.utils.GlideRoundTransform;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

/**
 * 应用个人资料界面中的item样式
 *
 */
public class FragmentSystemPersonalDetailsItemHolder extends RelativeLayout implements IFragmentSystemPersonalDetailsItemHolderView {

    private static final String TAG = "FragmentSystemPersonalDetailsItemHolder";

    /**
     * Values 0–7 follow the order of the eight-entry label list built in the default branch of
     * init; 8 and 9 lie beyond every label list.
     */
    public static final int SETTING_AVATAR = 0;
    public static final int SETTING_NICK_NAME = 1;
    public static final int SETTING_PHONE_NUM = 2;
    public static final int SETTING_QQ = 3;
    public static final int SETTING_WE_CHAT = 4;
    public static final int SETTING_CAR_MODEL = 5;
    public static final int SETTING_GENDER = 6;
    public static final int SETTING_AGE = 7;
    // 特殊item
    public static final int SETTING_DESTROY_ACCOUNT = 8;
    public static final int SETTING_LOGIN_OUT = 9;

    protected RelativeLayout rlRoot;
    protected TextView mTvItemName;
    protected ImageView mIvRightArrow;
    protected ImageView mIvAvatar;
    protected ImageView imageCover;
    protected Context mContext;
    /**
     * When true, setItemContent only sets the label and which view is visible, and leaves the
     * value text as it was.
     */
    protected boolean isCustom;
    protected TextView mTvDiscrip;


    /**
     * Index into mItemNames; it must be below that array's length (5, 6 or 8 by variant) or the
     * label lookup throws.
     */
    protected int position;
    /**
     * Labels for the current build variant; setItemContent matches rows against these strings
     * rather than against positions.
     */
    protected String[] mItemNames;
    /**
     * Not filled anywhere in this class.
     */
    protected String[] mCustomItemNames;


    protected StringBean mStringBean;

    public FragmentSystemPersonalDetailsItemHolder(Context context) {
        super(context);
        init(context);
    }

    public FragmentSystemPersonalDetailsItemHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FragmentSystemPersonalDetailsItemHolder(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs from every constructor, so the labels and view references exist before any
     * setItemContent call.
     */
    private void init(Context context) {

        mContext = context;
        mStringBean = StringBean.getInstance(context);

        // The Ford list leaves out QQ and WeChat (6 entries), and the Moto/EasyRide list also
        // leaves out the car model (5 entries); the avatar stays at index 0 in all three.
        if (Config.isFord()) {
            mItemNames = new String[]{
                    mStringBean.system_personal_details_avatar,
                    mStringBean.system_personal_details_nick,
                    mStringBean.system_personal_details_phone,
                    mStringBean.system_personal_details_car_model,
                    mStringBean.system_personal_details_sex,
                    mStringBean.system_personal_details_age
            };
        } else if (Config.isMotoOrEasyRide()) {
            mItemNames = new String[]{
                    mStringBean.system_personal_details_avatar,
                    mStringBean.system_personal_details_nick,
                    mStringBean.system_personal_details_phone,
                    mStringBean.system_personal_details_sex,
                    mStringBean.system_personal_details_age
            };
        } else {
            mItemNames = new String[]{
                    mStringBean.system_personal_details_avatar,
                    mStringBean.system_personal_details_nick,
                    mStringBean.system_personal_details_phone,
                    mStringBean.system_personal_details_qq,
                    mStringBean.system_personal_details_wechat,
                    mStringBean.system_personal_details_car_model,
                    mStringBean.system_personal_details_sex,
                    mStringBean.system_personal_details_age
            };
        }

        // Passing this as the root attaches the inflated layout to the holder itself, so the
        // lookups in assignViews search this view's own children.
        View view = LayoutInflater.from(context)
                .inflate(R.layout.fragment_system_personal_details_item, this);
        assignViews(view);
    }

    public int getPosition() {
        return position;
    }

    /**
     * Always binds as non-custom. The cast requires the holder to be created with a BaseActivity
     * context, or a ClassCastException is thrown.
     */
    public void setPosition(int position) {
        setItemContent(position, false);
        // 连接互联 状态下的 显示
        setEnabled(!((BaseActivity) mContext).notVirtualMapModeConnected());
    }

    public boolean isCustom() {
        return isCustom;
    }

    public void setIsCustom(boolean custom) {
        isCustom = custom;
    }

    @Override
    public void setItemContent(int position, boolean isCustom) {
        this.position = position;
        this.isCustom = isCustom;

        // Reset on every bind because the phone branch can hide the arrow; a reused row would
        // otherwise keep it hidden.
        mIvRightArrow.setVisibility(VISIBLE);

        L.d(TAG, "setItemContent  position == " + position);

        mTvItemName.setText(mItemNames[position]);

        // Index 0 is the avatar in every variant list, so only that row shows the image instead of
        // text.
        if (position == 0) {
            showAvatar();
        } else {
            showTvContent();
        }
        if (!isCustom) {
            // 设置 item的值
            String tvDiscripStr = "";
            // Each branch compares label text, so the same code serves the 5-, 6- and 8-entry
            // lists no matter where a label sits.
            if (mItemNames[position].equalsIgnoreCase(mStringBean.system_personal_details_avatar)) {
                String avatar = SpUtil.getString(mContext, "avatar", "");


                // An empty stored URL shows the default circle icon. Otherwise Glide loads the URL
                // with that icon as placeholder and a round transform sized by the x150 dimension.
                if (TextUtils.isEmpty(avatar)) {
                    mIvAvatar.setImageResource(R.drawable.general_icon_im_user_circle);
                } else {
                    RequestOptions options =
                            new RequestOptions().placeholder(R.drawable.general_icon_im_user_circle)
                                    .transform(new GlideRoundTransform(mContext, (int) mContext.getResources().getDimension(R.dimen.x150)))
                                    .dontAnimate();
                    // The application context ties the request to the app's lifecycle rather than
                    // to the activity's.
                    Glide.with(mContext.getApplicationContext()).load(avatar).apply(options).into(mIvAvatar);
                }
            } else if (mItemNames[position].equalsIgnoreCase(mStringBean.system_personal_details_nick)) {
                String nickName = SpUtil.getString(mContext, "nick_name", "");
                tvDiscripStr = nickName;
            } else if (mItemNames[position].equalsIgnoreCase(mStringBean.system_personal_details_phone)) {
                // Both a missing key and an empty stored value show the not-bound text. Only a
                // real number hides the arrow, so a bound phone row shows no arrow.
                String phoneNum = SpUtil.getString(mContext, "PHONE", mStringBean.system_personal_details_not_bind_text);
                tvDiscripStr = TextUtils.isEmpty(phoneNum) ? mStringBean.system_personal_details_not_bind_text : phoneNum;
                if (!tvDiscripStr.equals(mStringBean.system_personal_details_not_bind_text)) {
                    mIvRightArrow.setVisibility(INVISIBLE);
                }
            } else if (mItemNames[position].equalsIgnoreCase(mStringBean.system_personal_details_qq)) {
                String qqNumber = SpUtil.getString(mContext, "QQ", mStringBean.system_personal_details_not_bind_text);
                tvDiscripStr = qqNumber;
                if (TextUtils.isEmpty(qqNumber))
                    tvDiscripStr = mStringBean.system_personal_details_not_bind_text;
            } else if (mItemNames[position].equalsIgnoreCase(mStringBean.system_personal_details_wechat)) {
                String wechatNumber = SpUtil.getString(mContext, "WECHAT", mStringBean.system_personal_details_not_bind_text);
                tvDiscripStr = wechatNumber;
                if (TextUtils.isEmpty(wechatNumber))
                    tvDiscripStr = mStringBean.system_personal_details_not_bind_text;
            } else if (mItemNames[position].equalsIgnoreCase(mStringBean.system_personal_details_car_model)) {
                // The stored value is passed through CarUtil.getCarCnName to get the displayed
                // name. An absent key, an empty value or the not-set text itself all display
                // not-set.
                String carName = SpUtil.getString(mContext, "my_car", mStringBean.system_personal_details_not_set_text);
                if (carName.equals(mStringBean.system_personal_details_not_set_text) || TextUtils.isEmpty(carName)) {
                    tvDiscripStr = mStringBean.system_personal_details_not_set_text;
                } else {
                    tvDiscripStr = CarUtil.getCarCnName(mContext, carName);
                }
            } else if (mItemNames[position].equalsIgnoreCase(mStringBean.system_personal_details_sex)) {
                String gender = SpUtil.getString(mContext, "gender", mStringBean.system_personal_details_not_set_text);
                tvDiscripStr = gender;
                if (gender.equals(mStringBean.system_personal_details_not_set_text) || TextUtils.isEmpty(gender)) {
                    tvDiscripStr = mStringBean.system_personal_details_not_set_text;
                }
            } else if (mItemNames[position].equalsIgnoreCase(mStringBean.system_personal_details_age)) {
                // The birth date is stored as text. An empty value or the sentinel "0000-00-00"
                // shows not-set; anything else goes through SystemProp.formatAge.
                String age = SpUtil.getString(mContext, "birth_year", "");
                if (TextUtils.isEmpty(age) || TextUtils.equals(age, "0000-00-00")) {
                    tvDiscripStr = mStringBean.system_personal_details_not_set_text;
                } else {
                    tvDiscripStr = SystemProp.formatAge(age);
                }
            }
            // In the avatar row this writes an empty string to a text view that showAvatar has
            // already hidden.
            mTvDiscrip.setText(tvDiscripStr);
        }
    }

    private void assignViews(View view) {
        rlRoot = (RelativeLayout) view.findViewById(R.id.rl_root);
        mTvItemName = (TextView) view.findViewById(R.id.tv_item_name);
        mIvRightArrow = (ImageView) view.findViewById(R.id.iv_right_arrow);
        mIvAvatar = (ImageView) view.findViewById(R.id.iv_avatar);
        imageCover = (ImageView) view.findViewById(R.id.image_cover);
        mTvDiscrip = (TextView) view.findViewById(R.id.tv_discrip);
    }

    /**
     * Only the row background and label colour follow the theme; the value text keeps its layout
     * colour.
     */
    public void setTheme(Theme theme) {
        rlRoot.setBackgroundColor(theme.color(R.color.C_Main_BG));
        mTvItemName.setTextColor(theme.color(R.color.C_Text_Main));
    }

    @Override
    public void showAvatar() {
        mIvAvatar.setVisibility(VISIBLE);
        mTvDiscrip.setVisibility(GONE);
    }

    @Override
    public void showTvContent() {
        mTvDiscrip.setVisibility(VISIBLE);
        mIvAvatar.setVisibility(GONE);
    }

    @Override
    public String getTvItemName() {
        return mTvItemName.getText().toString();
    }

    /**
     * The null checks let this run before assignViews has filled the fields.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (mTvItemName != null) {
            mTvItemName.setEnabled(enabled);
        }
        if (mTvDiscrip != null) {
            mTvDiscrip.setEnabled(enabled);
        }
        if (mIvAvatar != null && imageCover != null) {
            if (enabled) {
                imageCover.setVisibility(View.GONE);
            } else {
                // When disabled, the cover copies the avatar's visibility, so it appears over the
                // image only in the avatar row and stays gone on text rows.
                imageCover.setVisibility(mIvAvatar.getVisibility());
            }
        }
        if (mIvRightArrow != null) {
            // The same arrow image is set whether enabled or disabled.
            mIvRightArrow.setImageResource(R.drawable.uc_ic_page);
        }
    }

    /**
     * 仅仅更新所需要的item,这样就不需要重新设置数据,也不需要重新onBindViewHolder
     *
     * @param position 需要更新的item的 下标
     * @param params   需要更新的内容
     */
    public void setChangePosition(int position, List<Object> params) {
        // Only the first payload is read, so an empty list throws here; a payload that is not a
        // String changes nothing.
        Object payload = params.get(0);
        if (payload instanceof String) {
            // 更新数据
            String tvDiscripStr = (String) payload;
            // Cases use fixed indices that match the SETTING_ constants: 0 avatar, 5 car model, 6
            // gender, 7 age. Every other index takes the default.
            switch (position) {
                case 0:
                    // The avatar loads as a bitmap into a rounded target; unlog_default serves as
                    // both the target's fallback and the error image.
                    RequestOptions options =
                            new RequestOptions().error(R.drawable.unlog_default);
                    GlideRoundImageViewTarget target = new GlideRoundImageViewTarget(mIvAvatar,
                            (int) mContext.getResources().getDimension(R.dimen.x150), R.drawable.unlog_default);
                    Glide.with(mContext.getApplicationContext()).asBitmap().load(tvDiscripStr).apply(options).into(target);
                    break;
                // The payload is a birth date, not an age. For example, an empty payload or
                // "0000-00-00" becomes not-set, and any other date is formatted by
                // SystemProp.formatAge.
                case 7:
                    //年龄要传生日
                    if (!TextUtils.isEmpty(tvDiscripStr)
                            && !TextUtils.equals(tvDiscripStr, "0000-00-00")) {
                        tvDiscripStr = SystemProp.formatAge(tvDiscripStr);
                    } else {
                        tvDiscripStr = mStringBean.system_personal_details_not_set_text;
                    }
                    break;
                // Same rule as the stored car model in setItemContent: empty or not-set text stays
                // not-set, and anything else is mapped through CarUtil.
                case 5:
                    if (tvDiscripStr.equals(mStringBean.system_personal_details_not_set_text) ||
                            TextUtils.isEmpty(tvDiscripStr)) {
                        tvDiscripStr = mStringBean.system_personal_details_not_set_text;
                    } else {
                        tvDiscripStr = CarUtil.getCarCnName(mContext, tvDiscripStr);
                    }
                    break;
                case 6:
                    if (tvDiscripStr.equals(mStringBean.system_personal_details_not_set_text) ||
                            TextUtils.isEmpty(tvDiscripStr)) {
                        tvDiscripStr = mStringBean.system_personal_details_not_set_text;
                    }
                    break;
                // An empty value for any other row, such as phone, QQ or WeChat, falls back to the
                // not-bound text.
                default:
                    if (TextUtils.isEmpty(tvDiscripStr))
                        tvDiscripStr = mStringBean.system_personal_details_not_bind_text;
                    break;
            }
            mTvDiscrip.setText(tvDiscripStr);
        }
    }
}
