/*
 * Callbacks for one voice pack download, each naming the entity: waiting, starting, progress,
 * completion, and failure with a code and reason.
 */
package net.fennora.sytaren.speech.inter;

import net.fennora.sytaren.speech.model.VoiceResourceEntity;

public interface ResourceDownLoadListener {
    void onWait(VoiceResourceEntity entity);

    void onStart(VoiceResourceEntity entity);

    void onProcess(VoiceResourceEntity entity, int process);

    void onComplete(VoiceResourceEntity entity);

    void onFail(VoiceResourceEntity entity, int code, String reason);
}
