/*
 * Inline permission prompt that inflates view_phone_permission into a RelativeLayout and lets
 * callers set its description text. Tapping its settings button opens the system permission
 * settings through PermissionUtils. Both constructors run the same setup, so layout or id changes
 * must be made in both.
 */
package net.fennora.sytaren.phone

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.RelativeLayout
import android.widget.TextView
import net.fennora.sytaren.common.utils.KTUtils
import net.fennora.sytaren.utils.PermissionUtils

class PhonePermissionView : RelativeLayout {
    lateinit var tvDesc: TextView
    lateinit var tvSetting: TextView

    constructor(context: Context) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_phone_permission, this)
        tvDesc = findViewById(R.id.tv_desc)
        tvSetting = findViewById(R.id.tv_setting)
        KTUtils.ktClick(tvSetting) { PermissionUtils.skipSetting(getContext()) }
    }

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes) {
        LayoutInflater.from(getContext()).inflate(R.layout.view_phone_permission, this)
        tvDesc = findViewById(R.id.tv_desc)
        tvSetting = findViewById(R.id.tv_setting)
        KTUtils.ktClick(tvSetting) { PermissionUtils.skipSetting(getContext()) }
    }

    /**
     * tvDesc is assigned in both constructors, so this can be called at any time after
     * construction.
     */
    fun setDesc(desc: CharSequence) {
        tvDesc.text = desc
    }
}
