package net.fennora.sytaren.common.httpapi.response;

/**
 * Credits, experience and level of the user at one moment.
 */
public class AfterEntity {
    /**
     * All three are strings, so parse them before any arithmetic or comparison.
     */
    private String credits;
    private String experience;
    private String level;

    public String getCredits() {
        return credits;
    }

    public String getExperience() {
        return experience;
    }

    public String getLevel() {
        return level;
    }
}
