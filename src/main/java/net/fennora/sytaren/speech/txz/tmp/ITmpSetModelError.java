/*
 * Integer result codes OK, NOT_FOUND and NOT_READY. The private constructor stops instantiation.
 */
package net.fennora.sytaren.speech.txz.tmp;

public final class ITmpSetModelError {
    public static final int OK = 0;
    public static final int NOT_FOUND = 1;
    public static final int NOT_READY = 2;

    private ITmpSetModelError() {
    }
}
