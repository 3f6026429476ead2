/*
 * Mutable snapshot of the voice image state, in which a null field was not reported. update merges
 * another snapshot in under a lock. toString prints only in_flow, speaking and asr.
 */
package net.fennora.sytaren.speech.txz.tmp;

/**
 * The voice image state the TXZ platform reports; null fields were not reported.
 */
public class ITmpDataVoiceImageStatus {
    /**
     * One shared instance, created with every field null.
     */
    public static final ITmpDataVoiceImageStatus CONST_FLOAT_IDLE = new ITmpDataVoiceImageStatus();

    private Boolean in_flow;
    private Boolean speaking;
    private String speaking_info;
    private Integer asr;
    private String asr_info;

    public Boolean getIn_flow() { return in_flow; }
    public Boolean getSpeaking() { return speaking; }
    public String getSpeaking_info() { return speaking_info; }
    public Integer getAsr() { return asr; }
    public String getAsr_info() { return asr_info; }

    /**
     * Takes the reported fields of other; with keepOld, fields other left out stay.
     */
    public synchronized void update(ITmpDataVoiceImageStatus other, boolean keepOld) {
        if (other == null) {
            return;
        }
        // For example, with keepOld true and other carrying only speaking=true, only speaking
        // changes. With keepOld false every field is copied, nulls included.
        if (other.in_flow != null || !keepOld) in_flow = other.in_flow;
        if (other.speaking != null || !keepOld) speaking = other.speaking;
        if (other.speaking_info != null || !keepOld) speaking_info = other.speaking_info;
        if (other.asr != null || !keepOld) asr = other.asr;
        if (other.asr_info != null || !keepOld) asr_info = other.asr_info;
    }

    @Override
    public String toString() {
        return "{in_flow=" + in_flow + ", speaking=" + speaking + ", asr=" + asr + "}";
    }
}
