/*
 * Reports whether the network is available, as a single boolean.
 */
package net.fennora.sytaren.speech.txz.tmp;

public interface ITmpISystemStatus {
    boolean getNetworkStatus();
}
