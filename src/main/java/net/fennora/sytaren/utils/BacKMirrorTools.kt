package net.fennora.sytaren.utils

import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Pair
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import net.fennora.sytaren.common.base.MainApplication
import net.fennora.sytaren.common.eventbus.EventCenter
import net.fennora.sytaren.common.inter.BackMirrorEditListener
import net.fennora.sytaren.sdk_communication.P2C.ECP_P2C_INPUT_START
import net.fennora.sytaren.sdk_communication.PXCService
import org.greenrobot.eventbus.EventBus

/**
 * Text input for a field shown on the car display ("back mirror"): the field is handed to the
 * phone's cover input page (EventCenter 1010, shown by EcActivity) and announced to the car
 * (ECP_P2C_INPUT_START); text, selection and IME actions typed on the car come back through
 * DisplayService and are written into the field. Search results go to the cover's list
 * (1013, or 1014 for "no result"); 1012 returns the cover from the input page.
 */
class BacKMirrorTools {

    /**
     * Callbacks of a registered field; all optional.
     */
    interface EditFinishCallBack {
        fun onEditDown() {}

        fun onItemClick(position: Int): Void? = null

        fun onLoadMore(): Void? = null

        fun onTextChanged(text: String) {}

        fun setShadeState(isShow: Boolean) {}

        fun getShadeState(): Boolean = false

        fun hideSearch(): Boolean = false
    }

    /**
     * A field whose input page opens after a delay: onOne is called on registration, swipSoft
     * opens the page after delay ms.
     */
    open class OnSoftInputStateListener : EditFinishCallBack {
        open fun onOne() {}

        open fun swipSoft(delay: Long) {
            val listener = current ?: return
            MAIN.postDelayed({ if (current === listener) post(EVENT_SHOW_INPUT, listener) }, delay)
        }
    }

    companion object {
        private const val TAG = "BacKMirrorTools"
        const val EVENT_SHOW_INPUT = 1010
        const val EVENT_HIDE_INPUT = 1012
        const val EVENT_SEND_LIST = 1013
        const val EVENT_NO_RESULT = 1014
        private val MAIN = Handler(Looper.getMainLooper())

        @Volatile
        private var current: BackMirrorEditListener? = null

        private fun post(code: Int, data: Any?) {
            EventBus.getDefault().post(EventCenter(code, data))
        }

        /**
         * Makes editText the field the cover and the car type into.
         */
        fun registSoftInput(editText: EditText, callBack: EditFinishCallBack?) {
            val listener = EditTextBackMirror(editText, null, 0, callBack)
            current = listener
            L.d(TAG, "registSoftInput() id=" + editText.id)
            startCarInput(listener)
            if (callBack is OnSoftInputStateListener) {
                callBack.onOne()
            } else {
                post(EVENT_SHOW_INPUT, listener)
            }
        }

        fun unRegitSoftInput() {
            current?.setFocus(false)
            current = null
        }

        /**
         * 返回遮罩页（结束输入）
         */
        fun stopSafeDriveOverlay() {
            post(EVENT_HIDE_INPUT, null)
        }

        fun sendListToCover(list: List<*>?) {
            val pairs = ArrayList<Pair<String, String>>()
            list?.forEach { item ->
                when (item) {
                    is Pair<*, *> -> pairs.add(Pair(item.first?.toString() ?: "", item.second?.toString() ?: ""))
                    null -> {}
                    else -> pairs.add(Pair(item.toString(), ""))
                }
            }
            post(EVENT_SEND_LIST, pairs)
        }

        fun sendNoResultToCover() {
            post(EVENT_NO_RESULT, null)
        }

        /**
         * Collapses a selection in the field, which closes its selection popup.
         */
        fun hidePopSelect(editText: EditText?) {
            if (editText != null && editText.hasSelection()) {
                editText.setSelection(editText.selectionEnd)
            }
        }

        /**
         * Scrolling the list ends the input.
         */
        fun addOnCloseInputWhenScrolled(recyclerView: RecyclerView) {
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(view: RecyclerView, newState: Int) {
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        stopSafeDriveOverlay()
                    }
                }
            })
        }

        fun onReceiveInputTextChange(text: String?) {
            val listener = current ?: return
            val value = text ?: ""
            MAIN.post { listener.onEditContentChange(value, value.length, value.length) }
        }

        fun onReceiveInputSelection(selStart: Int, selEnd: Int) {
            val listener = current ?: return
            MAIN.post { listener.onEditContentChange(listener.text, selStart, selEnd) }
        }

        /**
         * An IME action from the car (search, done, go ...) finishes the edit.
         */
        fun onReceiveInputTextAction(action: Int, actionId: Int) {
            val listener = current ?: return
            L.d(TAG, "onReceiveInputTextAction() action=$action actionId=$actionId")
            MAIN.post { listener.callBack?.onEditDown() }
        }

        private fun startCarInput(listener: BackMirrorEditListener) {
            val context = MainApplication.getInstance() ?: return
            val cmd = ECP_P2C_INPUT_START(context)
            cmd.setInputType(toEcpInputType(listener.inputType))
            cmd.setImeOptions(ECP_P2C_INPUT_START.ECP_INPUT_IME_ACTION_SEARCH)
            cmd.setMaxLength(listener.maxLen)
            cmd.setMinLines(1)
            cmd.setMaxLines(1)
            cmd.setRawText(listener.text)
            PXCService.getInstance(context).getPXCForCar().addSendCmdIfConnected(cmd)
        }

        private fun toEcpInputType(inputType: Int): Int {
            return when (inputType and InputType.TYPE_MASK_CLASS) {
                InputType.TYPE_CLASS_NUMBER -> ECP_P2C_INPUT_START.ECP_INPUT_TYPE_NUMBER
                InputType.TYPE_CLASS_PHONE -> ECP_P2C_INPUT_START.ECP_INPUT_TYPE_PHONE
                InputType.TYPE_CLASS_DATETIME -> ECP_P2C_INPUT_START.ECP_INPUT_TYPE_DATETIME
                else -> ECP_P2C_INPUT_START.ECP_INPUT_TYPE_TEXT
            }
        }
    }
}
