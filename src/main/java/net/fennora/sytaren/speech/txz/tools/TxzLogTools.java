package net.fennora.sytaren.speech.txz.tools;

import net.fennora.sytaren.utils.L;

/**
 * Where the TXZ platform writes its log: the app's log.
 */
public class TxzLogTools {
    public void log(int level, String tag, String msg) {
        // Levels 6 and up go to the error log; every lower level goes to the debug log.
        if (level >= 6) {
            L.e(tag, msg);
        } else {
            L.d(tag, msg);
        }
    }
}
