/*
 * Stores and applies two per-package display settings for apps in the virtual machine: a
 * resolution ratio and a dpi ratio. Each modify call first sends the value to the VM through
 * VMBridge, then updates or inserts the package's row in the dynamic_dpi_resolution table. It then
 * re-reads that row and reports it to the registered ICallback. Results are delivered only once a
 * callback has been set with setCallback; without one, queries still run but report nothing. The
 * singleton's constructor registers a bridge callback that only logs.
 */
package net.fennora.sytaren.mirror.vm;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.trinea.android.common.util.FileUtils;

import java.io.File;
import java.math.BigDecimal;

import net.fennora.sytaren.bridge.VMBridge;
import net.fennora.sytaren.common.base.MainApplication;
import net.fennora.sytaren.utils.L;

/**
 * 虚拟机 DPI 和分辨率管理工具
 * <p>
 * 主要实现查询、修改分辨率以及 dpi 的功能
 */
public class VmDpiResolutionManager {

    protected static final String TAG = "VmDpiResolutionManager";
    /**
     * Last resolution type reported by queryResolutionAndDpi, or whatever was passed to
     * setmResolutionType; null until one of these sets it.
     */
    private ResolutionType resolutionType;
    /**
     * Receiver of query results; while it is null, results are dropped. setCallback replaces it
     * rather than adding another.
     */
    private ICallback callback;
    /**
     * Registered with VMBridge in the constructor; its handlers only log the package, ratio and
     * dpi strings the bridge reports.
     */
    private VMBridge.ResolutionCallback resolutionCallback = new VMBridge.ResolutionCallback() {
        @Override
        public void onSetResolution(String pkg, String ratio, String dpi) {
            L.d(TAG, "onSetResolution: packageName=" + pkg + " ,resolutionType=" + ratio + " ,dpiRatio=" + dpi);
        }

        @Override
        public void onGetResolution(String pkg, String ratio, String dpi) {
            L.d(TAG, "onGetResolution: packageName=" + pkg + " ,resolutionType=" + ratio + " ,dpiRatio=" + dpi);
        }
    };

    /**
     * Copies the file behind VmDBHelper's database into dir under the same file name, replacing
     * any file already there, then logs the copy's rows. Opening the readable database supplies
     * the source path. Nothing is copied if that file does not exist.
     */
    public void copyVMDB(File dir) {
        SQLiteDatabase database = VmDBHelper.getInstance().getReadableDatabase();

        String srcPath = database.getPath();
        File src = MainApplication.getInstance().getDatabasePath(srcPath);
        File dest = new File(dir, src.getName());

        L.d(TAG, "copyVMDB: src=" + src.getAbsolutePath() + " ,dest=" + dest);

        if (src.exists()) {
            FileUtils.deleteFile(dest.getAbsolutePath());
            FileUtils.copyFile(src.getAbsolutePath(), dest.getAbsolutePath());
            if (dest.exists()) {
                testCopiedDb(dest);
            }
        }
    }

    /**
     * 修改应用 Dpi 比例
     *
     * @param packageName 包名
     * @param dpiRatio    dpi 比例
     */
    public void modifyDpi(String packageName, BigDecimal dpiRatio) {
        L.d(TAG, "modifyDpi: packageName=" + packageName + " ,dpiRatio=" + dpiRatio);
        // The VM gets the new dpi with an empty resolution string, the reverse of
        // modifyResolution; for example, BigDecimal 1.25 is sent and stored as "1.25".
        String ratio = dpiRatio.toString();
        VMBridge.getImpl().setResolution(packageName, "", ratio);
        ContentValues values = new ContentValues();
        values.put(VmDBHelper.COLUMN_DPI_RATIO, ratio);
        SQLiteDatabase database = VmDBHelper.getInstance().getWritableDatabase();
        // Update first; a count of 0 means the package has no row yet, and only that case leads to
        // an insert.
        int count = database.update("dynamic_dpi_resolution", values,
                VmDBHelper.COLUMN_PKG_NAME + " = ? ", new String[]{packageName});
        String info;
        if (count == 0) {
            // 新增 dpi 比例配置以及分辨率
            values.put(VmDBHelper.COLUMN_PKG_NAME, packageName);
            // A new row takes the full-screen ratio "0:0", so the query that follows reports
            // FULL_SCREEN. Example: a first modifyDpi("p", 1.5) updates 0 rows and inserts (p,
            // "1.5", "0:0").
            values.put(VmDBHelper.COLUMN_RESOLUTION_RATIO, ResolutionType.RESOLUTION_TYPE_FULL_SCREEN.getRatio());
            long rowId = VmDBHelper.getInstance().getWritableDatabase().insert("dynamic_dpi_resolution", null, values);
            info = "modifyDpi: insert finished: rowId=" + rowId;
        } else {
            info = "modifyDpi: update finished: rowsAffected=" + count;
        }
        L.d(TAG, info);
        // 每次修改后都进行查询回调
        queryResolutionAndDpi(packageName);
    }

    /**
     * 修改应用分辨率
     *
     * @param pkg  包名
     * @param type 分辨率
     */
    public void modifyResolution(String pkg, ResolutionType type) {
        L.d(TAG, "modifyResolution: packageName=" + pkg + " ,resolutionType=" + type);
        // The ratio is sent with an empty dpi string; DEFAULT sends "0:0", the same as
        // FULL_SCREEN.
        VMBridge.getImpl().setResolution(pkg, type.getRatio(), "");
        ContentValues values = new ContentValues();
        values.put(VmDBHelper.COLUMN_RESOLUTION_RATIO, type.ratio);
        SQLiteDatabase database = VmDBHelper.getInstance().getWritableDatabase();
        int count = database.update("dynamic_dpi_resolution", values,
                VmDBHelper.COLUMN_PKG_NAME + " = ? ", new String[]{pkg});
        String info;
        if (count == 0) {
            // 新增分辨率并且 dpi 比例配置
            values.put(VmDBHelper.COLUMN_PKG_NAME, pkg);
            // A new row starts with dpi "1". Example: modifyResolution("p", RESOLUTION_TYPE_4X3)
            // on an unknown package inserts (p, "4:3", "1"), and the query then reports 4:3 with
            // dpi 1.
            values.put(VmDBHelper.COLUMN_DPI_RATIO, "1");
            long rowId = VmDBHelper.getInstance().getWritableDatabase().insert("dynamic_dpi_resolution", null, values);
            info = "modifyResolution: insert finished: rowId=" + rowId;
        } else {
            info = "modifyResolution: update finished: rowsAffected=" + count;
        }
        L.d(TAG, info);
        // 每次修改后都进行查询回调
        queryResolutionAndDpi(pkg);
    }

    /**
     * 查询当前应用的分辨率、dpi 比例，并通过回调返回
     *
     * @param packageName 包名
     */
    public void queryResolutionAndDpi(String packageName) {
        // With no row, the callback gets FULL_SCREEN and dpi 1. With a row, it gets the stored
        // dpi, and 4X3 only when the stored ratio is exactly "4:3". Only the first matching row is
        // read.
        L.d(TAG, "queryResolutionAndDpi: " + packageName);
        Cursor cursor = null;
        try {
            SQLiteDatabase database = VmDBHelper.getInstance().getWritableDatabase();
            cursor = database.query("dynamic_dpi_resolution",
                    new String[]{VmDBHelper.COLUMN_DPI_RATIO, VmDBHelper.COLUMN_RESOLUTION_RATIO},
                    VmDBHelper.COLUMN_PKG_NAME + " = ? ", new String[]{packageName},
                    null, null, null);
            L.d(TAG, "queryResolutionAndDpi: cursor.getCount()=" + (cursor == null ? null : cursor.getCount()));
            if (cursor == null || cursor.getCount() <= 0) {
                if (this.callback != null) {
                    this.callback.onQueryResolutionDpiEnd(packageName, ResolutionType.RESOLUTION_TYPE_FULL_SCREEN,
                            new BigDecimal("1"));
                }
            } else {
                cursor.moveToFirst();
                String dpiStr = cursor.getString(0);
                String resolutionStr = cursor.getString(1);
                // A stored dpi that is not a valid decimal throws here; the catch below logs it,
                // and no callback is made for this query.
                BigDecimal dpi = new BigDecimal(dpiStr);

                ResolutionType type = ResolutionType.RESOLUTION_TYPE_FULL_SCREEN;
                // 若取出来的值和 4:3 一致，type 则为 4:3，默认值为全屏
                if (TextUtils.equals(resolutionStr, ResolutionType.RESOLUTION_TYPE_4X3.getRatio())) {
                    type = ResolutionType.RESOLUTION_TYPE_4X3;
                }
                if (this.callback != null) {
                    // The cached type changes only when a callback exists, so getmResolutionType
                    // can lag behind queries made without one.
                    setmResolutionType(type);
                    this.callback.onQueryResolutionDpiEnd(packageName, type, dpi);
                }
            }
        } catch (Exception e) {
            L.e(TAG, "queryResolutionAndDpi: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Returns the saved type without using the callback or the cached type: DEFAULT when the
     * package has no row or reading fails, else 4X3 or FULL_SCREEN. DEFAULT shares "0:0" with
     * FULL_SCREEN, so callers must compare the enum constants, not their ratios, to detect that
     * nothing is saved.
     */
    public ResolutionType queryResolutionAndDpiIsSave(String packageName) {
        L.d(TAG, "queryResolutionAndDpiIsSave: " + packageName);
        ResolutionType type = ResolutionType.RESOLUTION_TYPE_DEFAULT;
        Cursor cursor = null;
        try {
            SQLiteDatabase database = VmDBHelper.getInstance().getWritableDatabase();
            cursor = database.query("dynamic_dpi_resolution",
                    new String[]{VmDBHelper.COLUMN_DPI_RATIO, VmDBHelper.COLUMN_RESOLUTION_RATIO},
                    VmDBHelper.COLUMN_PKG_NAME + " = ? ", new String[]{packageName},
                    null, null, null);
            L.d(TAG, "queryResolutionAndDpi: cursor.getCount()=" + (cursor == null ? null : cursor.getCount()));
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                String dpiStr = cursor.getString(0);
                String resolutionStr = cursor.getString(1);
                // The dpi is parsed only as a check: a bad value throws before type is set, so the
                // method returns DEFAULT.
                BigDecimal dpi = new BigDecimal(dpiStr);

                // 若取出来的值和 4:3 一致，type 则为 4:3，默认值为全屏
                if (TextUtils.equals(resolutionStr, ResolutionType.RESOLUTION_TYPE_4X3.getRatio())) {
                    type = ResolutionType.RESOLUTION_TYPE_4X3;
                } else {
                    type = ResolutionType.RESOLUTION_TYPE_FULL_SCREEN;
                }
            }
        } catch (Exception e) {
            L.e(TAG, "queryResolutionAndDpi: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return type;
    }

    public void setCallback(ICallback callback) {
        L.d(TAG, "setCallback: " + callback);
        this.callback = callback;
    }

    /**
     * Registers the logging bridge callback once, when the holder class first creates the
     * instance.
     */
    private VmDpiResolutionManager() {
        VMBridge.getImpl().setResolutionCallback(resolutionCallback);
    }

    public static VmDpiResolutionManager getInstance() {
        return VmDpiResolutionManagerHolder.instance;
    }

    /**
     * The JVM initializes this holder class only on the first getInstance call, so the instance is
     * created lazily and only once, even with concurrent callers.
     */
    private static class VmDpiResolutionManagerHolder {
        private static final VmDpiResolutionManager instance = new VmDpiResolutionManager();
    }

    /**
     * 是否支持分辨率、dpi 比例修改功能
     *
     * @return true 支持；false 则不支持
     */
    public boolean supportModifyResolutionDpiFun() {
        float realVmRomVersion = VMBridge.getImpl().getInstalledRomVersionCode();
        // The check is strictly greater: version code 10386 enables the feature and 10385 does
        // not. The code is read as a float.
        boolean isSupport = realVmRomVersion > 10385;
        L.d(TAG, "supportModifyResolutionDpiFun: " + isSupport + " ,realVmRomVersion=" + realVmRomVersion);
        return isSupport;
    }

    public ResolutionType getmResolutionType() {
        return resolutionType;
    }

    public void setmResolutionType(ResolutionType resolutionType) {
        this.resolutionType = resolutionType;
    }

    /**
     * The ratio string is what goes to the VM and into the table; describe is display text.
     * FULL_SCREEN and DEFAULT hold the same values, and both query methods map any stored value
     * other than "4:3" to FULL_SCREEN.
     */
    public enum ResolutionType {
        /**
         * 分辨率枚举
         */
        RESOLUTION_TYPE_FULL_SCREEN("0:0", "全屏"),
        RESOLUTION_TYPE_4X3("4:3", "4:3"),
        RESOLUTION_TYPE_DEFAULT("0:0", "全屏");

        private final String ratio;
        private final String describe;

        ResolutionType(String ratio, String describe) {
            this.ratio = ratio;
            this.describe = describe;
        }

        public String getRatio() {
            return ratio;
        }

        public String getDescribe() {
            return describe;
        }

        @Override
        public String toString() {
            return "ResolutionType(" + ratio + " ," + describe + ")";
        }
    }


    /**
     * Called synchronously from queryResolutionAndDpi on the caller's thread, both after every
     * modify call and on direct queries.
     */
    public interface ICallback {
        /**
         * 查询到设置的分辨率、dpi 比例结束
         * <p>
         * 回调查询到的分辨率、dpi 比例
         *
         * @param packageName     包名
         * @param resolutionType  分辨率
         * @param resolutionRatio dpi 比例
         */
        void onQueryResolutionDpiEnd(String packageName, ResolutionType resolutionType, BigDecimal resolutionRatio);
    }


    /**
     * Opens the copy read-only and logs every row with its cursor position, package, dpi and
     * ratio; read errors are caught and logged.
     */
    private void testCopiedDb(File dst) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dst.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        if (db != null) {
            Cursor cursor = null;
            try {
                cursor = db.query("dynamic_dpi_resolution", null, null, null, null, null, null);
                L.d(TAG, "testCopiedDb: cursor.getCount()=" + (cursor == null ? null : cursor.getCount()));
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int posPkg = cursor.getColumnIndex(VmDBHelper.COLUMN_PKG_NAME);
                    int posDpi = cursor.getColumnIndex(VmDBHelper.COLUMN_DPI_RATIO);
                    int posResolution = cursor.getColumnIndex(VmDBHelper.COLUMN_RESOLUTION_RATIO);
                    do {
                        int position = cursor.getPosition();
                        String pkg = cursor.getString(posPkg);
                        String dpi = cursor.getString(posDpi);
                        String resolution = cursor.getString(posResolution);
                        String info = String.format("testCopiedDb: [%s] %s %s %s", position, pkg, dpi, resolution);
                        L.d(TAG, info);
                    } while (cursor.moveToNext());
                }
            } catch (Exception e) {
                L.e(TAG, "testCopiedDb: " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

    }

}
