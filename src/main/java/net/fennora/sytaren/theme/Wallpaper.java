/*
 * Immutable description of a wallpaper, built directly or from a JSON entry by convert. convert
 * rejects entries that lack the key or either orientation's drawable name. Identity rests on the
 * key alone: equals and hashCode ignore position, name and drawable names, so entries sharing a
 * key collapse into one in sets and maps.
 */
package net.fennora.sytaren.theme;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * 壁纸：key 为存储标识，thumbnail/horizontal/vertical 为 drawable 资源名
 */
public class Wallpaper {
    private final int position;
    private final String key;
    private final String name;
    private final String thumbnail;
    private final String horizontal;
    private final String vertical;

    public Wallpaper(int position, String key, String name, String thumbnail, String horizontal, String vertical) {
        this.position = position;
        this.key = key;
        this.name = name;
        this.thumbnail = thumbnail;
        this.horizontal = horizontal;
        this.vertical = vertical;
    }

    /**
     * An entry without a key or without its horizontal and vertical drawable names gives null.
     */
    @Nullable
    static Wallpaper convert(@Nullable JSONObject object) {
        if (object == null) {
            return null;
        }
        // optString yields an empty string for a missing field, so the isEmpty checks below also
        // cover absent fields.
        String key = object.optString("key");
        String horizontal = object.optString("horizontal");
        String vertical = object.optString("vertical");
        if (key.isEmpty() || horizontal.isEmpty() || vertical.isEmpty()) {
            return null;
        }
        // position defaults to 0, and name and thumbnail to empty strings, when missing; none of
        // them is required.
        return new Wallpaper(object.optInt("position"), key, object.optString("name"),
                object.optString("thumbnail"), horizontal, vertical);
    }

    public int getPosition() {
        return position;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getHorizontal() {
        return horizontal;
    }

    public String getVertical() {
        return vertical;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Wallpaper && key.equals(((Wallpaper) o).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return "Wallpaper{position=" + position + ", key='" + key + "', name='" + name + "'}";
    }
}
