/*
 * Registers the test object on the default EventBus and keeps the data of every event 1701. It
 * then hands a notification from another package straight to sendMsgToView and checks the posted
 * SystemStatusMsgInfo. Nothing idles the looper, so the assert relies on the event arriving before
 * sendMsgToView returns, as a default-mode subscriber does on the posting thread.
 */
package net.fennora.sytaren.utils;

import android.app.Notification;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;

import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.common.eventbus.EventCenter;
import net.fennora.sytaren.im.bean.SystemStatusMsgInfo;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The phone's notifications as the app reads them for the car's notice (event 1701). */
@RunWith(RobolectricTestRunner.class)
public class SystemStatusMsgManagerTest {
    /**
     * Filled only by onEvent, in posting order, so get(0) is the first message the manager posted.
     */
    private final List<Object> told = new ArrayList<>();

    @Subscribe
    public void onEvent(EventCenter<Object> event) {
        // Other codes on the shared default bus are dropped so they cannot take index 0.
        if (event.getEventCode() == 1701) {
            told.add(event.getData());
        }
    }

    /** A notification whose text is styled, not a plain string, is read as the message too. */
    @Test
    public void styledNotificationTextIsRead() {
        MainApplication.setInstance(RuntimeEnvironment.getApplication());
        EventBus.getDefault().register(this);
        Notification n = new Notification.Builder(RuntimeEnvironment.getApplication(), "chat").setContentTitle("李四")
                .setContentText(new SpannableString("明天见")).setTicker("李四: 明天见").build();
        // The ticker holds "name: text" while the content is a SpannableString, so getting back
        // exactly the content proves the styled content text was turned into a plain string rather
        // than the ticker being used.
        StatusBarNotification sbn = new StatusBarNotification("com.tencent.mm", "com.tencent.mm", 2, null,
                0, 0, 0, n, Process.myUserHandle(), System.currentTimeMillis());
        SystemStatusMsgManager.getInstance().sendMsgToView(sbn);
        assertEquals("明天见", ((SystemStatusMsgInfo) told.get(0)).getContent());
    }
}
