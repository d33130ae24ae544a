/*
 * Drives HomePage's project screen and FileImport under Robolectric after Main has finished
 * starting up, reading the results straight from GlobalVariable's database, its TempDir and the
 * intents each screen starts. The helpers run in a fixed pattern: each click or dialog press
 * drains the main looper before the test checks anything, and each home() call builds a fresh
 * HomePage that reads the database as it stands at that moment. newProjectWithPhoto leaves a
 * project's rows and files behind, export shares that project as an archive, and assertImportedAs
 * compares the imported copy with the original.
 */
package com.ixvifen.ipinrulerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The project jobs of HomePage, reached after Main's start-up, and FileImport opening a shared .ipin. */
@RunWith(RobolectricTestRunner.class)
public class HomePageTest {
    /**
     * New project names and exported archive names both begin with this yyyyMMdd stamp, so tests
     * compare them against it.
     */
    private static final String TODAY = new SimpleDateFormat("yyyyMMdd").format(new Date());
    private GlobalVariable app;

    @Before
    public void startApp() throws Exception {
        app = (GlobalVariable) RuntimeEnvironment.getApplication();
        // Main's first started activity must be BLEConnect, which shows that start-up completed
        // before any HomePage job runs.
        Activity main = StartTest.startMain(StartTest.SENSORS);
        assertEquals(BLEConnect.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Moves the main looper's clock forward by this many seconds so delayed posts run; idle(0)
     * runs only what is already due.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static HomePage home() {
        return Robolectric.buildActivity(HomePage.class).setup().get();
    }

    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The looper is drained after the click so work the click posts has finished before the next
     * assertion.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    /**
     * Always acts on the most recently shown dialog, so a press that opens a second dialog changes
     * what the next press hits.
     */
    private static void press(int button) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        idle(0);
    }

    private static void longPress(HomePage home, int position) {
        ListView list = home.findViewById(R.id.listview);
        // Calls the listener directly with no row view, passing the position as both position and
        // id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    private int count(String sql, String... args) {
        try (Cursor c = GlobalVariable.sql.rawQuery(sql, args)) {
            return c.getCount();
        }
    }

    private String value(String sql, String... args) {
        try (Cursor c = GlobalVariable.sql.rawQuery(sql, args)) {
            // With no rows the cursor stays before the first row and getString fails, so callers
            // query only rows they know exist.
            c.moveToNext();
            return c.getString(0);
        }
    }

    /** A new project from HomePage with a reading, a photo (and its thumbnail) and a drawing item on it. */
    private File newProjectWithPhoto() throws Exception {
        // The click on a fresh HomePage creates the project and sets app.Project, which the rows
        // below are keyed to.
        click(home(), R.id.BtnNewProject);
        app.InsertDataList("0", 1, "", "", "", "", 123.4);
        app.InsertDataList("5", 1, "IMG1", "", "", "", 0);
        // The apostrophe in the text checks that quoting survives the export and import round
        // trip.
        app.execSQL("insert into dataitem(project,photo,type,point1x,text) values(?,?,?,?,?)", new Object[] {app.Project, "IMG1", "1", "12.5", "it's"});
        // Folder colour 3 is the orange folder, and the old lastdate pushes this project below any
        // newer one in the newest-first list.
        app.execSQL("update dataproject set foldercolor = '3', lastdate = '2000/01/01 00:00:00' where project = ?", new Object[] {app.Project});
        File folder = new File(app.TempDir, app.Project);
        folder.mkdirs();
        // The photo and its _m thumbnail go in TempDir/<project>, which is where export reads them
        // from.
        Files.write(new File(folder, "IMG1.jpg").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(folder, "IMG1_m.jpg").toPath(), new byte[] {4});
        return folder;
    }

    /** Long-press, Export: returns the uri HomePage shares. */
    private Uri export(HomePage home, int position) {
        longPress(home, position);
        // The positive button of the long-press dialog exports, and HomePage then starts a chooser
        // that wraps an ACTION_SEND carrying the file.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent chooser = next(home);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared content uri uses the app's package name as its authority.
        assertEquals("com.ixvifen.ipinrulerpro", uri.getAuthority());
        return uri;
    }

    private void assertImportedAs(String project, File oldFolder) throws Exception {
        // An imported project is named by today's date, not by the name it had, while its folder
        // colour carries over.
        assertEquals(TODAY, value("select name from dataproject where project = ?", project));
        assertEquals("3", value("select foldercolor from dataproject where project = ?", project));
        assertEquals(3, count("select * from datalist where project = ?", project));
        assertEquals("123.4", value("select distance from datalist where project = ? and type = '0'", project));
        assertEquals("it's", value("select text from dataitem where project = ? and point1x = '12.5'", project));
        File folder = new File(app.TempDir, project);
        assertArrayEquals(Files.readAllBytes(new File(oldFolder, "IMG1.jpg").toPath()), Files.readAllBytes(new File(folder, "IMG1.jpg").toPath()));
        assertArrayEquals(new byte[] {4}, Files.readAllBytes(new File(folder, "IMG1_m.jpg").toPath()));
        // Unpacked files must land in the project's own folder, with nothing left directly in
        // TempDir.
        assertFalse(new File(app.TempDir, "IMG1.jpg").exists());
    }

    @Test
    public void exportThenImportThroughThePickerMakesANewProject() throws Exception {
        // Project 1 (named TODAY, dated 2000) and then project 2, so row 1 of the list is project
        // 1.
        File folder = newProjectWithPhoto();
        click(home(), R.id.BtnNewProject);
        HomePage home = home();
        // newest first: the fresh project on top, the older one (orange folder) below
        ListView list = home.findViewById(R.id.listview);
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(TODAY, ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(app.getDrawable(R.drawable.allpj_folder_orange).getConstantState(), row.findViewById(R.id.image).getBackground().getConstantState());

        Uri uri = export(home, 1);
        // The archive is named after the exported project, and that project's name is TODAY.
        ZipFile zip = new ZipFile(new File(app.TempDir, TODAY + ".ipin"));
        assertTrue(zip.isEncrypted());
        StringBuilder names = new StringBuilder();
        for (Object header : zip.getFileHeaders()) names.append(((FileHeader) header).getFileName()).append(' ');
        // Entries come in this order: project rows, list rows, item rows, then the photo files.
        assertEquals("project list item IMG1.jpg IMG1_m.jpg ", names.toString());

        click(home, R.id.ImportProject);
        ShadowActivity.IntentForResult pick = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(9001, pick.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        // Returning the exported uri as the picker's result imports it as project 3, the next id
        // after the two that exist.
        shadowOf(home).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertImportedAs("3", folder);
        assertEquals(3, list.getAdapter().getCount());
    }

    @Test
    public void fileImportOpensAnExportedFile() throws Exception {
        File folder = newProjectWithPhoto();
        export(home(), 0);
        // A file uri stands in for a share from another app, opened with ACTION_VIEW.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(app.TempDir, TODAY + ".ipin")));
        app.NowPage = ""; // opened from another app while none of this app's screens runs
        FileImport opened = Robolectric.buildActivity(FileImport.class, view).setup().get();
        // FileImport's work is delayed, so three seconds of looper time let the import and the
        // hand-off finish.
        idle(3);
        assertImportedAs("2", folder);
        // Once the import is done, FileImport moves on to BLEConnect.
        assertEquals(BLEConnect.class.getName(), next(opened).getComponent().getClassName());
    }

    @Test
    public void anInvalidArchiveFailsToImport() throws Exception {
        HomePage home = home();
        File notZip = new File(app.TempDir, "note.ipin");
        // Plain text with an .ipin name is not a zip, so the picker import shows the failure
        // dialog and creates no project.
        Files.write(notZip.toPath(), "not a zip".getBytes());
        click(home, R.id.ImportProject);
        shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notZip)));
        assertEquals(home.getString(R.string.Import_Project_Failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, count("select * from dataproject"));
    }

    @Test
    public void fileImportOfAnArchiveThatBreaksPartWayKeepsNoRowsAndSaysSo() throws Exception {
        File archive = new File(app.TempDir, "broken.ipin");
        // The project entry is valid JSON, but the list entry stops mid-object, so the import
        // fails after it has read the project.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
            zip.putNextEntry(new ZipEntry("project"));
            zip.write(("{\"1\":{\"number\":\"\",\"name\":\"n\",\"contact\":\"\",\"phone\":\"\",\"address\":\"\","
                    + "\"memo\":\"\",\"foldercolor\":\"1\",\"createdate\":\"\"}}").getBytes());
            zip.putNextEntry(new ZipEntry("list"));
            zip.write("{\"1\":".getBytes()); // cut short
        }
        app.NowPage = "";
        FileImport opened = Robolectric.buildActivity(FileImport.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(archive))).setup().get();
        idle(3);
        assertEquals(app.getString(R.string.Import_Project_Failed), ShadowToast.getTextOfLatestToast());
        // The project row from the first entry must not remain once a later entry fails, and the
        // failure appears as a toast instead of a dialog.
        assertEquals(0, count("select * from dataproject"));
        assertEquals(BLEConnect.class.getName(), next(opened).getComponent().getClassName());
    }

    @Test
    public void newProjectsAreNamedByDateAndOpenInM2D() {
        HomePage home = home();
        click(home, R.id.BtnNewProject);
        // Creating a project opens M2D straight away.
        assertEquals(M2D.class.getName(), next(home).getComponent().getClassName());
        click(home(), R.id.BtnNewProject);
        // A second project made on the same day gets the " (1)" suffix so its name differs from
        // the first.
        assertEquals(TODAY + " (1)", value("select name from dataproject where project = '2'"));

        home = home();
        ListView list = home.findViewById(R.id.listview);
        // Project 2 is dated back after this list was built; a click on position 0 must still open
        // project 1.
        app.execSQL("update dataproject set lastdate = '2000/01/01 00:00:00' where project = '2'");
        list.performItemClick(null, 0, 0);
        assertEquals("1", app.Project);
        assertEquals(M2D.class.getName(), next(home).getComponent().getClassName());
    }

    @Test
    public void deleteRemovesTheProjectRows() throws Exception {
        newProjectWithPhoto();
        HomePage home = home();
        longPress(home, 0);
        // Negative is Delete on the long-press dialog, which brings up a confirmation whose
        // positive button deletes the project.
        press(AlertDialog.BUTTON_NEGATIVE);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, count("select * from dataproject"));
        assertEquals(0, count("select * from datalist"));
        // Deleting removes the project's rows from all three tables.
        assertEquals(0, count("select * from dataitem"));
    }

    @Test
    public void settingsToggleTheFlagsAndOpenTheHelpLinks() {
        HomePage home = home();
        click(home, R.id.BtnSetting);
        assertEquals(View.VISIBLE, home.findViewById(R.id.setting_layout).getVisibility());
        click(home, R.id.BtnTime);
        // Two presses of BtnSkip toggle the flag there and back, so SkipGuideType ends at 0 while
        // TimeStampType, pressed once, reads 1.
        click(home, R.id.BtnSkip);
        click(home, R.id.BtnSkip);
        assertEquals("1", app.GetData("TimeStampType"));
        assertEquals("0", app.GetData("SkipGuideType"));
        int[] buttons = {R.id.BtnWeb, R.id.BtnPDF, R.id.BtnFAQ};
        int[] links = {R.string.Help_2D_URL, R.string.Help_2D_PDF, R.string.Help_2D_FAQ};
        // Each help button opens its own string resource as a URL through ACTION_VIEW.
        for (int i = 0; i < buttons.length; i++) {
            click(home, buttons[i]);
            Intent link = next(home);
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            assertEquals(home.getString(links[i]), link.getDataString());
        }
        click(home, R.id.BtnBack);
        assertEquals(View.GONE, home.findViewById(R.id.setting_layout).getVisibility());
    }

    @Test
    public void contactOffersOnlyTheMailApps() throws Exception {
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        send.addDataType("*/*");
        // Both apps accept ACTION_SEND_MULTIPLE for any type, but only the mail app may be
        // offered.
        for (String other : new String[] {"com.example.mail", "com.example.notes"}) {
            ComponentName compose = new ComponentName(other, other + ".Compose");
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(compose);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(compose, send);
        }
        HomePage home = home();
        click(home, R.id.BtnContact);
        Intent chooser = next(home);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.example.mail.Compose", mail.getComponent().getClassName());
        assertEquals("service@maker.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The chooser lists no initial intents, so the notes app appears nowhere in it.
        assertEquals(0, chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS).length);
    }

    @Test
    public void theTutorialStartsFromTheTopOrContinues() {
        // The saved guide step 7 is what the positive choice resumes from.
        app.UpdateData("TeachGuide", "7");
        HomePage home = home();
        click(home, R.id.BtnGuide);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(TeachGuide.class.getName(), next(home).getComponent().getClassName());
        assertEquals(7, app.GuideState);
        // Starting the tutorial switches app.Project to "0".
        assertEquals("0", app.Project);

        home = home();
        click(home, R.id.BtnGuide);
        // The negative choice restarts at step 0 and also saves 0 as the stored step.
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(TeachGuide.class.getName(), next(home).getComponent().getClassName());
        assertEquals(0, app.GuideState);
        assertEquals("0", app.GetData("TeachGuide"));
    }
}
