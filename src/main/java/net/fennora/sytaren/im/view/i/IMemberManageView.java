package net.fennora.sytaren.im.view.i;

import java.util.List;

import net.fennora.sytaren.im.bean.IUser;

/** The room members screen, as MemberManagePresenter drives it. */
public interface IMemberManageView {
    void onStartLoad();

    void onLoadFailure();

    void onLoadNull();

    void onLoadFinish();

    /** The members to show; deleteMode shows the kick mark on each. */
    void onNotify(List<IUser> users, boolean deleteMode);

    void onSilenceUser(String userId);

    void onCancelSilenceUser(String userId);

    /**
     * A View visibility value for the manage action.
     */
    void setManageActionVisibility(int visibility);
}
