/*
 * Shows a page with a title bar and a web view that loads the purchase page URL supplied by
 * HttpConstants. Views are bound in onViewCreated. The title and the page load are set up in
 * onActivityCreated. The title's back button forwards to the host activity, and the web view is
 * destroyed when the fragment's view is torn down.
 */
package net.fennora.sytaren.system.fragment.personal;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.httpapi.HttpConstants;
import net.fennora.sytaren.common.view.TitleView;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.view.TopProgressBarWebView;

public final class WrcBuyFragment extends BaseFragment {
    private BaseActivity mActivity;

    private TitleView mTitleView;
    private TopProgressBarWebView mWebView;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity; the reference is used by the title's back action.
        this.mActivity = (BaseActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_hardware_buy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTitleView = view.findViewById(R.id.tv_title_view);
        mWebView = view.findViewById(R.id.pw_web_view);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title hides its help action and takes its text from the wrc_buy string resource.
        TitleView.TitleArguments titleArguments = new TitleView.TitleArguments();
        titleArguments.setHelpShow(false);
        titleArguments.setTitleTextRes(R.string.wrc_buy);
        mTitleView.initArguments(titleArguments, mTitleActionListener);

        // Runs after onViewCreated, so mWebView is already bound when the page starts loading.
        mWebView.loadUrl(HttpConstants.getWrcBuyPageUrl());
    }

    private TitleView.TitleActionListener mTitleActionListener = new TitleView.TitleActionListener() {
        @Override
        public void onClickBack() {
            super.onClickBack();
            // The back arrow defers to the activity's own back handling instead of navigating
            // here.
            mActivity.onBackPressed();
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mWebView != null) {
            // Releases the web view together with the view hierarchy that holds it.
            mWebView.destroy();
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns false, so the back press is left to the host.
        return false;
    }

    @Override
    public String getSelfTag() {
        return "WrcBuyFragment";
    }
}
