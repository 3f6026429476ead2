/*
 * Saves one page with a null icon and one with a bitmap through WebPageDao, then checks that
 * queryAll returns both as cards in insertion order.
 */
package net.fennora.sytaren.db;

import android.graphics.Bitmap;

import net.fennora.sytaren.adapter.BrowseCardAdapter;
import net.fennora.sytaren.entity.WebInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The saved web pages come back as browse cards.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPageDaoTest {

    @Test
    public void aPageSavedWithoutIconDoesNotDropTheCardsAfterIt() {
        WebPageDao dao = WebPageDao.getInstance(RuntimeEnvironment.getApplication());
        // The icon-less page goes in first, so trouble reading its null icon would show up as the
        // card after it going missing.
        dao.add(new WebInfo("无图标", "http://a.example/", null));
        dao.add("有图标", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "http://b.example/");

        List<BrowseCardAdapter.BrowseCard> cards = dao.queryAll();

        assertEquals(2, cards.size());
        // Index 1 holds the second page saved, so the order follows insertion.
        assertEquals("http://b.example/", cards.get(1).url);
    }
}
