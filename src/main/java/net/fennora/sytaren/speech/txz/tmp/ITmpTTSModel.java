package net.fennora.sytaren.speech.txz.tmp;

/**
 * A TXZ voice (speaker) by its id.
 */
public class ITmpTTSModel {
    private final String id;

    /**
     * The id is kept as given, null included.
     */
    public ITmpTTSModel(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
