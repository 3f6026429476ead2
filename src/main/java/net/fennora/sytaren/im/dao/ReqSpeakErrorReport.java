/*
 * Sends error reports to the server and keeps failed sends in ReqSpeakErrorDao so they can be
 * retried. Callers use the singleton from get(). report2Server, and reportRequest, which formats a
 * time range into the detail, post a message to a private HandlerThread, and its handler calls
 * sendErrorReport away from the caller's thread. That method builds a one-entry ErrorReportRequest
 * at level 5 and posts it asynchronously; if the send fails, the same name, detail and time are
 * inserted into the database. sync reads every stored row, sends them all in one request, and
 * deletes exactly those rows if it succeeds.
 */
package net.fennora.sytaren.im.dao;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.fennora.sytaren.CBThreadPoolExecutor;
import net.fennora.sytaren.common.httpapi.HttpApiBase.JsonHttpResponseListener;
import net.fennora.sytaren.common.httpapi.api.ErrorReport;
import net.fennora.sytaren.common.httpapi.base.ResponseBase;
import net.fennora.sytaren.common.httpapi.request.ErrorReportRequest;
import net.fennora.sytaren.utils.Accounts;
import net.fennora.sytaren.utils.L;
import net.fennora.sytaren.utils.WeakReferenceHandler;

public class ReqSpeakErrorReport {
    private static ReqSpeakErrorReport instance;
    /**
     * Shared by the failure callback in sendErrorReport and by sync, so both use the same database
     * helper.
     */
    ReqSpeakErrorDao dao = new ReqSpeakErrorDao();

    /**
     * Bound to the looper of the ReqSpeakReport thread started in the constructor; every
     * report2Server message is handled there.
     */
    private Handler handler;
    /**
     * Turns millisecond times into "yyyy-MM-dd HH:mm:ss" text; it is used by reportRequest, by the
     * handler thread and by sync.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    /**
     * Holds the report only through a weak reference, so a message whose report has been
     * garbage-collected is dropped.
     */
    static class ReqSpeakErrorReportHandler extends WeakReferenceHandler<ReqSpeakErrorReport> {
        public ReqSpeakErrorReportHandler(ReqSpeakErrorReport instance, Looper looper) {
            super(instance, looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            ReqSpeakErrorReport report = mWeakReferenceInstance.get();
            // Only what == 1, the value set in report2Server, carries a report; other messages are
            // ignored.
            if (msg.what == 1) {
                // The context travels in msg.obj and the two strings in the bundle, matching how
                // report2Server fills the message.
                Context context = (Context) msg.obj;
                Bundle bundle = msg.getData();
                String detail = bundle.getString("DETAIL");
                String roomId = bundle.getString("ROOM_ID");
                if (report != null) {
                    sendErrorReport(report, context, detail, roomId);
                }
            }
        }
    }


    private ReqSpeakErrorReport() {
        // The thread is started before its looper is read, because getLooper returns null for a
        // thread that is not running.
        HandlerThread handlerThread = new HandlerThread("ReqSpeakReport");
        handlerThread.setUncaughtExceptionHandler(CBThreadPoolExecutor.sThreadUncaughtExceptionHandler);
        handlerThread.start();

        handler = new ReqSpeakErrorReportHandler(this, handlerThread.getLooper());
    }

    /**
     * 获取单例, 并不一定会新建对象
     * @return 单例对象
     */
    public static ReqSpeakErrorReport get() {
        // The first call creates the instance and so also starts the handler thread.
        if (instance == null) {
            synchronized (ReqSpeakErrorReport.class) {
                if (instance == null) {
                    instance = new ReqSpeakErrorReport();
                }
            }
        }
        return instance;
    }

    /**
     * 上报到服务器
     *
     * @param context 上下文
     * @param detail  详情
     * @param roomId  房间号
     */
    public void report2Server(Context context, String detail, String roomId) {
        if (handler != null) {
            Message message = Message.obtain();
            // Must match the what value checked in handleMessage.
            message.what = 1;

            Bundle bundle = new Bundle();
            bundle.putString("DETAIL", detail);
            bundle.putString("ROOM_ID", roomId);
            message.setData(bundle);

            // The queued message keeps a reference to the context until the handler runs.
            message.obj = context;
            handler.sendMessage(message);
        }
    }

    /**
     * 根据发起请求和结束请求时间上报
     * <br> 例如： String.format("抢麦中强制丢麦 %s - %s", date(startTime), date(endTime));
     * @param context 上下文
     * @param startTime 开始时间
     * @param endTime 结束时间
     * @param roomId 房间号
     */
    public void reportRequest(Context context, long startTime, long endTime, String roomId) {
        // The detail is the fixed prefix, then the two times in the dateFormat pattern joined by "
        // - ".
        String detail = String.format("抢麦中强制丢麦 %s - %s",
                dateFormat.format(startTime), dateFormat.format(endTime));
        report2Server(context, detail, roomId);
    }

    static void sendErrorReport(ReqSpeakErrorReport report, Context context, String detail, String roomId) {
        try {
            // Captured once, so a stored retry keeps the time of this attempt and not the time of
            // the failure callback.
            long time = System.currentTimeMillis();
            // For roomId "123" and user id "u1" the name is "TalkieClientException/123/u1"; a null
            // roomId is written as "null".
            String name = String.format("TalkieClientException/%s/%s", roomId, Accounts.getUserId(context));

            ErrorReportRequest.Data data = new ErrorReportRequest.Data();
            data.setName(name);
            data.setDetail(detail);
            // Matches the level 5 written to the database on failure, so a retried entry keeps the
            // same level.
            data.setError_level(5);

            ErrorReportRequest.Error error = new ErrorReportRequest.Error();
            error.setData(data);
            error.setTime(dateFormat.format(time));

            List<ErrorReportRequest.Error> list = new ArrayList<>();
            list.add(error);

            ErrorReportRequest request = new ErrorReportRequest();
            request.setErrors(list);

            ErrorReport api = new ErrorReport();
            api.setBody(request);
            ReqSpeakErrorReport finalReport = report;
            api.setOnJsonHttpResponseListener(new JsonHttpResponseListener<ResponseBase>() {
                @Override
                public void onSuccess(ResponseBase response, String rawString) {
                    /* ignore */
                }

                @Override
                public void onFailure(Throwable error, String rawString) {
                    // keep the failed report for a later sync
                    finalReport.dao.insert(context, name, detail, time, 5);
                }
            });
            // asyncPost returns at once; the listener alone decides whether the report is stored.
            api.asyncPost();
        } catch (Exception e) {
            L.e("ReqSpeakErrorReport", e);
        }
    }

    public void sync(Context context) {
        if (dao == null) {
            return;
        }

        // query returns null for a null context and may return a partial list after a read error;
        // null or empty ends the sync with no request.
        List<ReqSpeakErrorBean> list = dao.query(context);
        if (list == null || list.isEmpty()) {
            return;
        }

        try {
            List<ErrorReportRequest.Error> request = new ArrayList<>();
            // Each stored row becomes one entry and keeps its saved level and time, so the server
            // sees the time of the first attempt.
            for (ReqSpeakErrorBean model : list) {
                ErrorReportRequest.Data data = new ErrorReportRequest.Data();
                data.setName(model.getName());
                data.setDetail(model.getDetail());
                data.setError_level(model.getLevel());

                ErrorReportRequest.Error error = new ErrorReportRequest.Error();
                error.setData(data);
                error.setTime(dateFormat.format(model.getTime()));

                request.add(error);
            }

            ErrorReportRequest body = new ErrorReportRequest();
            body.setErrors(request);

            ErrorReport api = new ErrorReport();
            api.setBody(body);
            api.setOnJsonHttpResponseListener(new JsonHttpResponseListener<ResponseBase>() {
                @Override
                public void onSuccess(ResponseBase response, String rawString) {
                    // Deletes by the _id of the rows read above, so rows inserted while this
                    // request was running stay for the next sync.
                    dao.delete(context, list);
                }

                // Rows stay in the table, so the next sync sends them again.
                @Override
                public void onFailure(Throwable error, String rawString) {
                    /* ignore */
                }
            });
            // Uses post() here, where sendErrorReport uses asyncPost().
            api.post();
        } catch (Exception e) {
            L.e("ReqSpeakErrorReport", e);
        }
    }

}
