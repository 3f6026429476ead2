/*
 * Receives keyword suggestion results, with start and error hooks that default to no-ops, plus a
 * selection by list position.
 */
package net.sytaren.baidumap.inter;

import java.util.ArrayList;

import net.sytaren.baidumap.model.SuggestionNode;

public interface OnSuggestionListener {
   void OnSuggestionResult(String keyword,ArrayList<SuggestionNode> result);
   default void OnSuggestionStart(String msg){}
   default void OnSuggestionError(String errorCode,String msg){}
   void fakeVoiceSelect(int position);
}
