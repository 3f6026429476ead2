/*
 * Wraps an EditText so a mirror editor can read its id, text, hint, filters, input type and length
 * limit, and can push edited content back into it. onEditContentChange is the write path. It cuts
 * incoming text to the first LengthFilter's max, sets that text, keeps the given selection if it
 * still fits, and then passes the uncut text to the callback.
 */
package net.fennora.sytaren.utils

import android.text.InputFilter
import android.widget.EditText

import net.fennora.sytaren.common.inter.BackMirrorEditListener

class EditTextBackMirror(private var editText: EditText, btnText: String?, minLen: Int, private var callBack: BacKMirrorTools.EditFinishCallBack?): BackMirrorEditListener {

    override fun getViewId(): Int {
        return editText.id
    }

    override fun getText(): String {
        return editText.text.toString()
    }

    override fun getHint(): String {
        return editText.hint?.toString() ?: ""
    }

    override fun getFilters(): Array<InputFilter> {
        return editText.filters
    }

    override fun getMaxLen(): Int {
        var len = -1
        // Returns -1 when no LengthFilter is set.
        return resolveMaxLen(editText.filters, len)
    }

    override fun getMinLen(): Int {
        return editText.minWidth
    }

    override fun getInputType(): Int {
        return editText.inputType
    }

    override fun getCallBack(): BacKMirrorTools.EditFinishCallBack? {
        return callBack
    }

    override fun setFocus(isVisible: Boolean) {
        editText.isFocusableInTouchMode = isVisible
    }

    override fun onEditContentChange(editContent: String, selectStart: Int, selectEnd: Int) {
        // With no LengthFilter, the default is the content's own length, so nothing is cut. With a
        // max of 10 and 14 incoming characters, the first 10 are kept.
        var maxLen = resolveMaxLen(editText.filters, editContent.length)
        if (maxLen >= editContent.length) {
            maxLen = editContent.length
        }
        val charSequence = editContent.subSequence(0, maxLen)
        editText.setText(charSequence)
        val lastMax = Math.min(editText.text.length, maxLen)
        // A selection that falls outside the kept text, such as an end of 14 after cutting to 10,
        // falls back to a caret at the end of the text.
        if (selectStart < 0 || selectStart > lastMax || selectEnd < 0 || selectEnd > lastMax) {
            editText.setSelection(editText.text.toString().length)
        } else {
            editText.setSelection(selectStart, selectEnd)
        }
        // The callback receives the full editContent, not the cut text that was placed in the
        // field.
        this.callBack?.onTextChanged(editContent)
    }

    // Returns the max length of the first LengthFilter, or defMaxLen if there is none.
    private fun resolveMaxLen(filters: Array<InputFilter>?, defMaxLen: Int): Int {
        var defMaxLen1 = defMaxLen
        filters?.filterNotNull()?.forEach { filter ->
            if (filter is InputFilter.LengthFilter) {
                return filter.max
            }
        }
        return defMaxLen1
    }

}
