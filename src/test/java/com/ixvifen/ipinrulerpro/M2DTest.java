/*
 * Tests M2D apart from measuring: the log list's row views per type and unit, the calculator, the
 * photo editor and the saving of its items, saving and sharing pictures, gallery import, and the
 * way out to other screens. Each test begins in start, where startM2D runs Main's start-up through
 * StartTest, presses HomePage's new-project button and builds M2D from the intent it started.
 * Helpers write fixtures straight into the app's folders and database: photo makes a picture, its
 * thumbnail and its datalist row; query reads one value back; saved lists files by suffix. Every
 * tap, drag and list click is followed by idle, so the main looper's posted work has run before
 * anything is asserted.
 */
package com.ixvifen.ipinrulerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** M2D's log list, calculator, photo editor, saving and sharing, and its way out to other screens. */
@RunWith(RobolectricTestRunner.class)
public class M2DTest {
    /**
     * app, m2d and list are set anew in start for each test.
     */
    private GlobalVariable app;
    private M2D m2d;
    private ListView list;

    /** Main's start-up sets the folders and opens the database; HomePage's new project then starts M2D. */
    static M2D startM2D(GlobalVariable app) throws Exception {
        StartTest.startMain(StartTest.SENSORS);
        HomePage home = Robolectric.buildActivity(HomePage.class).setup().get();
        home.findViewById(R.id.BtnNewProject).performClick();
        M2D m2d = Robolectric.buildActivity(M2D.class, shadowOf(home).getNextStartedActivity()).setup()
                .windowFocusChanged(true).get();
        // Runs the work M2D posted while it was set up, so the list is filled before a test reads
        // it.
        idle();
        return m2d;
    }

    @Before
    public void start() throws Exception {
        app = (GlobalVariable) RuntimeEnvironment.getApplication();
        m2d = startM2D(app);
        list = m2d.findViewById(R.id.listview);
    }

    static void idle() {
        // Runs the tasks that are due on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(int id) {
        m2d.findViewById(id).performClick();
        idle();
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** A photo of the project as the camera leaves it: the picture, its 400-px thumbnail and its row. */
    private String photo(String name, int width, int height) throws Exception {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The picture goes in TempDir under the project's folder, the place M2D reads photos from.
        try (FileOutputStream out = new FileOutputStream(app.TempDir + "/" + app.Project + "/" + name + ".jpg")) {
            picture.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        try (FileOutputStream out = new FileOutputStream(app.TempDir + "/" + app.Project + "/" + name + "_m.jpg")) {
            // The thumbnail's longest side becomes 400 px: 640x480 gives 400x300, and 300x400
            // stays 300x400.
            Bitmap.createScaledBitmap(picture, width * 400 / Math.max(width, height), height * 400 / Math.max(width, height),
                    true).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        // Type 5 marks a portrait photo and 6 anything else, so a square picture counts as 6.
        app.InsertDataList(width < height ? "5" : "6", 1, name, "", "", "", 0);
        return name;
    }

    private String query(String sql, String... args) {
        try (Cursor c = GlobalVariable.sql.rawQuery(sql, args)) {
            // Only the first column of the first row; null when nothing matches.
            return c.moveToNext() ? c.getString(0) : null;
        }
    }

    private static List<File> saved(String dir, String suffix) {
        List<File> files = new ArrayList<>();
        // dir must exist, since the loop walks listFiles' result directly.
        for (File file : new File(dir).listFiles()) {
            if (file.getName().endsWith(suffix)) files.add(file);
        }
        return files;
    }

    @Test
    public void logListShowsEachRowTypeInTheChosenUnit() throws Exception {
        app.InsertDataList("0", 1, "", "", "", "", 150);
        app.InsertDataList("2", 3, "", "", "", "", 20000);
        app.InsertDataList("4", 1, "", "", "", "2+3", 5);
        photo("portrait", 300, 400);
        photo("landscape", 400, 300);
        tap(R.id.BtnUnit);
        tap(R.id.BtnM);

        // Six views: the date header at position 0, then the five rows in insertion order.
        assertEquals(6, list.getAdapter().getCount());
        View header = list.getAdapter().getView(0, null, list);
        assertEquals(new SimpleDateFormat("yyyy.MM.dd").format(new Date()), text(header, R.id.time));
        View line = list.getAdapter().getView(1, null, list);
        // 150 cm in metres is 1.5.
        assertEquals("1.5", text(line, R.id.distance));
        assertEquals("m", text(line, R.id.unit));
        View area = list.getAdapter().getView(2, null, list);
        // 20000 cm² is 2 m², and the pow view shows the square.
        assertEquals("2", text(area, R.id.distance));
        assertEquals("2", text(area, R.id.pow));
        assertEquals(View.VISIBLE, area.findViewById(R.id.pow).getVisibility());
        View calculation = list.getAdapter().getView(3, null, list);
        assertEquals("2+3", text(calculation, R.id.calculate));
        assertEquals("5", text(calculation, R.id.distance));
        for (int position : new int[] {4, 5}) {
            ImageView thumbnail = list.getAdapter().getView(position, null, list).findViewById(R.id.image);
            assertNotNull(((BitmapDrawable) thumbnail.getDrawable()).getBitmap());
            ViewGroup.LayoutParams size = thumbnail.getLayoutParams();
            // Position 4 is the 300x400 portrait, whose thumbnail must be taller than wide;
            // position 5 is the landscape.
            assertEquals(position == 4, size.width < size.height);
        }
        tap(R.id.BtnUnit);
        tap(R.id.BtnCFT);
        line = list.getAdapter().getView(1, null, list);
        assertEquals("尺", text(line, R.id.unit));
        assertEquals("4.95", text(line, R.id.distance)); // 150 cm in 尺 of 30.3 cm, as M2D's own rows count them
    }

    /** A reading from the list and typed numbers; × and ÷ go before + and −, and Enter stores the row. */
    @Test
    public void calculatorStoresAnExpressionOfReadingsAndNumbers() {
        app.InsertDataList("0", 1, "", "", "", "", 150);
        tap(R.id.BtnCal);
        // Position 1 is the reading after the header; clicking it puts its 150 into the
        // expression.
        list.performItemClick(null, 1, 1);
        for (int key : new int[] {R.id.BtnCalDivision, R.id.BtnCal3, R.id.BtnCalPlus, R.id.BtnCal2, R.id.BtnCalMulti, R.id.BtnCal5}) {
            tap(key);
        }
        assertEquals("150÷3+2x5", ((TextView) m2d.findViewById(R.id.CalProcess)).getText().toString());
        tap(R.id.BtnCalEnter);

        // × and ÷ come first: 150÷3 = 50 and 2×5 = 10, so 50 + 10 = 60 is stored with the
        // expression text.
        assertEquals("60", query("select distance from datalist where type = '4' and calculate = ?", "150÷3+2x5"));
        // Header, reading and the new calculation row.
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void calculatorIgnoresAnOperatorAfterATrailingPoint() {
        tap(R.id.BtnCal);
        for (int key : new int[] {R.id.BtnCal7, R.id.BtnCalPoint, R.id.BtnCalPlus, R.id.BtnCal5, R.id.BtnCalMulti}) {
            tap(key);
        }
        // The + pressed after "7." is dropped, 5 then completes 7.5, and x is accepted after a
        // digit.
        assertEquals("7.5x", ((TextView) m2d.findViewById(R.id.CalProcess)).getText().toString());
    }

    /** A negative result carries on to the next operator; a division by zero gives an infinite answer. */
    @Test
    public void calculatorCarriesOnFromANegativeResultAndDividesByZero() {
        tap(R.id.BtnCal);
        for (int key : new int[] {R.id.BtnCal3, R.id.BtnCalMinus, R.id.BtnCal5, R.id.BtnCalEquals, R.id.BtnCalPlus, R.id.BtnCal1, R.id.BtnCalEquals}) {
            tap(key);
        }
        // 3−5 = −2, then −2+1 = −1.
        assertEquals("-1", ((TextView) m2d.findViewById(R.id.CalAnswer)).getText().toString());
        // Enter stores −1 and clears the way for a new expression.
        tap(R.id.BtnCalEnter);
        for (int key : new int[] {R.id.BtnCal5, R.id.BtnCalDivision, R.id.BtnCal0, R.id.BtnCalEquals}) {
            tap(key);
        }
        // 5÷0 is double arithmetic, so the answer is Java's Infinity instead of an exception.
        assertEquals("Infinity", ((TextView) m2d.findViewById(R.id.CalAnswer)).getText().toString());
    }

    private M2D_DrawImage canvas() {
        return m2d.findViewById(R.id.DrawImage);
    }

    private void touch(int action, PointF at) {
        // Adds the canvas's translation so that at is given in canvas coordinates, the space the
        // items' points are kept in.
        canvas().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, at.x + canvas().getTranslateX(), at.y + canvas().getTranslateY(), 0));
    }

    /** A finger on an item's handle selects it; moving on drags the handle to the canvas point given. */
    private void select(PointF handle, PointF to) {
        // The first move is at the handle itself, so the drag starts from where the item was
        // touched.
        touch(MotionEvent.ACTION_DOWN, handle);
        touch(MotionEvent.ACTION_MOVE, handle);
        touch(MotionEvent.ACTION_MOVE, to);
        touch(MotionEvent.ACTION_UP, to);
    }

    /**
     * The first item of the type, or null, which lets a test check that an item was deleted.
     */
    private GlobalVariable.DataItem item(String type) {
        for (GlobalVariable.DataItem item : app.Item) {
            if (item.Type.equals(type)) return item;
        }
        return null;
    }

    @Test
    public void editorItemsAreEditedSavedInDataitemAndLoadedAgain() throws Exception {
        app.InsertDataList("0", 1, "", "", "", "", 150);
        String name = photo("wall", 640, 480);
        // Position 2 is the photo row, behind the header and the reading.
        list.performItemClick(null, 2, 2);
        assertEquals(View.VISIBLE, canvas().getVisibility());
        // The editor loads the full 640-px picture, not the 400-px thumbnail.
        assertEquals(640, canvas().getBitmap().getWidth());
        tap(R.id.BtnEditMenu);

        tap(R.id.BtnDrawCompass);
        // The compass, type 5, is placed with Point1 in the canvas middle; that point is kept to
        // reselect and to check the line's place.
        PointF middle = new PointF(item("5").Point1.x, item("5").Point1.y);
        select(middle, new PointF(300, 220));
        tap(R.id.BtnDrawLine);
        tap(R.id.BtnDrawSquare);
        tap(R.id.BtnDrawText);
        ((EditText) m2d.findViewById(R.id.InsertWord)).setText("Door");
        tap(R.id.word_layout);
        tap(R.id.BtnDrawLog);
        // With the log tool active, clicking the reading row turns it into a type-1 label carrying
        // 150 and its unit.
        list.performItemClick(null, 1, 1);
        assertEquals("150", item("1").Text);
        assertEquals("cm", item("1").UnitName);

        // The compass has been dragged away, so a touch at the middle selects the log label, which
        // the angle, size and colour edits below change.
        select(middle, middle);
        tap(R.id.BtnEditAngle);
        ((SeekBar) m2d.findViewById(R.id.AngleBar)).setProgress(225);
        tap(R.id.BtnEditSize);
        ((SeekBar) m2d.findViewById(R.id.SizeBar)).setProgress(5);
        tap(R.id.BtnEditColor);
        tap(R.id.ColorSelect5);
        // Selecting the square by its own Point1 makes it the item that BtnEditDelete removes.
        select(item("3").Point1, item("3").Point1);
        tap(R.id.BtnEditDelete);

        // BtnReturn writes the items to the database; clearing app.Item makes the reload below
        // come from there alone.
        tap(R.id.BtnReturn);
        app.Item.clear();
        list.performItemClick(null, 2, 2);
        assertEquals(name, app.Photo);
        // Five items were added and the square was deleted, leaving four.
        assertEquals(4, app.Item.size());
        assertEquals(null, item("3"));
        assertEquals(new PointF(300, 220), item("5").Point1);
        // The line is placed a fifth of the canvas width left of the middle.
        assertEquals(new PointF(middle.x - canvas().getWidth() / 5, middle.y), item("2").Point1);
        assertEquals("Door", item("4").Text);
        GlobalVariable.DataItem label = item("1");
        // AngleBar at 225 is read back as 45 and SizeBar at 5 as a ratio of 2.5.
        assertEquals(45, label.Angle);
        assertEquals(2.5f, label.Ratio, 0);
        assertEquals(5, label.Color);
        assertEquals("150", label.Text);
    }

    private Intent shared() {
        // Sharing must go through a chooser that wraps an ACTION_SEND intent.
        Intent chooser = shadowOf(m2d).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    /** The editor's save writes the drawn picture over the list picture and into DCIM; share sends it. */
    @Test
    public void editorSavesAndSharesThePictureWithItsItems() throws Exception {
        String name = photo("wall", 640, 480);
        list.performItemClick(null, 1, 1);
        tap(R.id.BtnEditMenu);
        tap(R.id.BtnDrawLine);
        // legacy graphics records drawing but does not paint pixels: the files' size shows the full render
        tap(R.id.BtnDrawReturn);
        // Leaving the drawing tools writes the full 640-px render over the _m.jpg file, which
        // photo made 400 px wide.
        assertEquals(640, BitmapFactory.decodeFile(app.TempDir + "/" + app.Project + "/" + name + "_m.jpg").getWidth());
        tap(R.id.BtnSavePhoto);
        List<File> dcim = saved(app.FilesDir, "_2d.png");
        // Exactly one _2d.png file appears in FilesDir, at the picture's full 480-px height.
        assertEquals(1, dcim.size());
        assertEquals(480, BitmapFactory.decodeFile(dcim.get(0).getPath()).getHeight());
        assertEquals(m2d.getString(R.string.SavePhoto_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        tap(R.id.BtnSharePhoto);
        Uri sent = shared().getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream is share.jpg in TempDir, exposed through the app's FileProvider authority.
        assertEquals(FileProvider.getUriForFile(m2d, "com.ixvifen.ipinrulerpro", new File(app.TempDir, "share.jpg")), sent);
    }

    /** A long press on a photo row saves it to DCIM or shares it. */
    @Test
    public void logPhotoIsSavedAndShared() throws Exception {
        photo("wall", 640, 480);
        // The listener is called directly at position 1, the photo row, as a long press would.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals(View.VISIBLE, m2d.findViewById(R.id.longclick1_layout).getVisibility());
        tap(R.id.BtnLogSave);
        assertEquals(1, saved(app.FilesDir, "_2d.png").size());
        // The panel is opened again for sharing after the save has run.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        tap(R.id.BtnLogShare);
        assertEquals("image/*", shared().getType());
        assertTrue(new File(app.TempDir, "share.jpg").exists());
    }

    @Test
    public void newProjectStartsM2DAgainOnIt() {
        tap(R.id.BtnNewProject);
        // The first project is 1, so the new one is 2 and gets its own dataproject row.
        assertEquals("2", app.Project);
        assertEquals("2", query("select project from dataproject where project = '2'"));
        assertEquals(M2D.class.getName(), shadowOf(m2d).getNextStartedActivity().getComponent().getClassName());
        // M2D restarts itself on the new project and finishes the current screen.
        assertTrue(m2d.isFinishing());
    }

    @Test
    public void homeGoesBackToHomePage() {
        tap(R.id.BtnHome1);
        assertEquals(HomePage.class.getName(), shadowOf(m2d).getNextStartedActivity().getComponent().getClassName());
        assertTrue(m2d.isFinishing());
    }

    /** A photo brought in from a 3-D archive (source 1) opens in M3D from its long-press panel. */
    @Test
    public void threeDPhotoOpensInM3D() throws Exception {
        photo("room", 640, 480);
        String id = query("select id from datalist where photo = 'room'");
        GlobalVariable.sql.execSQL("update datalist set source = '1' where id = ?", new Object[] {id});
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
        assertEquals(View.VISIBLE, m2d.findViewById(R.id.longclick_3d_layout).getVisibility());
        tap(R.id.BtnLog3D);
        // The photo's row id is handed over through app before M3D starts.
        assertEquals(id, app.OpenImageID);
        assertEquals(M3D.class.getName(), shadowOf(m2d).getNextStartedActivity().getComponent().getClassName());
    }

    /** The gallery's picture is copied into the project with its thumbnail, listed and opened in the editor. */
    @Test
    public void galleryPictureIsImportedListedAndOpened() throws Exception {
        File picked = new File(app.TempDir, "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Opening this URI through the content resolver now returns picked.jpg's bytes.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(picked));
        tap(R.id.BtnOpenPhoto);
        ShadowActivity.IntentForResult request = shadowOf(m2d).getNextStartedActivityForResult();
        // The gallery request must use code 9002, the code its result is matched by.
        assertEquals(9002, request.requestCode);
        assertEquals("image/*", request.intent.getType());
        // The result arrives as the gallery would send it: RESULT_OK with the picked URI as data.
        shadowOf(m2d).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle();

        String name = query("select photo from datalist where type = '6'");
        // The 800x600 import gets a thumbnail 400 px wide, by the same longest-side rule as photo.
        assertEquals(400, BitmapFactory.decodeFile(app.TempDir + "/" + app.Project + "/" + name + "_m.jpg").getWidth());
        // The header and the imported photo's row.
        assertEquals(2, list.getAdapter().getCount());
        // The editor then shows the full 800-px picture, and app.Photo names it.
        assertEquals(800, canvas().getBitmap().getWidth());
        assertEquals(name, app.Photo);
    }
}
