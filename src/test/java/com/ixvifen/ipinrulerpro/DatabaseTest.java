/*
 * Exercises the app's SQLite helper Database under Robolectric: a fresh open creates all six
 * tables, and a version-3 file is upgraded without losing rows. GlobalVariable's settings, project
 * and list helpers are checked against the rows they leave behind.
 */
package com.ixvifen.ipinrulerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private GlobalVariable app;

    @Before
    public void open() {
        app = (GlobalVariable) RuntimeEnvironment.getApplication();
    }

    /**
     * Number of rows a query returns; try-with-resources closes the cursor even when an assertion
     * fails.
     */
    private static int count(SQLiteDatabase db, String sql, String... args) {
        try (Cursor c = db.rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    @Test
    public void freshOpenCreatesEveryTable() {
        SQLiteDatabase db = new Database(app).getReadableDatabase();
        for (String table : new String[] {"items", "logs", "fixlogs", "dataproject", "datalist", "dataitem"}) {
            assertEquals(table, 1, count(db, "select name from sqlite_master where type='table' and name=?", table));
        }
    }

    @Test
    public void upgradeFromVersion3AddsSourceAndKeepsRows() {
        // The old datalist schema is written straight into the file named DB_NAME and stamped as
        // version 3, so opening it through Database runs its upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(Database.DB_NAME), null);
        old.execSQL("CREATE TABLE datalist (id INTEGER PRIMARY KEY AUTOINCREMENT, project CHAR, type CHAR, number CHAR,"
                + " photo CHAR, time CHAR, memo CHAR, text CHAR, calculate CHAR, distance CHAR)");
        old.execSQL("insert into datalist(project, type, distance) values('1', '0', '123.4')");
        old.setVersion(3);
        old.close();
        SQLiteDatabase db = new Database(app).getReadableDatabase();
        // The query names source, so it throws unless the upgrade added that column; the old row's
        // distance must still be there.
        try (Cursor c = db.rawQuery("select distance, source from datalist", null)) {
            assertTrue(c.moveToNext());
            assertEquals("123.4", c.getString(0));
        }
        assertEquals(0, count(db, "select * from dataproject"));
    }

    @Test
    public void settingsProjectsAndListRowsAsTheScreensUseThem() {
        // The GlobalVariable helpers go through the static sql field, so it is opened first.
        GlobalVariable.sql = new Database(app).getReadableDatabase();
        assertEquals("0", app.GetData("help1"));
        // A value with a quote is written before being overwritten with "1", and the read gives
        // back only the latest value.
        app.UpdateData("help1", "it's");
        app.UpdateData("help1", "1");
        assertEquals("1", app.GetData("help1"));

        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        app.NewProject();
        app.NewProject();
        // Two new projects leave the current one as "2", and its name is today's yyyyMMdd date
        // plus " (1)".
        assertEquals("2", app.Project);
        assertEquals(1, count(GlobalVariable.sql, "select * from dataproject where project='2' and name=?", today + " (1)"));

        app.InsertDataList("0", 1, "", "", "", "", 123.456);
        app.InsertDataList("0", 2, "", "", "", "", 7);
        assertEquals(1, count(GlobalVariable.sql, "select * from datalist where project='2' and type='1000'"));
        // The two inserts leave exactly one row of type '1000' in project 2, and 123.456 is stored
        // as the text '123.46', rounded to two decimals.
        assertEquals(1, count(GlobalVariable.sql, "select * from datalist where project='2' and distance='123.46'"));
    }
}
