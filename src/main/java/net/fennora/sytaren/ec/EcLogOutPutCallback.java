/*
 * Callback that takes one log line as priority, tag and message and returns an int.
 */
package net.fennora.sytaren.ec;

public interface EcLogOutPutCallback {
    int println(int priority, String tag, String msg);
}
