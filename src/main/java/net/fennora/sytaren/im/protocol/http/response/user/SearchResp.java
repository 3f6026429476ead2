/*
 * Reads the "users" array into IUser objects and the "pagination" object into a Pagination, then
 * sends both with the result to every callback through store.dispatch.
 */
package net.fennora.sytaren.im.protocol.http.response.user;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.im.IImCallback;
import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.IUser;
import net.fennora.sytaren.im.bean.Pagination;
import net.fennora.sytaren.im.protocol.http.response.HttpResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answer of user/search: the users found, one page of them.
 */
public class SearchResp extends HttpResponse {
    /**
     * Defaults to 0, the plain list, when setStruct is never called.
     */
    private int struct;

    public SearchResp(ImStore store) {
        super(store);
    }

    /** The answer's layout; 0 is the plain user list. */
    public void setStruct(int struct) {
        this.struct = struct;
    }

    @Override
    protected void onResult(final IResult result, JSONObject data) {
        final List<IUser> users = new ArrayList<>();
        JSONArray array = data.optJSONArray("users");
        // For any struct other than 0, or with no "users" array, the loop does not run and an
        // empty list is sent; entries that IUser.fromJson turns into null are skipped.
        for (int i = 0; struct == 0 && array != null && i < array.length(); i++) {
            IUser user = IUser.fromJson(array.optJSONObject(i), store.getSelfId());
            if (user != null) users.add(user);
        }
        // Pagination is read even when no users were parsed, so the page data arrives with an
        // empty list too.
        final Pagination paging = Pagination.fromJson(data.optJSONObject("pagination"));
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                callback.onSearchUserResp(result, paging, users);
            }
        });
    }
}
