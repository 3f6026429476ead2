/*
 * Hosts a web page that shows the mileage ranking, passing the current user's local statistics to
 * it as URL query parameters. display checks the network, tells the listener that loading is
 * starting, and loads a URL. getUrl builds that URL from the UserInfo snapshot that getUserInfo
 * assembles from preferences, account data and FootMarkUiHelper totals. onDestroyView tears the
 * web view down and sets it to null. After that, display still calls onStartLoadUrl but loads
 * nothing.
 */
package net.fennora.sytaren.system.footmark.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;

import net.fennora.sytaren.amap3d.database.FootMarkUiHelper;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.view.TopProgressBarWebView;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.SpUtil;

/**
 * 里程排行
 */
public class UserMileageRanking extends FrameLayout{

    private static final String TAG = UserMileageRanking.class.getSimpleName();
    private TopProgressBarWebView mWebView;
    private ImageView imgWeb;
    private Context mContext;
    private OnMileageRankingActionListener mActionListener;
    private boolean isLoadFinish = false;//是否加载结束
    /**
     * Optional listener; display checks for null before each call.
     */
    public void setOnActionListener(OnMileageRankingActionListener actionListener) {
        mActionListener = actionListener;
    }

    public UserMileageRanking(Context context) {
        super(context);
        init(context);
    }

    public UserMileageRanking(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public UserMileageRanking(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }


    private void init(Context context) {
        mContext = context;
        inflate(context, R.layout.foot_mark_mileage_ranking, this);
        mWebView = (TopProgressBarWebView) findViewById(R.id.wb_mileage_ranking);
        imgWeb = (ImageView) findViewById(R.id.img_web);
        mWebView.setVerticalScrollBarEnabled(false);
        // Hands the web view the decision rule defined in mWebBackAction below.
        mWebView.setOnBackActionListener(mWebBackAction);
    }

    /**
     * INVISIBLE keeps the image's layout space when it is hidden.
     */
    public void setImgWebVisiable(boolean isVisiable){
        if(isVisiable){
            imgWeb.setVisibility(View.VISIBLE);
        }else{
            imgWeb.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns null once onDestroyView has run.
     */
    public TopProgressBarWebView getWebView() {
        return mWebView != null ? mWebView : null;
    }

    /**
     * Returns true only when a user id is stored and the hosting context is a BaseActivity.
     * Otherwise it returns false.
     */
    private TopProgressBarWebView.OnBackActionListener mWebBackAction = () -> !TextUtils.isEmpty(Accounts.getUserId(getContext())) && getContext() instanceof BaseActivity;

    public void display() {

        if (NetUtils.isOpenNetWork(mContext)) {//有网络
            //加载url
            if(null != mActionListener){
                // The listener hears about the load before the URL is built and loaded.
                mActionListener.onStartLoadUrl();
            }
            // Guards against a call after onDestroyView has set the web view to null.
            if (null != mWebView) {
                mWebView.loadUrl(getUrl(getUserInfo()));
            }
        } else {//无网络
            if (null != mActionListener) {
                mActionListener.onNotOpenNewWork();
            }
        }

    }

    /**
     * Avatar and user name are URL-encoded as UTF-8. An empty avatar is sent as an empty value,
     * and the other fields are appended as they are. The path segment is chosen by a Config flag.
     * The trailing t timestamp makes every call produce a distinct URL. If encoding throws, the
     * error is logged and whatever has been appended so far is returned.
     */
    private String getUrl(UserInfo info) {
        StringBuffer urlSb = new StringBuffer();
        try {
            urlSb.append(Config.get().getEnvironment().getUrlPage())
                    .append(Config.isFord() ? "/help/ford/mileage?" : "/rank/v4/mileage?")
                    .append("avatar=")
                    .append(TextUtils.isEmpty(info.getAvatar()) ? "" :URLEncoder.encode(info.getAvatar(), "utf-8"))
                    .append("&user=")
                    .append(URLEncoder.encode(info.getUser(), "utf-8"))
                    .append("&mileage=")
                    .append(info.getMileage())
                    .append("&amount=")
                    .append(info.getAmount())
                    .append("&city=")
                    .append(info.getCity())
                    .append("&level=")
                    .append(info.getLevel())
                    .append("&guest=")
                    .append(info.getGuest())
                    .append("&t=")
                    .append(System.currentTimeMillis());
            L.p(TAG, urlSb.toString());
        } catch (UnsupportedEncodingException e) {
            L.e(TAG, e);
        }
        return urlSb.toString();
    }


    /**
     * Takes a snapshot of the stats each time display runs. For example, a total of 12340 becomes
     * "12.3" for mileage. Guest is "1" when no token is stored, otherwise "0". Level defaults to
     * "1".
     */
    private UserInfo getUserInfo() {
        String avatar = SpUtil.getString(mContext, "avatar", "");
        String nickName = SpUtil.getString(mContext, "nick_name", "");
        //当前用户的统计数据
        float distance = FootMarkUiHelper.totalNavigationDistance;//里程
        distance /= 1000;
        int navigationNumber = FootMarkUiHelper.totalNavigationCount;//车次
        int cityNumber = SpUtil.getInt(mContext,"navigation_city_number",1);//城市
        String level = SpUtil.getString(mContext, "level", "1");//用户等级
        String guest = "";
        String token = Accounts.getToken(MainApplication.getInstance());
        if(TextUtils.isEmpty(token)){
            guest = "1";
        }else{
            guest = "0";
        }
        // Nickname falls back to the user id, then to "". This keeps the value passed to
        // URLEncoder.encode in getUrl non-null.
        if(TextUtils.isEmpty(nickName)) {
            nickName = Accounts.getUserId(mContext);
        }
        if (TextUtils.isEmpty(nickName)) {
            nickName = "";
        }
        // The stored city count defaults to 1, but it is sent as 0 whenever distance or trip count
        // is zero. For example, 0 distance with 5 trips gives city "0".
        if(distance == 0 || navigationNumber == 0) cityNumber = 0;
        return new UserInfo(avatar,nickName,new DecimalFormat("0.0").format(distance),Integer.toString(navigationNumber),Integer.toString(cityNumber),level,guest);
    }

    /**
     * Stops loading and removes the web view from its parent before destroy(), as the Android
     * WebView documentation asks. It then sets the field to null so that later calls skip the web
     * view.
     */
    public void onDestroyView() {
        if (mWebView != null) {
            mWebView.stopLoading();
            if (mWebView.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) mWebView.getParent();
                parent.removeView(mWebView);
            }
            mWebView.clearHistory();
            mWebView.clearView();
            mWebView.removeAllViews();
            mWebView.destroy();
            mWebView = null;
        }
    }

    /**
     * 用户统计数据
     */
    private class UserInfo {
        /**
         * All fields are already formatted strings, so getUrl can append them directly.
         */
        String avatar;//头像
        String user;//用户昵称
        String mileage;//里程
        String amount;//车次
        String city;//城市
        String level;//用户等级
        String guest;//是否游客  是是1 否时0

        private UserInfo(String avatar,String user,String mileage,String amount,String city,String level,String guest){
            this.avatar = avatar;
            this.user = user;
            this.mileage = mileage;
            this.amount = amount;
            this.city = city;
            this.level = level;
            this.guest = guest;
        }

        public String getAvatar() {
            return avatar;
        }

        public String getUser() {
            return user;
        }

        public String getMileage() {
            return mileage;
        }

        public String getAmount() {
            return amount;
        }

        public String getCity() {
            return city;
        }

        public String getLevel() {
            return level;
        }

        public String getGuest() {
            return guest;
        }
    }

    /**
     * onNotOpenNewWork is called when display finds no network. onStartLoadUrl is called just
     * before the page load starts.
     */
    public interface OnMileageRankingActionListener{
        void onNotOpenNewWork();
        void onStartLoadUrl();
    }
}
