package net.fennora.sytaren.common.home;

import android.view.View;

/**
 * A card of the phone home (KTHomeMainView): its type, its views and the edit mode in which the
 * cards can be moved.
 */
public interface IHomeView {
    IHomeType getIHomeType();

    View getItemView();

    View getTopView();

    /**
     * The default does nothing, so cards without a top action need not override it.
     */
    default void topClick() {
    }

    void enterEditStatus();

    void cancelEditStatus();

    boolean isSupportEdit();

    void executeShakeAnimation(View view);

    void resetDefaultStatus();
}
