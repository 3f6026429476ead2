/*
 * Shows a list of dangerous permissions beside an illustration area whose images rotate on a
 * timer, with indicator dots and a description text. setResources fills the list and its adapter.
 * setCurrentDisplayImg then highlights one entry, loads that entry's image and text resource
 * arrays, rebuilds the dots and starts a 4.5 second cycle driven by GlideHandler, which advances
 * currentIndex and calls refreshIndicatorDots. An entry whose only image is the bluetooth drawable
 * shows bluetooth name and state text instead, plus a tappable view that sends a bluetooth-setting
 * command when the car side supports it. The back button either switches the car side to its main
 * page on a first request or defers to the callback.
 */
package net.fennora.sytaren.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.bluetoothpair.BluetoothAutoLinkHelper;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.permission.DangerPermission;
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_CAR_BLUETOOTH_SETTING;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.DangerPermissionCheckHelper;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.WeakReferenceHandler;

/**
 * Also serves as the ImageSwitcher's ViewFactory, so the switcher's child image views come from
 * makeView.
 */
public class DangerousPermissionView extends ConstraintLayout implements ViewSwitcher.ViewFactory {
    private static final String TAG = "DangerousPermissionView";
    private DangerPermissionViewCallback callback;
    private TextView mainText;
    private ImageView backImage;
    private RecyclerView recyclerView;
    private Context context;
    private ConstraintLayout rootLayout;
    private ConstraintLayout bgLayout;
    private LinearLayout indicatorGroup;
    private ImageSwitcher imageSwitcher;
    private TextView descriptionText;
    /**
     * Posts message 1 to advance the illustration; cleared and re-posted by setCurrentDisplayImg
     * and by its own handler.
     */
    private GlideHandler handler = new GlideHandler(this);
    private int currentIndex; //指示器当前的位置
    /**
     * Read once in initView; decides both the back button's visibility and what a tap on it does.
     */
    private boolean firstRequest;
    private ArrayList<DangerPermission> permissions = new ArrayList<>();
    /**
     * Parallel to textResIds, both taken from the selected entry's getImgPair; currentIndex
     * indexes both.
     */
    private int[] imageResIds;
    private int[] textResIds;
    private MirrorDangerPermissionAdapter adapter;

    private DisplayMetrics displayMetrics;

    /**
     * Highlights row pagerPosition in the adapter, then shows that entry's first image. A negative
     * position is treated as 0; with an empty list only the highlight runs.
     */
    public void setCurrentDisplayImg(int pagerPosition) {
        if (null != adapter) {
            adapter.setHighLightPosition(pagerPosition);
            adapter.notifyDataSetChanged();
        }
        L.d(TAG, "setCurrentDisplayImg " + pagerPosition);
        // Cancels the pending rotation first, so a timer started for the previous entry cannot
        // advance into the new arrays.
        handler.removeMessages(1);
        if (permissions.size() == 0) {
            return;
        }

        int position = pagerPosition < 0 ? 0 : pagerPosition;
        // Without a layout manager the smooth-scroll branch runs; with one, the row is jumped to
        // the top without animation.
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        if (null != manager) {
            manager.scrollToPositionWithOffset(position, 0);
        } else
            recyclerView.smoothScrollToPosition(position);
        DangerPermission dangerPermission = permissions.get(position);
        Pair<int[], int[]> imgPair = dangerPermission.getImgPair();
        imageResIds = imgPair.first;
        textResIds = imgPair.second;
        int length = imageResIds.length;
        // Resets to the first image so the image, the first checked dot and textResIds[0] agree.
        currentIndex = 0;
        imageSwitcher.setImageResource(imageResIds[0]);

        // A bluetooth-only entry shows the bluetooth state in the description instead of a text
        // resource.
        if (imageResIds.length == 1 && imageResIds[0] == R.drawable.theme_ivi_common_img_buletooth) {
            setBlueToothState(descriptionText, getContext());
        } else {
            descriptionText.setVisibility(VISIBLE);
            refreshIndicatorDots();
        }

        // Only entries with two or more images start the 4500 ms rotation.
        if (imageResIds.length > 1)
            handler.sendEmptyMessageDelayed(1, 4500L);
        // Dots are rebuilt from scratch on every call, one per image, and none for a single image.
        indicatorGroup.removeAllViews();
        if (length > 1) {
            Theme theme = ThemeManager.get().getTheme();
            for (int i = 0; i < length; i++) {
                View view = LayoutInflater.from(context).inflate(R.layout.indicator_dot, null);
                ImageView dot = view.findViewById(R.id.img_dot);
                dot.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_dot_normal));
                indicatorGroup.addView(view);
            }
            // Marks index 0 as checked by widening its dot to 10x6 dp; at density 2.0 that is
            // 20x12 px against the 12x12 px normal dots.
            ImageView dotChecked = indicatorGroup.getChildAt(0).findViewById(R.id.img_dot);
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dotChecked.getLayoutParams();
            layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, displayMetrics);
            layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6F, displayMetrics);
            dotChecked.setBackground(theme.drawable(getContext(), R.drawable.theme_dot_check));
            dotChecked.setLayoutParams(layoutParams);
        } else if (imageResIds.length == 1 && imageResIds[0] == R.drawable.theme_ivi_common_img_buletooth) {
            View view = LayoutInflater.from(context).inflate(R.layout.indicator_dot_tosetting, null);
            PXCForCar pxcForCar = PXCService.getInstance(getContext()).getPXCForCar();
            if (pxcForCar.supportBTSetting()) {
                indicatorGroup.addView(view);
                view.setOnClickListener(new OnSingleClickListener() {
                    @Override
                    public void onSingleClick(View v) {
                        // Support is checked again at tap time, so if it is no longer reported the
                        // tap only logs.
                        if (pxcForCar.supportBTSetting())
                            pxcForCar.addSendCmdIfConnected(new ECP_P2C_CAR_BLUETOOTH_SETTING(getContext()));
                        else
                            L.d(TAG, "tvSure not support bt setting");
                    }
                });
            }
        }
    }

    /**
     * Builds the bluetooth description from the helper's state and name. State -1 shows the
     * formatted car bluetooth name, or hides the text when the name is empty. Any other state
     * shows "open: name" when a name exists and the state is not 4128; otherwise it shows the
     * plain open text, or the close text only for 4128. For example, state 4128 with a non-empty
     * name gives just the close text.
     */
    private void setBlueToothState(TextView textView, Context context) {
        int blueToothState = BluetoothAutoLinkHelper.getInstance().getBlueToothSate();
        String blueToothName = BluetoothAutoLinkHelper.getInstance().getBlueToothName();
        L.d(TAG, "setBlueToothState blueToothState = " + blueToothState + " ,name = " + blueToothName);
        String text;
        if (blueToothState == -1) {
            if (TextUtils.isEmpty(blueToothName)) {
                textView.setVisibility(GONE);
            } else {
                textView.setVisibility(VISIBLE);
                text = String.format(context.getString(R.string.car_bluetooth_name), blueToothName);
                textView.setText(text);
            }
        } else {
            if (!TextUtils.isEmpty(blueToothName) && blueToothState != 4128) {
                textView.setVisibility(VISIBLE);
                text = String.format("%s: %s", context.getString(R.string.bluetooth_auto_pair_open), blueToothName);
            } else {
                textView.setVisibility(VISIBLE);
                text = context.getString(blueToothState != 4128 ? R.string.bluetooth_auto_pair_open
                        : R.string.bluetooth_auto_pair_close);
            }
            textView.setText(text);
        }
    }

    /**
     * Replaces the list contents and installs a new adapter and LinearLayoutManager on each call.
     * It must run before setCurrentDisplayImg, which needs a non-empty list and relies on the
     * manager for its scroll.
     */
    public void setResources(ArrayList<DangerPermission> list) {
        if (permissions.size() != 0) permissions.clear();
        permissions.addAll(list);
        L.d(TAG, " permissions size: " + permissions.size());
        adapter = new MirrorDangerPermissionAdapter(getContext(), list);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adjustRecyclerViewHeight();
    }

    /**
     * In portrait, the list height becomes min(items, 3) × 50 dp, so at most three rows show at
     * once; for example, five items at density 2.0 give 3 × 100 = 300 px. Landscape keeps the
     * height set by the layout.
     */
    private void adjustRecyclerViewHeight() {
        L.d(TAG, "adjustRecyclerViewHeight ");

        if (OrientationManager.get().isPort(getContext())) {
            int itemCount = adapter.getItemCount();
            itemCount = itemCount > 3 ? 3 : itemCount;
            int height = (int) (itemCount * TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics()));
            ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
            layoutParams.height = height;
        }
    }

    /**
     * Every constructor ends in initView, so the child views exist before any setter is called.
     */
    public DangerousPermissionView(Context context) {
        super(context);
        initView();
    }

    public DangerousPermissionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public DangerousPermissionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Sets the description from the text resource at currentIndex, replacing every literal "%s"
     * with the app name by plain string replacement. The dot at currentIndex becomes the 10x6 dp
     * checked dot and the others 6x6 dp normal. With one dot or none, only the text for index 0 is
     * set.
     */
    private void refreshIndicatorDots() {
        descriptionText.setText(context.getString(textResIds[0]).replace("%s", context.getString(R.string.app_name)));
        Theme theme = ThemeManager.get().getTheme();
        int size = indicatorGroup.getChildCount();
        if (size > 1) {
            for (int i = 0; i < size; i++) {
                if (i == currentIndex) {
                    descriptionText.setText(context.getString(textResIds[i]).replace("%s", context.getString(R.string.app_name)));
                    ImageView dotChecked = indicatorGroup.getChildAt(i).findViewById(R.id.img_dot);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) dotChecked.getLayoutParams();
                    layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10F, displayMetrics);
                    layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6F, displayMetrics);
                    dotChecked.setBackground(theme.drawable(getContext(), R.drawable.theme_dot_check));
                    dotChecked.setLayoutParams(layoutParams);
                } else {
                    ImageView imageView = indicatorGroup.getChildAt(i).findViewById(R.id.img_dot);
                    LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
                    layoutParams.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6F, displayMetrics);
                    layoutParams.height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6F, displayMetrics);
                    imageView.setBackground(theme.drawable(getContext(), R.drawable.theme_dot_normal));
                    imageView.setLayoutParams(layoutParams);
                }
            }
        }
    }

    /**
     * Inflates the portrait or landscape layout into this view, chosen by the orientation at that
     * moment, and caches the child views.
     */
    public void initView() {
        context = getContext();
        displayMetrics = context.getResources().getDisplayMetrics();

        int resId = R.layout.mirror_dangerous_permission;
        if (OrientationManager.get().isLand(getContext())) {
            resId = R.layout.mirror_dangerous_permission_land;
        }

        View view = LayoutInflater.from(context).inflate(resId, this);
        backImage = view.findViewById(R.id.img_back);
        mainText = view.findViewById(R.id.tv_main);
        rootLayout = view.findViewById(R.id.cl_root);
        bgLayout = view.findViewById(R.id.img_bg);
        descriptionText = view.findViewById(R.id.tv_description);
        firstRequest = DangerPermissionCheckHelper.isFirstRequest();
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mainText.getLayoutParams();

        // On a first request without back-desktop support, the back button is hidden and the title
        // moves 36 dp from the edge; in every other case the title sits directly beside the
        // visible back button.
        if (firstRequest) {
            if (!PXCService.getInstance(getContext()).getPXCForCar().supportBackDesktop()) {
                backImage.setVisibility(GONE);
                layoutParams.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36F, getResources().getDisplayMetrics());
            } else {
                backImage.setVisibility(VISIBLE);
                layoutParams.leftMargin = 0;
            }
        } else {
            backImage.setVisibility(VISIBLE);
            layoutParams.leftMargin = 0;
        }

        backImage.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                if (callback != null) {
                    if (firstRequest) {
                        if (PXCService.getInstance(getContext()).getPXCForCar().supportBackDesktop()) {
                            PXCService.getInstance(getContext()).getPXCForCar().switchEc2MainPage("mBack click");
                        }
                    } else {
                        callback.onBackClick();
                    }
                }
            }
        });
        recyclerView = view.findViewById(R.id.rcv_permission);
        // Clips the list to a rounded rectangle using the r_2 dimension.
        OutlineProvider.clipRoundRect(recyclerView, R.dimen.r_2);
        indicatorGroup = view.findViewById(R.id.indicator_viewGroup);
        imageSwitcher = view.findViewById(R.id.image_switcher);
        // The factory must be set before setImageResource, because the switcher builds its child
        // views from makeView.
        imageSwitcher.setFactory(this);

    }

    @Override
    public View makeView() {
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.TRANSPARENT);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(new FrameLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.MATCH_PARENT));
        return imageView;
    }

    /**
     * Re-reads colours and drawables from the given theme. The root background depends on whether
     * the view is hosted directly by an Activity, and the adapter is notified so its rows rebind.
     */
    public void onThemeChanged(Theme theme) {
        mainText.setTextColor(theme.color(R.color.c_t1));
        backImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
        descriptionText.setTextColor(theme.color(R.color.c_t1));
        if (getContext() instanceof Activity) {
            rootLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default_phone));
        } else {
            rootLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_bg_layer_default));
        }
        bgLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_danger_img_bg));
        recyclerView.setBackground(theme.drawable(getContext(), R.drawable.theme_danger_img_bg));
        if (adapter != null) adapter.notifyDataSetChanged();
    }

    /**
     * Called on a back tap only when the permission request is not the first one.
     */
    public interface DangerPermissionViewCallback {
        void onBackClick();
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        adapter = null;
        permissions.clear();
    }

    /**
     * Holds the view weakly and drops the message once the view has been collected.
     */
    static class GlideHandler extends WeakReferenceHandler<DangerousPermissionView> {
        public GlideHandler(DangerousPermissionView mWeakReferenceInstance) {
            super(mWeakReferenceInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            DangerousPermissionView mWeakInstance = mWeakReferenceInstance.get();
            if (mWeakInstance == null)
                return;
            switch (msg.what) {
                case 1:
                    // Clears every pending message, so only the timer scheduled below stays
                    // active.
                    removeCallbacksAndMessages(null);
                    // Wraps around the image array; with three images, the index goes 0 → 1 → 2 →
                    // 0.
                    if (mWeakInstance.currentIndex < mWeakInstance.imageResIds.length - 1) {
                        mWeakInstance.currentIndex++;
                    } else
                        mWeakInstance.currentIndex = 0;
                    L.d(TAG, "currentIndicatorIndex: " + mWeakInstance.currentIndex);
                    // The slide animations are set before the image changes, so the change
                    // animates right-in and left-out.
                    mWeakInstance.imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(mWeakInstance.getContext(), R.anim.right_in));
                    mWeakInstance.imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(mWeakInstance.getContext(), R.anim.left_out));
                    mWeakInstance.imageSwitcher.setImageResource(mWeakInstance.imageResIds[mWeakInstance.currentIndex]);
                    mWeakInstance.refreshIndicatorDots();
                    if (mWeakInstance.imageResIds.length > 1)
                        sendEmptyMessageDelayed(1, 4500L);
                    break;
            }
        }
    }

    public void setCallback(DangerPermissionViewCallback callback) {
        this.callback = callback;
    }

    public void setVisibilityAndFrom(int visibility, int from) {
        setVisibility(visibility);
    }

}
