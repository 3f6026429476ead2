package net.fennora.sytaren.thirdapp.entity;

import java.util.Objects;

/**
 * One row of the app list: T is the row's content (an AppInfo for app rows) and type its view type
 * (0 landscape setting, 1 added app, 3 title, 5 local app).
 */
public class AppListNewEntity<T> {
    private T t;
    private int type;

    public T getT() {
        return t;
    }

    public void setT(T t) {
        this.t = t;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AppListNewEntity)) return false;
        AppListNewEntity<?> that = (AppListNewEntity<?>) o;
        // Rows are equal when type and content are equal. For AppInfo content, that means the same
        // package name.
        return type == that.type && Objects.equals(t, that.t);
    }

    @Override
    public int hashCode() {
        return Objects.hash(t, type);
    }
}
