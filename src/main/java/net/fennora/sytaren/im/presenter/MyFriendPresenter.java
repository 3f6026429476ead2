/*
 * The constructor registers an IM callback, and onViewDestroy removes it, so owners must call
 * onViewDestroy when they are done. loadFriendList first checks the network, then posts the HTTP
 * request and reports that loading started. Its success and failure handlers switch to the UI
 * thread and turn the answer into one view state. showImUserDialog records which user it asked for
 * and requests that user's info; the callback reacts only to the reply for that id. The remaining
 * methods hand list updates and the icon to MyFriendModel or Glide.
 */
package net.fennora.sytaren.im.presenter;

import android.app.Activity;
import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.util.List;

import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.BaseActivity;
import net.fennora.sytaren.common.base.ImDispatcher;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.httpapi.api.FriendList;
import net.fennora.sytaren.common.httpapi.model.FriendUser;
import net.fennora.sytaren.common.httpapi.response.FriendListResponse;
import net.fennora.sytaren.im.SafeImCallback;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.model.MyFriendModel;
import net.fennora.sytaren.im.utils.UserInfoCardshower;
import net.fennora.sytaren.im.view.i.IMyFriendView;
import net.fennora.sytaren.utils.NetUtils;

/** Loads the user's friends (HTTP friend-list) for the friend grid and opens a friend's card. */
public class MyFriendPresenter {
    private static final String TAG = "MyFriendPresenter";
    private final Context context;
    private final IMyFriendView view;
    private final MyFriendModel model = new MyFriendModel();
    /**
     * The id of the last card requested; a newer request replaces it, and a matching reply clears
     * it, so a repeated reply for the same user is ignored.
     */
    private String pendingUserId;

    private final SafeImCallback imCallback = new SafeImCallback() {
        @Override
        public void onUserInfoResp(IResult result, IUser user) {
            // Replies for other users, or replies arriving when no card is pending, are dropped
            // without clearing the pending id.
            if (user == null || pendingUserId == null || !pendingUserId.equals(user.getId())) return;
            pendingUserId = null;
            // A successful reply shows nothing when the context is not a BaseActivity; only
            // failures toast.
            if (result.isOk() && context instanceof BaseActivity) {
                new UserInfoCardshower((BaseActivity) context).showUserDialog(user);
            } else if (!result.isOk()) {
                MyFriendModel.toastResult(result);
            }
        }
    };

    public MyFriendPresenter(Context context, IMyFriendView view) {
        this.context = context;
        this.view = view;
        ImDispatcher.get().registeImCallback(imCallback);
    }

    private void runOnUiThread(Runnable r) {
        // Activity.runOnUiThread runs the task at once when already on the UI thread; other
        // contexts fall back to the model's own scheduling.
        if (context instanceof Activity) {
            ((Activity) context).runOnUiThread(r);
        } else {
            model.runOnUiThread(r);
        }
    }

    public void loadFriendList() {
        // Without a network the view gets the failure state at once, no request is sent and
        // onStartLoading is never called.
        if (!NetUtils.isOpenNetWork(context)) {
            view.onLoadDataFailure();
            return;
        }
        final FriendList api = new FriendList();
        api.setOnJsonHttpResponseListener(new HttpApiBase.JsonHttpResponseListener<FriendListResponse>() {
            @Override
            public void onSuccess(final FriendListResponse response, String raw) {
                model.responseSuccess(TAG, api, raw);
                runOnUiThread(() -> {
                    // A null response passes a null friend list to the model; an empty result
                    // shows the empty state, and only a non-empty one reports success and the
                    // message flag.
                    List<FriendUser> list = model.getFriendList(null, response == null ? null : response.getFriends());
                    if (list.isEmpty()) {
                        view.onLoadDataNull();
                    } else {
                        view.onLoadDataSuccess(list);
                        view.onHasMessage(model.hasMessage(list));
                    }
                });
            }

            @Override
            public void onFailure(Throwable e, String raw) {
                model.responseFailure(TAG, api, raw);
                runOnUiThread(() -> {
                    view.onLoadDataFailure();
                    model.toastFriendFailure(raw);
                });
            }
        });
        api.post();
        view.onStartLoading();
    }

    /** Asks the IM server for the friend's card (onUserInfoResp shows it). */
    public void showImUserDialog(FriendUser friendUser) {
        if (friendUser == null) return;
        pendingUserId = friendUser.getId();
        IRoom room = ImDispatcher.get().getCurrentRoom();
        // The current room's id goes along with the request, or null when no room is current.
        ImDispatcher.get().userInfo(friendUser.getId(), room == null ? null : room.getId());
    }

    public List<FriendUser> getAgreeResponse(List<FriendUser> list, FriendUser friend) {
        return model.getAgreeResponse(list, friend);
    }

    public List<FriendUser> getRejectResponse(List<FriendUser> list, FriendUser friend) {
        return model.getRejectResponse(list, friend);
    }

    public boolean hasMessage(List<FriendUser> list) {
        return model.hasMessage(list);
    }

    /** The friend's picture, grey when the friend is offline. */
    public void setFriendUserIcon(Fragment fragment, ImageView imageView, String url, boolean online) {
        // Offline friends are drawn at half opacity, 0.5, and online friends fully opaque.
        imageView.setAlpha(online ? 1f : 0.5f);
        RequestOptions options = new RequestOptions().circleCrop()
                .placeholder(R.drawable.general_icon_im_user_rect).error(R.drawable.general_icon_im_user_rect);
        // Glide is tied to the fragment's lifecycle when the fragment has a context, and otherwise
        // to the ImageView itself.
        if (fragment != null && fragment.getContext() != null) {
            Glide.with(fragment).load(url).apply(options).into(imageView);
        } else {
            Glide.with(imageView).load(url).apply(options).into(imageView);
        }
    }

    public void onViewDestroy() {
        ImDispatcher.get().unRegisteImCallback(imCallback);
    }
}
