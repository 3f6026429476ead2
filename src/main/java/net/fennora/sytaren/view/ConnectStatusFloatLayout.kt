/*
 * Shows a floating button that reports the connection state delivered by a ConnectCardPresenter
 * and can be folded down to a thin line. The presenter is created in init and reports back through
 * onStatusChanged, which maps each status code to an icon, a text and a status level; a change of
 * level unfolds the button. Taps toggle between expanded and collapsed and save the choice under
 * KEY_CONNECT_BUTTON_STATUS, and only collapsing calls presenter.onClick. The host forwards
 * lifecycle and connection events to the presenter and, as the class does not register itself with
 * ThemeManager, must deliver onThemeChanged too.
 */
package net.fennora.sytaren.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import net.fennora.sytaren.common.view.OnSingleClickListener
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.theme.OnThemeChangedListener
import net.fennora.sytaren.theme.Theme
import net.fennora.sytaren.theme.ThemeManager
import net.fennora.sytaren.utils.DimenUtil
import net.fennora.sytaren.utils.KeyboardStatus
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.OutlineProvider
import net.fennora.sytaren.utils.SpUtil
import net.fennora.sytaren.view.home2.ConnectCardPresenter
import net.fennora.sytaren.view.home2.IConnectCardUI

class ConnectStatusFloatLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr), OnThemeChangedListener, IConnectCardUI {

    // 1 = expanded (icon and text shown), 2 = collapsed (only the line shown)
    private var mViewState = 1
    // Level of the last shown status; a change expands the button again
    private var mStatusLevel = 20
    private lateinit var mClCardStatus: View
    private lateinit var mIvCardIcon: ImageView
    private lateinit var mTvCardStatus: TextView
    private lateinit var mVCollapseView: View

    private var presenter: ConnectCardPresenter? = null

    init {
        inflate(context, R.layout.layout_connect_status_float, this)
        // The layout itself takes no clicks or focus; only mClCardStatus reacts, and the host can
        // test touch points against it with isInClickField.
        isClickable = false
        isFocusable = false
        mClCardStatus = findViewById(R.id.cl_status_click)

        mIvCardIcon = findViewById(R.id.iv_status_icon)
        mTvCardStatus = findViewById(R.id.tv_status)
        mVCollapseView = findViewById(R.id.v_collapse_line)
        OutlineProvider.clipRoundRect(mVCollapseView, DimenUtil.dp2Pixel(context, 2F))

        presenter = ConnectCardPresenter(context, this)
        // This first check runs before the saved state is read at the end of init, so if it
        // reports a status synchronously, the stored expanded or collapsed state still wins.
        presenter?.checkedConnectState("ConnectStatusFloatLayout - init")

        mClCardStatus.setOnClickListener(object : OnSingleClickListener(200) {
            override fun onSingleClick(v: View) {
                when (mViewState) {
                    1 -> {
                        mViewState = 2
                        applyViewState()
                        // The new state is saved before the presenter hears about the click; the
                        // expanding branch below also saves it but does not notify the presenter.
                        SpUtil.put(this@ConnectStatusFloatLayout.context, KEY_CONNECT_BUTTON_STATUS, mViewState)
                        presenter?.onClick()
                    }

                    2 -> {
                        mViewState = 1
                        applyViewState()
                        SpUtil.put(this@ConnectStatusFloatLayout.context, KEY_CONNECT_BUTTON_STATUS, mViewState)
                    }
                }
                // Runs after either branch, so any tap hides the soft keyboard.
                KeyboardStatus.hideKeyboard(this@ConnectStatusFloatLayout.context)
            }
        })
        // Defaults to expanded when nothing is stored; a stored value other than 1 or 2 makes
        // applyViewState change nothing and isExpandState return false.
        mViewState = SpUtil.getInt(context, KEY_CONNECT_BUTTON_STATUS, 1)
        applyViewState()
    }

    /**
     * Collapses from outside and saves the state as a tap does, but without calling
     * presenter.onClick.
     */
    fun collapseView() {
        L.d(TAG, "collapseView")
        mViewState = 2
        applyViewState()
        SpUtil.put(this@ConnectStatusFloatLayout.context, KEY_CONNECT_BUTTON_STATUS, mViewState)
    }

    private fun applyViewState() {
        when (mViewState) {
            1 -> {
                mIvCardIcon.visibility = View.VISIBLE
                mTvCardStatus.visibility = View.VISIBLE
                mVCollapseView.visibility = View.GONE
            }
            2 -> {
                mIvCardIcon.visibility = View.GONE
                mTvCardStatus.visibility = View.GONE
                mVCollapseView.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Only ever unfolds; the unfolding is not saved, so the stored state can stay collapsed while
     * the button shows expanded. Example: from level 20, status 8 gives 30, so a collapsed button
     * opens.
     */
    private fun setStatusLevel(level: Int) {
        if (level != mStatusLevel) {
            mStatusLevel = level
            mViewState = 1
            applyViewState()
        }
    }

    /**
     * Levels are 20 for statuses 1 to 5, 40 for 6, 7 and 10, 30 for 8 and 50 for 9; any other code
     * changes nothing. Because 6, 7 and 10 share level 40, going from 6 to 10 swaps the icon and
     * text without re-expanding.
     */
    private fun applyStatus(status: Int, theme: Theme) {
        when (status) {
            1, 2, 3, 4, 5 -> {
                setStatusLevel(20)
                mIvCardIcon.setImageDrawable(
                    theme.drawable(
                        context,
                        R.drawable.theme_ivi_navhome_ic_notconnect
                    )
                )
                mTvCardStatus.setText(R.string.start_connect)
            }

            6, 7 -> {
                setStatusLevel(40)
                mIvCardIcon.setImageDrawable(
                    theme.drawable(
                        context,
                        R.drawable.theme_ivi_navhome_ic_mirroring
                    )
                )

                mTvCardStatus.setText(R.string.screen_mirror)
            }

            8 -> {
                setStatusLevel(30)

                mIvCardIcon.setImageDrawable(
                    theme.drawable(
                        context,
                        R.drawable.theme_ivi_navhome_ic_notconnect
                    )
                )
                mTvCardStatus.setText(R.string.again_connect)
            }

            9 -> {
                setStatusLevel(50)

                mIvCardIcon.setImageDrawable(
                    theme.drawable(
                        context,
                        R.drawable.theme_ivi_navhome_ic_notconnect
                    )
                )
                mTvCardStatus.setText(R.string.fennora_connected)
            }

            10 -> {
                setStatusLevel(40)
                mIvCardIcon.setImageDrawable(
                    theme.drawable(
                        context,
                        R.drawable.theme_ivi_navhome_ic_notconnect
                    )
                )
                mTvCardStatus.setText(R.string.disconnect)
            }
        }
    }

    fun isExpandState(): Boolean = mViewState == 1


    fun isInClickField(x: Int, y: Int): Boolean {
        return DimenUtil.isTouchPointInView(mClCardStatus, x, y)
    }

    /**
     * Clearing the reference turns every later forwarding call, and the status reapply in
     * onThemeChanged, into a no-op.
     */
    fun onDestroy() {
        presenter?.destroy()
        presenter = null
    }

    fun onPXCConnectStateChange() {
        presenter?.onPXCConnectStatusChanged("ConnectStatusFloatLayout - onPXCConnectStateChange()")
    }

    fun onProjectionStatusChanged(connected: Boolean) {
        presenter?.onProjectionStatusChanged("ConnectStatusFloatLayout - onProjectionStatusChanged()")
    }

    fun onResume() {
        presenter?.checkedConnectState("ConnectStatusFloatLayout - onResume()")
    }

    override fun onStatusChanged(status: Int) {
        val theme = ThemeManager.get().theme
        applyStatus(status, theme)
    }

    override fun onThemeChanged(theme: Theme) {
        mClCardStatus.background = theme.drawable(context, R.drawable.theme_ivi_home_connect_bt_bg)
        mTvCardStatus.setTextColor(theme.color(R.color.c_t14))
        mVCollapseView.setBackgroundColor(theme.color(R.color.c_t16))
        // Reapplying the presenter's current status reloads the icon from the new theme; it can
        // also unfold the button if that status has a different level from the last one shown.
        presenter?.let { presenter ->
            applyStatus(presenter.getStatus(), theme)
        }
    }

    fun refreshConnectState() {
        presenter?.checkedConnectState("ConnectStatusFloatLayout - refreshConnectState()")
    }

    companion object {
        private const val KEY_CONNECT_BUTTON_STATUS = "KEY_CONNECT_BUTTON_STATUS"
        private const val TAG = "ConnectStatusFloatLayout"
    }
}
