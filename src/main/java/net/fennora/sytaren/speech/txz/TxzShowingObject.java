package net.fennora.sytaren.speech.txz;

import com.google.gson.JsonObject;

/**
 * What the TXZ platform understood of a sentence (read from its JSON with Gson): the text, the
 * domain and intent it belongs to, the answer to speak and the slots (object).
 */
public class TxzShowingObject {
    /**
     * Filled from JSON by Gson. Only text and domain have setters, and all other fields keep what
     * the JSON gave.
     */
    private String text;
    private String domain;
    private String intent;
    private String operator;
    private String name;
    private String answer;
    private JsonObject object;
    private boolean start;
    private boolean chat;
    private boolean mvw;
    private boolean oneShot;
    private boolean appIntent;
    private boolean errorAndExit;
    private boolean interruptChat;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getIntent() { return intent; }
    public String getOperator() { return operator; }
    public String getName() { return name; }
    public String getAnswer() { return answer; }
    public JsonObject getObject() { return object; }
    public boolean isStart() { return start; }
    public boolean isChat() { return chat; }
    public boolean isMVW() { return mvw; }
    public boolean isOneShot() { return oneShot; }
    public boolean isAppIntent() { return appIntent; }
    public boolean isErrorAndExit() { return errorAndExit; }
    /**
     * This getter has no "is" prefix, unlike the other boolean getters.
     */
    public boolean interruptChat() { return interruptChat; }

    /**
     * True when the domain is one of the types, or lies under one ("com.txznet.map" under
     * "com.txznet").
     */
    public boolean matchType(String[] types) {
        // A null types array or an unset domain never matches.
        if (types == null || domain == null) {
            return false;
        }
        for (String type : types) {
            // The "." keeps "com.txznetx" from matching "com.txznet", while "com.txznet.map" still
            // matches. Null entries in types are skipped.
            if (type != null && (domain.equals(type) || domain.startsWith(type + "."))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        // Leaves out answer and the slots.
        return "TxzShowingObject{text=" + text + ", domain=" + domain + ", intent=" + intent + "}";
    }
}
