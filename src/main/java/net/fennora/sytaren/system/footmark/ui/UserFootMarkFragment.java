/*
 * Hosts a screen built from a UserFootMarkTitle, a UserFootMark view, a UserMileageRanking web
 * view and a network panel, and switches which of the last three is visible. The title's request
 * runs from onActivityCreated and again from the panel's refresh. Its result comes back through
 * the title listener, which shows either the footmark view or the ranking. Any no-network or
 * failed-request callback hides both content views and shows the panel instead. Views are found in
 * onActivityCreated, and the lifecycle callbacks after it forward to them.
 */
package net.fennora.sytaren.system.footmark.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.fennora.sytaren.bridge.ActivityBridge;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.footmark.view.FootMarkCheckNetWorkView;
import net.fennora.sytaren.system.footmark.view.UserFootMark;
import net.fennora.sytaren.system.footmark.view.UserFootMarkTitle;
import net.fennora.sytaren.system.footmark.view.UserMileageRanking;
import net.fennora.sytaren.system.fragment.personal.LoginFragment;
import net.fennora.sytaren.utils.L;

public class UserFootMarkFragment extends BaseFragment {

    public static final String TAG = "UserFootMarkFragment";
    /**
     * Passed to mTitle.showTitle in initView.
     */
    private static final int sTitleCount = 1;
    private View mRootView;
    private BaseActivity mActivity;
    /**
     * Assigned only in the ranking WebView's login branch.
     */
    private BaseActivity mFragmentActivity;
    private UserFootMarkTitle mTitle;
    private UserFootMark mFootMark;
    private UserMileageRanking mMileageRanking;
    private FootMarkCheckNetWorkView mCheckNetWork;
    /**
     * Set to true on every attach, so initView always passes true to setCheckItem.
     */
    private boolean isFootmarkCheck;
    private UserMileageRanking.OnMileageRankingActionListener mMileageRankingActionListener
            = new UserMileageRanking.OnMileageRankingActionListener() {

        @Override
        public void onNotOpenNewWork() {
            onNoHasNetWork();
        }

        @Override
        public void onStartLoadUrl() {
            mCheckNetWork.hide();
        }
    };

    private FootMarkCheckNetWorkView.OnRefreshActionListener mCheckNetWorkActionListener
            = new FootMarkCheckNetWorkView.OnRefreshActionListener() {

        @Override
        public void onClickRefresh() {
            // Refresh reruns the title request, whose callbacks then pick a content view or bring
            // back the panel.
            mTitle.startRequest();
        }
    };

    private UserFootMarkTitle.OnTitleActionListener mTitleActionListener = new UserFootMarkTitle.OnTitleActionListener() {
        @Override
        public void onBackClick() {
            // The title's back button goes to the activity's back handling; this fragment's own
            // onBackPressed always returns false.
            mActivity.onBackPressed();
        }

        @Override
        public void onNotOpenNetWork() {
            onNoHasNetWork();
        }

        @Override
        public void onDisplayMyFootMarkInfo() {
            mCheckNetWork.hide();
            mMileageRanking.setVisibility(View.GONE);
            mFootMark.setVisibility(View.VISIBLE);
            mFootMark.display();

        }

        @Override
        public void onDisplayMileageRanking() {
            mCheckNetWork.hide();
            mFootMark.setVisibility(View.GONE);
            mMileageRanking.setVisibility(View.VISIBLE);
            mMileageRanking.display();
        }
    };

    private UserFootMark.OnActionListener mFootMarkActionListener = new UserFootMark.OnActionListener() {
        @Override
        public void onNotOpenNewWork() {
            onNoHasNetWork();
        }

        @Override
        public void onRequestFailure() {
            onNoHasNetWork();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host to be a BaseActivity; any other activity throws
        // ClassCastException here.
        mActivity = (BaseActivity) activity;
        isFootmarkCheck = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_user_foot_mark, container, false);
        return mRootView;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The order matters: views must be found before listeners are attached and before
        // mFootMark.onCreate, and listeners must be attached before startRequest so its callbacks
        // reach this fragment.
        initView();
        initListener();
        mFootMark.onCreate(savedInstanceState);
        mTitle.startRequest();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Forwards state saving to the footmark view, which received the saved bundle in
        // onActivityCreated.
        mFootMark.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
        mFootMark.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mFootMark.onPause();
    }

    @Override
    public void onDestroyView() {
        L.p(TAG, "onDestroyView");
        // Child views are torn down before super.onDestroyView.
        mFootMark.onDestroyView();
        mTitle.onDestroyView();
        mMileageRanking.onDestroyView();
        super.onDestroyView();
    }

    private void initView() {
        mTitle = (UserFootMarkTitle) (mRootView.findViewById(R.id.fm_title));
        mCheckNetWork = (FootMarkCheckNetWorkView) (mRootView.findViewById(R.id.check_net_work));
        mFootMark = (UserFootMark) (mRootView.findViewById(R.id.foot_mark));
        mMileageRanking = (UserMileageRanking) (mRootView.findViewById(R.id.mileage_ranking));
        mTitle.setCheckItem(isFootmarkCheck);
        mTitle.showTitle(sTitleCount);
    }

    private void initListener() {
        mTitle.setOnTitleActionListener(mTitleActionListener);
        mFootMark.setActionListener(mFootMarkActionListener);
        mMileageRanking.setOnActionListener(mMileageRankingActionListener);
        mCheckNetWork.setOnRefreshListener(mCheckNetWorkActionListener);
        // Replaces the ranking WebView's client, so URL handling for that page goes through this
        // fragment.
        mMileageRanking.getWebView().setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs starting with "mideto" that contain "login" open the login screen instead
                // of loading, and the ranking page is then redisplayed; returning false lets the
                // WebView proceed with its own handling.
                if (url.startsWith("mideto") && url.contains("login")) {
                    mFragmentActivity = (BaseActivity) getActivity();
                    Bundle b = new Bundle();
                    b.putString("WhichFragmentFrom", "UserFootMarkFragment");
                    ActivityBridge.getImpl().replaceFragment(new LoginFragment(), b);
                    mMileageRanking.display();
                } else {
                    // Any other URL is loaded in the same WebView, and returning true reports that
                    // the URL was handled here.
                    view.loadUrl(url);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * The shared handler for every no-network and request-failure callback; the panel stays until
     * a refresh or a later display callback hides it.
     */
    private void onNoHasNetWork() {
        mFootMark.setVisibility(View.GONE);
        mMileageRanking.setVisibility(View.GONE);
        mCheckNetWork.notOpenNetWork();
    }

    @Override
    public String getSelfTag() {
        return TAG;
    }

    @Override
    public boolean onBackPressed() {
        // Always returns false, so this fragment never takes over the back press itself.
        return false;
    }

}
