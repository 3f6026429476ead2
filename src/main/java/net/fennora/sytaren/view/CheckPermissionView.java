/*
 * Shows a list of permissions and, for the one selected, a description and a set of images with
 * one dot indicator per image. setResources fills the list and its adapter. setCurrentDisplayImg
 * then picks a permission, scrolls the list to it, rebuilds the dots and starts GlideHandler,
 * which moves currentIndicatorIndex forward every 4500 ms while more than one image exists. The
 * fields checkingPermission, imageTextPairs and currentIndicatorIndex are written by
 * setCurrentDisplayImg and read by the handler, updateIndicator and updateFrontDisplayTips. Those
 * readers therefore need a selection made first. The text and fallback image depend on whether the
 * app is started and on a rationale flag stored through SpUtil under the permission's key.
 */
package net.fennora.sytaren.view;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fennora.sytaren.ActivityStackManager;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.permission.CheckingPermission;
import net.fennora.sytaren.permission.ImageTextPair;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.AppInfoUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class CheckPermissionView extends ConstraintLayout implements ViewSwitcher.ViewFactory {

    private ImageView explainImage;
    private TextView mainText;
    private RecyclerView permissionRecyclerView;
    private TextView explainText;
    private TextView descriptionText;
    private TextView subDescriptionText;
    private DisplayMetrics displayMetrics;
    private ConstraintLayout rootLayout;
    private android.view.View leftBackground;
    private Context context;
    private MirrorCheckPermissionAdapter adapter;
    private DangerPermissionViewCallback callback;
    /**
     * The same list object is handed to the adapter, so clearing or refilling it changes what the
     * adapter shows.
     */
    private final ArrayList<CheckingPermission> permissions = new ArrayList<>();
    private LinearLayout indicatorGroup;
    private ImageView switcherImage;
    private List<ImageTextPair> imageTextPairs;
    /**
     * Position within imageTextPairs of the image on screen; it is reset to 0 on each new
     * selection.
     */
    private int currentIndicatorIndex = 0;

    public void setResources(ArrayList<CheckingPermission> list) {
        // Replaces the old entries with the new ones and builds a fresh adapter over them.
        if (permissions.size() != 0) {
            permissions.clear();
        }
        permissions.addAll(list);
        L.d("CheckPermissionView", " permissions size: " + permissions.size());
        adapter = new MirrorCheckPermissionAdapter(permissions);
        permissionRecyclerView.setAdapter(adapter);
        permissionRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        L.d("CheckPermissionView", "adjustRecyclerViewHeight ");
        // In portrait the list height is capped at three rows of 50 dp. For example, 5 items give
        // 150 dp (300 px at density 2) and 2 items give 100 dp. In landscape the layout's own
        // height is kept.
        if (OrientationManager.get().isPort(getContext())) {
            int itemCount = adapter.getItemCount();
            int maxCount = itemCount > 3 ? 3 : itemCount;
            permissionRecyclerView.getLayoutParams().height = (int) (maxCount * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
        }
    }


    public CheckPermissionView(Context context) {
        this(context, null);
    }

    public CheckPermissionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckPermissionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private CheckingPermission checkingPermission;

    /**
     * Refreshes the tips text and image first, then restyles the dots. The current dot becomes
     * 10x6 dp with the checked drawable and the others 6x6 dp with the normal one. This only
     * happens when there are at least two dots, so a single dot keeps its layout defaults.
     */
    private void updateIndicator() {
        updateFrontDisplayTips();
        Theme theme = ThemeManager.get().getTheme();
        int childCount = indicatorGroup.getChildCount();
        if (childCount > 1) {
            for (int i = 0; i < childCount; i++) {
                ImageView imageView;
                LinearLayout.LayoutParams layoutParams;
                if (i == currentIndicatorIndex) {
                    imageView = indicatorGroup.getChildAt(i).findViewById(R.id.img_dot);
                    layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
                    layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
                    imageView.setBackground(theme.drawable(getContext(), R.drawable.theme_dot_check));
                } else {
                    imageView = indicatorGroup.getChildAt(i).findViewById(R.id.img_dot);
                    layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
                    layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, displayMetrics);
                    imageView.setBackground(theme.drawable(getContext(), R.drawable.theme_dot_normal));
                }
                imageView.setLayoutParams(layoutParams);
            }
        }
    }


    /**
     * Inflates the landscape or portrait layout according to the orientation at the moment this
     * runs, then caches the child views that every other method uses.
     */
    public void initView() {
        context = getContext();
        displayMetrics = context.getResources().getDisplayMetrics();
        int layoutId = OrientationManager.get().isLand(getContext()) ? R.layout.mirror_checking_permission_land : R.layout.mirror_checking_permission_port;
        View view = LayoutInflater.from(context).inflate(layoutId, this);
        explainImage = view.findViewById(R.id.iv_explain);
        mainText = view.findViewById(R.id.tv_main);
        rootLayout = view.findViewById(R.id.cl_root);
        descriptionText = view.findViewById(R.id.tv_description);
        subDescriptionText = view.findViewById(R.id.tv_sub_description);
        leftBackground = view.findViewById(R.id.v_left_bg);
        explainText = view.findViewById(R.id.tv_explain);
        permissionRecyclerView = view.findViewById(R.id.rcv_permission);
        OutlineProvider.clipRoundRect(this, R.dimen.r_2);
        indicatorGroup = view.findViewById(R.id.indicator_viewGroup);
        switcherImage = view.findViewById(R.id.image_switcher);
    }

    @Override
    public View makeView() {
        // Transparent, center-cropped ImageView filling its FrameLayout parent, returned for each
        // child a ViewSwitcher requests from this factory.
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(0x00000000);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        return imageView;
    }


    public void onReadyRequest() {
    }

    /**
     * Recolors the texts and backgrounds from the given theme; the adapter is notified so its rows
     * rebind as well.
     */
    public void onThemeChanged(final Theme theme) {
        mainText.setTextColor(theme.color(R.color.c_t1));
        explainImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_purview_ic_explain));
        descriptionText.setTextColor(theme.color(R.color.c_t1));
        subDescriptionText.setTextColor(theme.color(R.color.c_t1));
        rootLayout.setBackgroundColor(theme.color(R.color.c_popup_bg));
        leftBackground.setBackgroundColor(theme.color(R.color.c_permission_left));
        explainText.setTextColor(theme.color(R.color.c_t8));
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Runs whenever any child is removed from this layout. Afterwards setCurrentDisplayImg returns
     * early on the empty list until setResources is called again.
     */
    @Override
    public void onViewRemoved(android.view.View child) {
        super.onViewRemoved(child);
        adapter = null;
        permissions.clear();
    }

    public void setCallback(DangerPermissionViewCallback callback) {
        this.callback = callback;
    }


    public interface DangerPermissionViewCallback {
        void onBackClick();
    }


    /**
     * Drives the image rotation. Message 1 advances to the next image and, while several images
     * exist, schedules itself again.
     */
    private GlideHandler handler = new GlideHandler(CheckPermissionView.this);

    static class GlideHandler extends WeakReferenceHandler<CheckPermissionView> {

        public GlideHandler(CheckPermissionView instance) {
            super(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            CheckPermissionView checkPermissionView = mWeakReferenceInstance.get();
            // The view is read through a weak reference; once it yields null the message is
            // dropped.
            if (checkPermissionView == null) return;
            switch (msg.what) {
                default:
                    break;
                case 1:
                    // Clears every pending message so that only one rotation chain is ever queued.
                    removeCallbacksAndMessages(null);
                    if (checkPermissionView.imageTextPairs != null) {
                        // Wraps around, e.g. with 3 images index 2 goes back to 0.
                        if (checkPermissionView.currentIndicatorIndex < checkPermissionView.imageTextPairs.size() - 1) {
                            checkPermissionView.currentIndicatorIndex++;
                        } else checkPermissionView.currentIndicatorIndex = 0;
                        int currentIndicatorIndex = checkPermissionView.currentIndicatorIndex;
                        ImageTextPair imageTextPair = checkPermissionView.imageTextPairs.get(checkPermissionView.currentIndicatorIndex);
                        L.d("CheckPermissionView", "currentIndicatorIndex: " + currentIndicatorIndex);
                        Theme theme = ThemeManager.get().getTheme();
                        checkPermissionView.switcherImage.setImageDrawable(theme.drawable(checkPermissionView.getContext(), imageTextPair.getImageRes()));
                        checkPermissionView.updateIndicator();
                        if (checkPermissionView.imageTextPairs.size() > 1) {
                            sendEmptyMessageDelayed(1, 4500);
                        }
                    }
                    break;
            }
        }
    }

    /**
     * Selects permissions[index], where a negative index is treated as 0 and the index must be
     * below the list size. The row is highlighted and scrolled to the top, and the image rotation
     * restarts from the first image.
     */
    public void setCurrentDisplayImg(int index) {
        if (adapter != null) {
            adapter.setHighLightPosition(index);
            adapter.notifyDataSetChanged();
        }

        L.d("CheckPermissionView", "setCurrentDisplayImg " + index);
        // The old rotation is stopped before the empty-list check, so it stops even when nothing
        // can be shown.
        handler.removeMessages(1);
        if (permissions.size() == 0) return;
        if (index < 0) index = 0;
        LinearLayoutManager layoutManager = ((LinearLayoutManager) permissionRecyclerView.getLayoutManager());
        if (layoutManager != null) {
            // Offset 0 places the selected row at the top of the list; a smooth scroll is used
            // only when there is no layout manager.
            layoutManager.scrollToPositionWithOffset(index, 0);
        } else {
            permissionRecyclerView.smoothScrollToPosition(index);
        }
        this.checkingPermission = permissions.get(index);
        imageTextPairs = this.checkingPermission.getImageTextPairs();
        currentIndicatorIndex = 0;
        boolean appStarted = ActivityStackManager.getInstance().isAppStarted();
        Theme theme = ThemeManager.get().getTheme();
        // Fallback image for a permission without image pairs: a generic settings image before the
        // app starts, the settings icon for setting-type permissions or a stored rationale flag,
        // otherwise the request icon.
        if (!appStarted) {
            switcherImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_img_setting));
        } else if (checkingPermission.isEasyConnectingSettingPermission() || (!checkingPermission.isEasyConnectingPermission() && SpUtil.getBoolean(context, checkingPermission.getRequestRationaleKey(), false))) {
            switcherImage.setImageDrawable(theme.drawable(getContext(), checkingPermission.getIconOnCarForSetting()));
        } else {
            switcherImage.setImageDrawable(theme.drawable(getContext(), checkingPermission.getIconOnCarForRequestPermission()));
        }
        // The previous permission's dots go; one dot per image is added before updateIndicator.
        indicatorGroup.removeAllViews();
        if (this.imageTextPairs != null) {
            if (this.imageTextPairs.size() > 0) {
                ImageTextPair imageTextPair = this.imageTextPairs.get(0);
                // When pairs exist, the first pair's image replaces the fallback chosen above.
                switcherImage.setImageDrawable(theme.drawable(getContext(), imageTextPair.getImageRes()));
            }
            for (int i = 0; i < this.imageTextPairs.size(); i++) {
                indicatorGroup.addView(LayoutInflater.from(context).inflate(R.layout.indicator_dot, indicatorGroup, false));
            }
            updateIndicator();
            // A single image gets no timer, so nothing rotates.
            if (this.imageTextPairs.size() > 1) {
                handler.sendEmptyMessageDelayed(1, 4500);
            }
        }
    }


    /**
     * Needs checkingPermission set by setCurrentDisplayImg, since the rationale key is read from
     * it at once. The description is the app-name prompt before the app starts, the setting text
     * for setting-type permissions or when the rationale flag is set, and the normal text
     * otherwise.
     */
    public void updateFrontDisplayTips() {
        boolean appStarted = ActivityStackManager.getInstance().isAppStarted();
        boolean shouldShowRationale = SpUtil.getBoolean(context, checkingPermission.getRequestRationaleKey(), false);
        if (!appStarted) {
            String appName = (String) AppInfoUtil.getSelfAppName(context);
            descriptionText.setText(String.format(Locale.getDefault(), context.getString(R.string.please_open_app_and_go_setting), appName));
        } else {
            if (checkingPermission != null) {
                if (checkingPermission.isEasyConnectingSettingPermission() || shouldShowRationale) {
                    descriptionText.setText(checkingPermission.getContentSettingOnCar());
                } else {
                    descriptionText.setText(checkingPermission.getContentOnCar());
                }
            } else {
                L.e("CheckPermissionView", "updateFrontDisplayTips3 checkingPermission null");
            }
        }


        String subContentOnCar = checkingPermission.getSubContentOnCar();
        // The sub-description is hidden when it is empty or whenever the setting text is the one
        // shown.
        if (TextUtils.isEmpty(subContentOnCar) || checkingPermission.isEasyConnectingSettingPermission() || shouldShowRationale) {
            subDescriptionText.setVisibility(GONE);
        } else {
            subDescriptionText.setText(subContentOnCar);
            subDescriptionText.setVisibility(VISIBLE);
        }

        Theme theme = ThemeManager.get().getTheme();
        // The current pair's image wins; otherwise the same fallback rules as setCurrentDisplayImg
        // pick the image.
        if (imageTextPairs != null && !imageTextPairs.isEmpty()) {
            switcherImage.setImageDrawable(theme.drawable(getContext(), imageTextPairs.get(currentIndicatorIndex).getImageRes()));
        } else if (!appStarted) {
            switcherImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_img_setting));
        } else if (checkingPermission.isEasyConnectingSettingPermission() || (!checkingPermission.isEasyConnectingPermission() && shouldShowRationale)) {
            switcherImage.setImageDrawable(theme.drawable(getContext(), checkingPermission.getIconOnCarForSetting()));
        } else {
            switcherImage.setImageDrawable(theme.drawable(getContext(), checkingPermission.getIconOnCarForRequestPermission()));

        }
    }
}
