/*
 * Background service that watches the contacts provider and clears the cached contacts on each
 * change, so the next read reloads them. The observer runs on its own handler thread, which is
 * made in onCreate and released in onDestroy.
 */
package net.fennora.sytaren.phone;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.ContactsContract;

import net.fennora.sytaren.phone.helper.CustomContactsHelper;
import net.fennora.sytaren.utils.L;

/**
 * Watches the phone's address book while the app runs; a change reloads the cached contacts.
 */
public class ContactIntentService extends Service {
    private HandlerThread thread;
    private ContentObserver observer;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("ContactIntentService");
        thread.start();
        // The callbacks are posted to the handler thread, so the reset runs off the main thread.
        observer = new ContentObserver(new Handler(thread.getLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                L.d("ContactIntentService", "contacts changed");
                CustomContactsHelper.getInstance().resetConstants();
            }
        };
        try {
            // Passing true also reports changes below the contacts URI. Without the contacts
            // permission the registration throws; this is logged and the service keeps running
            // without updates.
            getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, observer);
        } catch (SecurityException e) {
            L.e("ContactIntentService", "no contacts permission " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service after killing it, so watching
        // resumes.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // The observer is unregistered first, so no new change is posted to the thread once it
        // starts quitting.
        getContentResolver().unregisterContentObserver(observer);
        thread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
