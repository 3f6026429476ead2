/*
 * Manages a stack of full-screen cover views on top of the app: addToCover brings up or restores
 * the lock cover, addToInput does the same for the input cover, and addCoverView puts other covers
 * on the activity's cover root. The top of the stack is read from this layout's last child, while
 * coverViews records the shown views so they can be hidden together. keepOnlyViewWithTag trims the
 * stack down to a wanted view before a new one is created. popTop and hideCoverByTag remove single
 * views, and onHide tears everything down and clears showing.
 */
package net.fennora.sytaren.view.cover;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Vector;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.bluetoothpair.AutoPairCover;
import net.fennora.sytaren.common.dialog.VirtualShadeFactory;
import net.fennora.sytaren.common.inter.BackMirrorEditListener;
import net.fennora.sytaren.common.orientation.ChangeOrientationHandle;
import net.fennora.sytaren.common.utils.CheckFrontAppUtils;
import net.fennora.sytaren.common.view.BaseCoverLayout;
import net.fennora.sytaren.common.view.CoverStateView;
import net.fennora.sytaren.common.view.MirrorSafeDriveDialog;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.system.pay.view.H5PersonalPayCover;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.ScreenBrightnessUtils;

public class CoverLayout extends BaseCoverLayout {
    /**
     * Views in the order they were added; onHide calls onHide on each, and keepOnlyViewWithTag and
     * popTop remove entries as they drop views.
     */
    private Vector<CoverStateView> coverViews = new Vector<>();
    /**
     * Set when a cover is added or shown and cleared only by onHide; onBackPressed forwards back
     * presses only while it is true.
     */
    private boolean showing;

    public CoverLayout(Context context) {
        this(context, null);
    }

    public CoverLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CoverLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Walks coverViews from newest to oldest, hiding and removing every tagged view until it finds
     * one whose tag() equals tag. That view is reshown and returned, and everything below it is
     * left untouched. Views whose tag() is null are skipped and kept. Example: [Lock, Web, Input]
     * with the lock tag removes Input, then Web, and returns Lock; with no match every tagged view
     * is removed and null is returned. Iterating backwards keeps the index valid after each
     * remove.
     */
    private CoverStateView keepOnlyViewWithTag(String tag) {
        for(int i = coverViews.size() - 1; i >= 0; i--) {
            CoverStateView view = coverViews.get(i);
            if (view.tag() != null) {
                if (view.tag().equals(tag)) {
                    view.onShow();
                    return view;
                } else {
                    view.onHide();
                    L.d("CoverLayout", "hide view = "+view.tag());
                    coverViews.remove(view);
                    removeView(view);
                }
            }
        }
        return null;
    }

    /**
     * The context must be a BaseActivity or the cast throws. The view goes to the activity's cover
     * root, not necessarily this layout, and is recorded and shown only when that root exists;
     * otherwise the call does nothing.
     */
    @Override
    public void addCoverView(CoverStateView view) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        BaseCoverLayout baseCoverLayout = ((BaseActivity)getContext()).getCoverRoot();
        if (baseCoverLayout != null) {
            baseCoverLayout.addView(view, params);
            coverViews.add(view);
            view.onShow();
            showing = true;
            L.d("CoverLayout", "addCoverView: show view = "+view.tag());
        }
    }

    /**
     * Skipped entirely for LHU builds and when the connection reports a Ni product, virtual map or
     * mirror mode, so showing keeps its old value in those cases.
     */
    @Override
    public void addToCover() {
        if (Config.isLHU()) {
            L.d("CoverLayout", "skip add LHU");
            return;
        }
        PXCForCar pxcForCar = PXCService.getInstance(getContext()).getPXCForCar();
        if (pxcForCar.isNiProduct() || pxcForCar.isVirtualMap() || pxcForCar.isMirrorMode()) {
            L.d("CoverLayout", "skip add when pxc not support");
            return;
        }
        L.ps("CoverLayout", "addToCover");
        showing = true;
        CoverStateView coverStateView = getTopView();
        if (coverStateView instanceof H5PersonalPayCover || coverStateView instanceof AutoPairCover) {
            // 如果当前在充值界面和蓝牙配对界面，唤醒时不做处理。
            L.d("CoverLayout", "top view = "+coverStateView.tag());
        } else {
            // Reuses an existing lock cover by dropping everything above it. A new one is built
            // only when none was found, and by then all tagged covers have already been removed.
            CoverStateView view = keepOnlyViewWithTag(CoverLockLayout.TAG);
            if (view == null) {
                CoverLockLayout coverLockLayout = new CoverLockLayout(getContext());
                addView(coverLockLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                coverLockLayout.onShow();
                coverViews.add(coverLockLayout);
                L.d("CoverLayout", "show view = " + coverLockLayout.tag());
                // Only while the activity is showing, orientation is set with 60 and then, 500 ms
                // later, with 300, the value that onHide and onDetachedFromWindow also set.
                if (getContext() instanceof BaseActivity && ((BaseActivity)getContext()).isShowing()) {
                    ChangeOrientationHandle.setOrientation(60, getContext());
                    postDelayed(() -> ChangeOrientationHandle.setOrientation(300, getContext()), 500);
                }
            }
            postInvalidate();
        }
    }

    /**
     * Returns without any change when the screen is off or locked (after a toast) or when the
     * pairing cover is on top. Otherwise it wakes the screen, brings the app forward if the home
     * activity is not on top, then reuses or creates the input cover and hands it editListener.
     */
    @Override
    public void addToInput(BackMirrorEditListener editListener) {
        L.d("CoverLayout","addToInput:");
        if(ScreenBrightnessUtils.isScreenOffOrLocked()){
            MToast.show(R.string.not_support_operation_unlock_screen);
            return;
        }
        final CoverStateView cover = getTopView();
        if (cover instanceof AutoPairCover) {
            return;
        }
        if (getContext() instanceof BaseActivity) {
            ((BaseActivity)getContext()).lightScreenAndDarkLater();
        }
        if(!CheckFrontAppUtils.isHomeActivityRunningOnTop(getContext())) {
            CheckFrontAppUtils.switchForegroundIfOnBackground();
        }
        // The literal must equal CoverInputLayout's tag() for an existing input cover to be
        // reused; a matching view that is not a CoverInputLayout is reshown but gets no listener.
        CoverStateView view = keepOnlyViewWithTag("CoverInputLayout");
        if (view == null) {
            CoverInputLayout coverInput = new CoverInputLayout(getContext());
            addView(coverInput, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            coverViews.add(coverInput);
            coverInput.onShow();
            L.d("CoverLayout", "show view = " + coverInput.tag());
            // A new cover gets the listener after onShow; a reused one has its listener replaced
            // after keepOnlyViewWithTag has reshown it.
            coverInput.setListenerObject(editListener);
        } else if (view instanceof CoverInputLayout) {
            ((CoverInputLayout) view).setListenerObject(editListener);
        }
        showing = true;
        postInvalidate();
    }

    @Override
    public CoverPageType getTopPageType() {
        // Returns null when there is no child or the last child is not a cover view.
        CoverStateView view = getTopView();
        if (view != null) {
            return view.getPage();
        }
        return null;
    }

    /**
     * The top is the last child of this layout, drawn above the others; covers that addCoverView
     * places on a different cover root are not seen here.
     */
    @Override
    public CoverStateView getTopView() {
        final int childCount = getChildCount();
        if (childCount > 0) {
            View childAt = getChildAt(childCount - 1);
            if (childAt instanceof CoverStateView) {
                return (CoverStateView) childAt;
            }
        }
        return null;
    }

    /**
     * findViewWithTag matches the Android view tag from getTag, searching this view and its
     * children, which is separate from the tag() string; only a matching cover view is hidden and
     * removed.
     */
    @Override
    public void hideCoverByTag(String tag) {
        View view = findViewWithTag(tag);
        if (view instanceof CoverStateView) {
            ((CoverStateView) view).onHide();
            coverViews.remove(view);
            removeView(view);
        }
    }

    @Override
    public boolean isShowing() {
        return showing;
    }

    /**
     * Only PAGE_SAFE_DRIVER yields a view, returned without being added; every other page type
     * gives null.
     */
    @Override
    public CoverStateView newCoverLayout(CoverPageType page) {
        CoverStateView coverStateView = null;
        switch (page){
            case PAGE_SAFE_DRIVER:
                coverStateView = new CoverSafeDriveDialog(getContext());
                break;
        }
        return coverStateView;
    }

    /**
     * Back is forwarded only while showing and while the top cover is attached; false tells the
     * caller it was not handled.
     */
    @Override
    public boolean onBackPressed() {
        CoverStateView top = getTopView();
        if (showing && top != null && top.isAttachedToWindow()) {
            return top.onBackPressed();
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ChangeOrientationHandle.setOrientation(300, getContext());
    }

    @Override
    public void onEasyConnect(boolean isConnected) {
        if (getTopView() != null) {
            getTopView().onEasyConnect(isConnected);
        }
    }

    @Override
    public void onHide() {
        L.ps("CoverLayout", "onHide() -->>>>");
        showing = false;
        // Each tracked cover is hidden before removal so it runs its own onHide cleanup, such as
        // the listener removal in CoverLockLayout.
        for(CoverStateView view : coverViews) {
            if (view != null) {
                view.onHide();
            }
        }
        coverViews.clear();
        removeAllViews();
        VirtualShadeFactory.dismissAll();
        MirrorSafeDriveDialog.closeInstance();
        ChangeOrientationHandle.setOrientation(300, getContext());
        postInvalidate();
    }

    /**
     * Refuses to pop when the stack is empty or the lock cover is on top, returning false.
     * Otherwise it hides and removes the top, reshows the cover beneath and returns true. Example:
     * [Lock, Web] pops Web and reshows Lock, and a second call returns false.
     */
    @Override
    public boolean popTop() {
        CoverStateView top = getTopView();
        if (top != null) {
            L.d("CoverLayout","popTop tag = "+top.tag());
        } else {
            L.d("CoverLayout","popTop tag = "+"null");
        }

        if (top == null) {
            return false;
        }
        if (top instanceof CoverLockLayout) {
            return false;
        }
        top.onHide();
        L.d("CoverLayout", "hide view = " + top.tag());
        coverViews.remove(top);
        removeView(top);
        top = getTopView();
        if (top != null) {
            top.onShow();
            L.d("CoverLayout", "show topView = " + top.tag());
        }
        return true;
    }

    @Override
    public void sendDatas(ArrayList<Pair<String, String>> datas) {
        final CoverStateView top = getTopView();
        if (top == null) {
            return;
        }
        // Data is forwarded only when the top page is PAGE_INPUT; the cast relies on every
        // PAGE_INPUT cover being a CoverInputLayout.
        if (top.getPage() == CoverPageType.PAGE_INPUT) {
            ((CoverInputLayout) top).sendDatas(datas);
        }
    }

    @Override
    public void showSoftInput() {
        final CoverStateView top = getTopView();
        if (top == null) {
            return;
        }
        // Same PAGE_INPUT check and cast as sendDatas.
        if (top.getPage() == CoverPageType.PAGE_INPUT) {
            ((CoverInputLayout) top).showSoftInput();
        }
    }
}
