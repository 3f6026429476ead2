/*
 * Shows the OTA update packages in a list, with one row per package and a title button that
 * downloads everything still pending. At creation the layer merges the local cache of downloaded
 * packages with the remote update cache through OtaDownloadManager. It then registers itself as
 * that manager's download listener. Each callback finds the matching row by package name, updates
 * the row's status code and progress, and redraws the list. The callbacks also keep
 * `downloadNeedAll` in step, and that list alone decides whether the title button is enabled. Row
 * buttons start, pause or continue a single download depending on the row's current status.
 */
package net.fennora.sytaren.system.layer;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.mirror.BaseLayer;
import net.fennora.sytaren.common.base.mirror.LayerTextTitleView;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.ftp.OtaManager;
import net.fennora.sytaren.common.ftp.OtaUtil;
import net.fennora.sytaren.common.httpapi.model.CheckUpdateOtaUpdateData;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.config.KeyConfig;
import net.fennora.sytaren.sdk_communication.PXCForCar;
import net.fennora.sytaren.sdk_communication.PXCService;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.ota.LayerOtaDownloadView;
import net.fennora.sytaren.system.ota.OtaDownloadManager;
import net.fennora.sytaren.theme.Theme;
import net.fennora.sytaren.theme.ThemeManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

import org.wlf.filedownloader.file_download.base.OnStopFileDownloadTaskListener;
import org.wlf.filedownloader.file_download.http_downloader.HttpDownloader;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;

public class OtaLayer extends BaseLayer implements OtaDownloadManager.DownLoadListener {
    public static final String TAG = "OtaLayer";

    private ListView lvUpdate;
    private UpdateAdapter adapter;

    /**
     * Backing list for the adapter. It is filled once in initData, and callbacks then change its
     * items in place, so row positions stay stable for the layer's lifetime.
     */
    private final List<CheckUpdateOtaUpdateData> dataList = new ArrayList<>();
    /**
     * Parses the raw `updatedAt` string of each package; the row then shows it again through
     * `formatShow`.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat formatShow = new SimpleDateFormat("yyyy年MM月dd日");
    private LayerTextTitleView vTitleView;
    private TextView vHint;
    /**
     * Package names whose status is neither 2 nor 5 in initData, or that a pause or failure
     * callback has since added back. The title button is enabled only while this list is
     * non-empty.
     */
    private final List<String> downloadNeedAll = new ArrayList<>();
    /**
     * Collapsed state of each row's changelog, keyed by list position. It is handed to
     * ExpandableTextView so that recycled row views restore the right state.
     */
    private final SparseBooleanArray array = new SparseBooleanArray();

    @Override
    public int getLayoutId() {
        return R.layout.layer_ota;
    }

    @Override
    public void onCreate(View root) {
        // initView must run before initData, because initData writes to the views that initView
        // looks up.
        super.onCreate(root);
        initView(root);
        initData();
    }

    @Override
    public void onThemeChanged(Theme theme) {
        super.onThemeChanged(theme);
        // Only the hint is recoloured here; rows pick up the new theme colours when
        // notifyDataSetChanged makes getView run again.
        vHint.setTextColor(theme.color(R.color.c_t2));
        // The adapter is null if initData returned early because both caches were empty.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches this layer so the manager's later callbacks no longer reach the views of a
        // destroyed layer.
        OtaDownloadManager.get().setDownloadListener(null);
    }

    private void initView(View root) {
        vTitleView = root.findViewById(R.id.title_view);
        // Without a network the click only shows a toast and leaves the button enabled. Otherwise
        // the whole list goes to downloadAll, and the button is disabled until a cancel, pause or
        // failure callback enables it again.
        vTitleView.setOnTextClickListener(v -> {
            if (!NetUtils.isOpenNetWork(getContext())) {
                MToast.show(R.string.stander_network_avoid);
                return;
            }
            OtaDownloadManager.get().downloadAll(dataList);
            vTitleView.setTextEnable(false);
        });
        vHint = root.findViewById(R.id.tv_hint);
        lvUpdate = root.findViewById(R.id.lv_list);
    }

    private void initData() {
        List<CheckUpdateOtaUpdateData> localDownloadedCacheDataList = OtaManager.get().getLocalDownloadedCacheDataList();
        List<CheckUpdateOtaUpdateData> remoteUpdateCacheDataList = OtaManager.get().getRemoteUpdateCacheDataList();
        // Returns early only when both caches are null or empty. In that case no adapter is
        // attached and the layer is never registered as a listener.
        if (localDownloadedCacheDataList == null || localDownloadedCacheDataList.size() <= 0) {
            L.v(TAG, "localDownloadedCacheDataList null");
            if (remoteUpdateCacheDataList == null || remoteUpdateCacheDataList.size() <= 0) {
                L.ps(TAG, "remoteUpdateCacheDataList null");
                return;
            }
        }

        // The merged list from syncDownloadStatus decides the rows and their starting status
        // codes. Either input list may be null or empty here, as long as the other is not.
        List<CheckUpdateOtaUpdateData> tempDataList = OtaDownloadManager.get()
                .syncDownloadStatus(localDownloadedCacheDataList, remoteUpdateCacheDataList);
        dataList.addAll(tempDataList);
        for (CheckUpdateOtaUpdateData tempData: dataList) {
            L.d(TAG, "initData tempData stats: "+tempData.getStatus());
            // Rows already in status 5 or 2 are left out of the download-all set. For example,
            // three packages with statuses 1, 2 and 5 give a set of size 1, so the title button
            // starts enabled.
            if (!(tempData.getStatus() == 5 || tempData.getStatus() == 2)) {
                downloadNeedAll.add(tempData.getDownloadPkgName());
            }
        }

        // The adapter is attached before the listener is registered, so any callback that arrives
        // can already call notifyDataSetChanged.
        lvUpdate.setAdapter(adapter = new UpdateAdapter());
        OtaDownloadManager.get().setDownloadListener(this);
        this.setDownloadAllStatus();
        // The mirror transfer dialog is offered only when there are locally downloaded packages
        // and the connected car product passes one of the three product checks.
        if (localDownloadedCacheDataList != null && localDownloadedCacheDataList.size() > 0) {
            PXCForCar pxcForCar = PXCService.getInstance(getContext()).getPXCForCar();
            if (pxcForCar.isConnecting() && (pxcForCar.isDAProduct() || pxcForCar.isNiProduct()
                    || pxcForCar.isFixTrueMirror())) {
                OtaManager.get().showMirrorTransferDialog(getContext(), localDownloadedCacheDataList);
            }
        }
    }

    private void setDownloadAllStatus() {
        int size = downloadNeedAll.size();
        L.ps(TAG, "setDownloadAllStatus() ->> size: "+size);

        // A size of zero disables the title button, and any positive size enables it.
        vTitleView.setTextEnable(size > 0);
    }

    @Override
    public void onDownloadCancel() {
        // A cancel re-enables the title button without checking `downloadNeedAll`.
        vTitleView.setTextEnable(true);
    }

    @Override
    public void onDownloadWait(String downloadPkgName) {
        // Each callback below silently ignores package names that match no row.
        CheckUpdateOtaUpdateData tempData = getDataByFileName(downloadPkgName);
        if (tempData != null) {
            // Status 2 is the waiting state: the row shows the waiting text at zero progress, and
            // the package leaves the download-all set.
            tempData.setStatus(2);
            adapter.notifyDataSetChanged();
            downloadNeedAll.remove(tempData.getDownloadPkgName());
            this.setDownloadAllStatus();
        }
    }
    @Override
    public void onDownloadStart(String downloadPkgName) {
        CheckUpdateOtaUpdateData tempData = this.getDataByFileName(downloadPkgName);
        if (tempData != null) {
            // Status 3 is the running state, so the row button now pauses the download instead of
            // starting it.
            tempData.setStatus(3);
            adapter.notifyDataSetChanged();
            downloadNeedAll.remove(tempData.getDownloadPkgName());
            this.setDownloadAllStatus();
        }
    }

    @Override
    public void onDownloadProgress(String downloadPkgName, double progress) {
        CheckUpdateOtaUpdateData tempData = this.getDataByFileName(downloadPkgName);
        if (tempData != null) {
            // The status is set to 3 again here, so a progress event also moves a row that missed
            // its start callback into the running state.
            tempData.setStatus(3);
            tempData.setProgress(progress);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadPause(String downloadPkgName) {
        CheckUpdateOtaUpdateData tempData = this.getDataByFileName(downloadPkgName);
        if (tempData != null) {
            // Status 4 makes the row show the continue text. The package returns to the
            // download-all set, with a check that keeps it from being added twice.
            tempData.setStatus(4);
            adapter.notifyDataSetChanged();
            String downloadPkgName2 = tempData.getDownloadPkgName();
            if (!downloadNeedAll.contains(downloadPkgName2)) {
                downloadNeedAll.add(downloadPkgName2);
            }
            this.setDownloadAllStatus();
        }
    }

    @Override
    public void onDownloadFailed(String downloadPkgName, String failReason, String failType) {
        CheckUpdateOtaUpdateData tempData = this.getDataByFileName(downloadPkgName);
        if (tempData != null) {
            // A missing saved file resets the row to status 1, so the next tap starts a fresh
            // download. Every other failure reason leaves the row in status 4, which resumes from
            // the stored progress.
            if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST.equalsIgnoreCase(failReason)) {
                tempData.setStatus(1);
            } else if (HttpDownloader.HttpDownloadException.TYPE_RESPONSE_CODE_ERROR.equalsIgnoreCase(failReason)) {
                tempData.setStatus(4);
            } else {
                tempData.setStatus(4);
            }
            MToast.show(getContext(), R.string.down_load_error);
            adapter.notifyDataSetChanged();
            String downloadPkgName2 = tempData.getDownloadPkgName();
            if (!downloadNeedAll.contains(downloadPkgName2)) {
                downloadNeedAll.add(downloadPkgName2);
            }
            this.setDownloadAllStatus();
        }
    }

    @Override
    public void onDownloadComplete(String downloadPkgName) {
        CheckUpdateOtaUpdateData tempData = getDataByFileName(downloadPkgName);
        if (tempData != null) {
            // Status 5 shows the completed text, and the row button does nothing for this status.
            tempData.setStatus(5);
            adapter.notifyDataSetChanged();
            downloadNeedAll.remove(tempData.getDownloadPkgName());
            this.setDownloadAllStatus();
        }
    }

    @Override
    public void onDownloadFileDelete(String downloadPkgName) {

    }

    private CheckUpdateOtaUpdateData getDataByFileName(String downloadPkgName) {
        // Matching ignores case and returns the first hit. A null or empty name, or an empty list,
        // returns null at once.
        if (downloadPkgName != null && downloadPkgName.length() > 0 && dataList.size() > 0) {
            for (CheckUpdateOtaUpdateData tempData: dataList) {
                if (downloadPkgName.equalsIgnoreCase(tempData.getDownloadPkgName())) {
                    return tempData;
                }
            }
        }
        return null;
    }

    // ==================== 下面是ListView适配器 ====================
    private static class UpdateDataHolder {
        ImageView ivIcon;
        TextView tvName;
        LayerOtaDownloadView downloadView;
        TextView tvSize;
        TextView tvTime;
        TextView tvChangelog;
        ExpandableTextView expandableTextView;
        TextView tvVersionName;

        // The library exposes no setter for the arrow drawables, so they are replaced via reflection
        void refreshArrowDrawable(Theme theme) {
            try {
                Context context = expandableTextView.getContext();
                // If either private field cannot be found or set, the exception is only logged and
                // the library's default arrows stay in place.
                Field expandDrawable = ExpandableTextView.class.getDeclaredField("mExpandDrawable");
                expandDrawable.setAccessible(true);
                expandDrawable.set(expandableTextView, theme.drawable(context, R.drawable.theme_ivi_personal_update_open));
                Field collapseDrawable = ExpandableTextView.class.getDeclaredField("mCollapseDrawable");
                collapseDrawable.setAccessible(true);
                collapseDrawable.set(expandableTextView, theme.drawable(context, R.drawable.theme_ivi_personal_update_packup));
            } catch (Exception e) {
                L.e(TAG, e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Rows are drawn straight from `dataList`, so every change made by a callback shows up after
     * notifyDataSetChanged.
     */
    class UpdateAdapter extends BaseAdapter {

        private final RequestOptions options;

        public UpdateAdapter() {
            // The icon size is 54 dp converted to pixels; at a display density of 2.0 this gives
            // 108 px for both the width and the height of the Glide override.
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54,
                    getContext().getResources().getDisplayMetrics());
            options = new RequestOptions().override(size, size);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Both getItem and getItemId return the row position rather than the data object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UpdateDataHolder holder;
            // A new row view is inflated only when there is no recycled view; the holder stored in
            // the view's tag saves repeated findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.layer_item_ota_update, parent, false);
                holder = new UpdateDataHolder();
                holder.tvName = convertView.findViewById(R.id.tv_name);
                holder.downloadView = convertView.findViewById(R.id.view_download);
                holder.tvSize = convertView.findViewById(R.id.tv_size);
                holder.ivIcon = convertView.findViewById(R.id.iv_icon);
                holder.tvTime = convertView.findViewById(R.id.tv_time);
                holder.expandableTextView = convertView.findViewById(R.id.expand_text_view);
                holder.tvChangelog = convertView.findViewById(R.id.expandable_text);
                holder.tvVersionName = convertView.findViewById(R.id.tv_versionName);
                convertView.setTag(holder);
            } else {
                holder = (UpdateDataHolder) convertView.getTag();
            }
            // Colours and arrow drawables are applied on every bind, so both new and recycled rows
            // follow a theme change.
            Theme theme = ThemeManager.get().getTheme();
            holder.tvName.setTextColor(theme.color(R.color.c_t12));
            holder.tvSize.setTextColor(theme.color(R.color.c_t13));
            holder.tvTime.setTextColor(theme.color(R.color.c_t13));
            holder.tvVersionName.setTextColor(theme.color(R.color.c_t13));
            holder.tvChangelog.setTextColor(theme.color(R.color.c_t13));
            holder.downloadView.onThemeChanged(theme);
            holder.refreshArrowDrawable(theme);
            CheckUpdateOtaUpdateData tempData = dataList.get(position);
            Glide.with(getContext()).load(tempData.getIcon()).apply(options).into(holder.ivIcon);
            holder.tvName.setText(tempData.getName());

            // Status codes map to the download view as follows: 1 shows the download text with a
            // full bar, 3 shows the progress text and value, 4 shows the continue text with the
            // stored progress, 2 shows waiting at zero, and 5 shows completed at zero. Any other
            // code keeps whatever text the recycled view last showed.
            if (tempData.getStatus() == 1) {
                holder.downloadView.setStatusText(getContext().getString(R.string.ota_status_download));
                holder.downloadView.setPbProgress(100);
            } else if (tempData.getStatus() == 3) {
                holder.downloadView.setStatusText(tempData.getShowProgress());
                // The double progress is truncated to an int, so 42.9 is drawn as 42.
                holder.downloadView.setPbProgress((int) tempData.getProgress());
            } else if (tempData.getStatus() == 4) {
                holder.downloadView.setStatusText(getContext().getString(R.string.ota_status_continue));
                holder.downloadView.setPbProgress((int) tempData.getProgress());
            } else if (tempData.getStatus() == 2) {
                holder.downloadView.setStatusText(getContext().getString(R.string.ota_status_waiting));
                holder.downloadView.setPbProgress(0);
            } else if (tempData.getStatus() == 5) {
                holder.downloadView.setStatusText(getContext().getString(R.string.ota_status_completed));
                holder.downloadView.setPbProgress(0);
            }
            // In update-all-only mode, rows in status 1, 4 or 2 replace the text set above with
            // the not-downloaded text and zero progress.
            if (KeyConfig.get().supportOtaUpdateAllOnly()) {
                if (tempData.getStatus() == 1 || tempData.getStatus() == 4 || tempData.getStatus() == 2) {
                    holder.downloadView.setStatusText(getContext().getString(R.string.ota_status_un_download));
                    holder.downloadView.setPbProgress(0);
                }
            }

            holder.downloadView.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    L.d(TAG, "downloadView onClick status: "+tempData.getStatus());
                    // In update-all-only mode, row clicks do nothing, and downloads can only be
                    // started from the title button.
                    if (KeyConfig.get().supportOtaUpdateAllOnly()) {
                        L.e(TAG(), "supportOtaUpdateAllOnly");
                        return;
                    }
                    // The status is read when the click happens, not when the row was bound, so
                    // the action follows the latest callback. Status 1 starts, 3 pauses, 4
                    // continues, and any other status is ignored.
                    if (tempData.getStatus() == 1) {
                        OtaDownloadManager.get().download(tempData);
                    } else if (tempData.getStatus() == 3) {
                        OtaDownloadManager.get().pause(tempData, new OnStopFileDownloadTaskListener() {

                            @Override
                            public void onStopFileDownloadTaskSucceed(String downloadFileUrl) {
                                L.d(TAG, "onStopFileDownloadTaskSucceed() "+
                                        "tempData: " + tempData + " " +
                                        "url: " + downloadFileUrl);
                            }

                            @Override
                            public void onStopFileDownloadTaskFailed(String downloadFileUrl, StopDownloadFileTaskFailReason failReason) {
                                L.d(TAG, "onStopFileDownloadTaskFailed() "+
                                        "tempData: " + tempData+" "+
                                        "failReason: "+failReason);
                                // A stop that fails because the task was already stopped is
                                // treated as a pause: the row moves to status 4 so that it offers
                                // the continue action.
                                if (OnStopFileDownloadTaskListener.StopDownloadFileTaskFailReason.TYPE_TASK_HAS_BEEN_STOPPED.
                                        equalsIgnoreCase(failReason.getType())) {
                                    tempData.setStatus(4);
                                    UpdateAdapter.this.notifyDataSetChanged();
                                }
                            }
                        });
                    } else if (tempData.getStatus() == 4) {
                        OtaDownloadManager.get().continueDownload(tempData);
                    }
                }
            });
            holder.tvSize.setText(OtaUtil.formatFileSize(tempData.getPkgSize()));
            try {
                // If `updatedAt` fails to parse, the exception is only printed and the time view
                // keeps the text left over from its previous bind.
                holder.tvTime.setText(formatShow.format(timeFormat.parse(tempData.getUpdatedAt())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.tvVersionName.setText(getContext().getString(R.string.ota_status_version_prefix) + tempData.getVersionCodeDesc());
            // Passing `array` and the position lets the expandable view restore this row's
            // collapsed state when the row is recycled.
            holder.expandableTextView.setText(getContext().getString(R.string.ota_status_changelog_prefix) + tempData.getDetail(), array, position);
            holder.expandableTextView.setOnExpandStateChangeListener((textView, isExpanded) -> {
                // The stored value is the inverse of `isExpanded`, so each entry records whether
                // that row is collapsed.
                array.put(position, !isExpanded);
                textView.setClickable(true);
                holder.expandableTextView.setClickable(true);
            });
            return convertView;
        }
    }

    @Override
    public String TAG() {
        return TAG;
    }

    @Override
    public boolean instanceofLayer() {
        return true;
    }
}
