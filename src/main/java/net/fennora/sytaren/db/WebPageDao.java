/*
 * Stores bookmarked web pages in the SQLite table webpageDB, one row per URL with icon_res,
 * title_res and url_res columns. getInstance creates the single DAO and fixes the shared open
 * helper from the first Context passed; the other methods go through that helper. Both add
 * overloads first query by URL and leave an existing row untouched. queryAll turns every row into
 * a BrowseCardAdapter.BrowseCard, decoding stored icon bytes into a Bitmap.
 */
package net.fennora.sytaren.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import net.fennora.sytaren.adapter.BrowseCardAdapter;
import net.fennora.sytaren.entity.WebInfo;
import net.fennora.sytaren.utils.L;

public class WebPageDao {
    /**
     * instance and dbHelper are set together, only on the first getInstance call. A Context passed
     * on any later call is ignored.
     */
    private static WebPageDao instance;
    private static WebPageSQLiteOpenHelper dbHelper;

    /**
     * synchronized so that two threads making the first call at once cannot build two DAOs or two
     * helpers.
     */
    public static synchronized WebPageDao getInstance(Context context){
        if (instance == null){
            instance = new WebPageDao();
            dbHelper = WebPageSQLiteOpenHelper.getInstance(context);
        }
        return instance;
    }

    /**
     * A URL already present makes this a no-op: the stored title and icon are not refreshed.
     * bitmap must be non-null, because it is compressed unconditionally once the URL is new.
     */
    public void add(String title, Bitmap bitmap, String url){
        if (url == null) return;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            Cursor query = db.query("webpageDB", null, "url_res=?", new String[]{url}, null, null, null);

            if (query != null) {
                try (query) {
                    // Any matching row means the URL is already stored, so the method returns
                    // before anything is inserted.
                    if (query.moveToNext()) {
                        query.close ();
                        return;
                    }
                }
            }

            if (query != null){
                query.close();
            }

            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 100 has no effect on the stored bytes.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            byte[] icon = os.toByteArray();
            ContentValues values = new ContentValues();
            values.put("icon_res", icon);
            values.put("title_res", title);
            values.put("url_res", url);
            try {
                db.insert("webpageDB", null, values);
            } catch (Exception e){
                db.update("webpageDB", values, null, null);
            }
        }
    }
    
    /**
     * Unlike the Bitmap overload, this stores getIconPath() into icon_res instead of PNG bytes.
     * The duplicate check appends "", so a null URL is looked up as the text "null".
     */
    public void add(WebInfo webInfo){
        if (webInfo == null) return;
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db.isOpen()) {
            Cursor query = db.query("webpageDB", null, "url_res=?", new String[]{webInfo.getWebUrl() + ""}, null, null, null);
            if (query != null) {
                try (query) {
                    if (query.moveToNext()) {
                        query.close ();
                        return;
                    }
                }
            }

            if (query != null){
                query.close();
            }

            ContentValues values = new ContentValues();
            values.put("icon_res", webInfo.getIconPath());
            values.put("title_res", webInfo.getWebTitle());
            values.put("url_res", webInfo.getWebUrl());
            try {
                db.insert("webpageDB", null, values);
            } catch (Exception e){
                db.update("webpageDB", values, null, null);
            }
        }
    }

    /**
     * Removes every row whose url_res equals url. Any exception is logged through L.e and not
     * rethrown, so callers get no signal of failure.
     */
    public void delete(String url){
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            if (db.isOpen()) {
                db.delete("webpageDB", "url_res= ?", new String[]{url});
            }
        } catch (Exception e){
            L.e("WebPageDao", e);
        }
    }

    /**
     * Returns a new list on every call, empty when the table has no rows or the database cannot be
     * opened. On an exception partway through the loop, the cards read so far are still returned.
     * No ordering column is given.
     */
    public List<BrowseCardAdapter.BrowseCard> queryAll(){
        List<BrowseCardAdapter.BrowseCard> result = new ArrayList<>();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            if (db.isOpen()) {
                Cursor query = db.query("webpageDB", new String[]{"*"}, null,
                        null, null, null, "");
                if (query != null) {

                    try (query) {

                        while (query.moveToNext()) {
                            BrowseCardAdapter.BrowseCard card = new BrowseCardAdapter.BrowseCard();
                            byte[] icon = query.getBlob(query.getColumnIndex("icon_res"));
                            // A null blob leaves resIcon null. Bytes that BitmapFactory cannot
                            // decode also yield a null bitmap rather than an exception.
                            card.resIcon = icon == null ? null : BitmapFactory.decodeByteArray(icon, 0, icon.length);
                            card.resText = query.getString(query.getColumnIndex("title_res"));
                            card.url = query.getString(query.getColumnIndex("url_res"));
                            result.add(card);
                        }
                    }

                    query.close();
                }
            }
        } catch (Exception e){
            L.e("WebPageDao", e);
        }
        return result;
    }

}
