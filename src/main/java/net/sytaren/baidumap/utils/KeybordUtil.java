/*
 * Shows or hides the soft keyboard for a given view through InputMethodManager; a null view is
 * ignored.
 */
package net.sytaren.baidumap.utils;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import net.fennora.sytaren.utils.L;

public class KeybordUtil {

    /**
     * 关闭EditText对应的软键盘
     * @param editText 关闭当前EditText所属的软键盘
     */
    public static void closeKeybord(View editText) {
        if (editText == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        L.d("KeyBordUtil", "imm.isActive()  ==  " + imm.isActive());
        // Hides only when the input method reports itself active, using the view's window token.
        if(imm.isActive()) {
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    public static void openKeybord(final View editText) {
        if (editText == null) {
            return;
        }
        // The request runs on the view's message queue 100 ms later rather than at once, and only
        // if an InputMethodManager is returned.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) editText
                        .getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.showSoftInput(editText, 0);
                }
            }
        }, 100);

    }
}
