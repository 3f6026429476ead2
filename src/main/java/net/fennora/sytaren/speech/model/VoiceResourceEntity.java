/*
 * Holds one voice pack's fixed description (id, name, text, icon, download address) and its
 * changing state and progress. State and progress are read and written under the object's lock, so
 * one thread can update them while another reads.
 */
package net.fennora.sytaren.speech.model;

/**
 * A voice the TTS can speak with (a voice pack). state: 0 not on the phone, 1 downloading,
 * 2 ready. Equal by id; the id is also its row in the list.
 */
public class VoiceResourceEntity {
    public static final int STATE_NONE = 0;
    public static final int STATE_DOWNLOADING = 1;
    public static final int STATE_READY = 2;

    private final int id;
    private final String name;
    private final String describe;
    private final int res;
    private final String url;
    private int state;
    private int showProgress;

    public VoiceResourceEntity(int id, String name, String describe, int res, String url, int state) {
        this.id = id;
        this.name = name;
        this.describe = describe;
        this.res = res;
        this.url = url;
        this.state = state;
        // A pack built as ready starts at full progress (100); any other state starts at 0, e.g.
        // state 1 stays at 0 until updateStateAndProgress raises it.
        this.showProgress = state == STATE_READY ? 100 : 0;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescribe() {
        return describe;
    }

    /**
     * The icon's drawable, -1 for none.
     */
    public int getRes() {
        return res;
    }

    public String getUrl() {
        return url;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized int getShowProgress() {
        return showProgress;
    }

    /**
     * Sets both under one lock, so a reader never sees a new state paired with the old progress;
     * neither value is range-checked.
     */
    public synchronized void updateStateAndProgress(int state, int progress) {
        this.state = state;
        this.showProgress = progress;
    }

    @Override
    public boolean equals(Object o) {
        // Only the id counts: two entities with id 3 but different names or states are equal, and
        // hashCode returns the id to match.
        return o instanceof VoiceResourceEntity && ((VoiceResourceEntity) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return "VoiceResourceEntity{" + id + ", " + name + ", state=" + state + "}";
    }
}
