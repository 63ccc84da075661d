package com.midavel.android.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.webkit.WebStorage;

import com.midavel.android.web.WebView;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Класс для работы с html5 application cache, теоретически без понятия о PageCache.
 * Позволяет проверить, что страница находится в application cache.
 */
public enum Html5_ApplicationCache implements WebView.PageCacheChecker {
    /**
     * Single enum constant, used as a stateless checker handed to WebView.
     */
    INSTANCE;

    @Override
    public boolean isPageInAppCache(String url, Context context) {
        return isPageCached(url, context);
    }

    /**
     * Проверить, находится ли страница в кеше.
     *
     * @param url   url страницы
     * @param context
     * @return      true, если страница в кеше
     */
    public static boolean isPageCached(String url, Context context) {
        // Any SQLiteException, including a missing or unopenable database file, results in false.
        boolean ret = false;
        SQLiteDatabase db = null;
        try {
            db = openDatabase(context, SQLiteDatabase.OPEN_READONLY);
            ret = getCacheEntryCount(db, url) > 0;
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return ret;
    }

    /**
     * Получить количество записей CacheEntries в кешах, содержащих ссылку.
     *
     * @param db    настроенная база данных
     * @param url   открытый url
     * @return      количество вхождений
     */

    private static int getCacheEntryCount(SQLiteDatabase db, String url) {

        int count = 0;
        try {
            String query1 = "SELECT id FROM CacheResources WHERE url = ?";
            String query2 = "SELECT cache FROM CacheEntries WHERE resource IN (" + query1 + ")";
            // Counts every entry of each cache that holds the url. The count is only compared with
            // zero, so a non-zero result just means the url is cached somewhere.
            String query3 = "SELECT * FROM CacheEntries WHERE cache IN (" + query2 + ")";

            Cursor c = db.rawQuery(query3, new String[]{url});
            count = c.getCount();
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Полная очистка application cache (+очистка websql)
     */
    public static void clearAll(Context context) {
        // Runs before and independently of the database step, so web storage is cleared even if
        // the database cannot be opened.
        WebStorage.getInstance().deleteAllData(); // websql и прочее cleanup

        SQLiteDatabase db = null;
        try {
            db = openDatabase(context, SQLiteDatabase.OPEN_READWRITE);
            db.beginTransaction();
            String query = "DELETE FROM CacheGroups";
            db.execSQL(query);
            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                // Without setTransactionSuccessful having run, endTransaction rolls the delete
                // back.
                db.endTransaction();
                db.close();
            }
        }

        try {
            // удаляем файловый каталог Application Cache
            File webViewDir = new File(context.getCacheDir().getParent(), "app_webview");
            File appCacheDir = new File(webViewDir, "Application Cache");
            if (appCacheDir.exists()) {
                FileUtils.deleteDirectory(appCacheDir);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Очистить application cache для url.
     *
     * @param url
     */
    public static void clearForUrl(String url, Context context) {
        SQLiteDatabase db = null;
        try {
            db = openDatabase(context, SQLiteDatabase.OPEN_READWRITE);
            db.beginTransaction();

            // If the url belongs to several caches, only the first row returned is used.
            String cacheId = getCacheId(db, url);

            String cacheGroupId = null;
            if (cacheId != null) {
                cacheGroupId = getCacheGroupId(db, cacheId);
            }

            if (cacheId == null || cacheGroupId == null) {
                // The finally block still ends the transaction here, unmarked, so it rolls back;
                // nothing has been written yet.
                return;
            }

            // Both deletes share one transaction, so either both rows go or neither does.
            db.execSQL("DELETE FROM Caches WHERE id = ?", new Object[]{cacheId});
            db.execSQL("DELETE FROM CacheGroups WHERE id = ?", new Object[]{cacheGroupId});

            db.setTransactionSuccessful();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * Получить id кеша по ссылке.
     *
     * @param db    открытая настроенная база данных
     * @param url   открытая ссылка
     * @return      идентификатор кеша
     */
    private static String getCacheId(SQLiteDatabase db, String url) {
        String query1 = "SELECT id FROM CacheResources WHERE url = ?";
        String query2 = String.format("SELECT cache FROM CacheEntries WHERE resource IN (%s)", query1);
        return getSingleResultFromQuery(db, query2, new String[]{url});
    }

    private static String getCacheGroupId(SQLiteDatabase db, String cacheId) {
        String query = "SELECT cacheGroup FROM Caches WHERE id = ?";
        return getSingleResultFromQuery(db, query, new String[]{cacheId});
    }

    private static String getSingleResultFromQuery(SQLiteDatabase db, String query, String[] keys) {
        String ret = null;
        try {
            Cursor c = db.rawQuery(query, keys);
            if (c.getCount() > 0) {
                // Cursor starts before the first row; this moves it onto the first.
                c.moveToNext();
                ret = c.getString(0);
            }
            c.close();
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Открыть базу данных с именем ApplicationCache.db
     *
     * @param context
     * @param mode    режим открытия базы данных
     * @return        открытую базу данных
     */
    private static SQLiteDatabase openDatabase(Context context, int mode) {
        // Neither mode passed by callers includes CREATE_IF_NECESSARY, so a missing file raises
        // SQLiteException, which every caller catches.
        File dbFile = new File(context.getCacheDir(), "ApplicationCache.db");
        return SQLiteDatabase.openDatabase(dbFile.toString(), null, mode);
    }
}
