/*
 * Defers building a music page's real layout until the page is visible to the user. Subclasses
 * supply the layout id, view binding and data loading, and onCreateViewLazy calls them in that
 * order. When the page is hidden at creation, a FrameLayout holding a loading placeholder becomes
 * the content view, and the setContentView overrides later put the real layout inside that
 * container. It also provides a shared in-layout loading dialog and GridView sizing for portrait
 * and landscape.
 */
package net.fennora.sytaren.music.ui.normal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.RelativeLayout;

import net.fennora.sytaren.music.R;
import net.fennora.sytaren.music.widget.MusicProgressDialog;

public abstract class MusicBaseFragment extends MusicLazyFragment {
    public static final String TAG = "QPlay";

    public abstract void lazyLoadInfo();

    public abstract void initView(View root);

    public abstract int getRangeView();

    /**
     * True once the real layout has been built for the current view; onDestroyView resets it so a
     * recreated view is built again.
     */
    private boolean isInit = false;
    public MusicProgressDialog sytaRenDialog = null;
    /**
     * Only created on the placeholder path, so it stays null when the page was visible at
     * creation.
     */
    private FrameLayout containerLayout;
    @Override
    protected void onCreateView(Bundle savedInstanceState) {
        super.onCreateView(savedInstanceState);
        // The real layout is built only when the page is visible on creation. Otherwise a loading
        // placeholder is shown, and setUserVisibleHint later swaps in the layout via
        // onCreateViewLazy. isInit makes sure this happens at most once per view.
        if (getUserVisibleHint() && !isInit) {
            onCreateViewLazy();
            isInit = true;
        } else {
            if (getCustomContext() != null) {
                containerLayout = new FrameLayout(getCustomContext());
            }
            if (containerLayout != null) {
                containerLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            View mLoadView = LayoutInflater.from(getCustomContext()).inflate(R.layout.fragment_lazy_loading, null);
            containerLayout.addView(mLoadView);
            super.setContentView(containerLayout);
        }
    }

    /**
     * The layout must exist before initView looks up views, and lazyLoadInfo runs last because it
     * uses those views.
     */
    public void onCreateViewLazy() {
        setContentView(getRangeView());
        initView(getContentView());
        initOrientation();
        lazyLoadInfo();
    }

    private void initOrientation() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isInit = false;
    }

    /**
     * Once a content view is attached, as the placeholder is, the new layout replaces the
     * placeholder inside containerLayout. Passing the container as parent without attaching lets
     * the layout's XML params resolve before addView.
     */
    @Override
    public void setContentView(int layoutResID) {
        if (getContentView() != null && getContentView().getParent() != null) {
            if (containerLayout != null) {
                containerLayout.removeAllViews();
            }
            if (inflater != null) {
                View loadingView = inflater.inflate(layoutResID, containerLayout, false);
                containerLayout.addView(loadingView);
            }
        } else {
            super.setContentView(layoutResID);
        }
    }

    @Override
    public void setContentView(View view) {
        if (getContentView() != null && getContentView().getParent() != null) {
            if (containerLayout != null) {
                containerLayout.removeAllViews();
            }
            if (containerLayout != null) {
                containerLayout.addView(view);
            }
        } else {
            super.setContentView(view);
        }
    }

    /**
     * When there is no content view yet, it returns and leaves the build to onCreateView, which
     * sees the visible hint.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && !isInit) {
            if (getContentView() == null) {
                return;
            }
            onCreateViewLazy();
            isInit = true;
        }
    }

    /**
     * Portrait uses 5 columns and twice the x830 width; landscape uses 3 columns and the x980
     * width. Spacing is the same in both.
     */
    public void setGridViewLayoutParams(boolean isPortrait, GridView mGridView) {
        if (mGridView == null) {
            return;
        }
        ViewGroup.LayoutParams params = mGridView.getLayoutParams();

        if (isPortrait) {
            mGridView.setHorizontalSpacing((int) getResources().getDimension(R.dimen.x40));
            mGridView.setVerticalSpacing((int) getResources().getDimension(R.dimen.x10));
            mGridView.setNumColumns(5);//设置显示列数
            params.width = (int) getResources().getDimension(R.dimen.x830) * 2;//设置宽度
        } else {
            mGridView.setHorizontalSpacing((int) getResources().getDimension(R.dimen.x40));
            mGridView.setVerticalSpacing((int) getResources().getDimension(R.dimen.x10));
            mGridView.setNumColumns(3);//设置显示列数
            params.width = (int) getResources().getDimension(R.dimen.x980);//设置宽度
        }

        mGridView.setLayoutParams(params);
    }

    /**
     * Shared by every showLoadingDialog call; adding CENTER_IN_PARENT again changes nothing.
     */
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

    public void showLoadingDialog(RelativeLayout root) {
        showLoadingDialog("", root);
    }

    /**
     * Does nothing for a null root or a dialog that is already showing. It creates the dialog
     * once, then adds it centred into root.
     */
    public void showLoadingDialog(String msg, RelativeLayout root) {
        if (root == null) return;
        if (sytaRenDialog != null && sytaRenDialog.isDialogShow()) {
            return;
        }
        if (sytaRenDialog == null) {
            sytaRenDialog = new MusicProgressDialog(context);
        }
        sytaRenDialog.setMsg(msg);

        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(sytaRenDialog, params);
        sytaRenDialog.onShow();
    }

    /**
     * Must receive the same root that was given to showLoadingDialog, since the dialog is removed
     * from that root.
     */
    public void dismissLoadingDialog(RelativeLayout root) {
        if (root == null) return;
        if (sytaRenDialog != null && sytaRenDialog.isDialogShow()) {
            sytaRenDialog.onDismiss();
            root.removeView(sytaRenDialog);
        }
    }


}
