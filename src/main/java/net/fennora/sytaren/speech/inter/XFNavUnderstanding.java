package net.fennora.sytaren.speech.inter;

/**
 * Marks the parser of the recogniser's navigation actions.
 */
public interface XFNavUnderstanding {
}
