/*
 * Attaches click and long-click handlers to views that may be null; a null view is left untouched.
 */
package net.fennora.sytaren.common.utils

import android.view.View

import net.fennora.sytaren.common.view.OnSingleClickListener

object KTUtils {
    private fun invokeLongClickAction(action:() -> Unit, view: View?) : Boolean{
        action.invoke()
        return true
    }

    /**
     * 添加防连点视图点击事件
     */
    fun ktClick(view: View?, action:() -> Unit) {
        view?.setOnClickListener (object: OnSingleClickListener() {
            override fun onSingleClick(view: View) {
                action.invoke()
            }
        })
    }

    /**
     * JvmName gives the extension its own JVM name, since it would otherwise compile to the same
     * signature as the two-argument ktClick and clash.
     */
    @JvmName("ktClickView")
    fun View?.ktClick(action:() -> Unit) = ktClick(this, action)

    /**
     * 添加视图长按事件
     */
    fun ktLongClick(view: View?, action:() -> Unit) {
        // The long press is consumed once the action has run.
        view?.setOnLongClickListener {
            invokeLongClickAction(action, it)
        }
    }
}
