/*
 * Uploads a message's image as a multipart form. The request path uses the room id of the message,
 * and the body carries the message type plus the file found at the message's URL path. A message
 * must be set with setITalkieMessage before getParams or getRequestBody run, because both
 * dereference it. Afterwards the same message object is attached to the PicUploadResp.
 */
package net.fennora.sytaren.im.protocol.http.request.user_messsage;

import java.io.File;

import lombok.SneakyThrows;

import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.protocol.http.request.HttpRequest;
import net.fennora.sytaren.im.protocol.http.response.HttpResponse;
import net.fennora.sytaren.im.protocol.http.response.user_message.PicUploadResp;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONObject;

public class PicUpLoad extends HttpRequest {

    private ITalkieMessage iTalkieMessage;

    @Override
    protected JSONObject getRequestJson() {
        return null;
    }

    @SneakyThrows
    @Override
    protected String getParams() {
        // A message without a room throws RequestParamsErrorException through SneakyThrows.
        // Otherwise the room id is checked and embedded; for example, room id "r7" gives
        // "userMessage/file/r7".
        if (iTalkieMessage.getRoom() == null) {
            throw new RequestParamsErrorException(String.format("%s request params error %s:%s", getTag(), "room", "room"));
        } else {
            checkRequestRoomId(iTalkieMessage.getRoom().getId());
            return String.format("userMessage/file/%s", iTalkieMessage.getRoom().getId());
        }
    }

    @Override
    protected void fillResponse(HttpResponse response) {
        ((PicUploadResp) response).setiTalkieMessage(iTalkieMessage);
    }

    public void setITalkieMessage(ITalkieMessage iTalkieMessage) {
        this.iTalkieMessage = iTalkieMessage;
    }

    public void setFilePath(String filePath) {
    }

    @Override
    protected RequestBody getRequestBody() {
        // post 提交图片
        MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder()
                .setType(MultipartBody.FORM);

        // The upload reads the file named by getUrlPath, so that value has to be a local file
        // path.
        File file = new File(iTalkieMessage.getUrlPath());
        multipartBodyBuilder.addFormDataPart("type", String.valueOf(iTalkieMessage.getType()));
        // A null media type is passed, so this part carries no content type of its own; the file
        // name becomes the part's filename.
        multipartBodyBuilder.addFormDataPart("file", file.getName(),
                RequestBody.create(null, file));

        return multipartBodyBuilder.build();
    }
}
