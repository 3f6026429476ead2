/*
 * Callback for an action click; receives the view that was clicked.
 */
package net.fennora.sytaren.common.base.mirror;

import android.view.View;

public interface OnTitleActionClickListener {
    void onActionClick(View actionView);
}
