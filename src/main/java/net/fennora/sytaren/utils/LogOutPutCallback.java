/*
 * Receives each log line as a priority, tag and message, in the shape of Log.println, including
 * its int return value.
 */
package net.fennora.sytaren.utils;

/**
 * 日志输出回调：每行日志以 Log.println 的形式交给宿主
 */
public interface LogOutPutCallback {
    int println(int priority, String tag, String msg);
}
