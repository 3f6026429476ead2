/*
 * Home content panel that inflates one connect-status card and six PhoneStandardCard entries,
 * fills each standard card's icon, title and description, and routes every card tap to a single
 * OnCardClickListener. All cards are looked up and configured once in init, so content and
 * visibility are fixed at construction. Taps arriving before setOnCardClickListener is called are
 * dropped, because each handler only forwards through a nullable listener.
 */
package net.fennora.sytaren.mirror

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import net.fennora.sytaren.config.KeyConfig
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.utils.Config

class PhoneContentView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
    }

    /**
     * These are non-null vals assigned in init, so the ids must exist in phone_content_view and
     * have these view types.
     */
    private val connectStatusCard: PhoneConnectStatusCard
    private val antiDisconnectCard: PhoneStandardCard
    private val permissionCard: PhoneStandardCard
    private val desktopSettingCard: PhoneStandardCard
    private val twinSpaceCard: PhoneStandardCard
    private val phoneMirrorCard: PhoneStandardCard
    private val driveCard: PhoneStandardCard

    private var cardClickListener: OnCardClickListener? = null

    init {
        // The layout must be inflated before the findViewById calls below, or the cards would not
        // be found.
        inflate(context, R.layout.phone_content_view, this)
        connectStatusCard = findViewById(R.id.card_connect_status)
        antiDisconnectCard = findViewById(R.id.card_anti_disconnect)
        permissionCard = findViewById(R.id.card_permission)
        desktopSettingCard = findViewById(R.id.card_desktop_setting)
        twinSpaceCard = findViewById(R.id.card_twinspace)
        phoneMirrorCard = findViewById(R.id.card_phone_mirror)
        driveCard = findViewById(R.id.card_drive)

        // The status card is a PhoneConnectStatusCard, not a PhoneStandardCard, so it only gets a
        // click handler here.
        connectStatusCard.setOnClickListener(this::onConnectCardClicked)
        antiDisconnectCard.apply {
            setIcon(R.drawable.home_card_ic_link)
            setTitle("防断连设置")
            setDescription("让互联更稳定")
            // The bound reference names PhoneContentView explicitly, because inside apply a bare
            // this means the card.
            setOnClickListener(this@PhoneContentView::onAntiDisconnectCardClicked)
            // The card is hidden only in the SDK configuration whose sdkConfig reports no
            // anti-disconnection support. In every other case it stays visible. This is checked
            // once at construction.
            if (Config.isSdk() && !KeyConfig.sdkConfig().supportAntiDisconnection()){
                visibility = GONE
            }
        }
        permissionCard.apply {
            setIcon(R.drawable.home_card_ic_perm)
            setTitle("权限管理")
            setDescription("xxxxxx")
            setOnClickListener(this@PhoneContentView::onPermissionCardClicked)
        }
        desktopSettingCard.apply {
            setIcon(R.drawable.home_card_ic_dts)
            setTitle("桌面设置")
            setDescription("xxxxxxxx")
            setOnClickListener(this@PhoneContentView::onDesktopSettingCardClicked)
        }
        twinSpaceCard.apply {
            setIcon(R.drawable.home_card_ic_pxsj)
            setTitle("平行世界环境")
            setDescription("xxxxxxxx")
            setOnClickListener(this@PhoneContentView::onTwinSpaceCardClicked)
        }
        phoneMirrorCard.apply {
            setIcon(R.drawable.home_card_ic_pm)
            setTitle("手机镜像")
            setDescription("xxxxxxx")
            setOnClickListener(this@PhoneContentView::onPhoneMirrorCardClicked)
        }
        driveCard.apply {
            setIcon(R.drawable.home_card_ic_dm)
            setTitle("专注驾驶模式")
            setDescription("让互联更稳定")
            setOnClickListener(this@PhoneContentView::onDriveCardClicked)
        }
    }

    /**
     * Each handler ignores the clicked view and calls the matching callback, or does nothing while
     * no listener is set.
     */
    private fun onConnectCardClicked(view: View) {
        cardClickListener?.onConnectCardClickListener()
    }

    private fun onAntiDisconnectCardClicked(view: View) {
        cardClickListener?.onAntiDisconnectCardClick()
    }

    private fun onPermissionCardClicked(view: View) {
        cardClickListener?.onPermissionCardClick()
    }

    private fun onDesktopSettingCardClicked(view: View) {
        cardClickListener?.onDesktopSettingCardClick()
    }

    private fun onTwinSpaceCardClicked(view: View) {
        cardClickListener?.onTwinSpaceCardClick()
    }

    private fun onPhoneMirrorCardClicked(view: View) {
        cardClickListener?.onPhoneMirrorCardClick()
    }

    private fun onDriveCardClicked(view: View) {
        cardClickListener?.onDriveCardClick()
    }

    /**
     * This keeps a single listener, and a later call replaces the earlier one.
     */
    fun setOnCardClickListener(listener: OnCardClickListener) {
        cardClickListener = listener
    }

    /**
     * It has one callback per card, matched one to one by the private click handlers above.
     */
    interface OnCardClickListener {
        fun onConnectCardClickListener()
        fun onAntiDisconnectCardClick()
        fun onPermissionCardClick()
        fun onDesktopSettingCardClick()
        fun onTwinSpaceCardClick()
        fun onPhoneMirrorCardClick()
        fun onDriveCardClick()
    }
}
