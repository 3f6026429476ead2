package net.fennora.sytaren.common.utils

import android.view.View

import net.fennora.sytaren.common.view.OnSingleClickListener

object KTUtils {
    private fun invokeLongClickAction(action:() -> Boolean, view: View?) : Boolean{
        return action.invoke()
    }

    /**
     * 添加防连点视图点击事件
     */
    fun ktClick(view: View?, action:() -> Unit) {
        // A null view is ignored. The action runs from onSingleClick, not from a raw click.
        view?.setOnClickListener (object: OnSingleClickListener() {
            override fun onSingleClick(view: View) {
                action.invoke()
            }
        })
    }

    /**
     * 添加视图长按事件
     */
    fun ktLongClick(view: View?, action:() -> Boolean) {
        // The action's result is the long-click result, so returning true consumes the event.
        view?.setOnLongClickListener {
            invokeLongClickAction(action, it)
        }
    }
}
