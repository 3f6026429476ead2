/*
 * Hook that receives a language-understanding result as JSON, whether a dialog is active, and a
 * listener for its reply.
 */
package net.fennora.sytaren.speech.txz.tmp;

import org.json.JSONObject;

public interface ITmpINLUInterceptor {
    boolean process(boolean isInDialog, JSONObject object, ITmpINLUInterceptorListener listener);
}
