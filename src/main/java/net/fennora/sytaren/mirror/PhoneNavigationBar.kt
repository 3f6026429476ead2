/*
 * Bottom tab bar with three tabs. Tapping a tab marks it selected and then notifies
 * OnActionListener. The selected tab is the disabled one: updateSelection disables the tapped tab
 * and enables the other two. Because a disabled view does not perform clicks, tapping the current
 * tab again sends no further callback. This code sets no initial selection.
 */
package net.fennora.sytaren.mirror

import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import net.fennora.sytaren.ec.R

/**
 * 手机端导航栏
 */
class PhoneNavigationBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    companion object {
    }

    private var fennoraView: View
    private val naviView: View
    private val userView: View

    private var actionListener: OnActionListener? = null

    init {
        inflate(context, R.layout.phone_navigation_bar, this)

        // The bar's background color is set in code after inflation, from the C_Tab_bars_bg color
        // resource.
        setBackgroundColor(resources.getColor(R.color.C_Tab_bars_bg))
        fennoraView = findViewById(R.id.v_fennora)
        naviView = findViewById(R.id.v_navi)
        userView = findViewById(R.id.v_user)
        fennoraView.setOnClickListener(this::onFennoraClicked)
        naviView.setOnClickListener(this::onNaviClicked)
        userView.setOnClickListener(this::onUserClicked)
    }

    /**
     * The selection is updated before the listener is called, so a listener reading isEnabled sees
     * the new state.
     */
    private fun onFennoraClicked(view: View) {
        updateSelection(fennoraView)
        actionListener?.onFennoraSelected()
    }

    private fun onNaviClicked(view: View){
        updateSelection(naviView)
        actionListener?.onNaviSelected()
    }

    private fun onUserClicked(view: View) {
        updateSelection(userView)
        actionListener?.onUserSelected()
    }

    fun onCreate() {
    }

    fun onDestroy() {
    }

    /**
     * 更新不同栏目的选中状态
     * 选中状态为disable (View.enabled == false)
     *
     * @param view 导航栏的tab
     */
    private fun updateSelection(view: View) {
        // Views are compared by equality against the three tab fields. A view that is none of them
        // changes nothing.
        if (view == fennoraView) {
            fennoraView.isEnabled = false
            naviView.isEnabled = true
            userView.isEnabled = true
        } else if (view == naviView) {
            fennoraView.isEnabled = true
            naviView.isEnabled = false
            userView.isEnabled = true
        } else if (view == userView) {
            fennoraView.isEnabled = true
            naviView.isEnabled = true
            userView.isEnabled = false
        }
    }

    /**
     * Passing null detaches the listener, so later taps only update the selection.
     */
    fun setActionListener(listener: OnActionListener?) {
        actionListener = listener
    }
    interface OnActionListener {
        fun onFennoraSelected()
        fun onNaviSelected()
        fun onUserSelected()
    }
}
