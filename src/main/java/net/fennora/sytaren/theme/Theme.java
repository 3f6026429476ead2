/*
 * Resolves app resources against a loaded theme package. Each lookup takes the app's resource id,
 * finds the entry with the same name and type in the package, and falls back to the app's own
 * resource when there is none. ThemeManager fills in the package name and Resources through the
 * package-private setters and clears them with releaseResources. The identity (group, type, dir,
 * file) never changes; only the loaded state does, and equality ignores it.
 */
package net.fennora.sytaren.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.util.Objects;

import net.fennora.sytaren.common.base.MainApplication;

/**
 * One theme of a group (dark or light). A resource of the app is looked up by its type and entry
 * name in the theme package that ThemeManager loaded; when the package lacks it, or no package is
 * loaded (DEFAULT DARK), the app's own resource is used.
 */
public class Theme {
    private static final String TAG = "Theme";
    private final ThemeGroup group;
    private final ThemeType type;
    private final String dir;
    private final String fileName;
    /**
     * Volatile, so a value set or cleared by ThemeManager is seen by readers on other threads.
     */
    private volatile String packageName;
    private volatile Resources resources;

    public Theme(ThemeGroup group, ThemeType type, String dir, String fileName) {
        this.group = group;
        this.type = type;
        this.dir = dir;
        this.fileName = fileName;
    }

    /**
     * Copies the identity of another theme; its package is loaded again by ThemeManager.
     */
    public Theme(Theme theme) {
        this(theme.group, theme.type, theme.dir, theme.fileName);
    }

    public ThemeGroup group() {
        return group;
    }

    public ThemeType type() {
        return type;
    }

    public String dir() {
        return dir;
    }

    public String fileName() {
        return fileName;
    }

    void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    void setResources(Resources resources) {
        this.resources = resources;
    }

    /**
     * Drops only the Resources; packageName stays, but themeId returns 0 without Resources, so
     * every lookup falls back to the app.
     */
    void releaseResources() {
        resources = null;
    }

    public boolean isDark() {
        return type == ThemeType.DARK;
    }

    public boolean isLight() {
        return type == ThemeType.LIGHT;
    }

    /**
     * 地图是否使用夜间样式
     */
    public boolean isMapNight() {
        // Follows the theme type only: dark themes use the night map style.
        return isDark();
    }

    public int color(int resId) {
        // Reads the field once into a local, so a release between the check and the use cannot
        // turn it null partway.
        Resources themeResources = resources;
        int id = themeId(themeResources, resId);
        try {
            if (id != 0) {
                return themeResources.getColor(id, null);
            }
            Resources appResources = appResources(null);
            // Gives 0, a transparent color, when no app resources can be found or the id is
            // missing, instead of throwing.
            return appResources == null ? 0 : appResources.getColor(resId, null);
        } catch (Resources.NotFoundException e) {
            ThemeLog.w(TAG, "color() not found: " + resId + " " + this);
            return 0;
        }
    }

    public ColorStateList colorStateList(int resId) {
        Resources themeResources = resources;
        int id = themeId(themeResources, resId);
        try {
            if (id != 0) {
                return themeResources.getColorStateList(id, null);
            }
            Resources appResources = appResources(null);
            // Null here means there are no app resources or no such resource.
            return appResources == null ? null : appResources.getColorStateList(resId, null);
        } catch (Resources.NotFoundException e) {
            ThemeLog.w(TAG, "colorStateList() not found: " + resId + " " + this);
            return null;
        }
    }

    public Drawable drawable(Context context, int resId) {
        // Id 0 is the "no resource" value, so it returns null without a lookup.
        if (resId == 0) {
            return null;
        }
        Resources themeResources = resources;
        int id = themeId(themeResources, resId);
        try {
            if (id != 0) {
                return themeResources.getDrawable(id, null);
            }
            // The fallback goes through the given context, not through the application's resources
            // as color() does.
            return context.getDrawable(resId);
        } catch (Resources.NotFoundException e) {
            ThemeLog.w(TAG, "drawable() not found: " + resId + " " + this);
            return null;
        }
    }

    /**
     * A drawable given by its resource name; null when neither the theme nor the app has it.
     */
    public Drawable drawable(Context context, String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        Resources themeResources = resources;
        String themePackage = packageName;
        // Looked up by name alone; without a loaded package only the app is searched, and a name
        // unknown to both gives null instead of an exception.
        if (themeResources != null && themePackage != null) {
            int id = themeResources.getIdentifier(name, "drawable", themePackage);
            if (id != 0) {
                return themeResources.getDrawable(id, null);
            }
        }
        int appId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
        return appId == 0 ? null : context.getDrawable(appId);
    }

    public String string(Context context, int resId) {
        Resources themeResources = resources;
        int id = themeId(themeResources, resId);
        // Lookup errors are not caught here or in openRawResource, so a
        // Resources.NotFoundException reaches the caller.
        if (id != 0) {
            return themeResources.getString(id);
        }
        return context.getString(resId);
    }

    public InputStream openRawResource(Context context, int resId) {
        Resources themeResources = resources;
        int id = themeId(themeResources, resId);
        if (id != 0) {
            // The caller must close the returned stream.
            return themeResources.openRawResource(id);
        }
        return context.getResources().openRawResource(resId);
    }

    /**
     * Id of the same-named resource of the same type in the theme package, 0 when there is none.
     */
    private int themeId(Resources themeResources, int resId) {
        String themePackage = packageName;
        // Returns 0, meaning use the app resource, when no package is loaded or the id is 0.
        if (themeResources == null || themePackage == null || resId == 0) {
            return 0;
        }
        Resources appResources = appResources(null);
        if (appResources == null) {
            return 0;
        }
        try {
            String name = ThemeManager.get().getResourceEntryName(resId);
            if (name == null) {
                return 0;
            }
            // Maps by name and type: an app id whose entry is "bg_main" of type "drawable" becomes
            // getIdentifier("bg_main", "drawable", themePackage), which is 0 when the package has
            // no such entry.
            return themeResources.getIdentifier(name, appResources.getResourceTypeName(resId), themePackage);
        } catch (Resources.NotFoundException e) {
            return 0;
        }
    }

    /**
     * The app's resources: from ThemeManager once it is initialised, before that from the
     * application holder or the given context.
     */
    private static Resources appResources(Context context) {
        // Reads ThemeManager's context field directly; the context parameter is reached only when
        // neither ThemeManager nor the application instance provides a context.
        Context appContext = ThemeManager.get().mAppContext;
        if (appContext == null) {
            appContext = MainApplication.getInstance();
        }
        if (appContext != null) {
            return appContext.getResources();
        }
        return context == null ? null : context.getResources();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Theme)) {
            return false;
        }
        Theme theme = (Theme) o;
        // packageName and resources are left out here and in hashCode, so a copy made with the
        // copy constructor equals its source whether or not either one is loaded.
        return group == theme.group && type == theme.type && Objects.equals(dir, theme.dir)
                && Objects.equals(fileName, theme.fileName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(group, type, dir, fileName);
    }

    @Override
    public String toString() {
        // Shows only whether Resources are loaded, as a flag, rather than printing the Resources.
        return "Theme{group=" + group + ", type=" + type + ", dir='" + dir + "', fileName='" + fileName
                + "', packageName='" + packageName + "', loaded=" + (resources != null) + '}';
    }
}
