/*
 * Contract for the voice window: show it with JSON content, close it, report page info, and take
 * image status updates.
 */
package net.fennora.sytaren.speech.txz.tmp;

import org.json.JSONObject;

public interface ITmpIVoiceGUI {
    void show(JSONObject object);

    void close();

    ITmpDataPageInfo getPageInfo();

    void updateStatus(ITmpDataVoiceImageStatus imageStatus);
}
