/*
 * Shows the screen for fetching and installing the virtual phone ROM. It has an auto-rotating
 * intro carousel, a start/pause button, and a progress bar with a status line. After the first
 * layout pass, initDownloadState reads a stored preference and VmFlowManager to pick the starting
 * layout. Public methods for download events (onProgress, paused, error) and VM start steps
 * (onStartVmProgress) then redraw the screen, mostly through setDownloadProgress or
 * setInstallProgress. The isDownloading, isInstalling and isBooting flags let each set*State
 * method switch view visibility only once per state. The owner must call onDestroy to stop the
 * carousel timer and release the web view, and theme updates arrive only while the view is
 * attached.
 */
package net.fennora.sytaren.ec.twinspace;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.ColorUtils;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.debug.AppUtil;
import net.fennora.sytaren.common.view.NormalWebView;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.PalaceGridItemTwinSpaceUpdate;
import net.fennora.sytaren.mirror.vm.RomDownLoadManager;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.mirror.vm.VmNoticeDialog;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.AppInfoUtil;
import net.fennora.sytaren.utils.ChannelUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.SpUtil;
import net.fennora.sytaren.utils.WeakReferenceHandler;
import net.fennora.sytaren.view.DarkIndicatorView;

/**
 * Implements OnThemeChangedListener so ThemeManager can restyle the view; it registers in
 * onAttachedToWindow and unregisters in onDetachedFromWindow.
 */
public class TwinSpaceDownloadView extends ConstraintLayout implements OnThemeChangedListener {
    /**
     * Holds the four intro pages inflated in the constructor; the adapter maps every virtual
     * position onto this list by modulo, so the same View objects are reused across the whole
     * carousel.
     */
    private List<View> introPageViews = new ArrayList<>();
    /**
     * Last known ROM size in bytes, with zero meaning unknown; written by setDownloadProgress and
     * the ROM-info callbacks, and read to turn install percentages into byte counts.
     */
    int romTotalBytes = 0;
    /**
     * Scaled value used only for the bar width; the percentage in the status text is computed from
     * raw bytes instead.
     */
    private int smoothedProgress = 0;
    /**
     * Guards for setDownloadState, setInstallState and setBootingState so the visibility switch
     * runs only on the first entry into each state; onGlobalLayout reads the first two to decide
     * which progress to restore.
     */
    private boolean isDownloading = false;
    private boolean isInstalling = false;
    private boolean isBooting = false;

    private NormalWebView webView;
    private ViewGroup rootLayout;
    private ImageView backgroundImage;
    private ViewPager viewPager;
    private final DarkIndicatorView indicatorView;
    private ViewGroup introduceLayout;
    private ImageView introduceStepImage;
    private TextView step1Text;
    private TextView step2Text;
    private TextView step3Text;
    private PagerAdapter pagerAdapter;
    /**
     * Posts a message every 5 seconds to advance the carousel; onDestroy sets it to null, which
     * also stops scrollToNextBanner from rescheduling.
     */
    private BannerTimerHandler bannerTimerHandler;
    private ViewGroup downloadButtonLayout;
    private TextView downloadText;
    TextView romInfoText;
    private ImageView downloadIconImage;
    private TextView loadingText;
    private TextView useWifiText;
    private ViewGroup progressLayout;
    private View progressBackground;
    private View progressForeground;
    private ImageView progressThumbImage;
    private ViewGroup stateLayout;
    private TextView stateText;

    /**
     * Reapplies each theme-dependent color and drawable when ThemeManager reports a change while
     * the view is attached.
     */
    @Override
    public void onThemeChanged(Theme theme) {
        L.d(TAG, "onThemeChanged:isDark = " + ThemeManager.get().getTheme().isDark());
        rootLayout.setBackground(theme.drawable(getContext(), R.drawable.theme_ivi_virhome_img_horizontalbg));

        // Reloads the instructions page with theme=1 for dark or 0 for light, plus the screen
        // density, e.g. ...?theme=1&dpi=320.
        webView.loadUrl(String.format("%s?theme=%s&dpi=%s",
                KeyConfig.sdkConfig().getDefaultInstructionsForUse(),
                theme.isDark() ? 1 : 0,
                getResources().getDisplayMetrics().densityDpi));

        OutlineProvider.clipRoundRect(viewPager, R.dimen.r_2);
        indicatorView.onThemeChanged(theme);

        introduceStepImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_virhome_download_img_step));
        step1Text.setTextColor(theme.color(R.color.c_t1));
        step2Text.setTextColor(theme.color(R.color.c_t1));
        step3Text.setTextColor(theme.color(R.color.c_t1));

        final GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // 按压的颜色
        int[] colors = new int[]{theme.color(R.color.c_b2_p), theme.color(R.color.c_b2)};
        // ColorStateList picks the first state set that matches, so the pressed entry must come
        // before the empty set, which matches any state; swapping them would mean the pressed
        // color never shows.
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_pressed};
        states[1] = new int[]{};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        drawable.setColor(colorStateList);
        downloadButtonLayout.setBackground(drawable);
        OutlineProvider.clipRoundRect(downloadButtonLayout, R.dimen.r_3);
        downloadText.setTextColor(theme.color(R.color.c_t3));
        romInfoText.setTextColor(theme.color(R.color.c_t3));

        loadingText.setBackgroundColor(theme.color(R.color.c_b2_d));
        loadingText.setTextColor(theme.color(R.color.c_t3));
        OutlineProvider.clipRoundRect(loadingText, R.dimen.r_3);
        useWifiText.setTextColor(theme.color(R.color.c_t5));

        progressBackground.setBackgroundColor(theme.color(R.color.c_progress_bg));

        final GradientDrawable fgDrawable = new GradientDrawable();
        int color = theme.color(R.color.c_map_navi);
        // (int)(255 * 0.5f) is 127, so the bar fades from half-transparent on the left to the
        // solid color on the right.
        color = ColorUtils.setAlphaComponent(color, (int) (255 * 0.5f));
        fgDrawable.setColors(new int[]{color, theme.color(R.color.c_map_navi)});
        fgDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        progressForeground.setBackground(fgDrawable);

        stateLayout.setBackgroundColor(theme.color(R.color.c_transcard));
        stateText.setTextColor(theme.color(R.color.c_t5));
    }

    /**
     * Runs on the main looper, so scrollToNextBanner touches the ViewPager on the UI thread; if
     * mWeakReferenceInstance.get() returns null the message is dropped and no further tick is
     * scheduled.
     */
    private static class BannerTimerHandler extends WeakReferenceHandler<TwinSpaceDownloadView> {
        public BannerTimerHandler(TwinSpaceDownloadView instance) {
            super(instance, Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            TwinSpaceDownloadView instance = mWeakReferenceInstance.get();
            if (null != instance) {
                instance.scrollToNextBanner();
            }
        }
    }

    public TwinSpaceDownloadView(@NonNull Context context) {
        this(context, null);
    }

    public TwinSpaceDownloadView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinSpaceDownloadView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * Every constructor ends here: it inflates the orientation-specific layout, binds views, wires
     * the download button and the carousel, and defers state setup until the first layout pass.
     */
    public TwinSpaceDownloadView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        // inflate attaches the chosen layout as children of this ConstraintLayout, so the
        // findViewById calls below search inside it.
        inflate(context, getLayoutId(), this);

        webView = new NormalWebView(context);

        rootLayout = findViewById(R.id.cl_root);
        backgroundImage = findViewById(R.id.iv_vm_image_bg);
        viewPager = findViewById(R.id.view_pager);
        indicatorView = findViewById(R.id.indicator_view);
        introduceLayout = findViewById(R.id.tv_introduce);
        introduceStepImage = findViewById(R.id.iv_introduce_step);
        step1Text = findViewById(R.id.tv_introduce_step1);
        step2Text = findViewById(R.id.tv_introduce_step2);
        step3Text = findViewById(R.id.tv_introduce_step3);
        downloadButtonLayout = findViewById(R.id.cl_download_button);
        OutlineProvider.clipRoundRect(downloadButtonLayout, R.dimen.r_3);
        downloadText = findViewById(R.id.tv_download);
        romInfoText = findViewById(R.id.tv_rom_info);
        downloadIconImage = findViewById(R.id.iv_download_icon);
        // The icon stays hidden until a download state sets the pause or play image.
        downloadIconImage.setVisibility(GONE);
        loadingText = findViewById(R.id.tv_loading);
        OutlineProvider.clipRoundRect(loadingText, R.dimen.r_3);
        useWifiText = findViewById(R.id.tv_use_wifi);
        // On one channel, or when the host package name matches the given string, the Wi-Fi hint
        // is replaced by a variant formatted with this app's name.
        if (ChannelUtil.isYQHQ02Channel() || TextUtils.equals("com.sunao.qm.qm_android", AppUtil.getPackageName())) {
            useWifiText.setText(String.format(MainApplication.getInstance().getString(R.string.vm_tips_install_rom_use_wifi_yqhq02), AppInfoUtil.getSelfAppName(MainApplication.getInstance())));
        }
        progressLayout = findViewById(R.id.cl_progress);
        progressBackground = findViewById(R.id.view_progress_background);
        progressForeground = findViewById(R.id.view_progress_foreground);
        progressThumbImage = findViewById(R.id.iv_progress);
        stateLayout = findViewById(R.id.cl_state);
        stateText = findViewById(R.id.tv_state);

        // If the ROM is both installed and present on disk, a tap asks to reinstall it. Otherwise
        // it starts or toggles the download, first showing the notice dialog on a first download
        // when the SDK config enables it.
        downloadButtonLayout.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                boolean isRomInstalled = VmFlowManager.getInstance().isRomInstalled();
                boolean isRomExists = VmFlowManager.getInstance().isRomExist();
                L.d(TAG, "vDownloadButton.setOnClickListener() isRomInstalled=" + isRomInstalled + " isRomExist=" + isRomExists);
                if (isRomInstalled && isRomExists) {
                    final MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                    if (null != dialog) {
                        dialog.setTitle("");
                        dialog.setContent(R.string.vm_rom_update_label);
                        dialog.setEnterText(R.string.vm_rom_reboot);
                        dialog.setCancelText(R.string.easy_conn_dialog_cancel);
                        dialog.setCanceledOnTouchOutside(false);
                        dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                            @Override
                            public void onEnterClick() {
                                // installVM runs on a worker thread rather than on the UI thread
                                // that delivered the dialog click.
                                CBThreadPoolExecutor.runOnSubThread(() -> VmFlowManager.getInstance().installVM());
                            }
                        });
                        dialog.show();
                    }
                } else {
                    // The flag defaults to true and is set to false only after startRomDownload
                    // actually starts a download, so closing the notice without confirming brings
                    // it back on the next tap.
                    boolean isFirstDownLoad = SpUtil.getBoolean(getContext(), "IS_FIRST_DOWNLOAD_VM", true);
                    if (isFirstDownLoad && KeyConfig.sdkConfig().supportDisplayDisclaimer()) {
                        VmNoticeDialog vmNoticeDialog = DialogFactory.createDialog(VmNoticeDialog.class);
                        // When DialogFactory cannot create the notice, the tap is ignored rather
                        // than downloading without it; only the OK listener proceeds.
                        if (null != vmNoticeDialog) {
                            vmNoticeDialog.setOnOkClickListener(v1 -> {
                                L.d(TAG, "vmNoticeDialog.onOkClick");
                                startRomDownload();
                            });
                            vmNoticeDialog.show();
                        }
                    } else {
                        startRomDownload();
                    }
                }
            }
        });

        viewPager.addOnPageChangeListener(new GuidePageChangeListener());
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        View view1 = layoutInflater.inflate(R.layout.item_vm_download_introduce1, null);
        View view2 = layoutInflater.inflate(R.layout.item_vm_download_introduce2, null);
        View view3 = layoutInflater.inflate(R.layout.item_vm_download_introduce3, null);
        View view4 = layoutInflater.inflate(R.layout.item_vm_download_introduce4, null);
        introPageViews.add(view1);
        introPageViews.add(view2);
        introPageViews.add(view3);
        introPageViews.add(view4);

        // getCount is 4 × 10000 = 40000 virtual pages, so the carousel can keep moving forward;
        // instantiateItem maps position p to page p % 4.
        pagerAdapter = new PagerAdapter() {
            @Override
            public int getCount() {
                return introPageViews.size() * 10000;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                int index = position % introPageViews.size();
                View view = introPageViews.get(index);
                // Each page has a single View instance that destroyItem removes before it is added
                // again. With ViewPager's default offscreen limit of 1, at most three positions
                // are live, so the four Views are never needed twice at once.
                container.addView(view);
                return view;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }

            @Override
            public int getItemPosition(@NonNull Object object) {
                // POSITION_NONE makes notifyDataSetChanged recreate every page instead of keeping
                // the existing ones.
                return POSITION_NONE;
            }
        };
        viewPager.setAdapter(pagerAdapter);

        // The timer is created once per instance, and its first tick comes 5000 ms after
        // construction.
        if (null == bannerTimerHandler) {
            bannerTimerHandler = new BannerTimerHandler(this);
            bannerTimerHandler.sendEmptyMessageDelayed(0, 5000);
        }
        // Starting at 4 × 1000 = 4000, which maps to page 0, leaves 4000 pages to scroll back and
        // 36000 forward.
        viewPager.setCurrentItem(introPageViews.size() * 1000);
        // The indicator starts on dot 0, matching 4000 % 4.
        indicatorView.createIndicators(introPageViews.size(), 0);

        // Runs once after the first layout because the listener removes itself. Waiting matters
        // because progressLayout.getWidth() is 0 before layout, which would draw the progress fill
        // at 1 px.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                L.d(TAG, "onGlobalLayout");
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                initDownloadState();
                // After initDownloadState has set the flags, restores the bar for a download or
                // install already under way; nothing is restored when the manager has no
                // downloading ROM info.
                VMBridge.VmRomInfoBean romInfoBean = RomDownLoadManager.getInstance().getDownloadingRomInfoBean();
                if (null == romInfoBean) {
                    return;
                }
                final int totalBytes = romInfoBean.totalBytes;

                if (isDownloading) {
                    final byte romDownloadStatus = VmFlowManager.getInstance().getDownloadStatus(romInfoBean);
                    L.d(TAG, "onGlobalLayout, mIsDowdloading = true, romDownloadStatus = " + romDownloadStatus);

                    setDownloadProgress(VmFlowManager.getInstance().getSoFarBytes(romInfoBean), totalBytes, romDownloadStatus);

                } else if (isInstalling) {
                    int installProgress = getRomInstallProgress();
                    // Turns the stored install percent into bytes, e.g. totalBytes 2000 at 40 %
                    // gives 800.
                    int smoothedBytes = (int) (totalBytes * (installProgress / 100f));
                    setInstallProgress(smoothedBytes, totalBytes);
                }
            }
        });
    }

    /**
     * Chooses the first screen. On a first download it shows the start button without progress.
     * Otherwise an installed ROM or a pending VM update shows booting, and any other case resumes
     * the download progress, then picks the install, booting or download display.
     */
    private void initDownloadState() {
        L.d(TAG, "init");
        boolean isRomInstalling = VmFlowManager.getInstance().isRomInstalling();
        boolean isRomInstalled = VmFlowManager.getInstance().isRomInstalled();
        boolean isBootCompleted = VmFlowManager.getInstance().isBootCompleted();
        boolean isVmUpdate = PalaceGridItemTwinSpaceUpdate.isVmUpdate();
        // Same preference key as the click handler and startRomDownload; the default of true means
        // no download has been started yet.
        final boolean isFirstDownload = SpUtil.getBoolean(getContext(), "IS_FIRST_DOWNLOAD_VM", true);
        L.d(TAG, "init: isFirst=" + isFirstDownload);
        if (isFirstDownload) {
            // 首次ROM下载
            setInitState(false);
            L.d(TAG, "getRomDownloadState:");
            // The callback fills in romTotalBytes and the size label, then renders progress.
            // setDownloadProgress ignores a zero total, so with no ROM info the bar is left
            // unchanged, and any bytes already downloaded switch to the downloading layout.
            VmFlowManager.getInstance().getToUpdateRomInfo(new VMBridge.UpdateRomCallback() {
                @Override
                public void toUpdateRomInfo(VMBridge.VmRomInfoBean rominfo) {
                    if (rominfo == null) {
                        L.e(TAG, "getRomDownloadState: getToUpdateRomInfo ->romInfoBean is null");
                        romTotalBytes = 0;
                    } else {
                        romTotalBytes = rominfo.totalBytes;
                        romInfoText.setText(String.format("(%s)", TwinSpaceMoreAppUtils.getShortStringFromFileSize(romTotalBytes)));
                        romInfoText.setVisibility(VISIBLE);
                    }

                    final byte romDownloadStatus = VmFlowManager.getInstance().getDownloadStatus(rominfo);
                    final int soFarBytes = VmFlowManager.getInstance().getSoFarBytes(rominfo);

                    setDownloadProgress(soFarBytes, romTotalBytes, romDownloadStatus);
                    if (soFarBytes > 0) {
                        setDownloadState(true);
                    }
                }
            });

        } else {
            // A pending update forces the booting layout even after boot has completed; an
            // installed, fully installed ROM that has already booted leaves the layout as
            // inflated.
            if ((isRomInstalled && !isRomInstalling) || isVmUpdate) {
                if (!isBootCompleted || isVmUpdate) {
                    setBootingState(true);
                    stateText.setText("安装完成");
                }

            } else {
                // ROM未下载成功,IS_FIRST_DOWNLOAD_VM为false(点击了安装云手机，但是中途退出了),继续下载

                setInitState(true);
                L.d(TAG, "getRomDownloadState:");
                // Same handling as the first-download callback, but here setInitState(true) has
                // already made the progress and status areas visible.
                VmFlowManager.getInstance().getToUpdateRomInfo(new VMBridge.UpdateRomCallback() {
                    @Override
                    public void toUpdateRomInfo(VMBridge.VmRomInfoBean romInfoBean) {
                        if (romInfoBean == null) {
                            L.e(TAG, "getRomDownloadState: getToUpdateRomInfo ->romInfoBean is null");
                            romTotalBytes = 0;
                        } else {
                            romTotalBytes = romInfoBean.totalBytes;
                            romInfoText.setText(String.format("(%s)", TwinSpaceMoreAppUtils.getShortStringFromFileSize(romTotalBytes)));
                            romInfoText.setVisibility(VISIBLE);
                        }

                        final byte romDownloadStatus = VmFlowManager.getInstance().getDownloadStatus(romInfoBean);
                        final int soFarBytes = VmFlowManager.getInstance().getSoFarBytes(romInfoBean);

                        setDownloadProgress(soFarBytes, romTotalBytes, romDownloadStatus);
                        if (soFarBytes > 0) {
                            setDownloadState(true);
                        }
                    }
                });
                // Install state is queried again here. An installed ROM shows booting, a running
                // install switches to the install layout, and any other case shows the downloaded
                // or partly downloaded state.
                if (!PalaceGridItemTwinSpaceUpdate.isVmUpdate()) {
                    if (VmFlowManager.getInstance().isRomInstalled() && !VmFlowManager.getInstance().isRomInstalling()) {
                        L.d(TAG, "getRomInstallState: 开机中");
                        setBootingState(true);
                        stateText.setText("安装完成");
                    } else if (VMBridge.getImpl().isRomInstalling()) {
                        VmFlowManager.getInstance().getToUpdateRomInfo(new VMBridge.UpdateRomCallback() {
                            @Override
                            public void toUpdateRomInfo(VMBridge.VmRomInfoBean romInfoBean) {
                                if (romInfoBean == null) {
                                    // Falls back to the saved info of the last downloaded ROM, so
                                    // later install percentages can still be converted to bytes.
                                    romInfoBean = RomDownLoadManager.getInstance().getSavedDownloadedRomInfo();
                                }
                                if (romInfoBean == null) {
                                    L.e(TAG, "getRomInstallState: getToUpdateRomInfo ->romInfoBean is null");
                                    romTotalBytes = 0;
                                } else {
                                    romTotalBytes = romInfoBean.totalBytes;
                                    L.d(TAG, "getRomInstallState: 安装中 mRomSize=" + romTotalBytes);
                                }
                            }
                        });
                        // setInstallState is called right after the request is made, not inside
                        // the callback.
                        setInstallState(true);
                    } else {
                        L.d(TAG, "getRomInstallState: 首次ROM下载中");
                        final VMBridge.VmRomInfoBean downloadingRomInfoBean = RomDownLoadManager.getInstance().getDownloadingRomInfoBean();
                        final byte status = VmFlowManager.getInstance().getDownloadStatus(downloadingRomInfoBean);

                        // A ROM marked as downloaded that also exists on disk shows the complete
                        // label with no icon; otherwise the bar is drawn from the downloading
                        // ROM's byte counts.
                        if (!VmFlowManager.getInstance().isRomNotDownloaded() && VmFlowManager.getInstance().isRomExist()) {
                            L.d(TAG, "getRomInstallState: 下载完成");
                            setDownloadState(true);
                            downloadText.setText(R.string.download_complete);
                            downloadIconImage.setVisibility(GONE);
                        } else {
                            L.d(TAG, "getRomInstallState: 未下载完成");
                            setDownloadState(true);
                            setDownloadProgress(VmFlowManager.getInstance().getSoFarBytes(downloadingRomInfoBean), VmFlowManager.getInstance().getTotalBytes(downloadingRomInfoBean), status);
                        }
                    }
                }
                // Hides the size label on the resume path; only the first-download path keeps it
                // shown.
                romInfoText.setVisibility(GONE);
            }
        }
    }


    /**
     * Draws the bar during installation. The fill is 90 % of romTotalBytes plus 10 % of
     * soFarBytes, divided by totalBytes: romTotalBytes 1000, soFarBytes 500 and totalBytes 1000
     * give 950 / 1000 = 0.95. A non-positive total returns before any view is touched.
     */
    private void setInstallProgress(int soFarBytes, int totalBytes) {
        if (totalBytes <= 0) {
            return;
        }

        smoothedProgress = (int) ((romTotalBytes) * 0.9f + soFarBytes * 0.1f);
        float progress = (smoothedProgress * 1f) / totalBytes;
        L.d(TAG, "setInstallProgress: progress=" + progress);
        stateText.setText(String.format("正在安装运行环境... 100%%(%s/%s)，请稍候", TwinSpaceMoreAppUtils.getStringFromFileSize(romTotalBytes),
                TwinSpaceMoreAppUtils.getStringFromFileSize(romTotalBytes)));
        // The width comes from the laid-out container, so a call made before layout yields 0 and a
        // 1 px fill.
        final int progressWidth = progressLayout.getWidth();
        float pro_thumb_width_mul_factor = 41.f / 50f; //百分多少缩进
        final int progressForegroundWidth = (int) (progressWidth * progress);
        L.d(TAG, "setInstallProgress: progressWidth=" + progressWidth + " progressForegroundWidth=" + progressForegroundWidth);
        final ViewGroup.LayoutParams layoutParams = progressForeground.getLayoutParams();
        // A width of 0 is replaced with 1 pixel so the fill never gets a zero layout width.
        layoutParams.width = progressForegroundWidth == 0 ? 1 : progressForegroundWidth;
        progressForeground.setLayoutParams(layoutParams);
        progressForeground.invalidate();
        // The thumb sits 41/50 of its own width to the left of the fill's end, e.g. a 225 px fill
        // and a 50 px thumb put it at x = 184.
        progressThumbImage.setX(progressForegroundWidth - progressThumbImage.getWidth() * pro_thumb_width_mul_factor);
        progressThumbImage.invalidate();
    }

    /**
     * Updates the button, labels and bar from a status byte. The bar uses 0.9 × soFarBytes over
     * totalBytes while the text uses raw bytes: 600 of 1000 gives a 54 % bar and a 60.0% label. A
     * non-positive total returns before anything changes, including romTotalBytes.
     */
    final void setDownloadProgress(int soFarBytes, int totalBytes, byte status) {
        if (totalBytes <= 0) {
            return;
        }
        smoothedProgress = (int) ((soFarBytes) * 0.9f);

        // Stored so later install-progress calls convert percentages with the latest size.
        romTotalBytes = totalBytes;
        float progress = (smoothedProgress * 1f) / totalBytes;

        L.d(TAG, "setDownloadProgress: progress=" + progress + " status=" + status);
        // 正在下载运行环境... 67%（6G/8.8G），请稍候
        if (status > 0) { // 下载中
            downloadButtonLayout.setVisibility(VISIBLE);
            loadingText.setVisibility(INVISIBLE);
            downloadText.setText(R.string.download_button_pause);
            downloadIconImage.setImageResource(R.drawable.theme_ivi_music_player_ic_pause);
            downloadIconImage.setVisibility(VISIBLE);
            stateText.setText(String.format("正在下载运行环境... %s%%(%s/%s)，请稍候", String.format("%.1f", ((soFarBytes * 100f) / totalBytes)),
                    TwinSpaceMoreAppUtils.getStringFromFileSize(soFarBytes),
                    TwinSpaceMoreAppUtils.getStringFromFileSize(romTotalBytes)));
        } else {
            // -3 swaps the button for the loading text, -2 and -1 switch to the continue label
            // with a play icon, 0 only logs, and any other value logs an error. No branch hides
            // the bar, which is always resized below.
            if (status == -3) {
                // 等待中
                downloadButtonLayout.setVisibility(INVISIBLE);
                loadingText.setVisibility(VISIBLE);
                stateText.setText(String.format("正在下载运行环境... %s%%(%s/%s)，请稍候", String.format("%.1f", ((soFarBytes * 100f) / totalBytes)),
                        TwinSpaceMoreAppUtils.getStringFromFileSize(soFarBytes),
                        TwinSpaceMoreAppUtils.getStringFromFileSize(romTotalBytes)));
            } else if (status == -2 || status == -1) {
                // 暂停或者出错
                downloadText.setText(R.string.continue_to_do);
                downloadIconImage.setImageResource(R.drawable.theme_ivi_music_player_ic_play);
                downloadIconImage.setVisibility(VISIBLE);
                stateText.setText("已暂停");
            } else if (status == 0) {
                L.d(TAG, "setDownloadProgress: ready download: isRomNotDownloaded()=" + VmFlowManager.getInstance().isRomNotDownloaded()
                        + " isRomInstalled()=" + VmFlowManager.getInstance().isRomInstalled()
                        + " isRomExist()=" + VmFlowManager.getInstance().isRomExist());
            } else {
                L.e(TAG, "setDownloadProgress: setDownloadProgress: download error: " + status);
            }
        }
        final int progressWidth = progressLayout.getWidth();
        float pro_thumb_width_mul_factor = 41.f / 50f; //百分多少缩进
        final int progressForegroundWidth = (int) (progressWidth * progress);
        L.d(TAG, "progressWidth=" + progressWidth + " progressForegroundWidth=" + progressForegroundWidth);
        final ViewGroup.LayoutParams layoutParams = progressForeground.getLayoutParams();
        layoutParams.width = progressForegroundWidth == 0 ? 1 : progressForegroundWidth;
        progressForeground.setLayoutParams(layoutParams);
        progressForeground.invalidate();
        progressThumbImage.setX(progressForegroundWidth - progressThumbImage.getWidth() * pro_thumb_width_mul_factor);
        progressThumbImage.invalidate();
    }

    /**
     * Passing true switches once to the loading text with the progress and status areas, and
     * repeated true calls return early; passing false only clears the flag and leaves the views as
     * they are.
     */
    private void setBootingState(boolean isBooting) {
        if (isBooting) {
            if (this.isBooting) {
                return;
            }
            L.d(TAG, "setBootingState: isLaunching=true");
            downloadButtonLayout.setVisibility(INVISIBLE);
            loadingText.setVisibility(VISIBLE);
            loadingText.setText("正在启动...");
            progressLayout.setVisibility(VISIBLE);
            stateLayout.setVisibility(VISIBLE);
            this.isBooting = true;
        } else {
            this.isBooting = false;
        }
    }

    /**
     * Passing true shows the button with the progress and status areas and hides the size label;
     * passing false clears only the flag, so completed does not change what is on screen.
     */
    private void setDownloadState(boolean isDowdloading) {
        if (isDowdloading) {
            if (isDownloading) {
                return;
            }
            L.d(TAG, "setDownloadState: isDowdloading=true");
            // 开始 "下载中" 状态
            downloadButtonLayout.setVisibility(VISIBLE);
            romInfoText.setVisibility(GONE);
            loadingText.setVisibility(INVISIBLE);
            progressLayout.setVisibility(VISIBLE);
            stateLayout.setVisibility(VISIBLE);
            this.isDownloading = true;
        } else {
            this.isDownloading = false;
        }
    }

    /**
     * Resets to the start label; the argument decides whether the progress and status areas are
     * visible or gone. The isDownloading flag is not touched, so a later setDownloadState(true)
     * returns early if the flag is already set.
     */
    private void setInitState(boolean isDowdloading) {
        L.d(TAG, "setDownloadState: setInitState（）");
        downloadButtonLayout.setVisibility(VISIBLE);
        downloadText.setText(R.string.download_button_start);
        loadingText.setVisibility(INVISIBLE);
        progressLayout.setVisibility(isDowdloading ? VISIBLE : GONE);
        stateLayout.setVisibility(isDowdloading ? VISIBLE : GONE);
    }

    /**
     * Same once-only pattern as setBootingState, but with the install label.
     */
    private void setInstallState(boolean isInstalling) {
        if (isInstalling) {
            if (this.isInstalling) {
                return;
            }
            L.d(TAG, "setInstallState: isInstalling=true");
            downloadButtonLayout.setVisibility(INVISIBLE);
            loadingText.setVisibility(VISIBLE);
            loadingText.setText("正在安装...");
            progressLayout.setVisibility(VISIBLE);
            stateLayout.setVisibility(VISIBLE);
            this.isInstalling = true;
        } else {
            this.isInstalling = false;
        }
    }

    /**
     * Portrait uses the portrait layout; landscape uses the land layout whatever the mirror aspect
     * ratio.
     */
    public int getLayoutId() {
        final boolean port = OrientationManager.get().isPort(getContext());
        if (port) {
            L.d(TAG, "isLand:false");
            return R.layout.view_twin_space_download;
        } else {
            if (OrientationManager.get().getMirrorRatio() > 2.0f) {
                L.d(TAG, "isLand:true, Ratio > 2.0");
                return R.layout.view_twin_space_download_land;
            } else {
                L.d(TAG, "isLand:true, Ratio <= 2.0");
                return R.layout.view_twin_space_download_land;
            }
        }
    }

    public class GuidePageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        //页面滚动时调用
        public void onPageScrolled(int i, float v, int i1) {
            //i :当前页面
            //v :页面滚动的百分比
            //i1 :当前页面偏移的像素位置
        }

        /**
         * Redraws the dots with the real page index, position % 4, e.g. position 4005 lights dot
         * 1.
         */
        @Override
        //页面被选中后调用
        public void onPageSelected(int currentPosition) {
            L.d(TAG, "onPageSelected:" + currentPosition);
            indicatorView.createIndicators(introPageViews.size(), currentPosition % introPageViews.size());
        }

        @Override
        //页面滚动状态改变
        public void onPageScrollStateChanged(int i) {
        }
    }

    /**
     * Advances one virtual page with animation and schedules the next tick, so the carousel keeps
     * moving every 5 seconds until onDestroy nulls the handler.
     */
    private void scrollToNextBanner() {
        viewPager.setCurrentItem(viewPager.getCurrentItem() + 1, true);
        if (null != bannerTimerHandler) {
            bannerTimerHandler.sendEmptyMessageDelayed(0, 5000);
        }
    }

    /**
     * Registers for theme changes only while attached; onDetachedFromWindow removes the listener
     * so ThemeManager stops calling into a detached view.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        L.d(TAG, "onAttachedToWindow");
        ThemeManager.get().addThemeChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        ThemeManager.get().removeThemeChangeListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Clears all pending banner messages, which ends the tick chain started in the constructor,
     * and destroys the web view; neither happens on detach alone.
     */
    public void onDestroy() {
        L.d(TAG, "onDestroy()");
        if (bannerTimerHandler != null) {
            bannerTimerHandler.removeCallbacksAndMessages(null);
            bannerTimerHandler = null;
        }
        if (null != webView) {
            webView.destroy();
            webView = null;
        }
    }

    private static final String TAG = "TwinSpaceDownloadView";

    /**
     * 开始下载云手机rom
     */
    public void startRomDownload() {
        L.d(TAG, "startRomDownload");
        // With no usable network the download is paused and a toast is shown, and the button label
        // stays as it was.
        if (!NetUtils.isOpenNetWork(getContext()) || !NetUtils.isNetworkConnected(getContext())) {
            VmFlowManager.getInstance().pauseDownload();
            MToast.show(R.string.stander_network_avoid);
            return;
        }

        // The pause label and icon are set before ROM info arrives; the null-info branch below
        // restores the continue label.
        downloadText.setText(R.string.download_button_pause);
        downloadIconImage.setImageResource(R.drawable.theme_ivi_music_player_ic_pause);
        downloadIconImage.setVisibility(VISIBLE);

        VmFlowManager.getInstance().getToUpdateRomInfo(new VMBridge.UpdateRomCallback() {
            @Override
            public void toUpdateRomInfo(VMBridge.VmRomInfoBean rominfo) {
                if (rominfo == null) {
                    L.w(TAG, "get rom download url failed!!");
                    stateLayout.setVisibility(GONE);
                    downloadText.setText(R.string.download_button_continue);
                    downloadIconImage.setImageResource(R.drawable.theme_ivi_music_player_ic_play);
                    if (!VmFlowManager.getInstance().isRomInstalled()) {
                        MToast.show(getContext(), R.string.download_vm_error_tips, 3 * 1000);
                    }
                    return;
                }
                stateLayout.setVisibility(VISIBLE);
                final int romDownloadStatus = VmFlowManager.getInstance().getDownloadStatus(rominfo);
                // A running download makes the button act as pause: the view is drawn with status
                // -2 before pauseDownload is requested.
                if (romDownloadStatus > 0) { //点击暂停下载
                    L.d(TAG, "startRomDownload: 点击暂停下载");
                    setDownloadState(true);
                    setDownloadProgress(VmFlowManager.getInstance().getSoFarBytes(rominfo), VmFlowManager.getInstance().getTotalBytes(rominfo), (byte) -2);
                    VmFlowManager.getInstance().pauseDownload();
                } else { //开始下载
                    // With low storage only a toast is shown; the first-download flag stays true
                    // and nothing starts.
                    if (VmMirrorAppHelper.getInstance().isPhoneStorageNotEnough()) {
                        MToast.show(getContext(), R.string.download_vm_check_storage_tips, 3 * 1000);
                    } else {
                        L.d(TAG, "startRomDownload: 开始下载");
                        setDownloadState(true);
                        setDownloadProgress(VmFlowManager.getInstance().getSoFarBytes(rominfo), VmFlowManager.getInstance().getTotalBytes(rominfo), (byte) 3);
                        // The manager's progress callback setting is set to 1000 before the
                        // download starts, and the first-download flag is cleared only after
                        // startDownload has been called.
                        VmFlowManager.getInstance().setRomDownloadCallbackProgressTimes(1000);
                        VmFlowManager.getInstance().startDownload(rominfo);
                        SpUtil.put(getContext(), "IS_FIRST_DOWNLOAD_VM", false);
                    }
                }
            }
        });
    }

    /**
     * Draws the bar with status -1 (continue label, play icon), then forces the button and bar
     * visible and hides the loading text. Out-of-space errors get the storage toast and all other
     * codes get the network one.
     */
    public void error(VMBridge.VmRomInfoBean romInfoBean, int errorCode) {
        L.d(TAG, "DownloadListener.error:" + errorCode);
        // 出错，显示 "出错了"
        setDownloadProgress(VmFlowManager.getInstance().getSoFarBytes(romInfoBean), VmFlowManager.getInstance().getTotalBytes(romInfoBean), (byte) -1);
        downloadButtonLayout.setVisibility(VISIBLE);
        progressLayout.setVisibility(VISIBLE);
        if (VMBridge.VmRomDownloadListener.ERROR_DOWNLOAD_EXCEPTION_OUT_OF_SPACE == errorCode) {
            MToast.show(R.string.download_vm_check_storage_tips);
        } else {
            MToast.show(R.string.down_load_net_exception);
        }
        loadingText.setVisibility(INVISIBLE);
    }

    /**
     * Each report enters the downloading layout, which happens only once, and redraws the bar with
     * status 3.
     */
    public void onProgress(VMBridge.VmRomInfoBean romInfoBean, int soFarBytes, int totalBytes) {
        L.d(TAG, "DownloadListener.onProgress: onProgress: soFarBytes=" + soFarBytes + " totalBytes=" + totalBytes);
        setDownloadState(true);
        setDownloadProgress(soFarBytes, totalBytes, (byte) 3);
    }

    /**
     * For the Install step, the percent is saved under sp_rom_install_progress_key so a new view
     * can restore it in onGlobalLayout. It is converted to bytes with romTotalBytes (50 % of 3000
     * gives 1500), and with an unknown size of 0 the bar is not redrawn. For the Launch step, the
     * saved percent is removed. Both steps then hide the button and show the loading text.
     */
    public void onStartVmProgress(VMBridge.StartVmStep step, int progress) {
        L.d(TAG, "DownloadListener.onStartVmProgress: step=" + step + " progress=" + progress);
        if (step == VMBridge.StartVmStep.Install) {
            SpUtil.put(getContext(), "sp_rom_install_progress_key", progress);
            setInstallState(progress >= 100 ? false : true);
            int smoothedBytes = (int) (romTotalBytes * (progress / 100f));
            setInstallProgress(smoothedBytes, romTotalBytes);
        } else if (step == VMBridge.StartVmStep.Launch) {
            SpUtil.remove(getContext(), "sp_rom_install_progress_key");
            setBootingState(progress >= 100 ? false : true);
            stateText.setText("安装完成");
        }
        downloadButtonLayout.setVisibility(INVISIBLE);
        loadingText.setVisibility(VISIBLE);
    }

    /**
     * Returns 0 when nothing is saved, which onGlobalLayout turns into 0 bytes.
     */
    public int getRomInstallProgress() {
        return SpUtil.getInt(MainApplication.getInstance(), "sp_rom_install_progress_key", 0);
    }

    /**
     * Redraws with status -2, which shows the continue label, the play icon and the paused text.
     */
    public void paused(VMBridge.VmRomInfoBean romInfoBean, int soFarBytes, int totalBytes) {
        L.d(TAG, "DownloadListener.paused: soFarBytes=" + soFarBytes + " totalBytes=" + totalBytes);
        setDownloadState(true);
        setDownloadProgress(soFarBytes, totalBytes, (byte) -2);
    }

    /**
     * Only clears the downloading flag and reads isVmUpdate for logging, so the screen keeps its
     * last drawn state until a later install or launch event.
     */
    public void completed(VMBridge.VmRomInfoBean romInfoBean) {
        boolean isVmUpdate = PalaceGridItemTwinSpaceUpdate.isVmUpdate();
        setDownloadState(false);
        L.d(TAG, "DownloadListener.completed isVmUpdate: " + isVmUpdate);
    }
}
