/*
 * setiTalkieMessage must be called before the reply arrives, because both outcomes use that
 * message. A successful upload stores the URL as the message's data and passes the message to
 * store.text to send it. Any other outcome resets the progress and reports the failure through two
 * callbacks.
 */
package net.fennora.sytaren.im.protocol.http.response.user_message;

import android.os.RemoteException;

import net.fennora.sytaren.im.IImCallback;
import net.fennora.sytaren.im.ImStore;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.protocol.http.response.HttpResponse;

import org.json.JSONObject;

/**
 * Answer of userMessage/file: the uploaded picture's URL goes out as a picture message; a failed
 * upload marks the message failed.
 */
public class PicUploadResp extends HttpResponse {
    private ITalkieMessage iTalkieMessage;

    public PicUploadResp(ImStore store) {
        super(store);
    }

    public void setiTalkieMessage(ITalkieMessage iTalkieMessage) {
        this.iTalkieMessage = iTalkieMessage;
    }

    @Override
    protected void onResult(final IResult result, JSONObject data) {
        final ITalkieMessage message = iTalkieMessage;
        // optString gives "" when "url" is missing, so an ok result without a URL is treated as a
        // failure.
        String url = data.optString("url");
        if (result.isOk() && url.length() > 0) {
            message.setData(url);
            store.text(message);
            return;
        }
        // Progress is reset to 0 before the callbacks see the message; imageUploadResp receives
        // null in place of a URL.
        message.setProgress(0);
        store.dispatch(new ImStore.Call() {
            @Override
            public void call(IImCallback callback) throws RemoteException {
                callback.onPicResp(result, message);
                callback.imageUploadResp(result, null);
            }
        });
    }
}
