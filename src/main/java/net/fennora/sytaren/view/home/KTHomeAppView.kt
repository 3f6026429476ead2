/*
 * Card for one AppInfo on the list home. The constructor inflates the layout, then either shows
 * the add icon and my-app label for the blank package, or the app name with its icon from
 * AppIconCacheContainer. A tap on the app area runs topClick, which opens the app, or runs the
 * manager card's action for the blank card. The delete mark reports to the listener given to
 * setAppUserActionListener. The blank card is never editable and never shows the mark.
 */
package net.fennora.sytaren.view.home

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import net.fennora.sytaren.common.home.IHomeType
import net.fennora.sytaren.common.utils.KTUtils
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.mirror.MirrorAppCard
import net.fennora.sytaren.mirror.MirrorManageAppCard
import net.fennora.sytaren.thirdapp.entity.AppInfo
import net.fennora.sytaren.utils.AppIconCacheContainer

/**
 * Card of a phone app on the phone list home: a tap opens the app; in edit mode a delete mark
 * removes the card. The blank card ("blank" package) opens the app manager to add apps.
 */
class KTHomeAppView(context: Context, val appInfo: AppInfo) : AbstractKTHomeCardView(context) {

    private val appLayout: View
    private val deleteView: ImageView
    private val iconView: ImageView
    private val nameView: TextView
    /**
     * Null until setAppUserActionListener runs; a delete tap before then does nothing.
     */
    private var userAction: Main2AppUserAction? = null

    init {
        View.inflate(context, R.layout.view_home_app_kt, this)
        appLayout = findViewById<View>(R.id.rl_bottom_app)!!
        deleteView = findViewById<ImageView>(R.id.iv_delete)!!
        iconView = findViewById<ImageView>(R.id.iv_app)!!
        nameView = findViewById<TextView>(R.id.tv_app)!!
        if (isBlank()) {
            iconView.setImageResource(R.drawable.theme_ivi_home_ic_add)
            nameView.setText(R.string.my_app)
        } else {
            nameView.text = appInfo.name
            AppIconCacheContainer.getInstance().getLocalAppIconWithBitmap(context, appInfo.package_name) { iconView.setImageBitmap(it) }
        }
        KTUtils.ktClick(appLayout) { topClick() }
        KTUtils.ktClick(deleteView) { userAction?.onRemoveApp(this) }
        // Runs last, so a card created while the home is already in edit mode shows its delete
        // mark at once.
        resetDefaultStatus()
    }

    /**
     * Blank is decided only by package name, so any AppInfo whose package is "blank" gets the
     * add-card behaviour.
     */
    private fun isBlank(): Boolean = "blank" == appInfo.package_name

    fun setAppUserActionListener(action: Main2AppUserAction) {
        userAction = action
    }

    override fun getIHomeType(): IHomeType = IHomeType.APP

    override fun getTopView(): View = appLayout

    override fun topClick() {
        if (isBlank()) {
            MirrorManageAppCard.topClick()
        } else {
            MirrorAppCard.openApp(context, appInfo)
        }
    }

    override fun isSupportEdit(): Boolean = !isBlank()

    override fun enterEditStatus() {
        deleteView.visibility = if (isBlank()) View.GONE else View.VISIBLE
    }

    override fun cancelEditStatus() {
        deleteView.visibility = View.GONE
    }

    override fun resetDefaultStatus() {
        deleteView.visibility = if (KTHomeMainView.isEditState && !isBlank()) View.VISIBLE else View.GONE
    }
}
