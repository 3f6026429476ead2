/*
 * Gives subclasses the host activity, a context, the StringBean and fixed setup hooks. onAttach
 * stores the activity (as BaseActivity only when it is one) and the StringBean. onCreateView then
 * runs the hooks in a fixed order, and every hook is empty by default except the required layout
 * id.
 */
package net.fennora.sytaren.system.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.system.source_bean.StringBean;

/**
 * Base of the personal-centre pages on the phone. onCreateView runs, in order: getBundleExtras
 * (the arguments), initPresenter, inflating getContentViewLayoutID, assignViews, registListener
 * and doAction.
 */
public abstract class BaseSystemFragment extends BaseFragment {
    protected BaseActivity mFragmentActivity;
    protected Context mContext;
    protected StringBean mStringBean;

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        mContext = activity;
        if (activity instanceof BaseActivity) {
            mFragmentActivity = (BaseActivity) activity;
        }
        mStringBean = StringBean.getInstance(activity);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Falls back to the inflater's context when onAttach has not set the StringBean.
        if (mStringBean == null) {
            mStringBean = StringBean.getInstance(inflater.getContext());
        }
        // Arguments are read before the presenter and views are made, so later hooks can use
        // values the subclass stored here.
        getBundleExtras(getArguments());
        initPresenter();
        View view = inflater.inflate(getContentViewLayoutID(), container, false);
        // assignViews gets the freshly inflated root before registListener runs, so listeners can
        // be set on the views it found.
        assignViews(view);
        registListener();
        doAction();
        return view;
    }

    protected abstract int getContentViewLayoutID();

    protected void getBundleExtras(Bundle bundle) {
    }

    protected void initPresenter() {
    }

    protected void assignViews(View view) {
    }

    protected void registListener() {
    }

    protected void doAction() {
    }

    public void setTopTitle() {
    }

    /**
     * The title's back button: leaves the page.
     */
    public void onClickTopLeftButton() {
        // Does nothing when the host is not a BaseActivity.
        if (mFragmentActivity != null) {
            mFragmentActivity.onBackPressed();
        }
    }
}
