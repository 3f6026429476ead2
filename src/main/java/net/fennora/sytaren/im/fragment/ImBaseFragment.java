package net.fennora.sytaren.im.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;

/**
 * The talkie's phone screens: the layout comes from getRootViewLayoutId; once the view exists the
 * arguments, views, listeners and presenter are set up in that order; onViewDestroy undoes them.
 */
public abstract class ImBaseFragment extends BaseFragment {
    /** The host activity (the talkie's screens run in a BaseActivity). */
    protected BaseActivity mActivity;

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity. Any other activity fails here with a
        // ClassCastException.
        mActivity = (BaseActivity) activity;
    }

    protected abstract int getRootViewLayoutId();

    protected void initBundleArguments(Bundle args) {
    }

    protected abstract void initView(View rootView);

    protected void initListener() {
    }

    protected void initPresenter() {
    }

    protected void onViewDestroy() {
    }

    /** Whether the steering-wheel keys turn the list's pages. */
    protected boolean isSupportWrcTurnPage() {
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        return inflater.inflate(getRootViewLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The order matters. initView reads fields the arguments set, and the presenter may use
        // the views and listeners already in place.
        initBundleArguments(getArguments());
        initView(view);
        initListener();
        initPresenter();
    }

    @Override
    public void onDestroyView() {
        // Runs before super so subclasses unregister while their views and fields still exist.
        onViewDestroy();
        super.onDestroyView();
    }

    protected void showProgressDialog(String message) {
        SytarenDialogUtil.show(message);
    }

    protected void showProgressDialog(int resId) {
        SytarenDialogUtil.show(getString(resId));
    }

    protected void dismissProgressDialog() {
        SytarenDialogUtil.dismiss();
    }
}
