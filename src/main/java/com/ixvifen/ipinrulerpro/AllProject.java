/*
 * Lists the saved projects and lets the user open, delete, export or import one. The list adapter
 * and both click handlers map a list position to the row at that offset in dataproject sorted by
 * lastdate descending, so they must keep the same ordering. A long press stores the chosen
 * project's id and name in fields that DeleteProject and ExportProject read afterwards. Export
 * writes project, list and item JSON text files to the temp directory, adds matching photos, zips
 * them with a password and offers the archive to a share chooser. Import copies a picked file to
 * temp.zip, extracts it with the same password and inserts its rows under a newly computed project
 * id.
 */
package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONObject;

/**
 * Every database read goes through the single shared globalVariable cursor: each rawQuery replaces
 * it, and each reader here closes it once it has finished with it.
 */
public class AllProject extends Activity implements View.OnClickListener{

    /**
     * Shared by the navigation paths; the import button and the back key replace it with a fresh
     * Intent instead of reusing it.
     */
    private Intent intent = new Intent();
    private GlobalVariable globalVariable;
    /**
     * Set together with ProjectName by the long-press handler; DeleteProject and ExportProject
     * read them later from the dialog callbacks.
     */
    private String ProjectID;
    private String ProjectName;
    private Context context;

    private ListView listview;
    private ImageView ImportProject,NewProject,Back;
    private AllProjectList allProjectList;

    /**
     * Request code for the file picker, matched again in onActivityResult.
     */
    final int REQUEST_IMPORT=9001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        setContentView(R.layout.all_project);
        // FixScale is initialised before it resizes the root view.
        FixScale.initial(this);
        FixScale.changeAllViewSize(findViewById(R.id.all_project));
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The adapter keeps no cached rows and queries the database on every getCount and getView,
        // so this refresh picks up projects changed while the activity was in the background.
        allProjectList.notifyDataSetChanged();
    }

    void initView() {
        initGlobalVariable();
        ImportProject=findViewById(R.id.ImportProject);
        NewProject=findViewById(R.id.NewProject);
        Back=findViewById(R.id.Back);
        ImportProject.setOnClickListener(this);
        NewProject.setOnClickListener(this);
        Back.setOnClickListener(this);
        listview=findViewById(R.id.listview);
        initData();
    }

    private void initGlobalVariable() {
        // Requires the application object to be a GlobalVariable; the cast throws
        // ClassCastException otherwise.
        globalVariable = (GlobalVariable)getApplicationContext();
        globalVariable.InitialView(this,this);
        globalVariable.NowPage="allproject";
    }

    void initData() {
        // Kept in a field because, inside the anonymous listeners below, this refers to the
        // listener rather than the activity.
        context=this;
        // Created only after initGlobalVariable has run, because the adapter's constructor reads
        // globalVariable.context.
        allProjectList=new AllProjectList(globalVariable);
        listview.setAdapter(allProjectList);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
                // The position is used as an OFFSET: tapping the third row (position 2) runs
                // "limit 2,1" and loads the third most recently changed project, which is the same
                // row the adapter drew there.
                globalVariable.rawQuery("select * from dataproject order by lastdate desc limit " + position + ",1");
                if(globalVariable.cursor.moveToNext()) {
                    // The project id is stored in the shared state before M2D starts, and this
                    // activity is then finished.
                    globalVariable.Project = globalVariable.GetDBData("project");
                    intent.setClass(context, M2D.class);
                    startActivity(intent);
                    finish();
                }
                // The cursor is closed whether or not a row was found.
                globalVariable.cursor.close();
            }
        });
        listview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                globalVariable.rawQuery("select * from dataproject order by lastdate desc limit " + position + ",1");
                if(globalVariable.cursor.moveToNext()) {
                    ProjectName=globalVariable.GetDBData("name");
                    ProjectID=globalVariable.GetDBData("project");
                    // Offers three buttons: Cancel does nothing, Delete asks for confirmation, and
                    // Export builds and shares the archive.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(globalVariable.context);
                    alertDialog.setTitle(getString(R.string.Select));
                    alertDialog.setNeutralButton(getString(R.string.Cancel), null);
                    alertDialog.setNegativeButton(getString(R.string.Delete), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {DeleteProject(); }});
                    alertDialog.setPositiveButton(getString(R.string.Export), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {ExportProject(); }});
                    alertDialog.show();
                }
                globalVariable.cursor.close();
                // Returning true consumes the long press, so the ordinary click handler does not
                // also open the project.
                return true;
            }
        });
    }

    /**
     * Asks for confirmation, then removes the project's rows from all three tables by ProjectID.
     * It uses the id captured by the most recent long press.
     */
    private void DeleteProject() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(globalVariable.context);
        alertDialog.setTitle(getString(R.string.Delete_Data));
        alertDialog.setNeutralButton(getString(R.string.Cancel), null);
        alertDialog.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {
            globalVariable.execSQL("delete from dataproject where project = '" + ProjectID + "'");
            globalVariable.execSQL("delete from datalist where project = '" + ProjectID + "'");
            globalVariable.execSQL("delete from dataitem where project = '" + ProjectID + "'");
            // Makes the list query the database again, so the deleted row disappears from the
            // display.
            allProjectList.notifyDataSetChanged();
        }});
        alertDialog.show();

    }

    /**
     * Builds the export archive from three JSON dumps plus the project's photos, then starts the
     * share chooser. MoveProjectFolder runs first, and photos are then looked up under
     * TempDir/ProjectID.
     */
    private void ExportProject() {
        globalVariable.MoveProjectFolder(ProjectID);
        ArrayList<File> filelist=new ArrayList<File>();
        File projecttext=new File(globalVariable.TempDir+"/project");
        File listtext=new File(globalVariable.TempDir+"/list");
        File itemtext=new File(globalVariable.TempDir+"/item");
        SaveJSONtext(projecttext,GetJSONforDataProject());
        // Only files that actually exist are added, because SaveJSONtext swallows write errors.
        if(projecttext.exists())  {filelist.add(projecttext); }
        SaveJSONtext(listtext,GetJSONforDataList());
        if(listtext.exists())  {filelist.add(listtext); }
        SaveJSONtext(itemtext,GetJSONforDataItem());
        if(itemtext.exists())  {filelist.add(itemtext); }
        // Only datalist rows of type 5 or 6 contribute photos. For a photo value "abc" in project
        // 7, the code checks TempDir/7/abc.jpg and TempDir/7/abc_m.jpg and adds whichever of them
        // exist.
        globalVariable.rawQuery("select * from datalist where project = '" + ProjectID + "' and (type = '5' or type = '6') order by id asc");
        while(globalVariable.cursor.moveToNext()) {
            try {
                File photo1=new File(globalVariable.TempDir+"/"+ProjectID+"/"+globalVariable.GetDBData("photo")+".jpg");
                if(photo1.exists())  {filelist.add(photo1); }
                File photo2=new File(globalVariable.TempDir+"/"+ProjectID+"/"+globalVariable.GetDBData("photo")+"_m"+".jpg");
                if(photo2.exists())  {filelist.add(photo2); }
            } catch(Exception e) {e.printStackTrace();}
        }
        globalVariable.cursor.close();
        // The archive is named after the project with an .ipin extension. Any older file of that
        // name is deleted first, so addFiles starts from an empty archive.
        File zipfile=new File(globalVariable.TempDir+"/"+ProjectName+".ipin");
        try {
            if(zipfile.exists()) {zipfile.delete();}
            ZipFile zip=new ZipFile(zipfile);
            ZipParameters parameters=new ZipParameters();
            // deflate, level 5, standard zip encryption
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);
            parameters.setEncryptFiles(true);
            parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
            // ImportProject sets exactly this password before extracting, so the two must stay
            // identical.
            parameters.setPassword("iPinRuler168");
            zip.addFiles(filelist,parameters);
        } catch (Exception e) { e.printStackTrace();}
        Intent i=new Intent();
        i.setAction(Intent.ACTION_SEND);
        // getUriForFile throws IllegalArgumentException unless a FileProvider with this authority
        // is registered and its paths cover TempDir.
        i.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this,"com.ixvifen.ipinrulerpro",zipfile));
        i.setType("*/*");
        startActivity(Intent.createChooser(i,null));
    }

    /**
     * Deletes any old file, then writes the text in one pass. On an exception it only prints the
     * stack trace, which can leave the file missing or partial.
     */
    private void SaveJSONtext(File file, String jsontext) {
        if(file.exists()) {file.delete();}
        try {
            FileWriter jsonwriter=new FileWriter(file);
            jsonwriter.write(jsontext);
            jsonwriter.close();
        } catch(Exception e) {e.printStackTrace();}
    }

    /**
     * Produces {"1": {...}}, a single project object under the key "1", which is the key
     * ImportProject reads back.
     */
    private String GetJSONforDataProject() {
        JSONObject jsonobject=new JSONObject();
        globalVariable.rawQuery("select * from dataproject where project = '" + ProjectID + "'");
        JSONObject object;
        if(globalVariable.cursor.moveToNext()) {
            try {
                object=new JSONObject();
                object.put("project",globalVariable.GetDBData("project"));
                object.put("number",globalVariable.GetDBData("number"));
                object.put("contact",globalVariable.GetDBData("contact"));
                object.put("name",globalVariable.GetDBData("name"));
                object.put("phone",globalVariable.GetDBData("phone"));
                object.put("address",globalVariable.GetDBData("address"));
                object.put("memo",globalVariable.GetDBData("memo"));
                object.put("foldercolor",globalVariable.GetDBData("foldercolor"));
                object.put("createdate",globalVariable.GetDBData("createdate"));
                object.put("lastdate",globalVariable.GetDBData("lastdate"));
                jsonobject.put(String.valueOf(1),object);
            } catch(Exception e) {e.printStackTrace();}
        }
        globalVariable.cursor.close();
        return jsonobject.toString();
    }

    /**
     * Numbers the rows from 1 in id order. For example, three rows become the keys "1", "2" and
     * "3". num is incremented only after a successful put, so a row that fails leaves no gap, and
     * import's 1..length loop depends on that.
     */
    private String GetJSONforDataList() {
        JSONObject jsonobject=new JSONObject();
        globalVariable.rawQuery("select * from datalist where project = '" + ProjectID + "' order by id asc");
        JSONObject object;
        int num=1;
        while(globalVariable.cursor.moveToNext()) {
            try {
                object=new JSONObject();
                // The id is written out, but ImportProject never reads it back when it inserts
                // rows.
                object.put("id",globalVariable.GetDBData("id"));
                object.put("project",globalVariable.GetDBData("project"));
                object.put("type",globalVariable.GetDBData("type"));
                object.put("number",globalVariable.GetDBData("number"));
                object.put("photo",globalVariable.GetDBData("photo"));
                object.put("time",globalVariable.GetDBData("time"));
                object.put("memo",globalVariable.GetDBData("memo"));
                object.put("text",globalVariable.GetDBData("text"));
                object.put("calculate",globalVariable.GetDBData("calculate"));
                object.put("distance",globalVariable.GetDBData("distance"));
                object.put("source",globalVariable.GetDBData("source"));
                jsonobject.put(String.valueOf(num),object);
                num++;
            } catch(Exception e) {e.printStackTrace();}
        }
        globalVariable.cursor.close();
        return jsonobject.toString();
    }

    /**
     * Uses the same contiguous 1-based key scheme as GetJSONforDataList, so ImportProject can walk
     * the keys by count.
     */
    private String GetJSONforDataItem() {
        JSONObject jsonobject=new JSONObject();
        globalVariable.rawQuery("select * from dataitem where project = '" + ProjectID + "' order by id asc");
        JSONObject object;
        int num=1;
        while(globalVariable.cursor.moveToNext()) {
            try {
                object=new JSONObject();
                object.put("id",globalVariable.GetDBData("id"));
                object.put("project",globalVariable.GetDBData("project"));
                object.put("photo",globalVariable.GetDBData("photo"));
                object.put("type",globalVariable.GetDBData("type"));
                object.put("point1x",globalVariable.GetDBData("point1x"));
                object.put("point1y",globalVariable.GetDBData("point1y"));
                object.put("point2x",globalVariable.GetDBData("point2x"));
                object.put("point2y",globalVariable.GetDBData("point2y"));
                object.put("point3x",globalVariable.GetDBData("point3x"));
                object.put("point3y",globalVariable.GetDBData("point3y"));
                object.put("point4x",globalVariable.GetDBData("point4x"));
                object.put("point4y",globalVariable.GetDBData("point4y"));
                object.put("ratio",globalVariable.GetDBData("ratio"));
                object.put("angle",globalVariable.GetDBData("angle"));
                object.put("color",globalVariable.GetDBData("color"));
                object.put("pow",globalVariable.GetDBData("pow"));
                object.put("unitname",globalVariable.GetDBData("unitname"));
                object.put("text",globalVariable.GetDBData("text"));
                jsonobject.put(String.valueOf(num),object);
                num++;
            } catch(Exception e) {e.printStackTrace();}
        }
        globalVariable.cursor.close();
        return jsonobject.toString();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.NewProject:
                // globalVariable.NewProject runs before M2D is started, and this list activity is
                // then finished.
                globalVariable.NewProject();
                intent.setClass(AllProject.this, M2D.class);
                startActivity(intent);
                finish();
                break;
            case R.id.ImportProject:
                // A fresh Intent is used so that the class set on the shared field by earlier
                // navigation is not carried into the picker request.
                intent=new Intent();
                intent.setType("*/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // The picked file arrives in onActivityResult under REQUEST_IMPORT.
                startActivityForResult(intent,REQUEST_IMPORT);
                break;
            case R.id.Back:
                intent.setClass(AllProject.this, HomePage.class);
                startActivity(intent);
                finish();
                break;
        }
    }

    /**
     * Restores a project from an archive. It checks the archive, extracts it into TempDir, reads
     * the project, list and item JSON files, and inserts the rows under a new project id. Any
     * exception ends the import and shows the failure message.
     */
    private void ImportProject(File zipfile) {
        if(zipfile.exists()) {globalVariable.ShowLog("exists");} else {globalVariable.ShowLog("not exists");}
        boolean result;
        try {
            globalVariable.ShowLog("file:"+zipfile);
            ZipFile zip=new ZipFile(zipfile);
            // Only archives that are both valid and encrypted are accepted; anything else skips
            // straight to the failure message.
            if(zip.isEncrypted() && zip.isValidZipFile()) {result=true;} else {result=false;}
            if(result) {
                zip.setPassword("iPinRuler168");
                zip.extractAll(globalVariable.TempDir);
                JSONObject jsonobject;String jsontext;

                jsontext=ReadJSON("project");
                jsonobject=new JSONObject(jsontext);
                globalVariable.rawQuery("select * from dataproject");
                // new project id is one above the highest existing one
                String projectid="1";
                // For example, existing ids 1, 3 and 2 give 2, then 4, then 4. An empty table
                // keeps "1". A non-numeric id makes parseInt throw, which the outer catch reports
                // as a failed import.
                while (globalVariable.cursor.moveToNext()) {
                    if(Integer.parseInt(globalVariable.GetDBData("project"))>=Integer.parseInt(projectid))  {
                        projectid=String.valueOf(Integer.parseInt(globalVariable.GetDBData("project"))+1);
                    }
                }
                // lastdate is set to the import time, so the imported project sorts to the top of
                // the list; createdate is kept from the archive.
                String date=globalVariable.GetTime("yyyy/MM/dd HH:mm:ss");
                JSONObject getproject=jsonobject.getJSONObject("1");
                // Each single quote is doubled so that a value stays inside its SQL string
                // literal: O'Neil is written as O''Neil.
                String command="insert into dataproject(project,number,name,contact,phone,address,memo,foldercolor,createdate,lastdate) values('"+
                        projectid+"','"+getproject.getString("number").replace("'","''")+"','"+getproject.getString("name").replace("'","''")+"','"+
                        getproject.getString("contact").replace("'","''")+"','"+getproject.getString("phone").replace("'","''")+"','"+getproject.getString("address").replace("'","''")+"','"+
                        getproject.getString("memo").replace("'","''")+"','"+getproject.getString("foldercolor").replace("'","''")+"','"+getproject.getString("createdate").replace("'","''")+"','"+date+"')";
                globalVariable.execSQL(command);

                jsontext=ReadJSON("list");
                jsonobject=new JSONObject(jsontext);
                // Reads the keys "1" up to the object's length. A missing key makes getJSONObject
                // throw JSONException, which ends the import as a failure.
                int num=0;
                while(num<jsonobject.length()) {
                    num++;
                    JSONObject getlist=jsonobject.getJSONObject(String.valueOf(num));
                    command="insert into datalist(project,type,number,photo,time,memo,text,calculate,distance,source) values('"+
                            projectid+"','"+getlist.getString("type").replace("'","''")+"','"+getlist.getString("number").replace("'","''")+"','"+getlist.getString("photo").replace("'","''")+"','"+getlist.getString("time").replace("'","''")+"','"+
                            getlist.getString("memo").replace("'","''")+"','"+getlist.getString("text").replace("'","''")+"','"+getlist.getString("calculate").replace("'","''")+"','"+getlist.getString("distance").replace("'","''")+"','"+getlist.getString("source").replace("'","''")+"')";
                    globalVariable.execSQL(command);
                }

                jsontext=ReadJSON("item");
                jsonobject=new JSONObject(jsontext);
                num=0;
                // Walks the items the same way as the list rows above and attaches every one of
                // them to the new project id.
                while(num<jsonobject.length()) {
                    num++;
                    JSONObject getitem=jsonobject.getJSONObject(String.valueOf(num));
                    command="insert into dataitem(project,photo,type,point1x,point1y,point2x,point2y,point3x,point3y,point4x,point4y,ratio,angle,color,pow,unitname,text) values('"+
                            projectid+"','"+getitem.getString("photo").replace("'","''")+"','"+getitem.getString("type").replace("'","''")+"','"+getitem.getString("point1x").replace("'","''")+"','"+getitem.getString("point1y").replace("'","''")+"','"+
                            getitem.getString("point2x").replace("'","''")+"','"+getitem.getString("point2y").replace("'","''")+"','"+getitem.getString("point3x").replace("'","''")+"','"+
                            getitem.getString("point3y").replace("'","''")+"','"+getitem.getString("point4x").replace("'","''")+"','"+getitem.getString("point4y").replace("'","''")+"','"+
                            getitem.getString("ratio").replace("'","''")+"','"+getitem.getString("angle").replace("'","''")+"','"+getitem.getString("color").replace("'","''")+"','"+getitem.getString("pow").replace("'","''")+"','"+
                            getitem.getString("unitname").replace("'","''")+"','"+getitem.getString("text").replace("'","''")+"')";
                    globalVariable.execSQL(command);
                }
                globalVariable.MoveProjectFolder(projectid);

                // The extracted JSON files and the copied archive are removed only on the success
                // path; after an exception they stay in TempDir.
                new File(globalVariable.TempDir+"/project").delete();
                new File(globalVariable.TempDir+"/list").delete();
                new File(globalVariable.TempDir+"/item").delete();
                new File(globalVariable.TempDir+"/temp.zip").delete();
            }
        } catch(Exception e) {e.printStackTrace();result=false;}
        // result is false when the archive was rejected or any step threw an exception.
        if(!result) {globalVariable.ShowError("",getString(R.string.Import_Project_Failed));}
    }

    /**
     * Joins the lines without separators, which is harmless for JSON. On a read error it returns
     * the text read so far, possibly "", and parsing "" then throws in ImportProject.
     */
    private String ReadJSON(String filename) {
        String jsontext="";
        try {
            FileReader jsonreader=new FileReader(globalVariable.TempDir+"/"+filename);
            BufferedReader jsonbr=new BufferedReader(jsonreader);
            while(jsonbr.ready()) {
                jsontext=jsontext+jsonbr.readLine();
            }
            jsonreader.close();
        } catch( Exception e) {e.printStackTrace();}
        globalVariable.ShowLog(jsontext);
        return jsontext;
    }

    /**
     * Copies the picked content into TempDir/temp.zip so that zip4j can open it as a File. data is
     * null when the user cancels, and then nothing happens.
     */
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        super.onActivityResult (requestCode, resultCode, data);
        switch(requestCode) {
            case REQUEST_IMPORT:
                if(data!=null) {
                    globalVariable.ShowLog("data:"+data);
                    Uri tempuri=data.getData();
                    File tempfile=new File(globalVariable.TempDir+"/temp.zip");
                    if(tempfile.exists())  {tempfile.delete();}
                    InputStream myInput=null;
                    try {
                        // Only content and file schemes open a stream. For any other scheme
                        // myInput stays null, the read throws and is caught, and ImportProject
                        // then reports the failure.
                        switch(data.getScheme()) {
                            case ContentResolver.SCHEME_CONTENT:
                                myInput=getContentResolver().openInputStream(tempuri);
                                break;
                            case ContentResolver.SCHEME_FILE:
                                myInput = new FileInputStream(new File(tempuri.getPath()));
                                break;
                        }

                        OutputStream myOutput = new FileOutputStream(tempfile);
                        // Copies in 1024-byte chunks until read returns -1 at the end of the
                        // stream.
                        byte[] buffer = new byte[1024];
                        int length;
                        while ((length = myInput.read(buffer)) > -1) {
                            myOutput.write(buffer, 0, length);
                        }
                        myInput.close();
                        myOutput.close();
                    } catch(Exception e) {e.printStackTrace();}
                    ImportProject(tempfile);
                }
                break;
        }
    }

    /**
     * The back key always returns to HomePage and finishes this activity. Other keys return false
     * without calling the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode== KeyEvent.KEYCODE_BACK) {
            intent=new Intent();
            intent.setClass(AllProject.this, HomePage.class);
            startActivity(intent);
            finish();
            return true;
        }
        return false;
    }
}
