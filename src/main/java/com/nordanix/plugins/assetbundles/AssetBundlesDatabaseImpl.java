/*
 * Persists asset bundle bookkeeping in a SQLite database with three tables. The properties table
 * holds the app version and build tag as name/value pairs. The versions table holds a cached
 * version number per bundle name and URL, and the fixups table maps a bundle name to a replacement
 * URI and local path. The writable database is opened once in the constructor and shared by every
 * method until close. Every cursor is closed in a finally block, and each call is traced at the
 * finest log level.
 */
package com.nordanix.plugins.assetbundles;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

/**
 * AssetBundlesDatabase SQLite-based implementation.
 */
public class AssetBundlesDatabaseImpl implements AssetBundlesDatabase {

    private static final String VERSIONS_TABLE = "versions";

    private static final String FIXUPS_TABLE = "fixups";

    private static final String PROPERTIES_TABLE = "properties";

    /**
     * Row names in the properties table: setVersion writes both rows, and version and buildTag
     * read them back.
     */
    private static final String APP_VERSION_NAME = "app_version";

    private static final String APP_BUILD_TAG_NAME = "build_tag";

    /**
     * Opened in the constructor and closed by close(), after which no other method can use it.
     */
    private final SQLiteDatabase db;

    private final Logger log;

    /**
     * Constructor.
     * Opens the writable database.
     *
     * @param context the current Context
     */
    public AssetBundlesDatabaseImpl(Context context) {
        // On first use this creates the database file and runs OpenHelper.onCreate to build the
        // tables.
        db = new OpenHelper(context).getWritableDatabase();
        log = Logger.getLogger(this.getClass().getName());
    }

    @Override
    public void dump() {
        // The dump shows only when the logger has FINEST enabled.
        log.finest("======= >> dump =======");
        dumpTable(PROPERTIES_TABLE);
        dumpTable(VERSIONS_TABLE);
        dumpTable(FIXUPS_TABLE);
        log.finest("======= << dump =======");
    }

    @Override
    public String version() {
        Cursor cursor;
        String result;

        // The name column is UNIQUE in properties, so at most one row matches and only the first
        // one is read.
        cursor = db.query(
                         PROPERTIES_TABLE,
                         new String[]{"value"},
                         "name = ?",
                         new String[]{APP_VERSION_NAME},
                         null,
                         null,
                         "1");
        result = null;
        try {
            // Null is returned when the row was never written, for example before the first
            // setVersion call.
            if (cursor.moveToNext()) {
                result = cursor.getString(0);
            }
            log.finest(String.format("propertiesVersion() -> %s", result));
        } finally {
            cursor.close();
        }

        return result;
    }

    @Override
    public String buildTag() {
        Cursor cursor;
        String result;

        // Same lookup as version(), keyed on the build tag row instead.
        cursor = db.query(
                         PROPERTIES_TABLE,
                         new String[]{"value"},
                         "name = ?",
                         new String[]{APP_BUILD_TAG_NAME},
                         null,
                         null,
                         "1");
        result = null;
        try {
            if (cursor.moveToNext()) {
                result = cursor.getString(0);
            }
            log.finest(String.format("propertiesBuildTag() -> %s", result));
        } finally {
            cursor.close();
        }

        return result;
    }

    @Override
    public void setVersion(String version, String tag) {
        log.finest(String.format("setVersion(version=%s, tag=%s)", version, tag));
        // Both rows are written in one transaction: if either write throws,
        // setTransactionSuccessful is skipped and endTransaction rolls both back.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();

            values.put("name", APP_VERSION_NAME);
            values.put("value", version);
            // replaceOrThrow hits the UNIQUE name constraint on an existing row and replaces that
            // row, so each name keeps a single row.
            db.replaceOrThrow(PROPERTIES_TABLE, null, values);

            values.clear();
            values.put("name", APP_BUILD_TAG_NAME);
            values.put("value", tag);
            db.replaceOrThrow(PROPERTIES_TABLE, null, values);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void clearVersions() {
        log.finest(String.format("clearVersions()"));
        // A null where clause deletes every row in the table.
        db.delete(VERSIONS_TABLE, null, null);
    }

    @Override
    public void clearFixups() {
        log.finest(String.format("clearFixups()"));
        db.delete(FIXUPS_TABLE, null, null);
    }

    @Override
    public void addFixup(AssetBundleFixup assetBundleFixup) {
        String name, url, path;
        ContentValues values;

        name = assetBundleFixup.name();
        url = assetBundleFixup.uri().toString();
        path = assetBundleFixup.path().toString();

        log.finest(String.format("addFixup(name=%s, url=%s, path=%s)", name, url, path));

        values = new ContentValues();
        values.put("name", name);
        values.put("url", url);
        values.put("path", path);

        // Because name is UNIQUE, inserting a name that already exists fails; Android's insert
        // returns -1 instead of throwing, and the old row stays, so deleteFixup must come first.
        db.insert(FIXUPS_TABLE, null, values);
    }

    @Override
    public AssetBundleFixup getFixup(String name) throws BadDatabaseDataException {
        AssetBundleFixup assetBundleFixup;
        Cursor cursor;

        log.finest(String.format("getFixup(%s)", name));
        assetBundleFixup = null;
        // Unlike the properties lookups, this call passes "1" as the row limit.
        cursor = db.query(
                         FIXUPS_TABLE,
                         new String[]{"url", "path"},
                         "name = ?",
                         new String[]{name},
                         null,
                         null,
                         null,
                         "1");
        try {
            if (cursor.moveToNext()) {
                try {
                    // A stored URL that is not a valid URI becomes BadDatabaseDataException rather
                    // than a null result.
                    URI uri = new URI(cursor.getString(0));
                    File file = new File(cursor.getString(1));
                    assetBundleFixup = new AssetBundleFixup(name, uri, file);
                } catch (URISyntaxException e) {
                    throw new BadDatabaseDataException(e);
                }
                log.finest(String.format("getFixup(%s) -> %s, %s", name, assetBundleFixup.uri(), assetBundleFixup.path()));
            } else {
                log.finest(String.format("getFixup(%s) -> null", name));
            }
        } finally {
            cursor.close();
        }

        // Null when no fixup is stored under the name.
        return assetBundleFixup;
    }

    @Override
    public void deleteFixup(String name) {
        log.finest(String.format("deleteFixup(name=%s)", name));
        // Deleting a name that has no row changes nothing.
        db.delete(FIXUPS_TABLE, "name = ?", new String[]{name});
    }

    @Override
    public List<CachedAssetBundle> getCache(String name) throws BadDatabaseDataException {
        log.finest(String.format("getCache(name=%s)", name));
        List<CachedAssetBundle> cache;
        Cursor cursor;

        cache = new ArrayList<CachedAssetBundle>();
        // The versions table has no uniqueness on name, so one name can have several rows, one per
        // URL. All of them are returned, or an empty list when there are none.
        cursor = db.query(
                         VERSIONS_TABLE,
                         new String[]{"name", "version", "url"},
                         "name = ?",
                         new String[]{name},
                         null,
                         null,
                         null);
        try {
            while (cursor.moveToNext()) {
                try {
                    URI uri = new URI(cursor.getString(2));
                    // Column indexes follow the projection: 0 is name, 1 is version and 2 is url.
                    cache.add(new CachedAssetBundle(cursor.getString(0), uri, cursor.getInt(1)));
                } catch (URISyntaxException e) {
                    throw new BadDatabaseDataException(e);
                }
            }
        } finally {
            cursor.close();
        }

        return cache;
    }

    @Override
    public void updateCache(CachedAssetBundle cache) {
        ContentValues values;
        String sName, sURL;
        int version;
        Cursor c;

        sName = cache.name();
        sURL = cache.uri().toString();
        version = cache.version();

        log.finest(String.format("updateCache(name=%s, url=%s, version=%d)", sName, sURL, version));

        // Upsert keyed on name and URL. If a row matches, it gets the new version; otherwise a new
        // row is inserted. Calling this with one name and URL and versions 3 then 4 leaves one row
        // at 4, while a different URL adds a second row.
        c = db.query(VERSIONS_TABLE,
                        new String[]{"id"},
                        "name = ? AND url = ?",
                        new String[]{sName, sURL},
                        null, null, null,
                        "1");
        try {
            values = new ContentValues();
            // version is set before the branch so both the update and the insert carry it, as the
            // NOT NULL column requires.
            values.put("version", version);
            if (c.moveToNext()) {
                int id = c.getInt(0);
                // The update is keyed on the id found above, so only that one row changes.
                db.update(VERSIONS_TABLE, values, "id = ?", new String[]{Integer.toString(id)});
            } else {
                values.put("name", sName);
                values.put("url", sURL);
                db.insert(VERSIONS_TABLE, null, values);
            }
        } finally {
            c.close();
        }
    }

    @Override
    public void close() {
        log.finest("close");
        db.close();
    }

    /**
     * Logs every column of every row as text read through getString.
     */
    private void dumpTable(String table) {
        Cursor cursor;
        String[] names;
        int count;

        log.finest("-------");
        log.finest(String.format("table: %s", table));

        cursor = db.query(table, null, null, null, null, null, null);
        try {
            names = cursor.getColumnNames();
            count = names.length;
            while (cursor.moveToNext()) {
                log.finest("---");
                for (int i = 0; i < count; i++) {
                    log.finest(String.format("%s=%s", names[i], cursor.getString(i)));
                }
            }
        } finally {
            cursor.close();
        }
    }

    private static class OpenHelper extends SQLiteOpenHelper {

        private static final String DATABASE_NAME = "aui_assetbundles.db";

        /**
         * onUpgrade is empty, so raising this number would leave the existing schema unchanged.
         */
        private static final int DATABASE_VERSION = 1;

        /**
         * Constructor.
         *
         * @param context to use to open or create the database.
         */
        public OpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        /*
         * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Runs only when the database file is first created.
            db.execSQL("CREATE TABLE " + VERSIONS_TABLE + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "name TEXT" + ", " +
                            "version INTEGER NOT NULL" + ", " +
                            "url TEXT" +
                            ");");
            // The UNIQUE name backs getFixup's single-row lookup and makes addFixup reject
            // duplicate names.
            db.execSQL("CREATE TABLE " + FIXUPS_TABLE + " (" +
                            "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                            "name TEXT UNIQUE" + ", " +
                            "url TEXT" + ", " +
                            "path TEXT" +
                            ");");
            // There is no id column here; the UNIQUE name is what lets setVersion's replaceOrThrow
            // overwrite rows.
            db.execSQL("CREATE TABLE " + PROPERTIES_TABLE + " (" +
                            "name TEXT UNIQUE" + ", " +
                            "value TEXT" +
                            ");");
        }

        /*
         * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase, int, int)
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
