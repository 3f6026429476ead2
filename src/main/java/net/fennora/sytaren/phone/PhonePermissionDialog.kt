/*
 * Shows a centered dialog asking the user to grant a phone permission, with a cancel button and a
 * button that opens the system settings through PermissionUtils. onCreate sizes and inflates the
 * layout and then wires the buttons in initView. BLE left and right key presses act as cancel and
 * settings shortcuts. Every dismissal ends in onDismiss, which triggers the host activity's back
 * action.
 */
package net.fennora.sytaren.phone

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import net.fennora.sytaren.ble.listener.OnBleLeftDownKeyListener
import net.fennora.sytaren.ble.listener.OnBleRightDownKeyListener
import net.fennora.sytaren.common.ScreenParams
import net.fennora.sytaren.common.base.BaseActivity
import net.fennora.sytaren.common.base.MediaProjectService
import net.fennora.sytaren.common.base.mirror.MToast
import net.fennora.sytaren.common.dialog.VirtualBaseDialog
import net.fennora.sytaren.common.dialog.VirtualDialogLayer
import net.fennora.sytaren.common.utils.KTUtils
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.PermissionUtils

/**
 * 跳转手机上打开权限dialog
 */
class PhonePermissionDialog(dialogLayer: VirtualDialogLayer) : VirtualBaseDialog(dialogLayer), OnBleLeftDownKeyListener, OnBleRightDownKeyListener {
    /** 取消按钮 */
    private lateinit var tvCancel: TextView

    /** 设置按钮 */
    private lateinit var tvSetting: TextView
    private var callBack: PermissionDialogCallBack? = null

    /**
     * The width is the smaller screen dimension minus the x100 dimension. For example, a minimum
     * of 1080 and an x100 of 100 pixels gives 980.
     */
    fun getDialogWidth(): Int {
        return ScreenParams.getMin() - resources.getDimension(R.dimen.x100).toInt()
    }

    fun initView() {
        tvCancel = findViewById(R.id.tv_cancel)
        tvSetting = findViewById(R.id.tv_setting)
        findViewById<View>(R.id.v_root)
        findViewById<View>(R.id.v_title_line)
        findViewById<View>(R.id.v_content_line)
        findViewById<View>(R.id.v_button_line)
        findViewById<TextView>(R.id.tv_title)
        findViewById<TextView>(R.id.tv_notice)
        KTUtils.ktClick(tvCancel) { dismiss() }
        // The callback's cancel runs first, whichever branch follows. When projection is connected
        // but the activity is not showing, only a toast asking to bring the app to the front
        // appears, and settings are not opened.
        KTUtils.ktClick(tvSetting) {
            callBack?.cancel()
            // Casts context to BaseActivity, so the dialog requires a BaseActivity context. Any
            // other context throws ClassCastException here and in onDismiss.
            if (!(context as BaseActivity).isShowing && MediaProjectService.getInstance().isProjectionConnected) {
                MToast.show(String.format(context.getString(R.string.switch_front_and_retry),
                        context.getString(R.string.app_name)))
            } else {
                if (MediaProjectService.getInstance().isProjectionConnected) MToast.show(R.string.please_allow_request_of_permission)
                PermissionUtils.skipSetting(context)
            }
            dismiss()
        }
    }

    override fun onCreate() {
        super.onCreate()
        val params = FrameLayout.LayoutParams(getDialogWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER
        setContentView(R.layout.dialog_phone_permission, params)
        initView()
    }

    /**
     * Calls the activity's onBackPressed on every dismissal, including those from the cancel
     * button and both BLE keys.
     */
    override fun onDismiss() {
        L.e("tag", "onDismiss")
        (context as BaseActivity).onBackPressed()
    }

    override fun onLeftDownKey(action: Int): Boolean {
        dismiss()
        return true
    }

    /**
     * Opens settings directly, without the callback or the projection checks used by the settings
     * button. Returning true marks the key as handled.
     */
    override fun onRightDownKey(action: Int): Boolean {
        PermissionUtils.skipSetting(context)
        dismiss()
        return true
    }

    fun setCallBack(permissonCallBack: PermissionDialogCallBack) {
        callBack = permissonCallBack
    }

    interface PermissionDialogCallBack {
        fun cancel()
    }
}
