package net.fennora.custom.home.palace_grid;

import androidx.annotation.NonNull;

import net.fennora.custom.home.CustomHomeSdk;

/**
 * One tile of the palace grid: its key, title, icon and the PalaceGridItem class that draws it.
 * Two grids are equal when key and item class are equal. Every grid made is registered in
 * CustomHomeSdk under its key.
 */
public class PalaceGrid {

    public final String key;
    public final String title;
    public final int iconResId;
    public final Class<? extends PalaceGridItem> itemClass;

    /**
     * Not part of equals or hashCode.
     */
    private Object object;

    public PalaceGrid(String key, String title, Class<? extends PalaceGridItem> itemClass) {
        this(key, title, 0, itemClass);
    }

    public PalaceGrid(String key, String title, int iconResId, Class<? extends PalaceGridItem> itemClass) {
        this.key = key;
        this.title = title;
        this.iconResId = iconResId;
        this.itemClass = itemClass;
        // Every construction registers, even of a short-lived grid. A later grid with the same key
        // replaces the earlier entry.
        CustomHomeSdk.registerPalaceGrid(this);
    }

    /**
     * Any data the item needs, such as the app it starts.
     */
    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PalaceGrid)) return false;
        PalaceGrid that = (PalaceGrid) o;
        // Title, icon and object are ignored, so grids that differ only in these are equal. key
        // and itemClass must be non-null.
        return key.equals(that.key) && itemClass.equals(that.itemClass);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal grids share a hash.
        return 31 * key.hashCode() + itemClass.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return "PalaceGrid{key='" + key + "', title='" + title + "', item=" + itemClass.getSimpleName() + "}";
    }
}
