package net.fennora.sytaren.common.inter;

import android.text.InputFilter;

import net.fennora.sytaren.utils.BacKMirrorTools;

/**
 * A phone text field that the car's input cover edits (see EditTextBackMirror).
 */
public interface BackMirrorEditListener {
    int getViewId();

    String getText();

    String getHint();

    InputFilter[] getFilters();

    int getMaxLen();

    int getMinLen();

    int getInputType();

    BacKMirrorTools.EditFinishCallBack getCallBack();

    void setFocus(boolean focus);

    /**
     * Reports the edited text together with its selection, given as start and end offsets.
     */
    void onEditContentChange(String editContent, int selectStart, int selectEnd);
}
