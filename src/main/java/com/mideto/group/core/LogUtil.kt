/*
 * Routes log lines through one process-wide switch: nothing is written unless setPrint(true) has
 * been called, and then each message goes to the LogCallback if one is set, otherwise to
 * android.util.Log at the matching level. All state lives in the companion object, so each setting
 * applies to every caller at once.
 */
package com.mideto.group.core

import android.util.Log

import com.mideto.group.callback.LogCallback

internal class LogUtil{
    companion object{
        /**
         * Off by default, so every method here stays silent until setPrint(true).
         */
        private var print : Boolean = false
        /**
         * While null, messages fall back to android.util.Log.
         */
        private var sLogCallback : LogCallback? = null

        fun getPrint() = print

        fun setPrint(print : Boolean){
            Companion.print = print
        }

        fun setLogCallback(callback: LogCallback?){
            sLogCallback = callback
        }

        fun v(
            tag : String,
            msg : String
        ){
            if (getPrint())
                // The level constant tells the callback the severity; Log.v runs only when
                // sLogCallback is null.
                sLogCallback?.log(Log.VERBOSE,tag, msg) ?: Log.v(tag,msg)
        }

        fun d(
            tag : String,
            msg : String
        ){
            if (getPrint())
                sLogCallback?.log(Log.DEBUG, tag, msg) ?: Log.d(tag, msg)
        }

        fun w(
            tag : String,
            msg : String
        ){
            if (getPrint())
                sLogCallback?.log(Log.WARN, tag, msg) ?: Log.w(tag, msg)
        }

        fun e(
            tag : String,
            msg : String
        ){
            if (getPrint())
                sLogCallback?.log(Log.ERROR, tag, msg) ?: Log.e(tag, msg)
        }

        fun stack(
            tag : String,
            msg : String
        ){
            // This overload ignores sLogCallback and always writes two Log.w lines: the message,
            // then the current call stack taken from a new Error, joined one frame per line.
            if (getPrint()) {
                Log.w(
                    tag,
                    msg
                )
                Log.w(
                    tag,
                    Error().stackTrace.let {
                        it.fold(StringBuilder()){ stringBuilder, stackTraceElement ->
                            stringBuilder.append(stackTraceElement.toString())
                            stringBuilder.append("\n")
                        }.toString()
                    }
                )
            }
        }

        fun stack(
            tag : String,
            throwable: Throwable
        ){
            if (getPrint())
                // Hands the whole throwable to the callback's two-argument log; without a callback
                // only its stack frames are printed, one per line, and not its message.
                throwable.let {
                    sLogCallback?.log(
                        tag,
                        throwable
                    ) ?:
                        Log.w(
                            tag,
                            throwable.stackTrace.let {
                                it.fold(StringBuilder()){ stringBuilder, stackTraceElement ->
                                    stringBuilder.append(stackTraceElement.toString())
                                    stringBuilder.append("\n")
                                }.toString()
                            }
                        )
                }
        }
    }
}
