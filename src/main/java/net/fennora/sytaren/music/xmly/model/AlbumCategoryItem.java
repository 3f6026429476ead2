/*
 * A Ximalaya album category with its id and name. The name getter never returns null.
 */
package net.fennora.sytaren.music.xmly.model;

/**
 * An album category of Ximalaya (categories/list).
 */
public class AlbumCategoryItem {
    private int id;
    private String category_name;

    public int getId() {
        return id;
    }

    public String getCategory_name() {
        // A missing name becomes "", so callers can use the text directly.
        return category_name == null ? "" : category_name;
    }
}
