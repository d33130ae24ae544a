/*
 * Lists the stored measurement projects and runs the home screen, with a settings panel, help
 * links, guide launch and project import and export. List taps look the project up in dataproject
 * by the same lastdate-descending order and offset, then open it or offer delete and export.
 * Export writes the project's rows from three tables as JSON files, adds its photos, packs them
 * into a password-encrypted .ipin zip and shares it. Import copies a picked file to temp.zip,
 * checks and extracts it, and inserts its rows under a new project number in one transaction. The
 * long-press handlers keep ProjectID and ProjectName for the delete and export actions that
 * follow.
 */
package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Deflater;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONObject;

public class HomePage extends Activity implements View.OnClickListener {
    private Context context;
    private GlobalVariable globalVariable;
    /**
     * One Intent is reused by several actions: list taps, new project and the guide only call
     * setClass on it, while the web, PDF, FAQ and import buttons replace it with a fresh Intent.
     */
    private Intent intent = new Intent();
    /**
     * Time of the last back-key press in milliseconds; onKeyDown compares against it to spot a
     * second press within one second.
     */
    private long DoubleClickBackTime = 0;
    /**
     * Settings button opens the settings panel only when this is non-zero; initView fills it from
     * the stored "help1" value.
     */
    private int help1 = 0;
    private AllProjectList allProjectList;
    private ImageView BtnNewProject, ImportProject, BtnSetting, BtnBack, BtnGuide, BtnSkip, BtnTime, BtnWeb, BtnPDF, BtnFAQ, BtnContact;
    private RelativeLayout help_layout, setting_layout;
    /**
     * Both settings hold 0 or 1; onClick flips them with (x + 1) % 2 and SetConfig paints the
     * matching button state.
     */
    private int SkipGuideType = 0, TimeStampType = 0;
    private ListView listview;
    private TextView Version;
    private Handler handler;
    /**
     * Set by the long-press handler and read afterwards by DeleteProject and ExportProject, so
     * those two act on the row last long-pressed.
     */
    private String ProjectID, ProjectName;
    /**
     * Request code that ties the file picker started by the import button to its result in
     * onActivityResult.
     */
    final int REQUEST_IMPORT = 9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Crash reporting is started before the layout is inflated so that failures during setup
        // are also reported.
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.home_page);
        // Scaling is initialised first and then applied to the root view, so every child is
        // resized before initView looks the views up.
        FixScale.initial(this);
        FixScale.changeAllViewSize(findViewById(R.id.home_page));
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs right after onCreate, so on first launch the list adapter is built
        // twice; each call replaces the adapter and listeners, which picks up projects added or
        // deleted while away.
        initData();
    }

    void initView() {
        //region 上方自製title bar
        initGlobalVariable();
        context = this;
        help_layout = (RelativeLayout) findViewById(R.id.help_layout);
        // "help1" is written as 1 and read straight back, so the settings button check in onClick
        // sees the stored value.
        globalVariable.UpdateData("help1", "1");
        help1 = Integer.valueOf(globalVariable.GetData("help1"));
        BtnSetting = (ImageView) findViewById(R.id.BtnSetting);
        BtnNewProject = (ImageView) findViewById(R.id.BtnNewProject);
        ImportProject = (ImageView) findViewById(R.id.ImportProject);
        BtnSetting.setOnClickListener(this);
        BtnNewProject.setOnClickListener(this);
        ImportProject.setOnClickListener(this);
        //endregion
        //region 設定
        setting_layout = (RelativeLayout) findViewById(R.id.setting_layout);
        BtnBack = (ImageView) findViewById(R.id.BtnBack);
        BtnGuide = (ImageView) findViewById(R.id.BtnGuide);
        BtnSkip = (ImageView) findViewById(R.id.BtnSkip);
        BtnTime = (ImageView) findViewById(R.id.BtnTime);
        BtnWeb = (ImageView) findViewById(R.id.BtnWeb);
        BtnPDF = (ImageView) findViewById(R.id.BtnPDF);
        BtnFAQ = (ImageView) findViewById(R.id.BtnFAQ);
        BtnContact = (ImageView) findViewById(R.id.BtnContact);
        Version = (TextView) findViewById(R.id.Version);
        BtnBack.setOnClickListener(this);
        BtnGuide.setOnClickListener(this);
        BtnSkip.setOnClickListener(this);
        BtnTime.setOnClickListener(this);
        BtnWeb.setOnClickListener(this);
        BtnPDF.setOnClickListener(this);
        BtnFAQ.setOnClickListener(this);
        BtnContact.setOnClickListener(this);
        //endregion
        //region 清單
        listview = (ListView) findViewById(R.id.listview);
        //endregion
        PackageInfo packageInfo;
        String versionName = "";
        // If the package lookup throws, the version label is left as an empty string.
        try {
            packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (Exception e) {
        }
        Version.setText(versionName);
        //region 設定值初始化
        // 根據設定值，變更button顏色
        SkipGuideType = Integer.valueOf(globalVariable.GetData("SkipGuideType"));
        TimeStampType = Integer.valueOf(globalVariable.GetData("TimeStampType"));
        SetConfig();
        //endregion
        initData();
        //region Handler
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        globalVariable.UpdateData("TeachGuide", "0");
                        TeachGuide();
                        break;
                    case 2:
                        TeachGuide();
                        break;
                }
            }
        };
        //endregion
    }

    private void initGlobalVariable() {
        // The Application object is cast to GlobalVariable, which holds the database, cursor and
        // shared settings used everywhere in this screen.
        globalVariable = (GlobalVariable) getApplicationContext();
        globalVariable.InitialView(this, this);
        globalVariable.NowPage = "homepage";
    }

    void initData() {
        allProjectList = new AllProjectList(globalVariable);
        listview.setAdapter(allProjectList);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // SQLite "limit offset,count" picks one row by list position, for example position
                // 2 gives "limit 2,1", the third most recently changed project; this must match
                // the order the list is shown in.
                globalVariable.rawQuery("select * from dataproject order by lastdate desc limit " + position + ",1");
                if (globalVariable.cursor.moveToNext()) {
                    globalVariable.Project = globalVariable.GetDBData("project");
                    intent.setClass(context, M2D.class);
                    startActivity(intent);
                    // This screen is finished after opening the project, so returning from M2D
                    // does not come back to this instance.
                    finish();
                }
                globalVariable.cursor.close();
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Same position-to-row lookup as the tap handler; the project's name and number
                // are saved in fields because the dialog callbacks run later.
                globalVariable.rawQuery("select * from dataproject order by lastdate desc limit " + position + ",1");
                if (globalVariable.cursor.moveToNext()) {
                    ProjectName = globalVariable.GetDBData("name");
                    ProjectID = globalVariable.GetDBData("project");
                    AlertDialog.Builder builder = new AlertDialog.Builder(globalVariable.context);
                    builder.setTitle(getString(R.string.Select));
                    builder.setNeutralButton(getString(R.string.Cancel), null);
                    builder.setNegativeButton(getString(R.string.Delete),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DeleteProject();
                                }
                            });
                    builder.setPositiveButton(getString(R.string.Export), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ExportProject();
                        }
                    });
                    builder.show();
                }
                globalVariable.cursor.close();
                // Returning true consumes the long press so the normal item click does not also
                // fire.
                return true;
            }
        });
    }

    /**
     * Asks for confirmation, then removes the project's rows from dataproject, datalist and
     * dataitem, all matched on the ProjectID saved by the last long press.
     */
    private void DeleteProject() {
        AlertDialog.Builder builder = new AlertDialog.Builder(globalVariable.context);
        builder.setTitle(getString(R.string.Delete_Data));
        builder.setNeutralButton(getString(R.string.Cancel), null);
        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                globalVariable.execSQL("delete from dataproject where project = '" + ProjectID + "'");
                globalVariable.execSQL("delete from datalist where project = '" + ProjectID + "'");
                globalVariable.execSQL("delete from dataitem where project = '" + ProjectID + "'");
                // The adapter is told its data changed so the list can redraw without the deleted
                // project.
                allProjectList.notifyDataSetChanged();
            }
        });
        builder.show();
    }

    /**
     * Builds the file list in TempDir, compresses and encrypts it into "<ProjectName>.ipin", then
     * offers it through a share chooser.
     */
    private void ExportProject() {
        //region 搬移資料夾
        globalVariable.MoveProjectFolder(ProjectID);
        //endregion
        //region 找出要匯出的檔案
        ArrayList<File> arrayList = new ArrayList<File>();
        File file = new File(globalVariable.TempDir + "/project");
        File file2 = new File(globalVariable.TempDir + "/list");
        File file3 = new File(globalVariable.TempDir + "/item");
        // Each JSON file is added only if it exists after writing, since SaveJSONtext swallows
        // write failures.
        SaveJSONtext(file, GetJSONforDataProject());
        if (file.exists())
            arrayList.add(file);

        SaveJSONtext(file2, GetJSONforDataList());
        if (file2.exists())
            arrayList.add(file2);

        SaveJSONtext(file3, GetJSONforDataItem());
        if (file3.exists())
            arrayList.add(file3);

        // Only datalist rows of type 5 or 6 carry photos; each may have "<photo>.jpg" and
        // "<photo>_m.jpg" under TempDir/<ProjectID>, and either is included only when present.
        globalVariable.rawQuery("select * from datalist where project = '" + ProjectID + "' and (type = '5' or type = '6') order by id asc");
        while (globalVariable.cursor.moveToNext()) {
            try {
                File file4 = new File(globalVariable.TempDir + "/" + ProjectID + "/" + globalVariable.GetDBData("photo") + ".jpg");
                if (file4.exists()) {
                    arrayList.add(file4);
                }
                file4 = new File(globalVariable.TempDir + "/" + ProjectID + "/" + globalVariable.GetDBData("photo") + "_m.jpg");
                if (file4.exists()) {
                    arrayList.add(file4);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        globalVariable.cursor.close();
        //endregion
        //region 壓縮檔案
        File IPINzip = new File(globalVariable.TempDir + "/" + ProjectName + ".ipin");
        try {
            // An existing archive of the same name is removed first so the new files are not added
            // into an old zip.
            if (IPINzip.exists())
                IPINzip.delete();
            ZipFile zipFile = new ZipFile(IPINzip);
            ZipParameters parameters = new ZipParameters();
            parameters.setCompressionMethod(Deflater.DEFLATED); // 壓縮方式
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL); // 壓縮級別
            // Standard zip encryption with a fixed password; ImportProject sets the same password
            // and accepts only encrypted archives, so both sides must change together.
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD); // 加密方式
            parameters.setPassword("iPinRuler168");
            zipFile.addFiles(arrayList, parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        //endregion
        Intent email = new Intent();
        email.setAction(Intent.ACTION_SEND);
        // 將檔案轉成URI格式
        Uri uri = FileProvider.getUriForFile(this, "com.ixvifen.ipinrulerpro", IPINzip);
        email.putExtra(Intent.EXTRA_STREAM, uri);
        // 設定郵件文件格式
        email.setType("*/*");
        startActivity(Intent.createChooser(email, null));
    }

    /**
     * Replaces the file with the given JSON text; on failure the error is only logged and the file
     * may be missing, which callers check with exists().
     */
    private void SaveJSONtext(File file, String json) {
        if (file.exists())
            file.delete();
        try {
            FileWriter fileWriter = new FileWriter(file);
            fileWriter.write(json);
            fileWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces {"1": {...}} for the project row, or "{}" when no row matches; import reads key
     * "1", so an empty export fails on import.
     */
    private String GetJSONforDataProject() {
        JSONObject jsonObject = new JSONObject();
        int i = 0;
        globalVariable.rawQuery("select * from dataproject where project = '" + ProjectID + "'");
        if (globalVariable.cursor.moveToNext()) {
            try {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("project", globalVariable.GetDBData("project"));
                jsonObject1.put("number", globalVariable.GetDBData("number"));
                jsonObject1.put("contact", globalVariable.GetDBData("contact"));
                jsonObject1.put("name", globalVariable.GetDBData("name"));
                jsonObject1.put("phone", globalVariable.GetDBData("phone"));
                jsonObject1.put("address", globalVariable.GetDBData("address"));
                jsonObject1.put("memo", globalVariable.GetDBData("memo"));
                jsonObject1.put("foldercolor", globalVariable.GetDBData("foldercolor"));
                jsonObject1.put("createdate", globalVariable.GetDBData("createdate"));
                jsonObject1.put("lastdate", globalVariable.GetDBData("lastdate"));
                // The pre-increment makes keys start at "1", the numbering the import loops
                // expect.
                jsonObject.put(String.valueOf(++i), jsonObject1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        globalVariable.cursor.close();
        return jsonObject.toString();
    }

    /**
     * Rows are keyed "1", "2", … in ascending id order; for three rows the keys are "1" to "3",
     * which the import loop walks by counting up to length().
     */
    private String GetJSONforDataList() {
        JSONObject jsonObject = new JSONObject();
        int i = 0;
        globalVariable.rawQuery("select * from datalist where project = '" + ProjectID + "' order by id asc");
        while (globalVariable.cursor.moveToNext()) {
            try {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("id", globalVariable.GetDBData("id"));
                jsonObject1.put("project", globalVariable.GetDBData("project"));
                jsonObject1.put("type", globalVariable.GetDBData("type"));
                jsonObject1.put("number", globalVariable.GetDBData("number"));
                jsonObject1.put("photo", globalVariable.GetDBData("photo"));
                jsonObject1.put("time", globalVariable.GetDBData("time"));
                jsonObject1.put("memo", globalVariable.GetDBData("memo"));
                jsonObject1.put("text", globalVariable.GetDBData("text"));
                jsonObject1.put("calculate", globalVariable.GetDBData("calculate"));
                jsonObject1.put("distance", globalVariable.GetDBData("distance"));
                jsonObject1.put("source", globalVariable.GetDBData("source"));
                jsonObject.put(String.valueOf(++i), jsonObject1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        globalVariable.cursor.close();
        return jsonObject.toString();
    }

    /**
     * Same keyed layout as GetJSONforDataList, one entry per dataitem row of the project, with its
     * four points, ratio, angle and label fields.
     */
    private String GetJSONforDataItem() {
        JSONObject jsonObject = new JSONObject();
        int i = 0;
        globalVariable.rawQuery("select * from dataitem where project = '" + ProjectID + "' order by id asc");
        while (globalVariable.cursor.moveToNext()) {
            try {
                JSONObject jsonObject1 = new JSONObject();
                jsonObject1.put("id", globalVariable.GetDBData("id"));
                jsonObject1.put("project", globalVariable.GetDBData("project"));
                jsonObject1.put("photo", globalVariable.GetDBData("photo"));
                jsonObject1.put("type", globalVariable.GetDBData("type"));
                jsonObject1.put("point1x", globalVariable.GetDBData("point1x"));
                jsonObject1.put("point1y", globalVariable.GetDBData("point1y"));
                jsonObject1.put("point2x", globalVariable.GetDBData("point2x"));
                jsonObject1.put("point2y", globalVariable.GetDBData("point2y"));
                jsonObject1.put("point3x", globalVariable.GetDBData("point3x"));
                jsonObject1.put("point3y", globalVariable.GetDBData("point3y"));
                jsonObject1.put("point4x", globalVariable.GetDBData("point4x"));
                jsonObject1.put("point4y", globalVariable.GetDBData("point4y"));
                jsonObject1.put("ratio", globalVariable.GetDBData("ratio"));
                jsonObject1.put("angle", globalVariable.GetDBData("angle"));
                jsonObject1.put("color", globalVariable.GetDBData("color"));
                jsonObject1.put("pow", globalVariable.GetDBData("pow"));
                jsonObject1.put("unitname", globalVariable.GetDBData("unitname"));
                jsonObject1.put("text", globalVariable.GetDBData("text"));
                jsonObject.put(String.valueOf(++i), jsonObject1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        globalVariable.cursor.close();
        return jsonObject.toString();
    }

    /**
     * Maps stored foldercolor codes "2" to "7" onto the six folder colour drawables; any other
     * value, including "1" or empty, gives the grey folder.
     */
    private int getFolderColor(String color) {
        switch (color) {
            case "2":
                return R.drawable.allpj_folder_red;
            case "3":
                return R.drawable.allpj_folder_orange;
            case "4":
                return R.drawable.allpj_folder_yellow;
            case "5":
                return R.drawable.allpj_folder_green;
            case "6":
                return R.drawable.allpj_folder_blue;
            case "7":
                return R.drawable.allpj_folder_purple;
            default:
                return R.drawable.allpj_folder_gray;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.BtnContact:
                // Finds every app that handles ACTION_SEND_MULTIPLE and keeps those whose package
                // name contains "android.gm" or "mail", building one addressed intent per match.
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                emailIntent.setType("*/*");
                PackageManager pm = getPackageManager();
                final List<ResolveInfo> matches = pm.queryIntentActivities(emailIntent, 0);
                List<LabeledIntent> intentList = new ArrayList<LabeledIntent>();
                for (int i = 0; i < matches.size(); i++) {
                    ResolveInfo info = matches.get(i);
                    String packageName = info.activityInfo.packageName;
                    if (packageName.contains("android.gm")
                            || packageName.contains("mail")) {
                        Intent intent = new Intent();
                        intent.setComponent(new ComponentName(packageName,
                                info.activityInfo.name));
                        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"service@maker.example"});
                        intent.putExtra(Intent.EXTRA_SUBJECT, "");
                        // 設定郵件文件格式
                        intent.setType("*/*");
                        // 將郵件加入意圖
                        intentList.add(new LabeledIntent(intent, packageName,
                                info.loadLabel(pm), info.icon));
                    }
                }
                // no mail app installed
                if (intentList.isEmpty())
                    break;
                // 選取郵件 APP
                Intent openInChooser = Intent.createChooser(intentList.remove(0), null);
                LabeledIntent[] extraIntents = intentList.toArray(new LabeledIntent[intentList.size()]);
                openInChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
                startActivity(openInChooser);
                break;
            case R.id.BtnPDF:
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.Help_2D_PDF)));
                startActivity(intent);
                break;
            case R.id.BtnFAQ:
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.Help_2D_FAQ)));
                startActivity(intent);
                break;
            case R.id.BtnWeb:
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.Help_2D_URL)));
                startActivity(intent);
                break;
            case R.id.BtnGuide:
                final AlertDialog.Builder builder = new AlertDialog.Builder(globalVariable.context);
                builder.setTitle(getString(R.string.Teach_Guide_Title));
                builder.setNeutralButton(getString(R.string.Cancel), null);
                builder.setNegativeButton(getString(R.string.Teach_Guide_Top), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Message msg = new Message();
                        msg.what = 1;
                        handler.sendMessage(msg);
                    }
                });
                builder.setPositiveButton(getString(R.string.Teach_Guide_Continue), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Message msg = new Message();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                });
                builder.show();
                break;
            case R.id.BtnSetting:
                // The settings panel opens only when help1 is non-zero; otherwise the tap does
                // nothing.
                if (help1 != 0)
                    setting_layout.setVisibility(View.VISIBLE);
                break;
            case R.id.ImportProject:
                intent = new Intent();
                intent.setType("*/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The picked file comes back in onActivityResult under REQUEST_IMPORT.
                startActivityForResult(intent, REQUEST_IMPORT);
                break;
            case R.id.BtnNewProject:
                globalVariable.UpdateData("help1", "1");
                // A new project is set up in global state before M2D opens, and this screen is
                // then finished.
                globalVariable.NewProject();
                intent.setClass(this, M2D.class);
                startActivity(intent);
                finish();
                break;
            case R.id.BtnBack:
                setting_layout.setVisibility(View.GONE);
                break;
            case R.id.BtnTime:
                // Flips between 0 and 1 (0→1, 1→0), stores the new value and repaints the buttons.
                TimeStampType = (TimeStampType + 1) % 2;
                globalVariable.UpdateData("TimeStampType", String.valueOf(TimeStampType));
                SetConfig();
                break;
            case R.id.BtnSkip:
                SkipGuideType = (SkipGuideType + 1) % 2;
                globalVariable.UpdateData("SkipGuideType", String.valueOf(SkipGuideType));
                SetConfig();
                break;
        }
    }

    /**
     * The two buttons read their values in opposite senses: the time-stamp button shows on for 1,
     * the skip-guide button shows on for 0.
     */
    private void SetConfig() {
        // 根據設定值，變更button顏色
        if (TimeStampType == 1)
            BtnTime.setBackgroundResource(R.drawable.menu_button_on);
        else
            BtnTime.setBackgroundResource(R.drawable.menu_button_off);
        if (SkipGuideType == 0)
            BtnSkip.setBackgroundResource(R.drawable.menu_button_on);
        else
            BtnSkip.setBackgroundResource(R.drawable.menu_button_off);
    }

    private void TeachGuide() {
        // GuideState is loaded from the stored "TeachGuide" step, so a message of what 1 starts
        // from step 0 and what 2 continues from the saved step.
        globalVariable.GuideState = Integer.valueOf(globalVariable.GetData("TeachGuide"));
        // Project is set to "0" so the guide does not open against a stored project.
        globalVariable.Project = "0";
        intent.setClass(context, TeachGuide.class);
        startActivity(intent);
        finish();
    }

    /**
     * Imports an .ipin archive: it must be encrypted and valid, its entries are checked, then it
     * is extracted into TempDir and its three JSON files are read. Rows are inserted under a new
     * project number. Any exception or invalid archive rolls the transaction back and shows the
     * import-failed message.
     */
    private void ImportProject(File IPINFolder) {
        boolean ok = false;
        if (IPINFolder.exists())
            globalVariable.ShowLog("exists");
        else
            globalVariable.ShowLog("not exists");
        // One transaction: a failure part way keeps none of the rows.
        GlobalVariable.sql.beginTransaction();
        try {
            globalVariable.ShowLog("file:" + IPINFolder);
            ZipFile zipFile = new ZipFile(IPINFolder);
            // An unencrypted or unreadable file leaves ok false, so nothing is inserted, the
            // transaction ends without success and the error message is shown.
            if (zipFile.isEncrypted() && zipFile.isValidZipFile())
                ok = true;
            if (ok) {
                zipFile.setPassword("iPinRuler168");
                // Entry paths are checked before extractAll, so an archive with any entry
                // resolving outside TempDir throws before anything is written.
                checkEntriesInsideDir(zipFile, new File(globalVariable.TempDir));
                zipFile.extractAll(globalVariable.TempDir);
                JSONObject jsonObject = new JSONObject(ReadJSON("project"));
                globalVariable.rawQuery("select * from dataproject");
                // Picks one more than the highest existing project number, or "1" if there are
                // none; for existing 1, 3, 2 the value goes 2, then 4, and stays 4.
                String ProjectID = "1";
                ///尋找可以使用的 project number
                while (globalVariable.cursor.moveToNext())
                    if (Integer.parseInt(globalVariable.GetDBData("project")) >= Integer.parseInt(ProjectID))
                        ProjectID = String.valueOf(Integer.parseInt(globalVariable.GetDBData("project")) + 1);
                // The imported project's lastdate is the import time, so it sorts first in the
                // lastdate-descending list; createdate is kept from the file.
                String ProjectDate = globalVariable.GetTime("yyyy/MM/dd HH:mm:ss");
                // dataproject
                JSONObject jsonObject1 = jsonObject.getJSONObject("1");
                // Each text value has single quotes doubled, for example it's becomes it''s, so it
                // stays inside its SQL string literal.
                String txtsql = "insert into dataproject(project,number,name,contact,phone,address,memo,foldercolor,createdate,lastdate) values('" + ProjectID + "','" + jsonObject1.getString("number").replace("'", "''") + "'," +
                        "'" + jsonObject1.getString("name").replace("'", "''") + "','" + jsonObject1.getString("contact").replace("'", "''") + "'," +
                        "'" + jsonObject1.getString("phone").replace("'", "''") + "','" + jsonObject1.getString("address").replace("'", "''") + "'," +
                        "'" + jsonObject1.getString("memo").replace("'", "''") + "','" + jsonObject1.getString("foldercolor").replace("'", "''") + "'," +
                        "'" + jsonObject1.getString("createdate").replace("'", "''") + "','" + ProjectDate + "')";
                globalVariable.execSQL(txtsql);

                // datalist
                jsonObject = new JSONObject(ReadJSON("list"));
                // The counter is raised before reading, so keys "1" to length() are read in order;
                // the exported id values are not inserted.
                for (int i = 0; i < jsonObject.length(); ) {
                    i++;
                    jsonObject1 = jsonObject.getJSONObject(String.valueOf(i));
                    txtsql = "insert into datalist(project,type,number,photo,time,memo,text,calculate,distance,source) values('" + ProjectID + "','" + jsonObject1.getString("type").replace("'", "''") + "','" + jsonObject1.getString("number").replace("'", "''") + "'," +
                            "'" + jsonObject1.getString("photo").replace("'", "''") + "','" + jsonObject1.getString("time").replace("'", "''") + "','" + jsonObject1.getString("memo").replace("'", "''") + "'," +
                            "'" + jsonObject1.getString("text").replace("'", "''") + "','" + jsonObject1.getString("calculate").replace("'", "''") + "','" + jsonObject1.getString("distance").replace("'", "''") + "'," +
                            "'" + jsonObject1.getString("source").replace("'", "''") + "')";
                    globalVariable.execSQL(txtsql);
                }

                //dataitem
                jsonObject = new JSONObject(ReadJSON("item"));
                // Same key walk for dataitem rows; a missing key or field throws JSONException and
                // rolls back every insert made so far.
                for (int i = 0; i < jsonObject.length(); ) {
                    i++;
                    jsonObject1 = jsonObject.getJSONObject(String.valueOf(i));
                    txtsql = "insert into dataitem(project,photo,type,point1x,point1y,point2x,point2y,point3x,point3y,point4x,point4y,ratio,angle,color,pow,unitname,text)" +
                            " values('" + ProjectID + "','" + jsonObject1.getString("photo").replace("'", "''") + "','" + jsonObject1.getString("type").replace("'", "''") + "'," +
                            "'" + jsonObject1.getString("point1x").replace("'", "''") + "','" + jsonObject1.getString("point1y").replace("'", "''") + "','" + jsonObject1.getString("point2x").replace("'", "''") + "'," +
                            "'" + jsonObject1.getString("point2y").replace("'", "''") + "'," +
                            "'" + jsonObject1.getString("point3x").replace("'", "''") + "','" + jsonObject1.getString("point3y").replace("'", "''") + "','" + jsonObject1.getString("point4x").replace("'", "''") + "'," +
                            "'" + jsonObject1.getString("point4y").replace("'", "''") + "'," +
                            "'" + jsonObject1.getString("ratio").replace("'", "''") + "','" + jsonObject1.getString("angle").replace("'", "''") + "','" + jsonObject1.getString("color").replace("'", "''") + "'," +
                            "'" + jsonObject1.getString("pow").replace("'", "''") + "'," +
                            "'" + jsonObject1.getString("unitname").replace("'", "''") + "','" + jsonObject1.getString("text").replace("'", "''") + "')";
                    globalVariable.execSQL(txtsql);
                }
                // Temporary JSON files and temp.zip are removed only on success; a failed import
                // leaves them in TempDir.
                globalVariable.MoveProjectFolder(ProjectID);
                new File(globalVariable.TempDir + "/project").delete();
                new File(globalVariable.TempDir + "/list").delete();
                new File(globalVariable.TempDir + "/item").delete();
                new File(globalVariable.TempDir + "/temp.zip").delete();
                // Marking success here is what makes endTransaction commit; every path that skips
                // this line rolls back.
                GlobalVariable.sql.setTransactionSuccessful();
            }
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
        } finally {
            GlobalVariable.sql.endTransaction();
        }
        // This message is shown both when the archive was not accepted and when any step above
        // threw.
        if (!ok) globalVariable.ShowError("", getString(R.string.Import_Project_Failed));
    }

    /**
     * Resolves each entry against the canonical target folder and throws if it lands outside it;
     * with base /a/tmp, "x/y.jpg" passes while "../x" becomes /a/x and fails. Adding the separator
     * also rejects a sibling such as /a/tmpx/y.
     */
    private void checkEntriesInsideDir(ZipFile zipFile, File dir) throws Exception {
        File baseDir = dir.getCanonicalFile();
        String basePath = baseDir.getPath();
        for (Object header : zipFile.getFileHeaders()) {
            String entryName = ((FileHeader) header).getFileName();
            String targetPath = new File(baseDir, entryName).getCanonicalPath();
            if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator))
                throw new IOException("Invalid zip entry: " + entryName);
        }
    }

    /**
     * Lines are joined without newlines, which is enough for the single-line JSON written by
     * SaveJSONtext; on a read error the text gathered so far is returned, often empty, and the
     * JSONObject built from it throws.
     */
    private String ReadJSON(String name) {
        String JSONstring = "";
        try {
            FileReader fileReader = new FileReader(globalVariable.TempDir + "/" + name);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            while (bufferedReader.ready()) {
                JSONstring += bufferedReader.readLine();
            }
            fileReader.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        globalVariable.ShowLog(JSONstring);
        return JSONstring;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_IMPORT) {
            if (data != null) {
                globalVariable.ShowLog("data:" + data);
                InputStream inputStream = null;
                OutputStream outputStream;
                Uri uri = data.getData();
                // Any temp.zip left from an earlier import is removed first, so a failed copy does
                // not import the old file.
                File backupfile = new File(globalVariable.TempDir + "/temp.zip");
                if (backupfile.exists())
                    backupfile.delete();
                try {
                    // Content URIs are opened through the ContentResolver and file URIs directly;
                    // any other scheme leaves the stream null, the copy fails in the catch and the
                    // import then reports failure.
                    switch (data.getScheme()) {
                        case ContentResolver.SCHEME_CONTENT:
                            inputStream = getContentResolver().openInputStream(uri);
                            break;
                        case ContentResolver.SCHEME_FILE:
                            inputStream = new FileInputStream(new File(uri.getPath()));
                            break;
                    }
                    outputStream = new FileOutputStream(backupfile);
                    byte[] buffer = new byte[1024];
                    int length;
                    // Copies in 1024-byte chunks until read returns -1 at end of stream.
                    while ((length = inputStream.read(buffer)) > -1) {
                        outputStream.write(buffer, 0, length);
                    }
                    inputStream.close();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Import is attempted even if the copy failed; it reports the failure when
                // temp.zip is missing or not a valid encrypted archive.
                ImportProject(backupfile);
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            // Two back presses less than 1000 ms apart close the app, for example presses at 5000
            // and 5600 ms (600 ms apart); a slower press only shows the close hint.
            if (System.currentTimeMillis() - DoubleClickBackTime < 1000) {
                // The Bluetooth connection is dropped before the process exits.
                globalVariable.BLE.DisConnect();
                finish();
                System.exit(0);
            } else {
                Toast.makeText(this, getString(R.string.CloseApp), Toast.LENGTH_LONG).show();
            }
            // Updated on every back press, so the next press is timed from this one.
            DoubleClickBackTime = System.currentTimeMillis();
            return true;
        } else {
            // Other keys are not handled here and go on to the default processing.
            return false;
        }
    }
}
