package net.fennora.custom.home.base

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout

/**
 * Widget container of a home layout. In edit mode, or while it stands in the add list, it takes
 * the touches from its widget: a tap on its close button (a child tagged "..._close") deletes it,
 * a tap elsewhere is a click (or an add, in the add list), a long press a long click.
 */
class InterceptFrameLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var containerKey: String = ""
    var isEditMode = false
    var isAddList = false

    private var onAddListClick: ((InterceptFrameLayout) -> Unit)? = null
    private var onDeleteClick: ((InterceptFrameLayout) -> Unit)? = null

    fun setOnLongClickListener(listener: (InterceptFrameLayout) -> Unit) {
        // Returning true consumes the long press, so no click follows it.
        super.setOnLongClickListener {
            listener(this)
            true
        }
    }

    fun setOnClickAddListListener(listener: (InterceptFrameLayout) -> Unit) {
        onAddListClick = listener
    }

    fun setOnDeleteClick(listener: (InterceptFrameLayout) -> Unit) {
        onDeleteClick = listener
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // In edit mode or the add list every touch is taken from the widget, so the widget's own
        // clicks never fire there.
        return isEditMode || isAddList || super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // The close button is checked only on ACTION_UP. Clearing the long press and the pressed
        // state keeps a delete tap from also showing as a press or long click.
        if (event.actionMasked == MotionEvent.ACTION_UP && hitCloseView(event)) {
            cancelLongPress()
            isPressed = false
            onDeleteClick?.invoke(this)
            return true
        }
        // in the add list a tap adds the widget, through the click listener when there is one
        val addListener = onAddListClick
        // With a click listener set, the tap goes to super, which runs that listener instead.
        if (isAddList && addListener != null && !hasOnClickListeners()) {
            if (event.actionMasked == MotionEvent.ACTION_UP) addListener(this)
            // Every event of the gesture is consumed so the container keeps receiving them until
            // UP; only UP adds.
            return true
        }
        return super.onTouchEvent(event)
    }

    private fun hitCloseView(event: MotionEvent): Boolean {
        val rect = Rect()
        for (i in 0 until childCount) {
            val child: View = getChildAt(i)
            val tag = child.tag
            // Hidden close buttons never catch a tap; a close button is any child whose tag ends
            // in "_close".
            if (child.visibility == View.VISIBLE && tag is String && tag.endsWith("_close")) {
                child.getHitRect(rect)
                if (rect.contains(event.x.toInt(), event.y.toInt())) return true
            }
        }
        return false
    }
}

/**
 * Container key of a widget container view (its click listener gets it as a View); empty for
 * other views.
 */
val View.containerKey: String
    get() = (this as? InterceptFrameLayout)?.containerKey ?: ""
