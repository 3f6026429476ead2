/*
 * Controls a notice editor with two states, show and edit: startEditNotice enters edit, backClick
 * either leaves edit or leaves the screen, and a successful publish response returns to show.
 * Publishing checks the network and the content length, then sends through ImDispatcher. The
 * answer reaches the callback registered in the constructor, which onViewDestroy removes.
 */
package net.fennora.sytaren.im.presenter;

import android.text.TextUtils;

import java.util.regex.Pattern;

import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.model.ImNoticeModel;
import net.fennora.sytaren.im.view.i.INoticeView;
import net.fennora.sytaren.utils.Config;
import net.fennora.sytaren.utils.KeyboardStatus;
import net.fennora.sytaren.utils.NetUtils;

public class ImNoticePresenter {

    private BaseActivity activity;
    private INoticeView view;
    public static final int MAX_LENGTH = 500;
    public static final int MAX_LENGTH_30 = 30;

    /**
     * Instance fields, not static constants; editStatus holds one of these two values.
     */
    public final int SHOW_STATUS = 0;
    public final int EDIT_STATUS = 1;

    private int editStatus = SHOW_STATUS;
    public static final String TAG = "ImNoticePresenter";

    public ImNoticePresenter(BaseActivity activityc, INoticeView view) {
        this.activity = activityc;
        this.view = view;
        registerCallback();
    }


    private void registerCallback() {
        ImDispatcher.get().registeImCallback(imCallback);
    }

    private SafeImCallback imCallback = new SafeImCallback() {
        public void onSetNoticeResp(IResult result, String roomId, String notice, int state) {
            // Any non-zero errCode counts as failure and leaves the editor in edit state.
            if (result.errCode != 0) {
                view.onNoticePublishFailure();
            } else {
                view.onNoticePublishSuccess();
                editStatus = SHOW_STATUS;
            }
        }
    };

    public void setEditStatus(int editStatus) {
        this.editStatus = editStatus;
    }

    public int getEditStatus() {
        return editStatus;
    }

    public void startEditNotice(final String notice) {
        setEditStatus(EDIT_STATUS);
        // Tells the view whether the notice being edited starts out empty.
        view.onStartEditNotice(TextUtils.isEmpty(notice));
    }

    public void publishNoticeClick(final ImNoticeModel model) {
        if (!NetUtils.isOpenNetWork(activity)) {
            view.onNoticePublishFailure();
            return;
        }

        String inputNotice = model.getContent();

        String roomId = model.getRoomId();
        int state = model.getType();

        // [\s\S] matches any character, including newlines, so only the length is checked, counted
        // in UTF-16 chars: with a maximum of 30, 9 chars fail, 10 to 30 pass and 31 fail. A null
        // content would throw in matcher.
        String regex = "^[\\s\\S]{10,"+getContentMax()+"}$";

        if (Pattern.compile(regex).matcher(inputNotice).matches()) {
            // 发布公告
            view.onPublishNotice();
            // The keyboard is hidden before sending; the result arrives later in onSetNoticeResp.
            KeyboardStatus.hideKeyboard(activity);
            ImDispatcher.get().setNotice(roomId, inputNotice, state);
        } else {
            //提示公告内容长度不符合限制
            view.onErrContent();
        }
    }

    public void backClick() {
        // In show state, back leaves the notice screen; in edit state it cancels the edit and
        // stays on the screen.
        if (editStatus != EDIT_STATUS) {
            view.onBackFromNotice();
        } else {
            view.onCancelEditNotice();
            editStatus = SHOW_STATUS;
        }
    }

    public int getContentMax(){
        // Config.isStand selects the 30-character limit; otherwise the limit is 500.
        return Config.isStand()?MAX_LENGTH_30:MAX_LENGTH;
    }


    public void onViewDestroy() {
        ImDispatcher.get().unRegisteImCallback(imCallback);
    }
}
