/*
 * Passes on the index of the item chosen in the user interface.
 */
package net.fennora.sytaren.speech.txz.tmp;

public interface ITmpUIBridgeManager {
    void selectItem(int index);
}
