package net.fennora.sytaren.music.data.model;

/**
 * Posted on the EventBus when the music source in use changes ("local", "qplay", "xmly", "radio").
 */
public class ReplaceMusicSourcesEvent {
    /**
     * The source name as plain text, spelled as in AudioAlbum.getSource.
     */
    private final String sources;

    public ReplaceMusicSourcesEvent(String sources) {
        this.sources = sources;
    }

    public String getSources() {
        return sources;
    }

    @Override
    public String toString() {
        return "ReplaceMusicSourcesEvent{sources='" + sources + "'}";
    }
}
