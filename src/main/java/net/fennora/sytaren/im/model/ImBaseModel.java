/*
 * Shared helpers for IM models: running work on the main thread, logging HTTP responses, showing
 * and hiding a progress dialog, and turning an IResult error code into feedback for the user.
 * toastOrSpeechResult maps each known errCode to a message and either speaks it through
 * VoiceBridge or shows it as a toast. The toastHintText overloads show MToast when inTheWheel is
 * true and CToast otherwise. Overloads that take a resource id resolve the text through the
 * application instance, and shorter overloads pass false for the flags they omit.
 */
package net.fennora.sytaren.im.model;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.bridge.VoiceBridge;
import net.fennora.sytaren.bridge.VoiceBridgeInterface;
import net.fennora.sytaren.common.R;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.base.mirror.MToast;
import net.fennora.sytaren.common.httpapi.HttpApiBase;
import net.fennora.sytaren.common.utils.CToast;
import net.fennora.sytaren.common.utils.SytarenDialogUtil;
import net.fennora.sytaren.im.bean.IResult;
import net.fennora.sytaren.utils.L;

public abstract class ImBaseModel {

    /**
     * post and runOnUiThread both hand the runnable to the same main-thread call, so they behave
     * identically.
     */
    public void post(Runnable r){
        CBThreadPoolExecutor.runOnMainThread(r);
    }

    /**
     * Only logs the API name and the payload under the tag; no other handling happens here.
     */
    public void responseSuccess(String tag, HttpApiBase api,String jo) {
        L.d(tag,String.format("%s onSuccess:%s",api.getApiName(),jo));
    }

    public void responseFailure(String tag, HttpApiBase api,String info) {
        L.d(tag,String.format("%s onFailure:%s",api.getApiName(),info));
    }

    public void runOnUiThread(Runnable r){
        CBThreadPoolExecutor.runOnMainThread(r);
    }

    public static void toastResult(final IResult t){
        toastResult(t, false);
    }

    /**
     * Always passes isSpeech as false, so this path never speaks.
     */
    public static void toastResult(final IResult t, boolean inTheWheel){
        toastOrSpeechResult(t,false, inTheWheel);
    }

    public static void toastOrSpeechResult(final IResult t,boolean isSpeech){
        toastOrSpeechResult(t, isSpeech, false);
    }

    public static void toastOrSpeechResult(final IResult t,boolean isSpeech, boolean inTheWheel){
        // t must be non-null, because errCode is read before any branch.
        int errCode = t.errCode;
        switch (errCode) {
            case 1:
                if(isSpeech){
                    VoiceBridge.getImpl().ttsDirection(R.string.im_add_room_warning);
                }else {
                    toastHintText(R.string.im_add_room_warning, inTheWheel);
                }
                break;
            case 2:
                if(isSpeech){
                    VoiceBridge.getImpl().ttsDirection(R.string.im_already_online);
                }else{
                    toastHintText(R.string.im_already_online, inTheWheel);
                }
                break;
            case -1:
                if(isSpeech){
                    VoiceBridge.getImpl().ttsDirection(R.string.im_err_token);
                }else {
                    toastHintText(R.string.im_err_token, inTheWheel);
                }
                break;
            // Some codes share a message: -2 with -1001, -5 with -102, and -2004 with -1004.
            case -2:
            case -1001:
                if(isSpeech){
                    VoiceBridge.getImpl().ttsDirection(R.string.im_do_not_have_priority);
                }else {
                    toastHintText(R.string.im_do_not_have_priority, inTheWheel);
                }
                break;
            case -1002:
                if(isSpeech){
                    VoiceBridge.getImpl().ttsDirection(R.string.stander_network_avoid);
                }else {
                    toastHintText(R.string.stander_network_avoid, inTheWheel);
                }
                break;
            case -5:
            case -102:
                if(isSpeech){
                    VoiceBridge.getImpl().ttsDirection(R.string.im_room_do_not_exist);
                }else {
                    toastHintText(R.string.im_room_do_not_exist, inTheWheel);
                }
                break;
            case -8:
                if(isSpeech){
                    VoiceBridge.getImpl().ttsDirection(R.string.im_not_in_the_room);
                }else {
                    toastHintText(R.string.im_not_in_the_room, inTheWheel);
                }
                break;
            case -10:
                if(isSpeech){
                    VoiceBridge.getImpl().ttsDirection(R.string.im_over_max);
                }else {
                    toastHintText(R.string.im_over_max, inTheWheel);
                }
                break;
            case -11:
                if(isSpeech){
                    VoiceBridge.getImpl().ttsDirection(R.string.im_over_max_person);
                }else{
                    toastHintText(R.string.im_over_max_person, inTheWheel);
                }
                break;
            case -13:
                if(isSpeech){
                    VoiceBridge.getImpl().ttsDirection(R.string.im_do_not_have_room_resource);
                }else{
                    toastHintText(R.string.im_do_not_have_room_resource, inTheWheel);
                }
                break;
            case -15:
                if(isSpeech){
                    // Codes -15 and -50 use inline literal text instead of string resources.
                    VoiceBridge.getImpl().ttsDirection("权限不够，操作失败");
                }else{
                    toastHintText("权限不够，操作失败", inTheWheel);
                }
                break;
            case -19:
                if(isSpeech){
                    VoiceBridge.getImpl().ttsDirection(R.string.self_be_kick);
                }else{
                    toastHintText(R.string.self_be_kick, inTheWheel);
                }
                break;
            case -50:
                if(isSpeech){
                    VoiceBridge.getImpl().ttsDirection("您没有权限加入该房间");
                }else{
                    toastHintText("您没有权限加入该房间", inTheWheel);
                }
                break;
            case -2004:
            case -1004:
                if(isSpeech){
                    VoiceBridge.getImpl().ttsDirection(R.string.request_http_error);
                }else{
                    toastHintText(R.string.request_http_error, inTheWheel);
                }
                break;
            // Code 0 and any code not listed fall through to here, reporting "result:" plus the
            // number; for example, errCode 7 gives "result:7".
            case 0:
            default:
                if(isSpeech) {
                    VoiceBridge.getImpl().ttsDirection("result:" + t.errCode);
                }else{
                    toastHintText("result:" + t.errCode, inTheWheel);
                }
                break;
        }
    }

    /**
     * Resolves the resource through the application instance, then shows the same dialog as the
     * String overload.
     */
    public static void showProgressDialog(int resId){
        showProgressDialog(MainApplication.getInstance().getString(resId));
    }

    public static void showProgressDialog(String message){
        SytarenDialogUtil.show(message);
    }

    public static void dismissProgressDialog(){
        SytarenDialogUtil.dismiss();
    }

    public static void toastHintText(int resId) {
        String msg = MainApplication.getInstance().getString(resId);
        toastHintText(msg);
    }

    public static void toastHintText(String msg) {
        toastHintText(msg, false);
    }

    /**
     * inTheWheel chooses the toast: MToast when true, CToast when false.
     */
    public static void toastHintText(String msg, boolean inTheWheel) {
        if (inTheWheel){
            MToast.show(msg);
        }else{
            CToast.show(msg);
        }
    }

    public static void toastHintText(int resId, boolean inTheWheel) {
        String msg = MainApplication.getInstance().getString(resId);
        toastHintText(msg, inTheWheel);
    }
}
