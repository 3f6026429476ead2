/*
 * A ConstraintLayout card that shows the state of a virtual machine ROM, and once the VM is
 * installed, up to three recently opened VM apps plus a "more" cell. The constructor inflates the
 * layout, routes clicks to stateClick and registers three callbacks with VmFlowManager and
 * VmMirrorAppHelper; onDestroy removes them. onDisplay and onResume call refreshVmState, which
 * polls flags and picks a state, while the callbacks push later download, install, power and
 * uninstall changes. Only showVmState changes which of the two panels is visible, and
 * recentAppInfoList is the data the RecyclerView adapter reads.
 */
package net.fennora.sytaren.mirror.vm

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Collections
import net.fennora.sytaren.bridge.VMBridge
import net.fennora.sytaren.common.base.SplitMirrorManager
import net.fennora.sytaren.common.base.mirror.LayerManager
import net.fennora.sytaren.common.view.OnSingleClickListener
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.ec.twinspace.TwinSpaceAppHistoryUtil
import net.fennora.sytaren.layer.TwinSpaceLauncherLayer
import net.fennora.sytaren.layer.TwinSpaceMoreAppLayer
import net.fennora.sytaren.mirror.MirrorVMCard
import net.fennora.sytaren.mirror.PalaceGridItemTwinSpaceUpdate
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.utils.AppIconCacheContainer
import net.fennora.sytaren.utils.Config
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.OutlineProvider
import net.fennora.sytaren.utils.SpUtil

/**
 * With JvmOverloads, Kotlin generates the one-, two- and three-argument constructors, so the view
 * can be built from code or inflated from XML with an AttributeSet.
 */
class MirrorTwinBlockDefault @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
    /**
     * These are the state codes kept in vmState. showVmState switches on them, and any value not
     * listed falls to its else branch.
     */
    companion object {
        const val ROM_STATE_UNKNOWN = -1
        const val ROM_STATE_INVALID = 0
        const val ROM_STATE_DOWNLOAD_ING = 1
        const val ROM_STATE_DOWNLOAD_PAUSED = 2
        const val ROM_STATE_INSTALLING = 3
        const val ROM_STATE_BOOTING = 4
        const val ROM_STATE_POWER_ON = 5
        const val ROM_STATE_POWER_OFF = 6
    }

    /**
     * Holds the last state. showVmState writes it, and the download and install callbacks also
     * write it directly without changing panel visibility.
     */
    private var vmState = ROM_STATE_UNKNOWN
    /**
     * Always set to recentAppInfoList.size after the list is rebuilt or an entry is removed.
     * showVmState reads it to choose between the app panel and the ROM panel.
     */
    private var recentAppCount = 0
    private val recentAppsAdapter = RecentAppsAdapter()
    /**
     * Backs RecentAppsAdapter. getAppsFromRecentOpenedHistory limits it to three entries, and the
     * adapter adds one extra "more" cell after them.
     */
    private val recentAppInfoList =
        Collections.synchronizedList(mutableListOf<VMBridge.InstallAppInfo>())

    /**
     * Handles download events by updating only vmState and the status label. completed only logs,
     * so the label keeps its last text until refreshVmState or another event replaces it.
     */
    val mVmRomDownloadListener = object : VMBridge.VmRomDownloadListener {
        override fun completed(romInfoBean: VMBridge.VmRomInfoBean?) {
            L.d("MirrorTwinBlockDefaultLand", "mVmRomDownloadListener： completed:")
        }

        override fun error(romInfoBean: VMBridge.VmRomInfoBean?, error: Int) {
            L.d("MirrorTwinBlockDefaultLand", "mVmRomDownloadListener： error: $error")
            vmState = ROM_STATE_DOWNLOAD_PAUSED
            tvRomState.text = "已暂停"
            tvRomStateArrow.visibility = View.GONE
        }

        override fun onProgress(romInfoBean: VMBridge.VmRomInfoBean?, soFarBytes: Int, totalBytes: Int) {
            L.d("MirrorTwinBlockDefaultLand", "mVmRomDownloadListener： onProgress: soFarBytes=$soFarBytes totalBytes=$totalBytes")
            vmState = ROM_STATE_DOWNLOAD_ING
            // Example: 512 of 2048 bytes gives a 25.0% suffix on the downloading label.
            tvRomState.text = String.format("下载中%s", getDownloadProgress(soFarBytes, totalBytes))
            tvRomStateArrow.visibility = View.GONE
        }

        override fun paused(romInfoBean: VMBridge.VmRomInfoBean?, soFarBytes: Int, totalBytes: Int) {
            L.d("MirrorTwinBlockDefaultLand", "mVmRomDownloadListener： paused: soFarBytes=$soFarBytes totalBytes=$totalBytes")
            vmState = ROM_STATE_DOWNLOAD_PAUSED
            tvRomState.text = "已暂停"
            tvRomStateArrow.visibility = View.GONE
        }
    }

    /**
     * Reports VM start steps. Install progress changes vmState and the label, Launch only changes
     * the label, and errors are only logged.
     */
    val mVmMessageCallback = object : VMBridge.VmMessageCallback {
        override fun TAG(): String {
            return "MirrorTwinBlockDefaultLand"
        }

        override fun onStartVmError(step: VMBridge.StartVmStep?, error: Int, message: String?) {
            L.d("MirrorTwinBlockDefaultLand", "mVmMessageCallback: onStartVmError: step=$step error=$error message=$message")
        }

        override fun onStartVmProgress(step: VMBridge.StartVmStep?, progress: Int) {
            L.d("MirrorTwinBlockDefaultLand", "mVmMessageCallback: onStartVmProgress: step=$step progress=$progress")
            // At 100 or more, the install counts as finished and the card shows ROM_STATE_INVALID
            // with the learn-more label. Below that, progress 42 gives the installing label
            // followed by 42%.
            if (step == VMBridge.StartVmStep.Install) {
                if (progress >= 100) {
                    showVmState(ROM_STATE_INVALID)
                } else {
                    vmState = ROM_STATE_INSTALLING
                    tvRomState.text = String.format("安装中%s", getProgressString(progress))
                }
            } else if (step == VMBridge.StartVmStep.Launch) {
                tvRomState.text = "正在启动..."
            }
            // Runs after every progress step, including steps other than Install and Launch, which
            // change nothing else.
            tvRomStateArrow.visibility = View.GONE
        }
    }

    /**
     * Forwards VM power changes to showVmState, which rebuilds the recent list, and removes
     * uninstalled apps from it. Channel and install events are only logged.
     */
    val mVmAppListStatusCallback = object : VmAppListStatusCallback() {
        override fun onReceiveChannel(appInfoList: MutableList<VMBridge.InstallAppInfo>?) {
            L.d("MirrorTwinBlockDefaultLand", "mVmAppListStatusCallback: onReceiveChannel: $appInfoList")
        }


        override fun onUnInstallAppStatusChanged(appInfoList: MutableList<VMBridge.InstallAppInfo>?, appInfo: VMBridge.InstallAppInfo?, installStatus: Int) {
            // Only installStatus 2 is acted on. Every other value is ignored, including logging.
            if (installStatus == 2)
            {
                L.d("MirrorTwinBlockDefaultLand", "mVmAppListStatusCallback: onUnInstallAppStatusChanged: $appInfo installStatus=$installStatus")
                // 应用卸载应该从默认列表删除
                val index = TwinSpaceAppHistoryUtil.removeRecentOpenedHistory(context, appInfo?.packageName)
                // -1 means the package was not in the history. The size check keeps removeAt in
                // range, because the in-memory list holds at most three items while the history
                // can hold more.
                if (index != -1 && index < recentAppInfoList.size) { // 卸载的应用是最近打开的应用
                    recentAppInfoList.removeAt(index)
                    recentAppCount = recentAppInfoList.size
                    recentAppsAdapter.notifyDataSetChanged()
                }
            }
        }

        override fun onInstallAppStatusChanged(appInfoList: MutableList<VMBridge.InstallAppInfo>?, appInfo: VMBridge.InstallAppInfo?, installStatus: Int) {
            L.d("MirrorTwinBlockDefaultLand", "mVmAppListStatusCallback: onInstallAppStatusChanged: $appInfo installStatus=$installStatus")
        }

        // Both power events go through showVmState, so the app list is re-read from history and
        // the VM app list each time.
        override fun onVmPowerOff(appInfoList: MutableList<VMBridge.InstallAppInfo>?) {
            L.d("MirrorTwinBlockDefaultLand", "mVmAppListStatusCallback: onVmPowerOff: $appInfoList")
            showVmState(ROM_STATE_POWER_OFF)
        }

        override fun onVmPowerOn(appInfoList: MutableList<VMBridge.InstallAppInfo>?) {
            L.d("MirrorTwinBlockDefaultLand", "mVmAppListStatusCallback: onVmPowerOn: $appInfoList")
            showVmState(ROM_STATE_POWER_ON)
        }
    }

    private val romStateLayout: ConstraintLayout
    private val ivTwinIcon: ImageView
    private val tvRomName: TextView
    private lateinit var tvRomState: TextView
    private lateinit var tvRomStateArrow: TextView
    private val appStateLayout: ConstraintLayout
    private val tvVmName: TextView
    private val rvRecent: RecyclerView

    init {
        // Must come before the findViewById calls, because inflate attaches the layout's children
        // to this view.
        inflate(context, getLayoutId(), this)

        romStateLayout = findViewById(R.id.layout_rom_state)
        ivTwinIcon = findViewById(R.id.iv_twin_icon)
        // Clips the icon to a rounded rectangle with radius r_2. Bound app icons get the same clip
        // in onBindViewHolder.
        OutlineProvider.clipRoundRect(ivTwinIcon, resources.getDimension(R.dimen.r_2))
        tvRomName = findViewById(R.id.tv_rom_name)
        tvRomState = findViewById(R.id.tv_rom_state)
        tvRomStateArrow = findViewById(R.id.tv_rom_state_arrow)

        appStateLayout = findViewById(R.id.layout_app_state)
        tvVmName = findViewById(R.id.tv_vm_name)
        rvRecent = findViewById(R.id.rv_recent)
        // Recent apps scroll horizontally, left to right.
        rvRecent.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        rvRecent.adapter = recentAppsAdapter


        // One listener is shared by the icon, the ROM panel and the whole card, so a tap on any of
        // them leads to stateClick.
        val clickListener = object : OnSingleClickListener() {
            override fun onSingleClick(v: View?) {
                L.d("MirrorTwinBlockDefaultLand", "tvRomState.OnClickListener: mVmState=$vmState")
                stateClick()
            }
        }
        ivTwinIcon.setOnClickListener(clickListener)
        romStateLayout.setOnClickListener(clickListener)
        this@MirrorTwinBlockDefault.setOnClickListener(clickListener)

        // Registered for the life of the view. onDestroy removes each of these three, so the host
        // must call it when the card is dropped.
        VmFlowManager.getInstance().addRomDownloadListener(mVmRomDownloadListener)
        VmFlowManager.getInstance().addMessageCallback(mVmMessageCallback)
        VmMirrorAppHelper.getInstance().registerVmAppListStatusCallback(mVmAppListStatusCallback)
    }

    /**
     * state_extra is appended to the label for the downloading, installing and booting states. For
     * power on and off, the card shows the app panel when the rebuilt list is non-empty and the
     * learn-more ROM panel otherwise. Example: history yields two usable apps, so recentAppCount
     * is 2 and the adapter shows three cells.
     */
    private fun showVmState(state: Int, state_extra: String? = null) {
        vmState = state
        L.d("MirrorTwinBlockDefaultLand", "showVmState: vmState=$vmState")
        when (vmState) {
            ROM_STATE_POWER_ON, ROM_STATE_POWER_OFF -> {
                // Rebuilds the list from history before deciding which panel to show.
                getAppsFromRecentOpenedHistory()
                if (recentAppCount != 0) {
                    romStateLayout.visibility = View.GONE
                    appStateLayout.visibility = View.VISIBLE
                    L.d("MirrorTwinBlockDefaultLand", "getAppList:")
                    // Rebuilds again. If the result is now empty, the recursive call switches to
                    // the learn-more panel and overwrites vmState with ROM_STATE_INVALID.
                    getAppsFromRecentOpenedHistory()
                    if (recentAppCount == 0) {
                        showVmState(ROM_STATE_INVALID)
                    } else {
                        recentAppsAdapter.notifyDataSetChanged()
                    }

                }else {
                    romStateLayout.visibility = View.VISIBLE
                    appStateLayout.visibility = View.GONE
                    tvRomState.text = "了解更多"
                    tvRomStateArrow.visibility = View.VISIBLE
                }

                //UI->app列表
            }
            ROM_STATE_DOWNLOAD_PAUSED -> {
                romStateLayout.visibility = View.VISIBLE
                appStateLayout.visibility = View.GONE
                tvRomState.text = "已暂停"
                tvRomStateArrow.visibility = View.GONE
            }
            ROM_STATE_DOWNLOAD_ING -> {
                romStateLayout.visibility = View.VISIBLE
                appStateLayout.visibility = View.GONE
                tvRomState.text = "下载中$state_extra"
                tvRomStateArrow.visibility = View.GONE
            }
            ROM_STATE_INSTALLING -> {
                romStateLayout.visibility = View.VISIBLE
                appStateLayout.visibility = View.GONE
                tvRomState.text = "安装中$state_extra"
                tvRomStateArrow.visibility = View.GONE
            }
            ROM_STATE_BOOTING -> {
                romStateLayout.visibility = View.VISIBLE
                appStateLayout.visibility = View.GONE
                tvRomState.text = "正在启动$state_extra"
                tvRomStateArrow.visibility = View.GONE
            }
            // Same label and arrow as a powered VM with no recent apps, so a tap leads to
            // stateClick either way.
            ROM_STATE_INVALID, ROM_STATE_UNKNOWN -> {
                romStateLayout.visibility = View.VISIBLE
                appStateLayout.visibility = View.GONE
                tvRomState.text = "了解更多"
                tvRomStateArrow.visibility = View.VISIBLE
            }
            else -> {
                // For unlisted codes, the panels are switched but the label and arrow keep their
                // previous values.
                romStateLayout.visibility = View.VISIBLE
                appStateLayout.visibility = View.GONE
            }
        }
    }

    /**
     * 最近打开应用列表
     */
    fun getAppsFromRecentOpenedHistory() {
        // Clears first, so each call rebuilds from scratch. It walks the history in the order
        // returned and keeps items whose vmInstallState is 2 or 4 and whose package is also in the
        // VM app list. Example: A(2, in VM), B(1), C(4, not in VM), D(4, in VM), E(2, in VM), F
        // gives A, D, E, and the loop stops before F.
        recentAppInfoList.clear()
        val historyList = TwinSpaceAppHistoryUtil.getRecentOpenedHistory(context)
        val vmAppList = VmMirrorAppHelper.getInstance().getVmAppList()

        for (item in historyList) {
            var installSuccess = false

            // Items with any other install state are skipped without looking at the VM app list.
            if (item.vmInstallState == 2 || item.vmInstallState == 4) {
                for (info in vmAppList) {
                    if (TextUtils.equals(info.packageName, item.packageName)) {
                        installSuccess = true
                        break
                    }
                }
                if (installSuccess) {
                    recentAppInfoList.add(item)
                }
            }

            // Checked after every history item, so at most three apps are kept.
            if (recentAppInfoList.size >= 3) {
                break
            }
        }
        // Keeps the count in step with the list for showVmState's panel choice.
        recentAppCount = recentAppInfoList.size
        L.d("MirrorTwinBlockDefaultLand", "addAppFromRecentOpenedHistory: mRecentAppInfoList.size=${recentAppInfoList.size}")
    }

    private fun getProgressString(progress: Int): String {
        // Integer percent. Example: 7 gives 7%.
        val strProgress = String.format("%d%%", progress)
        L.d("MirrorTwinBlockDefaultLand", "getProgressString: strProgress=$strProgress")
        return strProgress
    }

    /**
     * Uses the same two install-state values that getAppsFromRecentOpenedHistory filters on.
     */
    private fun isOpenState(info: VMBridge.InstallAppInfo): Boolean {
        return info.vmInstallState == 2 || info.vmInstallState == 4
    }

    /**
     * Returns null when totalBytes is zero or negative, which avoids dividing by zero. Multiplying
     * by 100F converts to Float first, so large byte counts do not overflow Int. Example: 1500 of
     * 6000 gives 25.0%.
     */
    private fun getDownloadProgress(soFarBytes: Int, totalBytes: Int): String? {
        if (totalBytes <= 0) {
            L.d("MirrorTwinBlockDefaultLand", "getProgressString: return null")
            return null
        }
        val strProgress = String.format("%.1f%%", soFarBytes * 100F / totalBytes.toFloat())
        L.d("MirrorTwinBlockDefaultLand", "getDownloadProgress: strProgress=$strProgress")
        return strProgress
    }

    private fun refreshVmState() {
        val isRomInstalling = VmFlowManager.getInstance().isRomInstalling
        val isRomInstalled = VmFlowManager.getInstance().isRomInstalled
        val isBootCompleted = VmFlowManager.getInstance().isBootCompleted
        val isVmUpdate = PalaceGridItemTwinSpaceUpdate.isVmUpdate()
        // The flag defaults to true when never stored, so a fresh install takes the update-info
        // branch.
        val microSwitchOn = SpUtil.getBoolean(context, "IS_FIRST_DOWNLOAD_VM", true)
        L.d("MirrorTwinBlockDefaultLand", "getVmState: isRomInstalled=$isRomInstalled isBootCompleted=$isBootCompleted isVmUpdate=$isVmUpdate")
        if (microSwitchOn){
            // In this branch, the card always ends in ROM_STATE_INVALID once the callback arrives,
            // whether or not ROM info was found.
            VmFlowManager.getInstance().getToUpdateRomInfo( object :VMBridge.UpdateRomCallback {
                override fun toUpdateRomInfo(romInfoBean: VMBridge.VmRomInfoBean?) {
                    if (romInfoBean == null) {
                        L.e("MirrorTwinBlockDefaultLand", "getRomDownloadState: getToUpdateRomInfo ->romInfoBean is null")

                    } else {
                        VmFlowManager.getInstance().getSoFarBytes(romInfoBean)
                        VmFlowManager.getInstance().getDownloadStatus(romInfoBean)
                    }
                    showVmState(ROM_STATE_INVALID)
                }

            })
        }else{
            // An installed, idle ROM, or a flagged VM update, leads to the running checks. If
            // neither running nor launching is true, the card shows power off; running shows power
            // on; launching shows booting with a "..." suffix.
            if ((isRomInstalled && !isRomInstalling) || isVmUpdate) {
                if (isRomInstalled) {
                    if (!VMBridge.getImpl().isRunning && !VMBridge.getImpl().isLaunching) {
                        showVmState(ROM_STATE_POWER_OFF)
                    } else if (VMBridge.getImpl().isRunning) {
                        showVmState(ROM_STATE_POWER_ON)
                    } else if (VMBridge.getImpl().isLaunching) {
                        showVmState(ROM_STATE_BOOTING,"...")
                    } else {
                        // 异常状态
                        L.d("MirrorTwinBlockDefaultLand", "getVmState: other state: isRomInstalled=$isRomInstalled")
                    }
                } else {
                    // 异常状态
                    L.d("MirrorTwinBlockDefaultLand", "getVmState: other state: ")
                }
            } else if (PalaceGridItemTwinSpaceUpdate.isVmUpdate()) {
                return
            } else if (VMBridge.getImpl().isRomInstalling) {
                showVmState(ROM_STATE_INSTALLING)
            } else {
                // These are read for whichever ROM download is current, before checking whether
                // the image is complete.
                val bean = RomDownLoadManager.getInstance().downloadingRomInfoBean
                val downloadState= VmFlowManager.getInstance().getDownloadStatus(bean)
                val soFarBytes= VmFlowManager.getInstance().getSoFarBytes(bean)
                val totalBytes =  VmFlowManager.getInstance().getTotalBytes(bean)
                // 判断rom镜像是否下载完成
                if (VmFlowManager.getInstance().isRomNotDownloaded || !VmFlowManager.getInstance().isRomExist) {
                    L.d("MirrorTwinBlockDefaultLand", "getRomInstallState: 未下载完成")
                    // download still running
                    if (downloadState.toInt() == 3 ||
                            downloadState.toInt() == 6 ||
                            downloadState.toInt() == 1) {
                        showVmState(ROM_STATE_DOWNLOAD_ING, getDownloadProgress(soFarBytes, totalBytes))
                    } else {
                        showVmState(ROM_STATE_DOWNLOAD_PAUSED, getDownloadProgress(soFarBytes, totalBytes))
                    }
                } else {
                    L.d("MirrorTwinBlockDefaultLand", "getRomInstallState: 下载完成")
                }

            }
        }

    }


    /**
     * The layout resource that init inflates.
     */
    fun getLayoutId(): Int {
        return R.layout.widget_twin_default_land
    }


    /**
     * Undoes the three registrations made in init. Otherwise the shared managers keep these
     * callbacks, which hold references to this view.
     */
    fun onDestroy() {
        VmFlowManager.getInstance().removeRomDownloadListener(mVmRomDownloadListener)
        VmFlowManager.getInstance().removeMessageCallback(mVmMessageCallback)
        VmMirrorAppHelper.getInstance().unregisterVmAppListStatusCallback(mVmAppListStatusCallback)
    }

    /**
     * Re-polls the state each time the card is shown, because the callbacks only report changes
     * that happen after registration.
     */
    fun onDisplay() {
        L.d("MirrorTwinBlockDefaultLand", "onDisplay")
        refreshVmState()
    }

    fun onResume() {
        L.d("MirrorTwinBlockDefaultLand", "onResume")
        refreshVmState()
    }

    /**
     * Applies theme colors to the name and status texts. Colors set here stay until the next theme
     * change.
     */
    fun onThemeChanged(theme: Theme) {
        tvRomName.setTextColor(theme.color(R.color.c_t1))
        tvRomState.setTextColor(theme.color(R.color.c_map_navi))
        tvRomStateArrow.setTextColor(theme.color(R.color.c_map_navi))
        tvVmName.setTextColor(theme.color(R.color.c_t1))
    }

    /**
     * Stops mirroring and records the package on MirrorVMCard before calling topClick, so the
     * click acts on this app.
     */
    fun openApp(packageName: String) {
        L.d("MirrorTwinBlockDefaultLand", "performClick: packageName=$packageName")

        SplitMirrorManager.getInstance().stopMirror()
        MirrorVMCard.setToClickApp(packageName)
        MirrorVMCard.topClick()
    }

    /**
     * Always returns false. When Config supports a virtual launcher, it opens that layer.
     * Otherwise it stops mirroring and replaces every layer with the more-apps layer before
     * showing the VM background layer.
     */
    fun stateClick(): Boolean {
        L.d("MirrorTwinBlockDefaultLand", "stateClick")
        if (Config.supportVirtualLauncher()){
            TwinSpaceLauncherLayer.topClick(false)
        }else{
            SplitMirrorManager.getInstance().stopMirror()
            LayerManager.get().replaceAll(TwinSpaceMoreAppLayer())
            MirrorVMCard.showVmBackGroundLayer()
        }
        return false
    }

    /**
     * A tap reads adapterPosition when the tap happens. Positions past the list belong to the
     * trailing "more" cell and lead to stateClick.
     */
    private inner class RecentAppsHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var iv_icon: ImageView = itemView.findViewById(R.id.iv_icon)

        init {
            iv_icon.setOnClickListener { view: View? ->

                if (adapterPosition != RecyclerView.NO_POSITION) {
                    if (adapterPosition < recentAppInfoList.size) {
                        val info = recentAppInfoList[adapterPosition]
                        L.d("MirrorTwinBlockDefaultLand", "RecentAppsHolder: OnClick: $info")
                        if (isOpenState(info)) {
                            // Throws if the stored packageName is null.
                            openApp(info.packageName!!)
                        } else {
                            L.d("MirrorTwinBlockDefaultLand", "%s not installed yet")
                        }
                    } else {
                        L.d("MirrorTwinBlockDefaultLand", "RecentAppsHolder: OnClick: more...")
                        stateClick()
                    }
                }
            }
        }
    }

    /**
     * Serves recentAppInfoList plus a trailing "more" cell.
     */
    private inner class RecentAppsAdapter : RecyclerView.Adapter<RecentAppsHolder>() {
        private fun setIconBitmap(holder: RecentAppsHolder, iconView: Bitmap?) {
            holder.iv_icon.setImageBitmap(iconView)
        }

        // the last item is the "more" entry
        override fun getItemCount(): Int {
            // An empty list gives zero cells, so a lone "more" cell is never shown. Example: three
            // apps give four cells, and position 3 is "more".
            return if (recentAppInfoList.size == 0) {
                0
            } else {
                recentAppInfoList.size + 1
            }
        }


        override fun onBindViewHolder(holder: RecentAppsHolder, position: Int) {
            if (position < recentAppInfoList.size) {
                val info = recentAppInfoList[position]
                // The icon comes from the shared cache, and the lambda sets the bitmap on this
                // holder when the cache delivers it.
                AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(context,
                        info.packageName, { bitmap: Bitmap? -> setIconBitmap(holder, bitmap) }, true, info.iconPath)
            } else {
                holder.iv_icon.setImageResource(R.drawable.theme_ivi_home_ic_more)
            }

            // Runs on every bind, for app cells and the "more" cell alike.
            OutlineProvider.clipRoundRect(holder.iv_icon, resources.getDimension(R.dimen.r_2))

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecentAppsHolder {
            // attachToRoot is false because RecyclerView attaches item views itself.
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_widget_twin_recent_app_list, parent, false)
            val holder = RecentAppsHolder(view)
            L.d("MirrorTwinBlockDefaultLand", "onBindViewHolder() --> ")
            return holder
        }
    }
}
