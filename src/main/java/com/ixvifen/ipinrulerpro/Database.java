/*
 * Creates and upgrades the app's SQLite database through SQLiteOpenHelper. onCreate builds six
 * tables with CREATE TABLE IF NOT EXISTS. onUpgrade applies one step for the old version and then
 * reruns onCreate, which adds any table that is still missing. Every column is declared CHAR,
 * which SQLite stores with text affinity, so values such as point coordinates and ratios are kept
 * as strings. Each table is keyed by an autoincrement id, and items holds name and data pairs that
 * BLEConnect reads by name.
 */
package com.ixvifen.ipinrulerpro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class Database extends SQLiteOpenHelper
{
    public static final String DB_NAME = "iPinRulerPro";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on the next open, passing the stored
     * version as oldVersion.
     */
    private static final int DB_VERSION = 4;

    /**
     * INIT_TABLE only holds the statement currently being executed.
     */
    String INIT_TABLE, DROP_TABLE;

    public Database(Context context)
    {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        INIT_TABLE = "CREATE TABLE IF NOT EXISTS items ("
                +" id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +" name CHAR,"
                +"data CHAR);";
        db.execSQL(INIT_TABLE);

        INIT_TABLE = "CREATE TABLE IF NOT EXISTS logs ("
                +" id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +" data CHAR);";
        db.execSQL(INIT_TABLE);

        INIT_TABLE = "CREATE TABLE IF NOT EXISTS fixlogs ("
                +" id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +" data CHAR,"
                +" chk CHAR);";
        db.execSQL(INIT_TABLE);

        // dataproject, datalist and dataitem each have a project column; the version 2 upgrade
        // step creates these same three tables.
        INIT_TABLE = "CREATE TABLE IF NOT EXISTS dataproject ("
                +" id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +" project CHAR,"
                +" number CHAR,"
                +" name CHAR,"
                +" contact CHAR,"
                +" phone CHAR,"
                +" address CHAR,"
                +" memo CHAR,"
                +" foldercolor CHAR,"
                +" createdate CHAR,"
                +" lastdate CHAR);";
        db.execSQL(INIT_TABLE);

        INIT_TABLE = "CREATE TABLE IF NOT EXISTS datalist ("
                +" id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +" project CHAR,"
                +" type CHAR,"
                +" number CHAR,"
                +" photo CHAR,"
                +" time CHAR,"
                +" memo CHAR,"
                +" text CHAR,"
                +" calculate CHAR,"
                +" distance CHAR,"
                +" source CHAR);";
        db.execSQL(INIT_TABLE);

        INIT_TABLE = "CREATE TABLE IF NOT EXISTS dataitem ("
                +" id INTEGER PRIMARY KEY AUTOINCREMENT,"
                +" project CHAR,"
                +" photo CHAR,"
                +" type CHAR,"
                +" point1x CHAR,"
                +" point1y CHAR,"
                +" point2x CHAR,"
                +" point2y CHAR,"
                +" point3x CHAR,"
                +" point3y CHAR,"
                +" point4x CHAR,"
                +" point4y CHAR,"
                +" ratio CHAR,"
                +" angle CHAR,"
                +" color CHAR,"
                +" pow CHAR,"
                +" unitname CHAR,"
                +" text CHAR);";
        db.execSQL(INIT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Only the case that matches oldVersion runs, because each ends with break. For example,
        // going from 3 to 4 only adds the source column, going from 2 creates the three tables
        // with source already present, and going from 1 does nothing here.
        switch (oldVersion)
        {
            case 1:
                break;
            case 2:
                INIT_TABLE = "CREATE TABLE IF NOT EXISTS dataproject ("
                        +" id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        +" project CHAR,"
                        +" number CHAR,"
                        +" name CHAR,"
                        +" contact CHAR,"
                        +" phone CHAR,"
                        +" address CHAR,"
                        +" memo CHAR,"
                        +" foldercolor CHAR,"
                        +" createdate CHAR,"
                        +" lastdate CHAR);";
                db.execSQL(INIT_TABLE);

                INIT_TABLE = "CREATE TABLE IF NOT EXISTS datalist ("
                        +" id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        +" project CHAR,"
                        +" type CHAR,"
                        +" number CHAR,"
                        +" photo CHAR,"
                        +" time CHAR,"
                        +" memo CHAR,"
                        +" text CHAR,"
                        +" calculate CHAR,"
                        +" distance CHAR,"
                        +" source CHAR);";
                db.execSQL(INIT_TABLE);

                INIT_TABLE = "CREATE TABLE IF NOT EXISTS dataitem ("
                        +" id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        +" project CHAR,"
                        +" photo CHAR,"
                        +" type CHAR,"
                        +" point1x CHAR,"
                        +" point1y CHAR,"
                        +" point2x CHAR,"
                        +" point2y CHAR,"
                        +" point3x CHAR,"
                        +" point3y CHAR,"
                        +" point4x CHAR,"
                        +" point4y CHAR,"
                        +" ratio CHAR,"
                        +" angle CHAR,"
                        +" color CHAR,"
                        +" pow CHAR,"
                        +" unitname CHAR,"
                        +" text CHAR);";
                db.execSQL(INIT_TABLE);
                break;
            case 3:
                // Expects datalist to exist at version 3 without source; ALTER TABLE adds the
                // column, leaving NULL in existing rows.
                INIT_TABLE = "ALTER TABLE datalist ADD source CHAR;";
                db.execSQL(INIT_TABLE);
                break;
        }

        // Always runs last. IF NOT EXISTS makes it skip tables that already exist and create the
        // missing ones, which is what covers an upgrade from version 1.
        onCreate(db);
    }
}
