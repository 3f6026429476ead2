package net.fennora.sytaren.view.home

import net.fennora.sytaren.common.home.IHomeType
import net.fennora.sytaren.common.home.IHomeView
import net.fennora.sytaren.thirdapp.entity.AppInfo
import net.fennora.sytaren.thirdapp.inter.AppUserAction
import net.fennora.sytaren.thirdapp.inter.InstallPackageAction
import net.fennora.sytaren.thirdapp.present.AppInfoManager

/**
 * The app cards of the phone list home: they follow the fixed cards, the blank card (add an app)
 * comes last, and installs or removals of apps add or drop their cards.
 */
class Main2AppUserAction(
    private val mainView: KTHomeMainView,
    private val adapter: KTHomeMainView.HomeAdapter,
    private val draggableList: MutableList<IHomeView>
) : AppUserAction, InstallPackageAction {

    /**
     * Whether app cards are shown: only while third-party apps are supported.
     */
    var showEntry: Boolean = AppInfoManager.getInstance().isSupportApp
        /**
         * Changed only by onEasyConnectedStateChange, which compares against it first.
         */
        private set

    /**
     * Index of the first app card, i.e. the number of fixed cards before it.
     */
    val fistPosition: Int
        get() {
            // With no app card this is the list size. For example, 4 cards and no app gives 4.
            val index = draggableList.indexOfFirst { it.iHomeType == IHomeType.APP }
            return if (index == -1) draggableList.size else index
        }

    /**
     * Index of the card with this type value (or package name for an app card), -1 when absent.
     */
    fun indexOf(value: String): Int = draggableList.indexOfFirst {
        // App cards match by package name, other cards by their type's value.
        if (it.iHomeType == IHomeType.APP) (it as? KTHomeAppView)?.appInfo?.package_name == value else it.iHomeType.value == value
    }

    /**
     * Puts the "to custom" card before the app cards when it is not there yet.
     */
    fun init2CPosition() {
        mainView.addCard(IHomeType.TO_CUSTOM)
    }

    /**
     * Adds the blank card at the end while app cards are shown and it is missing.
     */
    fun calculateFull() {
        // The contains check keeps at most one blank card in the list.
        if (showEntry && !draggableList.contains(mainView.blankAppView)) {
            onInsertBlank(AppInfoManager.getInstance().blankAppInfo)
        }
    }

    fun onDeleteBlank(position: Int) {
        // Bounds and identity are both checked, so a stale position never removes another card.
        if (position >= 0 && position < draggableList.size && draggableList[position] === mainView.blankAppView) {
            draggableList.removeAt(position)
            adapter.notifyDataSetChanged()
        }
    }

    fun onInsertBlank(appInfo: AppInfo?) {
        // Null info or an existing blank card leaves the list unchanged.
        if (appInfo == null || draggableList.contains(mainView.blankAppView)) return
        mainView.blankAppView.setAppUserActionListener(this)
        draggableList.add(mainView.blankAppView)
        adapter.notifyDataSetChanged()
    }

    /**
     * The link now does (or no longer does) support apps: the app cards come or go.
     */
    fun onEasyConnectedStateChange(supportApp: Boolean) {
        if (showEntry == supportApp) return
        // Set before inserting, because calculateFull only adds the blank card while showEntry is
        // true.
        showEntry = supportApp
        if (supportApp) {
            // The "blank" entry is skipped here. calculateFull then adds its card once, after the
            // app cards.
            AppInfoManager.getInstance().allAppInfos?.filter { it != null && "blank" != it.package_name }?.forEach { insertApp(it) }
            calculateFull()
        } else {
            // Every card typed APP goes.
            draggableList.removeAll { it.iHomeType == IHomeType.APP }
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * An app card asks to be removed from the home.
     */
    fun onRemoveApp(appView: KTHomeAppView) {
        // The page is read before removal, since removing a card can shift the pages.
        val page = mainView.currentIndex
        if (draggableList.remove(appView)) {
            adapter.notifyDataSetChanged()
            mainView.moveToEndWhenRemove(page)
        }
    }

    override fun getInstallActionOrder(): Int = 2

    override fun onPackageAdd(appInfo: AppInfo?) {
        // Not added while app cards are hidden, or when the package already has a card.
        if (appInfo != null && showEntry && indexOf(appInfo.package_name) == -1) {
            insertApp(appInfo)
            mainView.moveToEnd()
        }
    }

    override fun onPackageRemove(appInfo: AppInfo?) {
        // Null info gives -1, so nothing is removed.
        val index = appInfo?.let { indexOf(it.package_name) } ?: -1
        if (index != -1) {
            draggableList.removeAt(index)
            adapter.notifyDataSetChanged()
        }
    }

    private fun insertApp(appInfo: AppInfo) {
        val appView = KTHomeAppView(mainView.context, appInfo)
        appView.setAppUserActionListener(this)
        // before the blank card, which stays last
        val blankIndex = draggableList.indexOf(mainView.blankAppView)
        if (blankIndex == -1) draggableList.add(appView) else draggableList.add(blankIndex, appView)
        adapter.notifyDataSetChanged()
    }
}
