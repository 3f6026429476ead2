package net.fennora.sytaren.speech.model;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One recognition result: the spoken text and what the recogniser understood of it (focus,
 * operation, slots). Every part exists from construction, so a result that carries only text
 * reads as empty slots, not as null.
 */
public class SRData {
    /**
     * Command word -> words the car reported as sounding like it. getRawText answers the command
     * word when the text is one of them.
     */
    private static final Map<String, String> similarSoundingWords = new LinkedHashMap<>();

    public boolean isFakeResult;
    private String rawText;
    private long asrError;
    private int rc;
    private boolean interruptType;
    /**
     * Created here so getResult().getResultObject().get(...) works on a result that only ever had
     * text set. Only the setters can make these null.
     */
    private ASR_Result result = new ASR_Result();
    private Biz_result biz_result = new Biz_result();

    /**
     * Keyed by the similar word, so each similar word points to one command word only. Adding it
     * again under another command word replaces the first. Null and empty words are skipped. The
     * map is shared by every result.
     */
    public static synchronized void addSimilarSoundingWords(String word, String[] similar) {
        for (String s : similar) {
            if (s != null && !s.isEmpty()) {
                similarSoundingWords.put(s, word);
            }
        }
    }

    public static synchronized void resetSimilarSoundingWords() {
        similarSoundingWords.clear();
    }

    /**
     * The text with a similar-sounding word replaced by its command word.
     */
    public String getRawText() {
        if (rawText == null) {
            return null;
        }
        // Uses the same lock as the two static methods, because another thread may change the
        // shared map while results are read.
        synchronized (SRData.class) {
            // Only the whole text is matched, exactly. A similar word inside a longer sentence is
            // left as it is.
            String word = similarSoundingWords.get(rawText);
            return word != null ? word : rawText;
        }
    }

    /**
     * The text as the recogniser gave it.
     */
    public String getRealRawText() {
        return rawText;
    }

    public void setRawText(String rawText) {
        this.rawText = rawText;
    }

    public long getASRError() {
        return asrError;
    }

    public void setASRError(long asrError) {
        this.asrError = asrError;
    }

    public int getRc() {
        return rc;
    }

    public void setRc(int rc) {
        this.rc = rc;
    }

    /**
     * The recogniser marked the result as a barge-in (said over the app's own speech).
     */
    public boolean isInterruptType() {
        return interruptType;
    }

    public void setInterruptType(boolean interruptType) {
        this.interruptType = interruptType;
    }

    public ASR_Result getResult() {
        return result;
    }

    public void setResult(ASR_Result result) {
        this.result = result;
    }

    public Biz_result getBiz_result() {
        return biz_result;
    }

    public void setBiz_result(Biz_result biz_result) {
        this.biz_result = biz_result;
    }

    public String getFocus() {
        // setResult may have set null.
        return result != null ? result.getFocus() : null;
    }

    @Override
    public String toString() {
        // Prints the text as received, before any similar-word replacement.
        return "SRData{rawText=" + rawText + ", focus=" + getFocus() + ", error=" + asrError + "}";
    }

    public static class ASR_Result {
        private String focus;
        private String content;
        /**
         * As in SRData, created up front so a result without slots reads as empty.
         */
        private Action action = new Action();
        private ResultObject resultObject = new ResultObject();

        public String getFocus() {
            return focus;
        }

        public void setFocus(String focus) {
            this.focus = focus;
        }

        /**
         * The recogniser's own answer text (jokes, chat), if any.
         */
        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public Action getAction() {
            return action;
        }

        public void setAction(Action action) {
            this.action = action;
        }

        public ResultObject getResultObject() {
            return resultObject;
        }

        public void setResultObject(ResultObject resultObject) {
            this.resultObject = resultObject;
        }
    }

    public static class Action {
        private String operation;

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }
    }

    public static class Biz_result {
        private String time_stamp;

        public String getTime_stamp() {
            return time_stamp;
        }

        public void setTime_stamp(String time_stamp) {
            this.time_stamp = time_stamp;
        }
    }

    public static class ResultLocation {
        private String landmark;

        public String getLandmark() {
            return landmark;
        }

        public void setLandmark(String landmark) {
            this.landmark = landmark;
        }
    }

    /**
     * The slots of a result; each is null when the recogniser did not fill it (the route
     * condition empty).
     */
    public static class ResultObject {
        /**
         * A second put with the same key replaces the value. get answers null for a key never put.
         */
        private final Map<String, String> slots = new LinkedHashMap<>();
        private ResultLocation resultLocation = new ResultLocation();

        public void put(String key, String value) {
            slots.put(key, value);
        }

        public String get(String key) {
            return slots.get(key);
        }

        public ResultLocation getResultLocation() {
            return resultLocation;
        }

        public void setResultLocation(ResultLocation resultLocation) {
            this.resultLocation = resultLocation;
        }

        /**
         * Each getter is a plain slot lookup, null when that key was not put.
         */
        public String getName() { return get("name"); }
        public String getCode() { return get("code"); }
        public String getHead_num() { return get("head_num"); }
        public String getTele_operator() { return get("tele_operator"); }
        public String getPoi_orig() { return get("poi_orig"); }
        public String getTopic() { return get("topic"); }
        public String getIntType() { return get("intType"); }
        public String getCategory() { return get("category"); }
        public String getSinger() { return get("singer"); }
        public String getSong() { return get("song"); }
        public String getProgram() { return get("program"); }
        public String getPlaybackSource() { return get("playbackSource"); }
        /** Empty when none was said: the navigation handlers match it as text. */
        public String getRouteCondition() {
            String condition = get("routeCondition");
            return condition == null ? "" : condition;
        }
        public String getNearby() { return get("nearby"); }
        public String getNear_name() { return get("near_name"); }
        public String getNaviInfo() { return get("naviInfo"); }
        public String getSerial() { return get("serial"); }

        public void setSerial(String serial) {
            put("serial", serial);
        }
    }
}
