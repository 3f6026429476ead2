/*
 * The calls a confirm dialog offers so callers can set its texts and listener and show or dismiss
 * it the same way on either screen; most text setters come in a resource-id form and a string
 * form, though the center button takes only an id.
 */
package net.fennora.sytaren.common.base;

import net.fennora.sytaren.common.inter.StandardOnActionListener;

/**
 * The standard confirm dialog, whether shown on the phone (StandardDialog) or the car
 * (MirrorStandardDialog ...).
 */
public interface BaseDialog {
    void setTitle(int resId);

    void setTitle(String title);

    void setContent(int resId);

    void setContent(String content);

    void setEnterText(int resId);

    void setEnterText(String text);

    void setCancelText(int resId);

    void setCancelText(String text);

    void setCenterEnterText(int resId);

    void setActionListener(StandardOnActionListener listener);

    void setCancelable(boolean cancelable);

    void setCanceledOnTouchOutside(boolean canceledOnTouchOutside);

    void setDismissOnProjectionConnected(boolean dismiss);

    void show();

    void dismiss();

    boolean isShowing();
}
