/*
 * Pairs a wake word with a threshold level; equality and hashing use only the word, so a set keeps
 * one entry per word whatever its level.
 */
package net.fennora.sytaren.speech.mvw;

import java.util.Objects;

/**
 * A wake word with the threshold the engine needs to accept it. Equal by word only;
 * isExtraEquals also compares the threshold.
 */
public class MvwThresholdWord {
    private String word;
    private int thresholdLevel;

    /**
     * The level stays 0 when built from the word alone.
     */
    public MvwThresholdWord(String word) {
        this.word = word;
    }

    public MvwThresholdWord(String word, int thresholdLevel) {
        this.word = word;
        this.thresholdLevel = thresholdLevel;
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public int getThresholdLevel() {
        return thresholdLevel;
    }

    public void setThresholdLevel(int thresholdLevel) {
        this.thresholdLevel = thresholdLevel;
    }

    /**
     * Also compares the level: "abc" at 3 and "abc" at 5 are equal but not extra-equal; false for
     * null.
     */
    public boolean isExtraEquals(MvwThresholdWord other) {
        return other != null && Objects.equals(word, other.word) && thresholdLevel == other.thresholdLevel;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MvwThresholdWord && Objects.equals(word, ((MvwThresholdWord) o).word);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(word);
    }

    @Override
    public String toString() {
        return word;
    }
}
