/*
 * Shows a centred, themed dialog for renaming a saved favorite address. The caller hands over the
 * address and its list position with setAddress and a callback with setActionListener. onCreate
 * inflates the layout and binds the views, and the save button (or the right-down BLE key)
 * validates the typed name. A valid name is written into the address, the callback gets the
 * address and position, and the dialog closes.
 */
package net.fennora.sytaren.navi.dialog

import android.content.Context
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import net.fennora.sytaren.ble.listener.OnBleRightDownKeyListener
import net.fennora.sytaren.common.dialog.VirtualBaseDialog
import net.fennora.sytaren.common.dialog.VirtualDialogLayer
import net.fennora.sytaren.common.utils.CToast
import net.fennora.sytaren.common.utils.KTUtils.ktClick
import net.fennora.sytaren.navi.R
import net.fennora.sytaren.navi.database.model.SearchAddress
import net.fennora.sytaren.navi.driver.view.FavoriteDriverView
import net.fennora.sytaren.theme.Theme

/**
 * dialogLayer!! throws at construction if the layer is null.
 */
class FavoriteRenameDialog(dialogLayer: VirtualDialogLayer?) : VirtualBaseDialog(dialogLayer!!),
    OnBleRightDownKeyListener {
    private lateinit var vRoot: View
    private lateinit var vLine: View
    private lateinit var tv_title: TextView
    private lateinit var tv_cancel: TextView
    private lateinit var tv_save: TextView
    private lateinit var et_input: EditText

    /**
     * Stays null until setAddress is called; in that case save only validates and dismisses
     * without notifying anyone.
     */
    private var address: SearchAddress? = null
    private var position: Int = 0
    private var onActionListener: FavoriteDriverView.OnActionListener? = null

    /**
     * Read from resources on every access, so the size follows the current dimension
     * configuration.
     */
    val dialogHeight: Int get() = resources.getDimension(R.dimen.x480).toInt()
    val dialogWidth: Int get() = resources.getDimension(R.dimen.x800).toInt()

    /**
     * Any right-down key code is treated like tapping save, and false is returned to the caller.
     */
    override fun onRightDownKey(code: Int): Boolean {
        tv_save.performClick()
        return false
    }

    /**
     * The lateinit views are only bound here, after onCreate's setContentView; onThemeChanged uses
     * the same views, so it relies on this having run.
     */
    fun initView() {
        vRoot = findViewById(R.id.v_root)
        vLine = findViewById(R.id.v_line)
        tv_title = findViewById(R.id.tv_title)
        tv_cancel = findViewById(R.id.tv_cancel)
        tv_save = findViewById(R.id.tv_save)
        et_input = findViewById(R.id.et_input)

        tv_cancel.ktClick { this@FavoriteRenameDialog.dismiss() }
        // Input fails validation when it is empty or longer than 12 characters, for example 13
        // characters. The user then sees a toast, and the dialog stays open for correction.
        tv_save.ktClick {
            val newName = et_input.text.toString()
            if (TextUtils.isEmpty(newName)) {
                CToast.show("请输入内容...")
                return@ktClick
            }
            if (newName.length > 12) {
                CToast.show("最大长度超过12位数...")
                return@ktClick
            }
            if (address != null) {
                // The address object is changed in place before the callback, so the listener sees
                // the new name. A listener must already be set, or the !! throws.
                address!!.new_name = newName
                onActionListener!!.onFavoriteRenameClick(address, position)
            }
            // Reached both after notifying and when no address was set.
            this@FavoriteRenameDialog.dismiss()
        }
    }

    override fun onThemeChanged(theme: Theme?) {
        super.onThemeChanged(theme)
        vRoot.background = theme!!.drawable(getContext(), R.drawable.theme_phone_dialog_base_bg)
        vLine.setBackgroundColor(theme.color(R.color.C_Pop_Line))
        tv_title.setTextColor(theme.color(R.color.C_Pop_Text_Title))
        tv_cancel.background =
            theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_cancel_bg)
        tv_cancel.setTextColor(theme.color(R.color.C_Pop_Text_Scend))
        tv_save.background =
            theme.drawable(getContext(), R.drawable.theme_phone_dialog_base_ensure_bg)
        tv_save.setTextColor(theme.color(R.color.C_Pop_Text_Focus))
        et_input.setTextColor(theme.color(R.color.C_InputBox_Txt))
        et_input.setHintTextColor(theme.color(R.color.C_InputBox_Tips))
        et_input.setBackground(theme.drawable(getContext(), R.drawable.theme_input_bg))
    }

    override fun onCreate() {
        super.onCreate()
        val params = FrameLayout.LayoutParams(dialogWidth, dialogHeight)
        params.gravity = Gravity.CENTER
        setContentView(R.layout.driver_favorite_item_rename_view, params)
        initView()
    }

    fun setActivity(context: Context?) {
    }

    fun setActionListener(actionListener: FavoriteDriverView.OnActionListener) {
        this.onActionListener = actionListener
    }

    fun setAddress(address: SearchAddress, position: Int) {
        this.address = address
        this.position = position
    }
}
