/*
 * Shows the list of pending OTA update packages and mirrors their download state. initData takes
 * the cached remote list from OtaManager and lets OtaDownloadManager fill in each entry's current
 * status. It copies the result into dataList and registers the fragment as the manager's download
 * listener. Each listener callback finds the matching entry by package name, changes its status or
 * progress, redraws the list and updates downloadNeedAll, which decides whether the download-all
 * button is enabled. Taps on a row's status text start, pause or resume that package through the
 * same manager, whose callbacks then refresh the row.
 */
package net.fennora.sytaren.system.fragment;

import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ms.square.android.expandabletextview.ExpandableTextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.common.base.BaseFragment;
import net.fennora.sytaren.common.ftp.OtaManager;
import net.fennora.sytaren.common.ftp.OtaUtil;
import net.fennora.sytaren.common.httpapi.model.CheckUpdateOtaUpdateData;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.view.OnSingleClickListener;
import net.fennora.sytaren.system.R;
import net.fennora.sytaren.system.ota.OtaDownloadManager;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.NetUtils;

import org.wlf.filedownloader.file_download.base.OnStopFileDownloadTaskListener;
import org.wlf.filedownloader.file_download.http_downloader.HttpDownloader;
import org.wlf.filedownloader.listener.OnFileDownloadStatusListener;

public class OtaFragment extends BaseFragment implements OtaDownloadManager.DownLoadListener{
    public static final String TAG = "OtaFragment";
    /**
     * Entries shown by the adapter, in the order returned by syncDownloadStatus; filled once in
     * initData and then changed in place by the download callbacks.
     */
    private final List<CheckUpdateOtaUpdateData> dataList = new ArrayList<>();
    private ListView lvUpdate;
    private UpdateAdapter adapter;
    private TextView tvDownloadAll;
    /**
     * Parses each entry's update time, which must hold year, month, day, hours, minutes and
     * seconds in this pattern; formatShow then renders the parsed value as a date only.
     */
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat formatShow = new SimpleDateFormat("yyyy年MM月dd日");
    /**
     * Package names that the download-all button still applies to; the button is enabled only
     * while this list is not empty. The pause and failure callbacks check contains before adding,
     * so a repeated event does not list a name twice.
     */
    private final List<String> downloadNeedAll = new ArrayList<>();

    @Override
    public boolean onBackPressed() {
        OtaShadeActionCallback shadeActionCallback = getShadeActionCallback();
        if (shadeActionCallback != null) {
            shadeActionCallback.onBack();
        }
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ota, container, false);
        initView(view);
        initData();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        OtaDownloadManager.get().setDownloadListener(null);
    }

    private void initView(View view) {
        ImageView ivBack = (ImageView) view.findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                mActivity.onBackPressed();
            }
        });
        tvDownloadAll = view.findViewById(R.id.tv_downloadAll);
        tvDownloadAll.setOnClickListener(new OnSingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Without a network the tap only shows a toast and leaves the button enabled.
                // Otherwise every entry of dataList goes to the manager and the button stays
                // disabled until a callback such as onDownloadPause, onDownloadFailed or
                // onDownloadCancel enables it again.
                if (!NetUtils.isOpenNetWork(getContext())) {
                    CToast.show(R.string.stander_network_avoid);
                    return;
                }
                OtaDownloadManager.get().downloadAll(dataList);
                tvDownloadAll.setEnabled(false);
            }
        });
        lvUpdate = view.findViewById(R.id.lv_list);
    }

    /**
     * Held weakly so the fragment does not keep the callback's owner alive; getShadeActionCallback
     * returns null both when none was set and when it has been collected.
     */
    private WeakReference<OtaShadeActionCallback> mShadeActionReference = null;

    public void setShadeAction(OtaShadeActionCallback callback) {
        this.mShadeActionReference = new WeakReference<>(callback);
    }

    private OtaShadeActionCallback getShadeActionCallback() {
        if (mShadeActionReference != null) {
            return mShadeActionReference.get();
        }
        return null;
    }

    /**
     * onBack is called from onBackPressed; onExecute is not called anywhere in this class.
     */
    public interface OtaShadeActionCallback {

        void onBack();

        void onExecute(Bundle data);
    }

    /**
     * 用OtaDownloadManager同步下载状态后填充列表，没有数据就关闭页面
     */
    private void initData() {
        // A null or empty cache closes the fragment through finish, so no adapter or listener is
        // set up in that case.
        List<CheckUpdateOtaUpdateData> remoteCacheDataList = OtaManager.get().getRemoteUpdateCacheDataList();
        if (remoteCacheDataList != null && remoteCacheDataList.size() > 0) {
            List<CheckUpdateOtaUpdateData> remoteDataList = OtaDownloadManager.get().syncDownloadStatus(remoteCacheDataList);
            dataList.addAll(remoteDataList);
            for (CheckUpdateOtaUpdateData entity : dataList){
                L.d(TAG, "initData data stats: " + entity.getStatus());
                // Every status other than 5 (shown as completed) and 2 (shown as waiting) counts
                // as downloadable. For example, synced statuses 5, 2 and 1 leave only the third
                // package listed, so the button starts enabled.
                if (!(entity.getStatus() == 5 || entity.getStatus() == 2)) {
                    downloadNeedAll.add(entity.getDownloadPkgName());
                }
            }
            adapter = new UpdateAdapter();
            lvUpdate.setAdapter(adapter);
            // Registered only after the adapter exists, because every callback calls
            // adapter.notifyDataSetChanged.
            OtaDownloadManager.get().setDownloadListener(this);
            setDownloadAllStatus();
        } else {
            L.ps(TAG, "remoteCacheDataList is null");
            finish();
        }
    }

    /**
     * 判断是否可以全部下载
     */
    private void setDownloadAllStatus(){
        // Counts package names still eligible, not rows in dataList.
        int size = downloadNeedAll.size();
        L.ps(TAG, "setDownloadAllStatus() ->> size: " + size);
        tvDownloadAll.setEnabled(size > 0);
    }

    @Override
    public void onDownloadCancel() {
        // Re-enables the button regardless of downloadNeedAll; the next setDownloadAllStatus call
        // disables it again if nothing is left.
        tvDownloadAll.setEnabled(true);
    }

    @Override
    public void onDownloadWait(String downloadUrl) {
        // getDataByFileName compares the callback's key with each entry's package name, so events
        // for packages not in dataList are ignored.
        CheckUpdateOtaUpdateData downloadUrlEntity = getDataByFileName(downloadUrl);
        if (downloadUrlEntity != null) {
            downloadUrlEntity.setStatus(2);
            adapter.notifyDataSetChanged();
            // A waiting package is no longer a download-all candidate; remove does nothing if the
            // name was already gone.
            downloadNeedAll.remove(downloadUrlEntity.getDownloadPkgName());
            setDownloadAllStatus();
        }
    }

    @Override
    public void onDownloadStart(String downloadUrl) {
        CheckUpdateOtaUpdateData downloadUrlEntity = getDataByFileName(downloadUrl);
        if (downloadUrlEntity != null) {
            downloadUrlEntity.setStatus(3);
            adapter.notifyDataSetChanged();
            downloadNeedAll.remove(downloadUrlEntity.getDownloadPkgName());
            setDownloadAllStatus();
        }
    }

    @Override
    public void onDownloadProgress(String downloadUrl, double progress) {
        CheckUpdateOtaUpdateData downloadUrlEntity = getDataByFileName(downloadUrl);
        if (downloadUrlEntity != null) {
            // Setting status 3 here means a progress event alone switches the row to the progress
            // text. downloadNeedAll is not touched, so the button changes only on start, wait,
            // pause, failure, completion or cancel.
            downloadUrlEntity.setStatus(3);
            downloadUrlEntity.setProgress(progress);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDownloadPause(String downloadUrl) {
        CheckUpdateOtaUpdateData downloadUrlEntity = getDataByFileName(downloadUrl);
        if (downloadUrlEntity != null) {
            // A paused package becomes a download-all candidate again, which re-enables the
            // button.
            downloadUrlEntity.setStatus(4);
            adapter.notifyDataSetChanged();
            String downloadPkgName = downloadUrlEntity.getDownloadPkgName();
            if (!downloadNeedAll.contains(downloadPkgName)){
                downloadNeedAll.add(downloadPkgName);
            }
            setDownloadAllStatus();
        }
    }

    @Override
    public void onDownloadFileDelete(String downloadUrl) {

    }

    @Override
    public void onDownloadFailed(String downloadUrl, String failReason, String errorMsg) {
        CheckUpdateOtaUpdateData downloadUrlEntity = getDataByFileName(downloadUrl);
        if (downloadUrlEntity != null) {
            // A missing save file sets status 1, so the row offers a fresh download, and shows a
            // toast. A response code error sets status 4, offering resume, with no toast. Any
            // other reason sets status 4 with a toast. In every case the package rejoins
            // downloadNeedAll.
            if (OnFileDownloadStatusListener.FileDownloadStatusFailReason.TYPE_SAVE_FILE_NOT_EXIST.equalsIgnoreCase(failReason)) {
                downloadUrlEntity.setStatus(1);
                CToast.show("下载失败");
            } else if (HttpDownloader.HttpDownloadException.TYPE_RESPONSE_CODE_ERROR.equalsIgnoreCase(failReason)) {
                downloadUrlEntity.setStatus(4);
            } else {
                downloadUrlEntity.setStatus(4);
                CToast.show("下载失败");
            }
            adapter.notifyDataSetChanged();
            String downloadPkgName = downloadUrlEntity.getDownloadPkgName();
            if (!downloadNeedAll.contains(downloadPkgName)){
                downloadNeedAll.add(downloadPkgName);
            }
            setDownloadAllStatus();
        }
    }

    @Override
    public void onDownloadComplete(String downloadUrl) {
        CheckUpdateOtaUpdateData downloadUrlEntity = getDataByFileName(downloadUrl);
        if (downloadUrlEntity != null) {
            // Completed packages leave downloadNeedAll; when the last candidate finishes, the list
            // is empty and the button is disabled.
            downloadUrlEntity.setStatus(5);
            adapter.notifyDataSetChanged();
            downloadNeedAll.remove(downloadUrlEntity.getDownloadPkgName());
            setDownloadAllStatus();
        }
    }

    /**
     * 根据下载包名在dataList中找data
     *
     * @param downloadUrl 下载包名
     * @return CheckUpdateOtaUpdateData
     */
    private CheckUpdateOtaUpdateData getDataByFileName(String downloadUrl) {
        // Returns null for a null or empty key or an empty list. Otherwise it returns the first
        // entry whose package name equals the key ignoring case, so keys differing only in letter
        // case still match.
        if (downloadUrl != null && downloadUrl.length() > 0 && dataList.size() > 0) {
            for (CheckUpdateOtaUpdateData tempData : dataList) {
                if (downloadUrl.equalsIgnoreCase(tempData.getDownloadPkgName())) {
                    return tempData;
                }
            }
        }
        return null;
    }

    private class UpdateAdapter extends BaseAdapter{
        /**
         * Glide options that resize every icon to a square whose side is the x180 dimension,
         * truncated to whole pixels by the int cast.
         */
        private final RequestOptions options;

        public UpdateAdapter() {
            super();
            int size = (int) getResources().getDimension(R.dimen.x180);
            options = new RequestOptions().override(size, size);
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself rather than the entry; getView reads dataList directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            UpdateDataHolder holder;
            // Child views are looked up once per inflated row and cached in its tag; recycled rows
            // reuse that holder.
            if (convertView == null) {
                convertView = LayoutInflater.from(mActivity).inflate(R.layout.fragment_item_ota_update,parent,false);
                holder = new UpdateDataHolder();
                holder.ivIcon = convertView.findViewById(R.id.iv_icon);
                holder.tvName = convertView.findViewById(R.id.tv_name);
                holder.tvTime = convertView.findViewById(R.id.tv_time);
                holder.tvSize = convertView.findViewById(R.id.tv_size);
                holder.tvStatus = convertView.findViewById(R.id.tv_status);
                holder.progressBar = convertView.findViewById(R.id.pb_progress);
                holder.tvVersionName = convertView.findViewById(R.id.tv_versionName);
                holder.expandableTextView = convertView.findViewById(R.id.expand_text_view);
                convertView.setTag(holder);
            } else {
                holder = (UpdateDataHolder) convertView.getTag();
            }
            // holder is assigned in two branches, so the anonymous listener below cannot capture
            // it; this single-assignment copy can.
            UpdateDataHolder finalHolder = holder;
            CheckUpdateOtaUpdateData tempData = dataList.get(position);
            Glide.with(OtaFragment.this).load(tempData.getIcon()).apply(options).into(holder.ivIcon);
            holder.tvName.setText(tempData.getName());
            // Status 1 shows the download label with a full bar. Status 3 shows the entry's
            // progress text and bar, and 4 shows the continue label with the saved progress.
            // Status 2 shows the waiting label and 5 the completed label, both with an empty bar.
            // The double progress is truncated to int.
            if (tempData.getStatus() == 1){
                holder.tvStatus.setText(getString(R.string.ota_status_download));
                holder.progressBar.setProgress(100);
            }else if (tempData.getStatus() == 3) {
                holder.tvStatus.setText(tempData.getShowProgress());
                holder.progressBar.setProgress((int) tempData.getProgress());
            } else if (tempData.getStatus() == 4) {
                holder.tvStatus.setText(getString(R.string.ota_status_continue));
                holder.progressBar.setProgress((int) tempData.getProgress());
            } else if (tempData.getStatus() == 2) {
                holder.tvStatus.setText(getString(R.string.ota_status_waiting));
                holder.progressBar.setProgress(0);
            } else if (tempData.getStatus() == 5) {
                holder.tvStatus.setText(getString(R.string.ota_status_completed));
                holder.progressBar.setProgress(0);
            }
            // A new listener is set on every bind so it acts on the entry now in this row. It
            // reads the status at click time: 1 starts a download, 3 pauses, 4 resumes, and 2 or 5
            // do nothing.
            holder.tvStatus.setOnClickListener(new OnSingleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    L.d(TAG, "downloadView onClick status: " + tempData.getStatus());
                    if (tempData.getStatus() == 1) {
                        //下载
                        OtaDownloadManager.get().download(tempData);
                    } else if (tempData.getStatus() == 3) {
                        //暂停
                        OtaDownloadManager.get().pause(tempData, new OnStopFileDownloadTaskListener() {
                            @Override
                            public void onStopFileDownloadTaskSucceed(String downloadUrl) {
                                L.d(TAG, "onStopFileDownloadTaskSucceed() tempData: " + tempData + " url: " + downloadUrl);
                            }

                            @Override
                            public void onStopFileDownloadTaskFailed(String downloadUrl, OnStopFileDownloadTaskListener.StopDownloadFileTaskFailReason failReason) {
                                L.d(TAG, "onStopFileDownloadTaskFailed() tempData: " + tempData + " failReason: " + failReason);
                                // When the task had already been stopped, the row is switched to
                                // status 4 so it shows the continue label; other failure reasons
                                // leave the status at 3.
                                if (OnStopFileDownloadTaskListener.StopDownloadFileTaskFailReason.TYPE_TASK_HAS_BEEN_STOPPED.equalsIgnoreCase(failReason.getType())) {
                                    tempData.setStatus(4);
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    } else if (tempData.getStatus() == 4) {
                        //继续下载
                        OtaDownloadManager.get().continueDownload(tempData);
                    }
                }
            });
            holder.tvSize.setText(OtaUtil.formatFileSize(tempData.getPkgSize()));
            try {
                // The stored time is parsed with timeFormat and shown as a date only; a parse
                // error is printed and the time text is not set in this bind.
                holder.tvTime.setText(formatShow.format(timeFormat.parse(tempData.getUpdatedAt())));
            } catch (Exception e) {
                e.printStackTrace();
            }
            holder.tvVersionName.setText(getString(R.string.ota_status_version_prefix) + tempData.getVersionCodeDesc());
            // array carries each position's expand state across row recycling. The listener stores
            // the inverse of isExpanded under the row's position and keeps both views clickable
            // after every toggle.
            holder.expandableTextView.setText(getString(R.string.ota_status_changelog_prefix) + tempData.getDetail(), array, position);
            holder.expandableTextView.setOnExpandStateChangeListener(new ExpandableTextView.OnExpandStateChangeListener() {
                @Override
                public void onExpandStateChanged(final TextView textView, boolean isExpanded) {
                    array.put(position, !isExpanded);
                    textView.setClickable(true);
                    finalHolder.expandableTextView.setClickable(true);
                }
            });
            return convertView;
        }
    }

    /**
     * Shared by all rows and keyed by list position, so expand state follows the position rather
     * than the entry.
     */
    private final SparseBooleanArray array = new SparseBooleanArray();

    private static class UpdateDataHolder {
        ImageView ivIcon;//图标
        TextView tvName;//名字
        TextView tvTime;//时间
        TextView tvSize;//大小
        TextView tvStatus;//状态
        TextView tvVersionName;//版本号
        ProgressBar progressBar;//状态下载进度
        ExpandableTextView expandableTextView;//内容
    }

    /**
     * Returns TAG, the same string used in this fragment's log lines.
     */
    @Override
    public String getSelfTag() {
        return TAG;
    }

    @Override
    public boolean instanceofLayer() {
        return false;
    }
}
