/*
 * Loads recent call-log entries off the main thread and hands them to a home listener and a phone
 * listener. loadCallLog starts an AsyncTask whose background step runs queryCallLog. That step
 * reads the system call log newest first, keeps at most 20 entries with distinct non-empty
 * numbers, and turns each one into a CallLogUnit through buildCallLogUnit. The first entry found
 * is posted to the home listener on the main looper as soon as it exists. onPostExecute then
 * delivers the full list, or a failure when nothing was kept. The result list and the notification
 * flags are shared by the background thread and the main thread.
 */
package net.fennora.sytaren.phone.helper;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.text.TextUtils;

import androidx.core.content.PermissionChecker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.fennora.sytaren.phone.R;
import net.fennora.sytaren.phone.listener.LoadCallLogListener;
import net.fennora.sytaren.phone.model.CallLogUnit;
import net.fennora.sytaren.phone.model.CustomContact;
import net.fennora.sytaren.phone.utils.PhoneUtils;
import net.fennora.sytaren.utils.L;

public class CallLogHelper {

    public static final String TAG = CallLogHelper.class.getSimpleName();

    /**
     * The same list object is passed to loadCallLogSuccess on every load, and the next query
     * clears and refills it in place.
     */
    private List<CallLogUnit> callLogUnits;

    private static CallLogHelper instance;

    /**
     * Set while a load is in flight and cleared in onPostExecute; loadCallLog checks it to refuse
     * a second concurrent load.
     */
    private AllCallLogTask allCallLogTask;

    CallLogUnit firstCallLog;
    /**
     * Set when the first entry is posted to the home listener and never cleared here, so the early
     * first-entry post happens at most once for the lifetime of this instance.
     */
    private boolean firstCallLogNotified = false;

    LoadCallLogListener homeListener;
    /**
     * Tells onPostExecute whether the home listener already got the first entry from the early
     * post, so it is not sent twice; each query and setHomeLoadCallLogListener reset it.
     */
    boolean homeListenerNotified = false;
    private LoadCallLogListener phoneListener;

    private Handler handler;

    private CallLogHelper() {
        // Bound to the main looper so the early first-entry callback runs on the UI thread while
        // the query is still on the background thread.
        handler = new Handler(Looper.getMainLooper());
    }

    class AllCallLogTask extends AsyncTask<Void, Void, Void> {


        private Context context;
        /**
         * Look-back window in days: 7 unless setDays changes it, and -1 removes the date filter.
         */
        private int days = 7;

        public AllCallLogTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread.currentThread().setName("AllCallLogTask");
                if (days == -1) {
                    queryAllCallLog(context);
                } else {
                    queryCallLogWithDays(context, days);
                }
            } catch (Exception e) {
                // A failure in the query is only logged; onPostExecute then reports based on
                // whatever the list holds at that point.
                L.e(TAG, e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs on the main thread after the query. An empty or never-created list, including
            // the case where call-log permission is missing, is reported as a failure to both
            // listeners.
            if (callLogUnits != null && callLogUnits.size() != 0) {
                if (phoneListener != null) {
                    phoneListener.loadCallLogSuccess(callLogUnits);
                }
                if (homeListener != null) {
                    if (!homeListenerNotified) {
                        homeListener.loadFirstCallLog(callLogUnits.get(0));
                    }

                }
            } else {
                if (homeListener != null) {
                    homeListener.loadCallLogFail();
                }
                if (phoneListener != null) {
                    phoneListener.loadCallLogFail();
                }
            }
            // Cleared so that the next loadCallLog starts a new task.
            allCallLogTask = null;
        }

        public void setDays(int days) {
            this.days = days;
        }
    }

    /**
     * Lazily creates the shared helper on first use; after resetData the next call creates a fresh
     * one with empty state and no listeners.
     */
    public static CallLogHelper getInstance() {
        if (instance == null) {
            instance = new CallLogHelper();
        }
        return instance;
    }

    public void loadCallLog(Context context) {
        L.i(TAG, "loadCallLog=" + System.currentTimeMillis());
        // A load already running wins: this call returns without starting another task, so the
        // running task's window applies.
        if (allCallLogTask != null && allCallLogTask.getStatus() == AsyncTask.Status.RUNNING) {
            L.i(TAG, "isRunning=" + System.currentTimeMillis());
            return;
        }
        L.i(TAG, "start=" + System.currentTimeMillis());
        allCallLogTask = new AllCallLogTask(context);
        //最多显示最近七天的，如果有20条记录或者记录刚好有7天，就截断
        allCallLogTask.execute();
    }

    public void loadCallLog(Context context, int days) {
        L.i(TAG, "loadCallLog=" + System.currentTimeMillis());
        if (allCallLogTask != null && allCallLogTask.getStatus() == AsyncTask.Status.RUNNING) {
            L.i(TAG, "isRunning=" + System.currentTimeMillis());
            return;
        }
        L.i(TAG, "start=" + System.currentTimeMillis());
        allCallLogTask = new AllCallLogTask(context);
        // A days value of -1 loads the whole call log without a date filter.
        allCallLogTask.setDays(days);
        allCallLogTask.execute();
    }

    public void resetData() {
        // Drops only the static reference; this object and any task it started keep running.
        if (instance != null) {
            instance = null;
        }
    }

    public void setHomeLoadCallLogListener(LoadCallLogListener listener) {
        homeListener = listener;
        // A newly set home listener has not yet seen any entry, so onPostExecute will deliver the
        // first entry to it.
        homeListenerNotified = false;
    }

    public void setPhoneLoadCallLogListener(LoadCallLogListener listener) {
        phoneListener = listener;
    }


    private void queryAllCallLog(Context context) {
        queryCallLog(context, -1);
    }

    private void queryCallLogWithDays(Context context, int days) {
        queryCallLog(context, days);
    }

    /**
     * Synchronized on this helper so two background queries never clear and fill callLogUnits at
     * the same time.
     */
    private synchronized void queryCallLog(Context context, int days) {
        homeListenerNotified = false;
        if (callLogUnits == null) {
            callLogUnits = new ArrayList<>();
        } else {
            callLogUnits.clear();
        }
        long time = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        // Milliseconds elapsed since local midnight, to whole seconds; at 15:30:20 this is
        // (15*3600+30*60+20)*1000 = 55,820,000.
        long dayMillis = (calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)) * 1000;
        // Start of the window is today's midnight moved back by the given number of whole days;
        // for example, days 7 gives midnight seven days before today, plus the sub-second part of
        // now. The trailing 1000L makes the final product long.
        long startTimeMillis = calendar.getTimeInMillis() - (dayMillis + days * 24 * 60 * 60 * 1000L);
        String selection;
        if (PermissionChecker.checkSelfPermission(context,
                "android.permission.READ_CALL_LOG")
                != PermissionChecker.PERMISSION_GRANTED) {
            // Without permission the list stays empty, and onPostExecute turns that into a failure
            // callback.
            return;
        }
        try (Cursor cursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
                new String[]{CallLog.Calls.NUMBER,
                        CallLog.Calls.DATE,
                        CallLog.Calls.CACHED_NAME,
                        CallLog.Calls.TYPE},
                selection = days == -1 ? null : ("date>" + startTimeMillis),
                null, "date DESC")) {
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }


            // Numbers already seen. Because rows come newest first, only the most recent row for
            // each number is considered.
            List<String> contains = new ArrayList<>();
            for (int j = 0; j < cursor.getCount(); j++) {
                cursor.moveToPosition(j);
                // Caps the result at 20 entries, checked before each row is read.
                if (callLogUnits.size() == 20) {
                    break;
                }
                String phoneNumber = PhoneUtils.filterUnNumber(cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER)));

                if (TextUtils.isEmpty(phoneNumber)) {
                    continue;
                }

                // The number is recorded before the type check below. If its newest row has a type
                // outside the accepted set, older rows for that number are skipped too.
                if (contains.contains(phoneNumber)) {
                    continue;
                } else {
                    contains.add(phoneNumber);
                }

                String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
                String date = cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE));

                String type = cursor.getString(cursor.getColumnIndex(CallLog.Calls.TYPE));

                // Only rows with one of these type codes produce an entry.
                if ("1".equals(type) || "2".equals(type) || "3".equals(type) || "5".equals(type) || "10".equals(type)) {
                    buildCallLogUnit(context, phoneNumber, date, name, type);
                }
                // Fires on the first loop pass that produced an entry; firstCallLog holds that
                // entry for the posted runnable.
                if (callLogUnits.size() > 0 && !firstCallLogNotified) {
                    firstCallLog = callLogUnits.get(0);
                    firstCallLogNotified = true;

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (homeListener != null) {
                                homeListener.loadFirstCallLog(firstCallLog);
                                homeListenerNotified = true;
                            }
                        }
                    });

                }
            }
        }

        long time1 = System.currentTimeMillis();
        L.i(TAG, "First:time=" + (time1 - time));
    }

    private void buildCallLogUnit(Context context, String number, String date, String name, String type) {
        CallLogUnit callLogUnit = new CallLogUnit();
        if (TextUtils.isEmpty(name)) {
            // The custom contact list is read only when that helper reports it is not running, so
            // a name may fall back to the number during a contact load.
            boolean isRunning = CustomContactsHelper.getInstance().isRunning();
            boolean isContainsContact = false;
            if (!isRunning) {
                List<CustomContact> contacts = CustomContactsHelper.getInstance().getCustomContactList();
                for (int i = 0; i < contacts.size(); i++) {
                    CustomContact customContact = contacts.get(i);
                    if (!TextUtils.isEmpty(number) && number.equals(customContact.getNumber())) {
                        callLogUnit.setName(customContact.getName());
                        isContainsContact = true;
                        break;
                    }
                }
            }
            if (!isContainsContact) {
                callLogUnit.setName(number);
            }
        } else {
            callLogUnit.setName(name);
        }
        callLogUnit.setType(type);
        callLogUnit.setNumber(number);
        SimpleDateFormat formatBefore = new SimpleDateFormat("MM-dd");
        SimpleDateFormat format = new SimpleDateFormat("HH:mm");
        Date data = new Date(Long.parseLong(date));

        Calendar calendar = Calendar.getInstance();
        // Same since-midnight offset as in queryCallLog, used to sort the call into today,
        // yesterday, the day before, or older.
        long dayMillis = (calendar.get(Calendar.HOUR_OF_DAY) * 60 * 60 + calendar.get(Calendar.MINUTE) * 60 + calendar.get(Calendar.SECOND)) * 1000;
        long time = calendar.getTimeInMillis();

        try {
            // Example at 10:00, where dayMillis is 36,000,000: a call at 23:00 the previous
            // evening is 39,600,000 ms ago. That is not under dayMillis but is under dayMillis
            // plus one day, so the call is labelled yesterday.
            if (time - Long.parseLong(date) < dayMillis) {
                callLogUnit.setTime(format.format(data));
            } else if (time - Long.parseLong(date) < dayMillis + 1000 * 60 * 60 * 24L) {
                callLogUnit.setTime(context.getResources().getString(R.string.yesterday));
            } else if (time - Long.parseLong(date) < dayMillis + 1000 * 60 * 60 * 24 * 2L) {
                callLogUnit.setTime(context.getResources().getString(R.string.before_yesterday));
            } else {
                callLogUnit.setTime(formatBefore.format(data));
            }
        } catch (Exception e) {
            callLogUnit.setTime(formatBefore.format(data));
        }
        // Entries left without a name, or whose number is "-1" or empty, get the unknown-number
        // text as their name.
        if (callLogUnit.getName() == null || "".equals(callLogUnit.getName()) || "-1".equals(callLogUnit.getNumber()) || "".equals(callLogUnit.getNumber())) {
            callLogUnit.setName(context.getString(R.string.unknown_number));
        }

        callLogUnits.add(callLogUnit);
    }
}
