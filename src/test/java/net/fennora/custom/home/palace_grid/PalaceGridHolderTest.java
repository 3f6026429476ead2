package net.fennora.custom.home.palace_grid;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;

import net.fennora.custom.home.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

/**
 * Phone home: the palace grid pages the tiles by the tile size that fits the screen, hands
 * a tap on a tile's icon to the home's grid listener, and keeps pages and order in step when tiles
 * are moved or removed.
 */
@RunWith(RobolectricTestRunner.class)
public class PalaceGridHolderTest {

    /** A plain tile; tapping its icon counts as handled. */
    public static class TileItem extends PalaceGridItem {
        public TileItem(Context pageContext, PalaceGrid palaceGrid) {
            super(pageContext, palaceGrid);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            setIconClickListener(() -> true);
        }
    }

    /** A tile's item that counts its lifecycle calls. */
    static class CountingItem implements PalaceGridLifecycle {
        int created;
        int destroyed;

        @Override
        public void onCreate() {
            created++;
        }

        @Override
        public void onDestroy() {
            destroyed++;
        }
    }

    private PalaceGridLayout layout;
    private PalaceGridHolder holder;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new PalaceGridLayout(activity);
        activity.setContentView(layout, new ViewGroup.LayoutParams(800, 400));
        holder = layout.getHolder();
        // 200 x 200 tiles on an 800 x 400 screen: 4 columns, 2 rows, 8 tiles a page
        holder.setItemSize(200, 200);
        List<PalaceGrid> grids = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            grids.add(new PalaceGrid("g" + i, "Tile " + i, TileItem.class));
        }
        holder.addPalaceGridList(grids);
        layOut();
    }

    private void layOut() {
        layout.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 800, 400);
    }

    private PalaceGridItem itemAt(int index) {
        return (PalaceGridItem) layout.vPager.getChildAt(index).getTag(R.id.tag_palace_grid);
    }

    @Test
    public void tilesArePagedAndTapsReachTheHome() {
        assertEquals(2, holder.getPageCount());
        // the ninth tile opens the second page, at its top-left cell
        View ninth = layout.vPager.getChildAt(8);
        assertEquals(800, ninth.getLeft());
        assertEquals(0, ninth.getTop());

        List<Integer> selected = new ArrayList<>();
        holder.setOnPageChangeListener(new OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                selected.add(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                assertEquals(ViewPager.SCROLL_STATE_IDLE, state);
            }
        });
        holder.setCurrentItem(1);
        assertEquals(1, holder.getCurrentItem());
        assertEquals(800, layout.vPager.getScrollX());
        assertEquals(1, selected.size());

        List<PalaceGrid> tapped = new ArrayList<>();
        holder.setOnPalaceGridClickListener(tapped::add);
        ninth.findViewById(R.id.iv_icon).performClick();
        assertEquals(1, tapped.size());
        assertEquals("g8", tapped.get(0).key);
    }

    @Test
    public void moveAndRemoveKeepTilesAndPagesInStep() {
        holder.movePalaceGrid("g9", 0);
        assertEquals("g9", holder.getPalaceGridList().get(0).key);
        assertEquals("g9", itemAt(0).palaceGrid.key);
        assertEquals("g0", itemAt(1).palaceGrid.key);

        // a grid equal to one shown is not added twice
        holder.addPalaceGrid(new PalaceGrid("g1", "again", TileItem.class));
        assertEquals(10, layout.vPager.getChildCount());

        holder.setCurrentItem(1);
        holder.removePalaceGrid("g3");
        holder.removePalaceGrid(0);
        layOut();
        assertEquals(8, layout.vPager.getChildCount());
        assertEquals(1, holder.getPageCount());
        // the second page is gone, so the pager is back on the first
        assertEquals(0, holder.getCurrentItem());
        assertSame(holder.getPalaceGridList().get(0), itemAt(0).palaceGrid);
    }

    @Test
    public void cachedTilesKeepTheirLifeWhenReorderedAndRemoved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<View> tiles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            View tile = new View(activity);
            tile.setTag(R.id.tag_palace_grid, new CountingItem());
            tiles.add(tile);
        }
        View first = tiles.get(0);
        // an adapter that hands back its own view of each tile
        PalaceGridPager.Adapter adapter = new PalaceGridPager.Adapter() {
            @Override
            public int getCount() {
                return tiles.size();
            }

            @Override
            public Object getItem(int position) {
                return tiles.get(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return tiles.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        };
        PalaceGridPager pager = new PalaceGridPager(activity);
        pager.setAdapter(adapter);

        // the last tile goes first, then the old first tile is removed
        tiles.add(0, tiles.remove(2));
        adapter.notifyDataSetChanged();
        tiles.remove(first);
        adapter.notifyDataSetChanged();

        assertEquals(2, pager.getChildCount());
        for (int i = 0; i < tiles.size(); i++) {
            assertSame(tiles.get(i), pager.getChildAt(i));
            CountingItem item = (CountingItem) tiles.get(i).getTag(R.id.tag_palace_grid);
            assertEquals(1, item.created);
            assertEquals(0, item.destroyed);
        }
        CountingItem removed = (CountingItem) first.getTag(R.id.tag_palace_grid);
        assertEquals(1, removed.created);
        assertEquals(1, removed.destroyed);
        assertNull(first.getParent());
    }
}
