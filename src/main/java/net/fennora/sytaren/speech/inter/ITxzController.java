package net.fennora.sytaren.speech.inter;

import java.util.List;

import net.fennora.sytaren.common.entity.PageDataInfo;
import net.fennora.sytaren.speech.IProcessInterceptor;
import net.fennora.sytaren.speech.txz.TxzShowingObject;

/**
 * A page the TXZ platform can drive. The defaults fit a page without dialogs or selections.
 */
public interface ITxzController extends IBaseController {
    /**
     * Pages driven by the platform's domains need no wake words of their own.
     */
    @Override
    default List<String> getMvwWords() {
        return null;
    }

    /**
     * False by default, meaning the page is not a selection business.
     */
    default boolean isSelectBiz() {
        return false;
    }

    default void doShowing(TxzShowingObject showingObject) {
    }

    /**
     * A dialog page returns true once it has handled the word. The default handles nothing.
     */
    default boolean processInterceptorInDialog(TxzShowingObject showingObject, IProcessInterceptor interceptor) {
        return false;
    }

    default void onInit() {
    }

    default void onDestroy() {
    }

    /**
     * Null by default, so callers must allow for a page with no info.
     */
    default PageDataInfo getPageInfo() {
        return null;
    }
}
