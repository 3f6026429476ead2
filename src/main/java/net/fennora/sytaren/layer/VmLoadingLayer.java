/*
 * Shows the VM ROM download screen: on create it fetches ROM info, then shows a network-error
 * panel, a download button labelled with the size, or the progress state already reached. The
 * button toggles the download through startRomDownload. Download events from the flow manager
 * arrive in romDownloadListener, which passes each state change to setProgress and stores the
 * percent in preferences. setProgress maps a status byte and a percent onto the button text, the
 * icon and a clip-drawable progress bar. The listeners registered in onCreate are removed in
 * onDestroy, and a VM power-on event either closes the layer or opens the VM card.
 */
package net.fennora.sytaren.layer;

import android.content.res.ColorStateList;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import java.util.List;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.base.mirror.MirrorLoadingUtils;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.ec.R;
import net.fennora.sytaren.mirror.MirrorVMCard;
import net.fennora.sytaren.mirror.vm.VmAppListStatusCallback;
import net.fennora.sytaren.mirror.vm.VmFlowManager;
import net.fennora.sytaren.mirror.vm.VmMirrorAppHelper;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.DimenUtil;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;
import net.fennora.sytaren.utils.OrientationManager;
import net.fennora.sytaren.utils.OutlineProvider;
import net.fennora.sytaren.utils.SpUtil;

public class VmLoadingLayer extends VmBaseLayer {
  /**
   * Both values are static, so the last progress and status outlive theme changes and recreation
   * of the layer; onThemeChanged replays them after it swaps in a new progress drawable.
   */
  private static float currentProgress = 0;
  private static byte currentStatus = 0;
  TextView downloadText;
  private TextView emptyText;
  private ViewGroup emptyRootLayout;
  private ImageView emptyImage;
  private ImageView downloadIcon;
  ViewGroup downloadButtonLayout;
  private View progressView;
  private TextView downloadHintText;
  private ViewGroup rootLayout;
  private TextView titleText;
  private ImageView backImage;
  private TextView unzipText;

  @Override
  public void onCreate(View rootView) {
    super.onCreate(rootView);
    backImage = rootView.findViewById(R.id.iv_back);
    rootLayout = rootView.findViewById(R.id.cl_root);

    emptyRootLayout = rootView.findViewById(R.id.cl_empty_root);
    emptyImage = rootView.findViewById(R.id.iv_empty_img);
    emptyText = rootView.findViewById(R.id.tv_empty_text);
    emptyText.setText("网络异常，请检查网络后重试");

    downloadButtonLayout = rootView.findViewById(R.id.cl_download_button);
    OutlineProvider.clipRoundRect(downloadButtonLayout, R.dimen.r_3);
    progressView = rootView.findViewById(R.id.view_progress);
    downloadText = rootView.findViewById(R.id.tv_download);
    downloadHintText = rootView.findViewById(R.id.tv_download_hint);
    titleText = rootView.findViewById(R.id.tv_title);
    downloadIcon = rootView.findViewById(R.id.iv_download_icon);
    // Stays hidden until setProgress has a state to show; the not-started path in the first ROM
    // info callback leaves it hidden.
    downloadIcon.setVisibility(View.GONE);
    unzipText = rootView.findViewById(R.id.tv_unzip);

    downloadButtonLayout.setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        startRomDownload();

      }
    });
    // Both registrations are undone in onDestroy with the same field instances; without that,
    // callbacks would keep reaching this layer's views.
    VmFlowManager.getInstance().addRomDownloadListener(romDownloadListener);
    VmMirrorAppHelper.getInstance().registerVmAppListStatusCallback(appListStatusCallback);

    backImage.setOnClickListener(new OnSingleClickListener() {
      @Override
      public void onSingleClick(View v) {
        finish();
      }
    });

    // The loading indicator stays up until the ROM info callback runs.
    MirrorLoadingUtils.show(getContext());
    VmFlowManager.getInstance().getToUpdateRomInfo(new VMBridge.UpdateRomCallback() {
      @Override
      public void toUpdateRomInfo(VMBridge.VmRomInfoBean vmRomInfoBean) {
        MirrorLoadingUtils.dismiss();
        // Status 0 means no download has started, and any other value restores the earlier state;
        // the progress is scaled by 100 into a percent, e.g. 0.25 becomes 25.
        byte status = VmFlowManager.getInstance().getDownloadStatus(vmRomInfoBean);
        float progress = VmFlowManager.getInstance().getDownloadProgress(vmRomInfoBean) * 100f;
        L.d(TAG(), "getRomInfo: status: " + status + ", progress: " + progress);
        if (status == 0) {
          // With status 0 and no info there is nothing to offer, so only the network-error panel
          // is shown.
          if (vmRomInfoBean == null) {
            emptyRootLayout.setVisibility(View.VISIBLE);
          } else {
            emptyRootLayout.setVisibility(View.GONE);
            // Converts bytes to megabytes with one decimal, e.g. 1572864000 bytes gives "1500.0";
            // the format follows the default locale.
            String totalBytes = String.format("%.1f", vmRomInfoBean.totalBytes / 1024.0f / 1024.0f);
            downloadText.setText(getContext().getString(R.string.vm_download_size_format, totalBytes));
            downloadButtonLayout.setVisibility(View.VISIBLE);
          }
        } else {
          setProgress(progress, status);
        }
      }
    });

    // Landscape shows the side panel and VM image, while portrait instead positions the button
    // from the measured height.
    if (OrientationManager.get().isLand(getContext())) {
      rootView.findViewById(R.id.rl_right).setVisibility(View.VISIBLE);
      rootView.findViewById(R.id.iv_vm_image).setVisibility(View.VISIBLE);
    } else {
      ConstraintLayout cl_bottom_root = rootView.findViewById(R.id.cl_bottom_root);
      // Posted so the container has been measured first; the bottom margin is a third of the
      // height left after the 50dp button, e.g. a 500px container at density 1.5 gives (500 - 75)
      // / 3 = 141px.
      cl_bottom_root.post(() -> {
        int marginBottom = (cl_bottom_root.getMeasuredHeight() - DimenUtil.dp2PixelSize(getContext(), 50.0f)) / 3;
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(cl_bottom_root);
        constraintSet.connect(R.id.cl_download_button, ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, marginBottom);
        constraintSet.applyTo(cl_bottom_root);
      });
    }
  }

  /**
   * Caches both values, then maps the status: a positive status shows the percent with a pause
   * icon, -1 and -2 show a continue label with a play icon, -3 shows completion, 0 only logs, and
   * any other value logs an error. In every case the button and icon become visible and the bar is
   * updated.
   */
  final void setProgress(float progress, byte status) {
    currentProgress = progress;
    currentStatus = status;
    L.d(TAG(), "setProgress: " + progress + " status: " + status);
    // Truncated, so 99.9 shows as 99%.
    int percent = (int) progress;
    String text = percent + "%";
    if (status > 0) {
      downloadText.setText(text);
      downloadIcon.setImageResource(R.drawable.theme_ivi_music_player_ic_pause);
    } else if (status == -2 || status == -1) {
      downloadText.setText(R.string.continue_to_do);
      downloadIcon.setImageResource(R.drawable.theme_ivi_music_player_ic_play);
    } else if (status == -3) {
      downloadText.setText(R.string.download_complete);
      downloadIcon.setImageResource(R.drawable.theme_ivi_music_player_ic_pause);
    } else if (status == 0) {
      L.d(TAG(), "ready download");
    } else {
      L.e(TAG(), "download error: " + status);
    }
    downloadButtonLayout.setVisibility(View.VISIBLE);
    downloadIcon.setVisibility(View.VISIBLE);
    Drawable progressDrawable = progressView.getBackground();
    // Only the ClipDrawable installed by onThemeChanged takes a level; levels run from 0 to 10000,
    // so 42% becomes 4200 and reveals 42% of the width from the start edge.
    if (progressDrawable instanceof ClipDrawable) {
      progressDrawable.setLevel(percent * 100);
    }
  }

  @Override
  public String TAG() {
    return "VmLoadingLayer";
  }

  @Override
  public int getLayoutId() {
    if (OrientationManager.get().isLand(getContext())) {
      return R.layout.layer_vm_loading_land;
    }
    return R.layout.layer_vm_loading;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    VmFlowManager.getInstance().removeRomDownloadListener(romDownloadListener);
    VmMirrorAppHelper.getInstance().unregisterVmAppListStatusCallback(appListStatusCallback);
  }

  @Override
  public void onThemeChanged(Theme theme) {
    super.onThemeChanged(theme);
    backImage.setImageDrawable(theme.drawable(getContext(), R.drawable.theme_ivi_common_title_ic_back));
    titleText.setTextColor(theme.color(R.color.c_t12));
    rootLayout.setBackgroundColor(theme.color(R.color.c_bg));

    emptyRootLayout.setBackgroundColor(theme.color(R.color.c_bg));
    emptyImage.setImageResource(R.drawable.theme_ivi_common_img_wifi);
    emptyText.setTextColor(theme.color(R.color.c_t5));

    downloadHintText.setTextColor(theme.color(R.color.c_t12));
    // The pressed state gets c_b5_p and every other state gets c_b5; the empty state set matches
    // anything, so it has to come last.
    GradientDrawable cornerDrawable = new GradientDrawable();
    cornerDrawable.setShape(GradientDrawable.RECTANGLE);
    int[][] stateArray = {{android.R.attr.state_pressed}, {}};
    int[] colorArray = {theme.color(R.color.c_b5_p), theme.color(R.color.c_b5)};
    cornerDrawable.setColor(new ColorStateList(stateArray, colorArray));
    downloadButtonLayout.setBackground(cornerDrawable);
    ColorDrawable progressDrawable = new ColorDrawable(theme.color(R.color.c_navy));
    // Clips horizontally from the start edge, so the level sets how much of the bar is filled.
    ClipDrawable clipDrawable = new ClipDrawable(progressDrawable, Gravity.START, ClipDrawable.HORIZONTAL);
    progressView.setBackground(clipDrawable);
    L.d(TAG(), "onThemeChanged setProgress: currentProgress=" + currentProgress + " ,currentStatus=" + currentStatus);
    // The new ClipDrawable starts at level 0, so the cached state is replayed to restore the bar,
    // text and icon; this has to come after setBackground above.
    setProgress(currentProgress, currentStatus);
    unzipText.setTextColor(theme.color(R.color.c_t12));
    downloadText.setTextColor(theme.color(R.color.c_t14));
  }

  /**
   * Status bytes sent from here are 3 while downloading, -2 when paused, -1 on error and -3 on
   * completion; progress and pause store the percent under sp_download_progress_key, and
   * completion removes it.
   */
  private final VMBridge.VmRomDownloadListener romDownloadListener = new VMBridge.VmRomDownloadListener() {
    @Override
    public void completed(VMBridge.VmRomInfoBean romInfBean) {
      setProgress(100, (byte) -3);
      // INVISIBLE keeps the button's space, so the layout does not shift while the unzip text is
      // shown.
      downloadButtonLayout.setVisibility(View.INVISIBLE);
      unzipText.setVisibility(View.VISIBLE);
      SpUtil.remove(getContext(), "sp_download_progress_key");
    }

    @Override
    public void error(VMBridge.VmRomInfoBean romInfBean, int code) {
      // Errors keep the last known percent, and the toast shows the storage tip for out-of-space
      // and the network message otherwise.
      float progress = VmFlowManager.getInstance().getDownloadProgress(romInfBean) * 100f;
      setProgress(progress, (byte) -1);
      MToast.show(VMBridge.VmRomDownloadListener.ERROR_DOWNLOAD_EXCEPTION_OUT_OF_SPACE == code ? R.string.download_vm_check_storage_tips : R.string.down_load_net_exception);
    }

    @Override
    public void onProgress(VMBridge.VmRomInfoBean romInfBean, int progress, int total) {
      // Integer percent of bytes received, e.g. 300 of 1200 gives 25.
      int percent = (int) ((float) progress / total * 100f);
      setProgress(percent, (byte) 3);
      SpUtil.put(getContext(), "sp_download_progress_key", percent);
    }

    @Override
    public void paused(VMBridge.VmRomInfoBean romInfBean, int progress, int total) {
      int percent = (int) ((float) progress / total * 100f);
      setProgress(percent, (byte) -2);
      SpUtil.put(getContext(), "sp_download_progress_key", percent);
    }
  };

  private final VmAppListStatusCallback appListStatusCallback = new VmAppListStatusCallback() {
    @Override
    public void onVmPowerOn(List<VMBridge.InstallAppInfo> installAppInfos) {
      // When the VM powers on, Config decides between opening the VM card and just closing this
      // layer.
      if (Config.supportVmMainIcon()) {
        MirrorVMCard.topClick();
      } else {
        finish();
      }
    }
  };

  /**
   * Works as a toggle: without a network it only shows a toast; otherwise it fetches fresh ROM
   * info, then pauses an active download or, if storage allows, starts or resumes it.
   */
  public void startRomDownload() {
    L.d(TAG(), "startRomDownload");
    if (!NetUtils.isOpenNetWork(getContext())) {
      MToast.show(R.string.stander_network_avoid);
      return;
    }
    VmFlowManager.getInstance().getToUpdateRomInfo(new VMBridge.UpdateRomCallback() {
      @Override
      public void toUpdateRomInfo(VMBridge.VmRomInfoBean vmRomInfoBean) {
        if (vmRomInfoBean == null) {
          L.w(TAG(), "get rom download url failed!!");
          return;
        }
        byte status = VmFlowManager.getInstance().getDownloadStatus(vmRomInfoBean);
        // A positive status means a download is running, so the click pauses it and the paused
        // callback updates the view.
        if (status > 0) {
          VmFlowManager.getInstance().pauseDownload();
        } else {
          if (VmMirrorAppHelper.getInstance().isPhoneStorageNotEnough()) {
            MToast.show(getContext(), R.string.download_vm_check_storage_tips, 3000);
          } else {
            float progress = VmFlowManager.getInstance().getDownloadProgress(vmRomInfoBean) * 100f;
            // Shows the current state before starting, so the button reflects it until progress
            // events arrive.
            setProgress(progress, status);
            VmFlowManager.getInstance().startDownload(vmRomInfoBean);
          }
        }
      }
    });
  }
}
