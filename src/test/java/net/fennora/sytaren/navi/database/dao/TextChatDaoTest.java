/*
 * Checks TextChatDao's storing, paging, unread counting and deleting of chat messages under
 * Robolectric. Each test gets a fresh DAO: setUp clears the private static instance by reflection
 * before TextChatDao.get, and tearDown closes the DAO and clears it again. Messages are built by
 * message(), which fixes the sender and sets a timestamp and progress 2. insert takes the owner
 * id, the message and a read flag. query, countUnread, markRead, delete and deleteRoom all filter
 * by owner as well as by room.
 */
package net.fennora.sytaren.navi.database.dao;

import net.fennora.sytaren.im.bean.IRoom;
import net.fennora.sytaren.im.bean.ITalkieMessage;
import net.fennora.sytaren.im.bean.IUser;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The room's text chat shown over the map: messages are kept per signed-in user
 * and room in SQLite, read back a page at a time (oldest first), counted while unread, and a
 * resent message replaces its stored copy.
 */
@RunWith(RobolectricTestRunner.class)
public class TextChatDaoTest {
    private TextChatDao dao;
    private IRoom room;
    private IRoom otherRoom;
    /**
     * Sender of every test message; query must rebuild it from the stored id and name.
     */
    private final IUser alice = new IUser("u1", "Alice");

    @Before
    public void setUp() throws Exception {
        resetSingleton();
        dao = TextChatDao.get(RuntimeEnvironment.getApplication());
        // Both rooms are built for owner "me"; only their roomId values tell them apart in the
        // queries.
        room = IRoom.fromJson(new JSONObject().put("roomId", "r1").put("name", "车队"), "me");
        otherRoom = IRoom.fromJson(new JSONObject().put("roomId", "r2").put("name", "其他"), "me");
    }

    @After
    public void tearDown() throws Exception {
        dao.close();
        resetSingleton();
    }

    private static void resetSingleton() throws Exception {
        Field f = TextChatDao.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /**
     * Progress 2 is the sent state; the resend test shows what happens to progress 1.
     */
    private ITalkieMessage message(IRoom r, String text, long time) {
        ITalkieMessage m = new ITalkieMessage(ITalkieMessage.TYPE_TEXT, text, r, alice);
        m.setTimestamp(time);
        m.setProgress(2);
        return m;
    }

    @Test
    public void messagesComeBackOldestFirstPerRoomAndOwner() {
        dao.insert("me", message(room, "第一条", 1000), true);
        dao.insert("me", message(room, "第二条", 2000), true);
        dao.insert("me", message(otherRoom, "别的房间", 1500), true);
        // Same room but another owner, so it must not appear in me's results.
        dao.insert("someoneElse", message(room, "别人的记录", 1200), true);

        // Long.MAX_VALUE as the time cut-off means no message is too new.
        List<ITalkieMessage> list = dao.query("me", room, Long.MAX_VALUE);
        assertEquals(2, list.size());
        assertEquals("第一条", list.get(0).getData());
        assertEquals("第二条", list.get(1).getData());
        assertEquals("u1", list.get(0).getUser().getId());
        assertEquals("Alice", list.get(0).getUser().getName());
        // paging: only what is older than the first shown message
        assertEquals(1, dao.query("me", room, 2000).size());
    }

    @Test
    public void aPageHoldsTheNewestMessages() {
        // PAGE_SIZE + 5 messages with timestamps increasing by 1 ms, m0 the oldest.
        for (int i = 0; i < TextChatDao.PAGE_SIZE + 5; i++) {
            dao.insert("me", message(room, "m" + i, 1000 + i), true);
        }
        List<ITalkieMessage> page = dao.query("me", room, Long.MAX_VALUE);
        assertEquals(TextChatDao.PAGE_SIZE, page.size());
        // The five oldest, m0 to m4, fall outside the page, so it runs from m5 to m(PAGE_SIZE +
        // 4), still oldest first.
        assertEquals("m5", page.get(0).getData());
        assertEquals("m" + (TextChatDao.PAGE_SIZE + 4), page.get(page.size() - 1).getData());
    }

    @Test
    public void unreadMessagesAreCountedUntilMarkedRead() {
        // The last argument is the read flag: two unread and one read.
        dao.insert("me", message(room, "a", 1000), false);
        dao.insert("me", message(room, "b", 2000), false);
        dao.insert("me", message(room, "c", 3000), true);
        assertEquals(2, dao.countUnread("me", "r1"));
        dao.markRead("me", "r1");
        assertEquals(0, dao.countUnread("me", "r1"));
    }

    @Test
    public void resendReplacesAndDeleteRemoves() {
        ITalkieMessage m = message(room, "草稿", 1000);
        m.setProgress(1); // still sending
        dao.insert("me", m, true);
        // a message still "sending" when the app went away comes back as failed
        assertEquals(0, dao.query("me", room, Long.MAX_VALUE).get(0).getProgress());

        // Same object, so the uuid is unchanged and the second insert replaces the stored row
        // instead of adding one.
        m.setData("已发送");
        m.setProgress(2);
        dao.insert("me", m, true);
        List<ITalkieMessage> list = dao.query("me", room, Long.MAX_VALUE);
        assertEquals(1, list.size());
        assertEquals("已发送", list.get(0).getData());
        assertEquals(m.getUuid(), list.get(0).getUuid());

        // delete matches on the uuid's string form and returns the number of rows removed.
        assertEquals(1, dao.delete("me", m.getUuid().toString()));
        assertEquals(0, dao.query("me", room, Long.MAX_VALUE).size());

        dao.insert("me", message(room, "x", 1), true);
        dao.insert("me", message(room, "y", 2), true);
        // deleteRoom returns how many of me's rows in r1 it removed.
        assertEquals(2, dao.deleteRoom("me", "r1"));
    }
}
