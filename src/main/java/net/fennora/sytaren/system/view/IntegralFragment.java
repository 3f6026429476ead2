/*
 * Shows a points-shop web page in a custom web view, under a title bar whose left button steps
 * back through web history or leaves the screen. doAction sets the title and asks a presenter,
 * created once per fragment, to show content. The fragment's showContent builds a query URL from
 * stored profile values and posts it with a header string as the body. Load errors and the refresh
 * button switch between the web view and a network check view, and newInstance hands out one
 * shared instance that onDestroyView drops.
 */
package net.fennora.sytaren.system.view;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import net.fennora.sytaren.common.httpapi.api.Integral;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.footmark.view.FootMarkCheckNetWorkView;
import net.fennora.sytaren.system.fragment.BaseSystemFragment;
import net.fennora.sytaren.system.present.impl.IntegralFragmentPresent;
import net.fennora.sytaren.system.view.sub_inter.IIntegralFragmentTopView;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.SpUtil;

public final class IntegralFragment extends BaseSystemFragment implements IIntegralFragmentTopView, CustomWebView.LoadErroListener
{
	/**
	 * Shared instance returned by newInstance; cleared in onDestroyView so the next call creates a
	 * new fragment.
	 */
	protected static IntegralFragment INSTANCE = null;
	protected RelativeLayout mRlLeft;
	protected TextView mTvTitle;
	protected CustomWebView mWebView;
	protected IntegralFragmentPresent mPresent;
	protected FootMarkCheckNetWorkView checkNetWorkIntegral;
	
	public static final String TAG = IntegralFragment.class.getSimpleName();
	
	public static IntegralFragment newInstance() {
	    return newInstance(null);
    }

    /**
     * A null bundle keeps the arguments the existing instance already has; a non-null one is set
     * on it on every call.
     */
    public static IntegralFragment newInstance(Bundle data) {
        if (null == INSTANCE) {
            INSTANCE = new IntegralFragment();
        }

        if (null != data) {
            INSTANCE.setArguments(data);
        }

        return INSTANCE;
    }
    
    @Override
	public void onDestroyView() {
		super.onDestroyView();
		if (null != INSTANCE) {
		    INSTANCE = null;
		}
	}
	
	@Override
	public String getSelfTag() {
		return IntegralFragment.class.getSimpleName();
	}

	@Override
	protected void getBundleExtras(Bundle bundle) {
		
	}

	@Override
	protected int getContentViewLayoutID() {
		return R.layout.fragment_integral;
	}

	@Override
	protected void initPresenter() {
		// Created at most once per fragment object, with this fragment as its view.
		if (mPresent == null) {
        	synchronized (IntegralFragment.class) {
        		if (mPresent == null) {
        			mPresent = new IntegralFragmentPresent(this);
				}
        	}
        }		
	}

	@Override
	protected void assignViews(View view) {
		mRlLeft = view.findViewById(R.id.rl_left);
		mTvTitle = view.findViewById(R.id.tv_title);
		mWebView = view.findViewById(R.id.web_view);
		checkNetWorkIntegral = view.findViewById(R.id.check_net_work_integral);
	}
    /**
     * True shows the page and hides the network check view; false does the reverse and puts the
     * check view into its no-network state.
     */
    public void refreshView(boolean isNetOK) {
        if (isNetOK) {
            mWebView.setVisibility(View.VISIBLE);
            checkNetWorkIntegral.setVisibility(View.GONE);
        } else {
            mWebView.setVisibility(View.GONE);
            checkNetWorkIntegral.setVisibility(View.VISIBLE);
            checkNetWorkIntegral.notOpenNetWork();
        }
    }
	@Override
	protected void registListener() {
		mRlLeft.setOnClickListener(mSingleClickListener);
		mWebView.setErroListener(this);
		checkNetWorkIntegral.setOnRefreshListener(mCheckNetWorkActionListener);
	}

	@Override
	protected void doAction() {
		setTopTitle();
		mPresent.showContent();
	}
	/**
	 * Returns true when it consumed the key by stepping back in page history, false so the caller
	 * handles it.
	 */
	@Override
	public boolean onBackPressed() {
		if (mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return false;
	}
	@Override
	public void setTopTitle() {
		mTvTitle.setText(R.string.integral_shop);
	}
	@Override
	public void showContent() {
		String user_avatar = SpUtil.getString(getActivity(), "avatar", "");
		String integral = SpUtil.getString(getActivity(), "integral", "0");
		String nickName = SpUtil.getString(getActivity(), "nick_name", "");
		String gender = SpUtil.getString(getActivity(), "gender", ""); 
		// The guest flag is 1 exactly when the stored token equals the empty string.
		String isGuest = "".equals(Accounts.getToken(getActivity()))?"1":"0";
		try {
			// Only nick and gender are URL-encoded; avatar and credit are appended as stored, so
			// for nick "a b" the parameter becomes nick=a+b. The trailing t millisecond stamp
			// makes every request URL distinct.
			String url = Config.get().getEnvironment().getUrlPage() + "/creditsExchange3?user_avatar=" + user_avatar+"&nick="
					+ URLEncoder.encode(nickName, "utf-8")+"&credit="+integral+"&gender="+URLEncoder.encode(gender, "utf-8")+ 
					"&isGuest="+isGuest + "&t="+System.currentTimeMillis();
			String head = new Integral().getHttpHeader();
			L.i(TAG, head);
			// The header text is sent as the POST body, as UTF-8 bytes.
			mWebView.postUrl(url, head.getBytes(StandardCharsets.UTF_8));
		} catch (UnsupportedEncodingException e) {
			L.e(TAG, e);
		}
	}
	@Override
	public void onClickTopLeftButton() {
    	// Web history is used up first; only with none left does the host activity's back handling
    	// run, and not at all while mFragmentActivity is null.
    	if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			if (mFragmentActivity != null) {
				mFragmentActivity.onBackPressed();
			}
		}		
	}
	@Override
	public void refreshViewOnBadNetWork() {
		refreshView(false);
	}
	
	private FootMarkCheckNetWorkView.OnRefreshActionListener mCheckNetWorkActionListener = new FootMarkCheckNetWorkView.OnRefreshActionListener() {
				
				@Override
				public void onClickRefresh() {
					// Does nothing when there is no connectivity service or no active network;
					// otherwise it shows the page again and reloads it.
					ConnectivityManager manager = (ConnectivityManager) mActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
			        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
			        if (info == null) {
			            return;
			        }
			        refreshView(true);
					mWebView.reload();
				}
	};
	
	private OnSingleClickListener mSingleClickListener = new OnSingleClickListener() {

		@Override
		public void onSingleClick(View view) {
			int id = view.getId();
			if (id == R.id.rl_left) {
				mPresent.clickRlLeft();
			}
		}
	};

}
