/*
 * Tells whether an app-op is in the allowed mode for the calling uid and this package, by calling
 * AppOpsManager.checkOp through reflection. It returns false on older platforms and whenever the
 * reflective call fails.
 */
package net.fennora.sytaren.common.utils

import android.app.AppOpsManager
import android.content.Context
import android.os.Binder
import android.os.Build

class AutoLaunchStatusCheck {

    companion object {

        /**
         * 通过反射调用 AppOpsManager.checkOp，判断指定操作是否被允许
         */
        fun checkOp(context: Context, op: Int): Boolean {
            val version = Build.VERSION.SDK_INT
            // Below API 19 no check is made and the result is false.
            if (version >= 19) {
                val systemService: Any = context.getSystemService(Context.APP_OPS_SERVICE)
                    ?: throw NullPointerException("null cannot be cast to non-null type android.app.AppOpsManager")
                val mgr = systemService as AppOpsManager

                try {
                    val c = mgr.javaClass
                    val m = c.getDeclaredMethod(
                        "checkOp",
                        Integer.TYPE,
                        Integer.TYPE,
                        String::class.java
                    )
                    m.isAccessible = true
                    // Binder.getCallingUid() is the uid of the IPC caller, or this process's own
                    // uid when no binder call is being handled.
                    val value = m.invoke(mgr, op, Binder.getCallingUid(), context.packageName)
                        ?: throw NullPointerException("null cannot be cast to non-null type kotlin.Int")
                    // Only MODE_ALLOWED counts; ignored, errored or default modes all give false.
                    val result = (value as Int) == AppOpsManager.MODE_ALLOWED
                    println("checkOpValue op:$op  value:$value")
                    return result
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return false
        }
    }

}
