package net.fennora.sytaren.ec.group;

import android.app.Activity;

import com.mideto.group.bean.GroupUser;

/**
 * Group ride for the host app: log in and out and open the group view.
 */
public interface IEcGroups {
    void toGroupView(Activity activity);

    GroupUser getGroupUser();

    boolean isInitGroup();

    /**
     * account and password are the group-ride credentials; activity is the screen making the call.
     */
    void login(String account, String password, String reportData, Activity activity);

    void logout();

    boolean needLogin();
}
