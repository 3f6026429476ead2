/*
 * Home-screen widget with four toggle buttons for the top, left and right windows and the trunk,
 * backed by the CarWindowsManager singleton. A click writes the opposite of the button's current
 * selection into the manager's setting, and a button's selection changes only when the manager
 * reports a state through the registered DefICarWindListener. That listener is registered on
 * onDisplay or onResume and seeded with the current values, then removed on onHidden, onPause or
 * onDestroy. The null check on carWindListener keeps it from being registered twice.
 */
package net.fennora.sytaren.mirror.custom

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View
import android.widget.TextView

import net.fennora.sytaren.automobile.carwind.CarWindowsManager
import net.fennora.sytaren.automobile.carwind.ICarWindListener
import net.fennora.sytaren.ec.R
import net.fennora.sytaren.utils.L
import net.fennora.sytaren.utils.OutlineProvider
import net.fennora.sytaren.utils.WeakHandler
import net.fennora.custom.home.annotation.WidgetView
import net.fennora.custom.home.base.BaseWidgetView
import net.fennora.custom.home.enums.WidgetSizeType

@WidgetView(key = "car_control", title = "手机控车", sizeTypes = [WidgetSizeType.S3_6])
class WidgetCarControl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BaseWidgetView(context, attrs, defStyleAttr), View.OnClickListener {
    /**
     * Non-null exactly while registered with CarWindowsManager; each lifecycle method checks it
     * before adding or removing.
     */
    private var carWindListener: DefICarWindListener? = null
    private var topView: TextView? = null
    private var leftView: TextView? = null
    private var rightView: TextView? = null
    private var backTruckView: TextView? = null

    override fun getLayoutRes(): Int = R.layout.widget_car_control_layout

    override fun getSnapshotRes(): Int {
        return R.drawable.widget_car_control_icon
    }

    override fun initView() {
        super.initView()
        topView = findViewById(R.id.win_top)
        leftView = findViewById(R.id.win_lf)
        rightView = findViewById(R.id.win_rf)
        backTruckView = findViewById(R.id.win_back_truck)
        setBackgroundResource(R.drawable.theme_bg_split_screen_block)
        OutlineProvider.clipRoundRect(this, resources.getDimension(R.dimen.r_2))
        topView?.setOnClickListener(this)
        leftView?.setOnClickListener(this)
        rightView?.setOnClickListener(this)
        backTruckView?.setOnClickListener(this)

    }

    /**
     * An unselected button sends 1 and a selected one sends 0. isSelected is not changed here but
     * by the manager's later callback, so a write that produces no callback leaves the button as
     * it was.
     */
    override fun onClick(v: View?) {
        if (v == null) {
            return
        }
        Log.d(TAG, "onClickListener : $v")
        var status = 0
        if (!v.isSelected) { // 开
            status = 1
        }

        if (v == topView) {
            CarWindowsManager.getInstance().setting.topWindType = status

        } else if (v == leftView) {
            CarWindowsManager.getInstance().setting.leftWindType = status

        } else if (v == rightView) {
            CarWindowsManager.getInstance().setting.rightWindType = status

        } else if (v == backTruckView) {
            CarWindowsManager.getInstance().setting.carTrunkType = status
        }
    }

    override fun onDestroy() {
        L.d(TAG, "onDestroy()")

        if (carWindListener != null) {
            CarWindowsManager.getInstance().removeListener(carWindListener)
            carWindListener = null
        }
    }

    /**
     * Registers and then calls initViewData, so the buttons show the current state at once instead
     * of waiting for the next change.
     */
    override fun onDisplay() {
        L.d(TAG, "onDisplay()")
        if (carWindListener == null) {
            carWindListener = DefICarWindListener(this)
            CarWindowsManager.getInstance().addListener(carWindListener)

            carWindListener?.initViewData()
        }
    }

    override fun onHidden() {
        L.d(TAG, "onHidden()")

        if (carWindListener != null) {
            CarWindowsManager.getInstance().removeListener(carWindListener)
            carWindListener = null
        }
    }

    /**
     * Pausing unregisters just as onHidden does; onResume registers again and re-reads the state.
     */
    override fun onPause() {
        L.d(TAG, "onPause()")

        if (carWindListener != null) {
            CarWindowsManager.getInstance().removeListener(carWindListener)
            carWindListener = null
        }
    }

    override fun onResume() {
        L.d(TAG, "onResume()")

        if (carWindListener == null) {
            carWindListener = DefICarWindListener(this)
            CarWindowsManager.getInstance().addListener(carWindListener)
            carWindListener?.initViewData()
        }
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)

    }


    /**
     * Sends each reported state through weakHandler to the matching update function; initViewData
     * feeds the manager's current values through the same path.
     */
    class DefICarWindListener(view: WidgetCarControl) : ICarWindListener {
        /**
         * Looper.myLooper()!! throws if the listener is built on a thread without a Looper, so it
         * must be created on a Looper thread.
         */
        val handler = Handler(Looper.myLooper()!!)
        private val weakHandler = WeakHandler(handler, view)
        fun initViewData() {
            val instance = CarWindowsManager.getInstance()
            onTopType(instance.topType)
            onLeftType(instance.leftType)
            onRightType(instance.rightType)
            onCarTrunkType(instance.carTrunkType)
        }

        override fun onCarTrunkType(carTrunkType: Int) {
            weakHandler.execute(carTrunkType) { view: WidgetCarControl?, integer: Int? ->
                updateBackTruckView(view, integer)
            }
        }

        override fun onLeftType(leftType: Int) {
            weakHandler.execute(leftType) { view: WidgetCarControl?, integer: Int? ->
                updateLeftView(view, integer)
            }
        }

        override fun onRightType(rightType: Int) {
            weakHandler.execute(rightType) { view: WidgetCarControl?, integer: Int? ->
                updateRightView(view, integer)
            }
        }

        override fun onTopType(topType: Int) {
            weakHandler.execute(topType) { view: WidgetCarControl?, integer: Int? ->
                updateTopView(view, integer)
            }
        }

        /**
         * Each update marks its button selected only when the value is exactly 1. Any other value,
         * or null, clears the selection, and a null control or missing button is skipped.
         */
        companion object {
            private fun updateTopView(control: WidgetCarControl?, integer: Int?) {
                if (control?.topView != null) control.topView?.isSelected = integer != null && integer == 1
            }

            private fun updateLeftView(control: WidgetCarControl?, integer: Int?) {
                if (control?.leftView != null) control.leftView?.isSelected = integer != null && integer == 1
            }

            private fun updateRightView(control: WidgetCarControl?, integer: Int?) {
                if (control?.rightView != null) control.rightView?.isSelected = integer != null && integer == 1
            }

            private fun updateBackTruckView(control: WidgetCarControl?, integer: Int?) {
                if (control?.backTruckView != null) control.backTruckView?.isSelected = integer != null && integer == 1
            }
        }
    }
}
