/*
 * Routes dialog and toast requests to callbacks that the host app installs on this object, so
 * callers can show UI without knowing how it is drawn. Each method does nothing while its callback
 * is null.
 */
package net.sytaren.baidumap.utils

import android.content.Context

/**
 * dialog 工具类
 */
object DialogUtils {
	//loading dialog
	var loadingDialogCallBack:((context:Context, content: CharSequence?, show:Boolean) -> Unit)? = null
	//confirm dialog
	var confirmDialogCallBack:((title: CharSequence?, content: CharSequence?, cancelListener:(() -> Unit)?, confirmListener:(() -> Unit)?) -> Unit)? = null
	//toast
	var toastCallBack:((content: CharSequence?) -> Unit)? = null

	/**
	 * 显示提示框
	 */
	fun showConfirmDialog(title: CharSequence? = null,
						  content: CharSequence? = null,
						  cancelListener:(() -> Unit)? = null,
						  confirmListener:(() -> Unit)? = null) {
		// The listeners are handed over as they are; whether and when they run depends on the
		// installed callback.
		confirmDialogCallBack?.invoke(title, content, cancelListener, confirmListener)
	}

	/**
	 * 显示统一风格的loading dialog
	 */
	fun showLoadingDialogByApp(context: Context, content: CharSequence? = null) {
		// Showing and hiding share loadingDialogCallBack, and the show flag tells them apart.
		loadingDialogCallBack?.invoke(context, content, true)
	}

	/**
	 * 隐藏统一风格的loading dialog
	 */
	fun dismissLoadingDialogByApp(context: Context) {
		// Hiding always passes null content.
		loadingDialogCallBack?.invoke(context, null, false)
	}

	/**
	 * 显示toast
	 */
	fun showToast(content: CharSequence? = null) {
		// Null content is passed through unchanged.
		toastCallBack?.invoke(content)
	}
}
