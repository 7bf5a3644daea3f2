/*
 * Keeps a SQLite cache of map tile images in a database file named map.cache, with one row per (s,
 * z, x, y) key holding a timestamp t and the image bytes d. A single private instance is built by
 * initialize and held in a static field. Every static tile method and tiles_wash reach the open
 * database through that field, so initialize must run first. The constructor opens the database
 * for writing and creates the tiles table if sqlite_master lacks it, and onUpgrade drops and
 * recreates the table. SQL errors are printed and turned into default results rather than thrown.
 */
package com.zaldelio.spyglass.SGMap;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.zaldelio.spyglass.SGDeviceInfo;
import com.zaldelio.spyglass.SGLog;

import java.util.Locale;

public class SGTilesDBHandler extends SQLiteOpenHelper {
    /**
     * Writable handle opened once in the constructor and shared by every query. closeDB closes it.
     */
    private SQLiteDatabase dBase = null;
    /**
     * The single instance. It stays null until initialize runs, and each static tile method
     * dereferences it.
     */
    private static SGTilesDBHandler tiles_db = null;

    private SGTilesDBHandler(Context context, String tiles_db_name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, tiles_db_name, factory, version);

        // getWritableDatabase runs onCreate for a new file. The table check below also covers an
        // existing file that lacks the tiles table.
        dBase = getWritableDatabase();
        if (dBase != null && dBase.isOpen() && !doesTableExists()) {
            SGLog.d("SGTilesDBHandler table doesn't exist, creating new");
            createTable(dBase);
        }
    }

    public static void initialize(Context context) {
        // Later calls are ignored, so the first context passed is the one kept.
        if (tiles_db == null) {
            tiles_db = new SGTilesDBHandler(context, "map.cache", null, 1);
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        SGLog.d("SGTilesDBHandler onCreate");
        createTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        SGLog.d("SGTilesDBHandler onUpgrade");
        recreateTable(db);
    }

    /**
     * Closes the shared handle but leaves tiles_db set, so a later initialize call will not reopen
     * it.
     */
    public static void onDestroy() {
        if (tiles_db != null) {
            tiles_db.closeDB();
        }
    }

    private void closeDB() {
        SGLog.d("SGTilesDBHandler closeDB");
        if ((dBase != null) && dBase.isOpen()) {
            dBase.close();
        }
    }

    private boolean doesTableExists() {
        SGLog.d("SGTilesDBHandler doesTableExists");
        boolean check = false;
        Cursor c;
        // sqlite_master lists the schema, so a row named tiles means the table exists.
        String query = "select name from sqlite_master where type = 'table' and name = 'tiles'";
        try {
            c = dBase.rawQuery(query, null);
            if (!c.isClosed()) {
                if (c.getCount() > 0) {
                    check = true;
                }
                c.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return check;
    }

    private void createTable(SQLiteDatabase db) {
        SGLog.d("SGTilesDBHandler createTable");
        // onCreate passes the database being created. A null argument falls back to the shared
        // handle.
        if (db == null) {
            db = dBase;
        }
        if ((db != null) && db.isOpen()) {
            // The primary key on s, z, x and y lets each tile key hold at most one row.
            String stmt1 = "create table if not exists tiles (s integer, z integer, x integer, y integer, t integer, d blob, primary key(s, z, x, y));" +
                    "create unique index szxy on tiles (s,z,x,y);" +
                    "analyze;";
            try {
                db.execSQL(stmt1);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void recreateTable() {
        recreateTable(dBase);
    }

    private void recreateTable(SQLiteDatabase db) {
        SGLog.d("SGTilesDBHandler dropTable");
        if ((db != null) && db.isOpen()) {
            String stmt1 = "drop table if exists tiles;";
            // Running vacuum after the drop reclaims the file space that the old rows used.
            String stmt2 = "vacuum;";
            try {
                db.execSQL(stmt1);
                db.execSQL(stmt2);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs even when the handle is closed. In that case createTable checks isOpen and does
        // nothing.
        createTable(db);
    }

    /**
     * Wipes every cached tile by dropping and recreating the table. It needs initialize to have
     * run.
     */
    public static void tiles_wash() {
        tiles_db.recreateTable();
    }

    /**
     * Returns the t column for the key. It returns 0 when the row is missing, the handle is closed
     * or the query fails.
     */
    public static long tile_time(int s, int z, int x, int y) {
        Cursor cursor = null;
        long time = 0;
        if ((tiles_db.dBase != null) && tiles_db.dBase.isOpen()) {
            String str = "select t from tiles where s == %d and z == %d and x == %d and y == %d;";
            // Locale.US makes %d print ASCII digits whatever the device locale, so the SQL text
            // stays valid.
            String query = String.format(Locale.US, str, s, z, x, y);
            try {
                cursor = tiles_db.dBase.rawQuery(query, null);
                if (!cursor.isClosed() && (cursor.moveToFirst())) {
                    if (cursor.getCount() > 0) {
                        int columnIndex = cursor.getColumnIndex("t");
                        time = cursor.getLong(columnIndex);
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return time;
    }

    /**
     * Stores d under the key with the current time as t and returns true on success. A null d
     * deletes the row and returns false. A closed handle or a failed statement also returns false.
     */
    public static boolean tile_save(int s, int z, int x, int y, byte[] d) {
        boolean save_success = false;
        if ((tiles_db.dBase == null) || !tiles_db.dBase.isOpen()) {
            return save_success;
        }
        String query;
        if (d == null) {
            String str = "delete from tiles where s == %d and z == %d and x == %d and y == %d;";
            query = String.format(Locale.US, str, s, z, x, y);
            try {
                tiles_db.dBase.execSQL(query);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return false;
        }
        // Checking first lets an existing key be updated in place, rather than inserting a second
        // row that the primary key would reject.
        if (tile_exists(s, z, x, y)) {
            String str = "update tiles set d = ?, t = %d where s == %d and z == %d and x == %d and y == %d;";
            // t is the SGDeviceInfo time value truncated to a whole number, and it is the value
            // tile_time later returns.
            long t = (long) SGDeviceInfo.timeIntervalSinceReferenceDate();
            query = String.format(Locale.US, str, t, s, z, x, y);
            // Only d is bound as a parameter, while the integers go into the text through format.
            // try-with-resources closes the statement.
            try (SQLiteStatement insertStmt = tiles_db.dBase.compileStatement(query)) {
                insertStmt.clearBindings();
                insertStmt.bindBlob(1, d);
                insertStmt.executeInsert();
            } catch (Exception ex) {
                ex.printStackTrace();
                return save_success;
            }
        } else {
            String str = "insert into tiles (s,z,x,y,t,d) values (%d,%d,%d,%d,%d,?);";
            long t = (long) SGDeviceInfo.timeIntervalSinceReferenceDate();
            query = String.format(Locale.US, str, s, z, x, y, t);
            try (SQLiteStatement insertStmt = tiles_db.dBase.compileStatement(query)) {
                insertStmt.clearBindings();
                insertStmt.bindBlob(1, d);
                insertStmt.executeInsert();
            } catch (Exception ex) {
                ex.printStackTrace();
                return save_success;
            }
        }
        // Reached only when the update or insert threw nothing.
        save_success = true;
        return save_success;
    }

    /**
     * True when a row exists for the key. False when none exists, the handle is closed or the
     * query fails.
     */
    public static boolean tile_exists(int s, int z, int x, int y) {
        Cursor cursor;
        if ((tiles_db.dBase != null) && tiles_db.dBase.isOpen()) {
            String str = "select t from tiles where s == %d and z == %d and x == %d and y == %d limit 1;";
            String query = String.format(Locale.US, str, s, z, x, y);
            try {
                cursor = tiles_db.dBase.rawQuery(query, null);
                boolean exists = (cursor != null) && (cursor.getCount() > 0);
                cursor.close();
                return exists;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the d blob for the key, or null when there is no row, the handle is closed or the
     * query fails.
     */
    public static byte[] tile_load(int s, int z, int x, int y) {
        Cursor cursor = null;
        byte[] ret = null;
        if ((tiles_db.dBase != null) && tiles_db.dBase.isOpen()) {
            String str = "select d from tiles where s == %d and z == %d and x == %d and y == %d limit 1;";
            String query = String.format(Locale.US, str, s, z, x, y);
            try {
                cursor = tiles_db.dBase.rawQuery(query, null);
                if (!cursor.isClosed() && (cursor.moveToFirst())) {
                    if (cursor.getCount() > 0) {
                        int columnIndex = cursor.getColumnIndex("d");
                        ret = cursor.getBlob(columnIndex);
                        cursor.close();
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return ret;
    }
}
