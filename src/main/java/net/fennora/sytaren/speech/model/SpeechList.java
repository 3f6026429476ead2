package net.fennora.sytaren.speech.model;

import java.util.ArrayList;

/**
 * Search results for a voice request, with why the list may be empty.
 */
public class SpeechList<T> extends ArrayList<T> {
    /**
     * Both flags start false. equals and hashCode come from ArrayList and compare only the
     * elements, not these flags.
     */
    private boolean locationError;
    private boolean timeOut;

    public boolean isLocationError() {
        return locationError;
    }

    public void setLocationError(boolean locationError) {
        this.locationError = locationError;
    }

    public boolean isTimeOut() {
        return timeOut;
    }

    public void setTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
    }
}
