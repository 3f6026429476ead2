/*
 * Shows the download, install and boot state of a VM ROM package, and lets the user start, pause,
 * resume or install it from one button. The constructor picks a portrait or landscape layout,
 * reads the current state from VmFlowManager and RomDownLoadManager through updateRomState, and
 * wires the button. While the view is attached to a window, download callbacks redraw it through
 * setProgress. setProgress keeps the last progress and status in static fields shared by every
 * instance, so onThemeChanged can rebuild the drawables and repaint that same state.
 */
package net.fennora.sytaren.ec.twinspace;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.mirror.DialogFactory;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorStandardDialog;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.PalaceGridItemTwinSpaceUpdate;
import net.fennora.sytaren.mirror.vm.RomDownLoadManager;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.theme.OnThemeChangedListener;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;

public class TwinSpaceLoadingView extends ConstraintLayout implements OnThemeChangedListener {

    private static final String TAG = "TwinSpaceLoadingView";

    private ViewGroup rootLayout;
    private ViewGroup downloadButton;
    private View progressView;
    private TextView downloadText;
    private TextView downloadHintText;
    private ImageView downloadIcon;
    private TextView unzipText;
    /**
     * Last progress given to setProgress, in the 0-100 range. It is static, so every instance of
     * this view reads and overwrites the same value.
     */
    private static float currentProgress;
    /**
     * Last status shown. A positive value means a download is running, -1 and -2 show the continue
     * action, -3 shows the installing text, and 0 leaves the current text unchanged. setProgress
     * writes it, the complete-state branches set it to 0 directly, and onThemeChanged replays it.
     */
    private static byte currentStatus;

    public TwinSpaceLoadingView(Context context) {
        this(context, null);
    }

    public TwinSpaceLoadingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TwinSpaceLoadingView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, 0);
    }

    /**
     * All shorter constructors pass their attrs and styles down to here, so XML attributes
     * given to them are kept. The layout is inflated before any findViewById, and
     * updateRomState runs only after every view field is assigned.
     */
    public TwinSpaceLoadingView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        inflate(context, getLayoutId(), this);
        rootLayout = findViewById(R.id.cl_root);
        downloadButton = findViewById(R.id.cl_download_button);
        OutlineProvider.clipRoundRect(downloadButton, R.dimen.r_3);
        progressView = findViewById(R.id.view_progress);
        downloadText = findViewById(R.id.tv_download);
        downloadHintText = findViewById(R.id.tv_download_hint);
        downloadIcon = findViewById(R.id.iv_download_icon);
        // The icon stays hidden until setProgress picks a pause or play image for it.
        downloadIcon.setVisibility(View.GONE);
        unzipText = findViewById(R.id.tv_unzip);

        // updateRomState runs before progressView gets the ClipDrawable created below. The level
        // it sets therefore lands on the layout's own background, and only if that is a
        // ClipDrawable. The new ClipDrawable starts at level 0 until the next setProgress call.
        updateRomState();
        downloadButton.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View view) {
                // The state is read again on each click rather than cached, so the choice follows
                // the current ROM state.
                boolean isRomInstalled = VmFlowManager.getInstance().isRomInstalled();
                boolean isRomExist = VmFlowManager.getInstance().isRomExist();
                L.d(TAG, "isRomInstalled=" + isRomInstalled + " isRomExist=" + isRomExist);
                // Only a ROM that is both installed and present gets the reboot-install prompt.
                // Every other combination goes to startRomDownload, which itself either pauses or
                // starts the download.
                if (isRomInstalled && isRomExist) {
                    MirrorStandardDialog dialog = DialogFactory.createDialog(MirrorStandardDialog.class);
                    // When the factory returns no dialog, the click does nothing at all.
                    if (dialog == null) {
                        return;
                    }
                    dialog.setTitle("");
                    dialog.setContent(R.string.vm_rom_update_label);
                    dialog.setEnterText(R.string.vm_rom_reboot);
                    dialog.setCancelText(R.string.easy_conn_dialog_cancel);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setActionListener(new MirrorStandardDialog.OnActionListener() {
                        @Override
                        public void onEnterClick() {
                            //install to reboot
                            CBThreadPoolExecutor.runOnSubThread(() -> VmFlowManager.getInstance().installVM());
                        }
                    });
                    dialog.show();
                } else {
                    startRomDownload();
                }
            }
        });

        // A START-gravity horizontal ClipDrawable reveals the navy color from the left edge. Level
        // 0 shows none of it and level 10000 shows the full width, which is the scale setProgress
        // writes.
        Drawable clip;
        ClipDrawable clipDrawable;
        int gravity = Gravity.START;
        final int orientation = ClipDrawable.HORIZONTAL;
        clip = new ColorDrawable(getResources().getColor(R.color.c_navy));
        clipDrawable = new ClipDrawable(clip, gravity, orientation);
        progressView.setBackground(clipDrawable);
        // getLayoutId uses this same isLand check, so these extra views are shown only when the
        // landscape layout was inflated.
        if (OrientationManager.get().isLand(getContext())) {
            findViewById(R.id.rl_right).setVisibility(View.VISIBLE);
            findViewById(R.id.iv_vm_image).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows one of three states: download complete, an installing or booting text, or download
     * progress. The first two return early, so only the download path reaches setProgress. The
     * update flow checks installed-and-present first. The first-run flow checks installed, then
     * installing, then already downloaded.
     */
    private void updateRomState() {
        float progress;
        byte status;

        // 1、VM应用升级 UI 提示
        boolean isVmUpdate = PalaceGridItemTwinSpaceUpdate.isVmUpdate();
        if (isVmUpdate) {
            boolean isRomInstalled = VmFlowManager.getInstance().isRomInstalled();
            boolean isRomExist = VmFlowManager.getInstance().isRomExist();
            L.d(TAG, "getRomInfo: isVmUpdate: " + " isRomInstalled=" + isRomInstalled + " isRomExist=" + isRomExist);

            // 判断是否满足更新条件，用户可以选择立即重启安装或取消后续再手动重启
            if (isRomInstalled && isRomExist) {
                // Status is set to 0 without calling setProgress, so currentProgress keeps its old
                // value. A later onThemeChanged replays that value with status 0, which only logs
                // and leaves the complete text in place.
                currentStatus = 0;
                downloadButton.setVisibility(View.VISIBLE);
                downloadText.setText(R.string.download_complete);
                downloadIcon.setVisibility(View.GONE);
                return;
            }

            // 获取下载进度
            VMBridge.VmRomInfoBean info = RomDownLoadManager.getInstance().getDownloadingRomInfoBean();
            // Progress and status come from whatever bean RomDownLoadManager reports as the
            // current download. That bean is passed to VmFlowManager unchanged.
            progress = VmFlowManager.getInstance().getDownloadProgress(info);
            status = VmFlowManager.getInstance().getDownloadStatus(info);

        } else {

            boolean isRomInstalled = VmFlowManager.getInstance().isRomInstalled();
            if (isRomInstalled) {
                //安装完成显示开机中界面
                L.d(TAG, "getRomInfo: 开机中");
                // INVISIBLE rather than GONE keeps the button's space in the layout while the text
                // takes its place.
                downloadButton.setVisibility(View.INVISIBLE);
                unzipText.setVisibility(View.VISIBLE);
                unzipText.setText(R.string.vm_unzip_state);
                return;
            } else if (VMBridge.getImpl().isRomInstalling()) {
                //安装中显示安装中界面
                L.d(TAG, "getRomInfo: 安装中");
                downloadButton.setVisibility(View.INVISIBLE);
                unzipText.setVisibility(View.VISIBLE);
                unzipText.setText(R.string.vm_app_manager_installing_);
                return;
            }


            //首次启动应用，且ROM 包没有下载
            L.d(TAG, "getRomInfo: 首次ROM下载中");
            VMBridge.VmRomInfoBean info = RomDownLoadManager.getInstance().getDownloadingRomInfoBean();
            progress = VmFlowManager.getInstance().getDownloadProgress(info);
            status = VmFlowManager.getInstance().getDownloadStatus(info);
            //如果ROM 已下载，且ROM 包存在
            if (!VmFlowManager.getInstance().isRomNotDownloaded() && VmFlowManager.getInstance().isRomExist()) {
                currentStatus = 0;
                downloadButton.setVisibility(View.VISIBLE);
                downloadText.setText(R.string.download_complete);
                downloadIcon.setVisibility(View.GONE);
                return;
            }

        }

        //设置进度，显示下载中
        downloadButton.setVisibility(View.VISIBLE);
        // This is reached only when no early return fired, meaning a download has yet to start, is
        // running or is stopped.
        setProgress(progress, status);
        unzipText.setVisibility(INVISIBLE);
    }

    public int getLayoutId() {
        L.d(TAG, "isLand:" + OrientationManager.get().isLand(getContext()));
        // The view is built once from this choice. Only the constructor calls this, so the layout
        // does not follow a later orientation change.
        return OrientationManager.get().isLand(getContext()) ? R.layout.view_twin_space_loading_land : R.layout.view_twin_space_loading;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is registered here and removed in onDetachedFromWindow, so download
        // callbacks reach this view only while it is attached.
        VmFlowManager.getInstance().addRomDownloadListener(romDownloadListener);
    }

    @Override
    protected void onDetachedFromWindow() {
        VmFlowManager.getInstance().removeRomDownloadListener(romDownloadListener);
        super.onDetachedFromWindow();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        rootLayout.setBackgroundColor(theme.color(R.color.c_bg));
        downloadHintText.setTextColor(theme.color(R.color.c_t12));

        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        ColorStateList colorStateList;
        // ColorStateList uses the first state set that matches. The empty set matches every state,
        // so pressed must come first or the pressed color would never show.
        int[][] states = new int[2][];
        states[0] = new int[]{android.R.attr.state_pressed};// pressed
        states[1] = new int[]{};
        int[] colors = new int[]{theme.color(R.color.c_b5_p), theme.color(R.color.c_b5)};
        colorStateList = new ColorStateList(states, colors);
        gradientDrawable.setColor(colorStateList);
        downloadButton.setBackground(gradientDrawable);

        Drawable clip;
        ClipDrawable clipDrawable;
        int gravity = Gravity.START;
        final int orientation = ClipDrawable.HORIZONTAL;
        // A fresh ClipDrawable starts at level 0. The setProgress call below is what restores the
        // fill from the stored progress.
        clip = new ColorDrawable(theme.color(R.color.c_navy));
        clipDrawable = new ClipDrawable(clip, gravity, orientation);
        progressView.setBackground(clipDrawable);

        L.d(TAG, "onThemeChanged setProgress: currentProgress=" + currentProgress + " ,currentStatus=" + currentStatus);
        setProgress(currentProgress, currentStatus);
        unzipText.setTextColor(theme.color(R.color.c_t12));
        downloadText.setTextColor(theme.color(R.color.c_t14));
    }

    /**
     * @param progress range 0-100.
     */
    private void setProgress(float progress, byte status) {
        // The values are stored before drawing, so onThemeChanged can replay them after it
        // replaces the drawables.
        currentProgress = progress;
        currentStatus = status;
        L.d(TAG, "setProgress: " + progress + " status: " + status);
        Drawable drawable = progressView.getBackground();
        if (drawable instanceof ClipDrawable) {
            // Progress is truncated, then scaled to ClipDrawable's 0-10000 level. For example,
            // 42.7 becomes 42, then 4200, so 42% of the width is filled.
            int level = ((int) progress) * 100;
            ClipDrawable clipDrawable = (ClipDrawable) drawable;
            clipDrawable.setLevel(level);
        }
        // The percentage text is built for every status but shown only while a download is
        // running.
        String progressText = ((int) progress) + "%";
        if (status > 0) {
            downloadText.setText(progressText);
            downloadIcon.setImageResource(R.drawable.theme_ivi_music_player_ic_pause);
            downloadIcon.setVisibility(View.VISIBLE);
        } else if (status == -2 || status == -1) {
            downloadText.setText(R.string.continue_to_do);
            downloadIcon.setImageResource(R.drawable.theme_ivi_music_player_ic_play);
            downloadIcon.setVisibility(View.VISIBLE);
        } else if (status == -3) {
            // Status -3 swaps the button for the installing text, matching the install branch in
            // updateRomState.
            downloadButton.setVisibility(View.INVISIBLE);
            unzipText.setVisibility(View.VISIBLE);
            unzipText.setText(R.string.vm_app_manager_installing_);
        } else if (status == 0) {
            // Status 0 only logs, leaving the text, icon and visibility as they were. This is how
            // the complete state survives a theme change.
            L.d(TAG, "ready download");
            L.d(TAG, "VmFlowManager.getInstance().isRomNotDownloaded()=" + VmFlowManager.getInstance().isRomNotDownloaded());
            L.d(TAG, "VmFlowManager.getInstance().isRomInstalled()=" + VmFlowManager.getInstance().isRomInstalled());
            L.d(TAG, "VmFlowManager.getInstance().isRomExist()=" + VmFlowManager.getInstance().isRomExist());
        } else {
            L.e(TAG, "download error: " + status);
        }
    }


    private final VMBridge.VmRomDownloadListener romDownloadListener = new VMBridge.VmRomDownloadListener() {
        @Override
        public void paused(VMBridge.VmRomInfoBean romInfoBean, int downloadedKb, int totalKb) {
            // The float division keeps the fraction before scaling; for example, 512 of 2048 KB
            // gives 0.25 × 100 = 25. If totalKb is 0, the int cast turns NaN into 0 and Infinity
            // into Integer.MAX_VALUE.
            int progress = (int) ((float) downloadedKb / totalKb * 100);
            L.d(TAG, "VMBridge.DownloadListener: paused: progress=" + progress);
            setProgress(progress, (byte) -2);
            downloadButton.setVisibility(View.VISIBLE);
            unzipText.setVisibility(View.INVISIBLE);
        }

        @Override
        public void error(VMBridge.VmRomInfoBean romInfoBean, int errorCode) {
            L.d(TAG, "VMBridge.DownloadListener: error:" + errorCode);
            // The error callback carries no sizes, so progress is read back from VmFlowManager for
            // this bean.
            float progress = VmFlowManager.getInstance().getDownloadProgress(romInfoBean);
            setProgress(progress, (byte) -1);
            downloadButton.setVisibility(View.VISIBLE);
            boolean isSpaceNotEnough = VMBridge.VmRomDownloadListener.ERROR_DOWNLOAD_EXCEPTION_OUT_OF_SPACE == errorCode;
            // Only the out-of-space code gets the storage hint. Every other error code gets the
            // network message.
            MToast.show(isSpaceNotEnough ? R.string.download_vm_check_storage_tips : R.string.down_load_net_exception);
            unzipText.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onProgress(VMBridge.VmRomInfoBean romInfoBean, int downloadKb, int fileSizeKb) {
            int progress = (int) ((float) downloadKb / fileSizeKb * 100);
            L.d(TAG, "VMBridge.DownloadListener: onProgress: progress=" + progress);
            // Status 3 is positive, so setProgress shows the percentage with a pause icon. A later
            // click then pauses the download through startRomDownload.
            setProgress(progress, (byte) 3);
            downloadButton.setVisibility(View.VISIBLE);
            unzipText.setVisibility(View.INVISIBLE);
        }

        @Override
        public void completed(VMBridge.VmRomInfoBean romInfoBean) {
            // The update flow stops at the complete text and leaves the button visible, so a click
            // opens the reboot prompt. The first-run flow switches to the installing text instead.
            // Here currentStatus is reset to 0 while currentProgress is left as it was.
            boolean isVmUpdate = PalaceGridItemTwinSpaceUpdate.isVmUpdate();
            L.d(TAG, "VMBridge.DownloadListener: completed isVmUpdate: " + isVmUpdate);

            // VM 升级下载完成后，只显示下载完成
            if (!isVmUpdate) {
                //显示安装中
                downloadButton.setVisibility(View.INVISIBLE);
                unzipText.setVisibility(View.VISIBLE);
                unzipText.setText(R.string.vm_app_manager_installing_);
            } else {
                currentStatus = 0;
                downloadText.setText(R.string.download_complete);
                downloadIcon.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Without a network it only shows a toast. Otherwise the callback from getToUpdateRomInfo
     * decides what to do. A running download, shown by a positive status, is paused. Any other
     * status starts or resumes it, provided phone storage suffices. A null bean only logs a
     * warning.
     */
    public void startRomDownload() {
        L.d(TAG, "startRomDownload");
        if (!NetUtils.isOpenNetWork(getContext())) {
            MToast.show(R.string.stander_network_avoid);
            return;
        }
        VmFlowManager.getInstance().getToUpdateRomInfo(new VMBridge.UpdateRomCallback() {
            @Override
            public void toUpdateRomInfo(VMBridge.VmRomInfoBean romInfoBean) {
                if (romInfoBean == null) {
                    L.w(TAG, "get rom download url failed!!");
                    return;
                }
                byte state = VmFlowManager.getInstance().getDownloadStatus(romInfoBean);
                if (state > 0) {
                    VmFlowManager.getInstance().pauseDownload();
                } else {
                    if (!VmMirrorAppHelper.getInstance().isPhoneStorageNotEnough()) {
                        //准备下载
                        float progress = VmFlowManager.getInstance().getDownloadProgress(romInfoBean);
                        // The display is refreshed with the current progress and status before
                        // startDownload. A stopped download therefore keeps its percentage and
                        // continue label until callbacks report status 3.
                        setProgress(progress, state);
                        VmFlowManager.getInstance().startDownload(romInfoBean);
                    } else {
                        MToast.show(getContext(), R.string.download_vm_check_storage_tips, 3000);
                    }
                }
            }
        });

    }
}
