/*
 * Android Application subclass that holds app-wide state and helpers: a name/data store in the
 * SQLite table items, project and datalist rows, a loading overlay, error dialogs,
 * decimal-separator conversion and hex conversion. All database methods go through the static sql
 * handle and the single static cursor, so sql must be assigned before any of them runs. Each query
 * replaces cursor, so a caller must finish reading one result before the next query. InitialView
 * must run before ShowError, which casts context to an Activity.
 */
package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Build;
import android.os.Handler;
import android.util.Size;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class GlobalVariable extends Application {
    public Handler mhandler;
    public RelativeLayout loading_layout;
    public TextView loading_text;
    public Context context = null;
    Intent intent = new Intent();
    /**
     * Digit table for encode and decode: a nibble's value is its index here, so only uppercase
     * digits decode correctly.
     */
    public String hexString="0123456789ABCDEF";
    public String NowPage="";
    public double SetDfix=0;
    public Boolean isUpdateProject=false;
    public int GuideState=0;

    public String FilesDir="";
    public String TempDir="";
    /**
     * Current project id as a decimal string; NewProject sets it and InsertDataList tags new rows
     * with it.
     */
    public String Project="1";

    public String Photo="";

    public Activity activity;



    public String OpenImageID="";

    public Database database;
    public BLEControl BLE;

    /**
     * Upserts a row. Doubling single quotes keeps each value one SQL literal, so O'Neil becomes
     * O''Neil.
     */
    public void UpdateData(String name,String data){
        name=name.replace("'","''");
        data=data.replace("'","''");
        //更新資料
        rawQuery("select * from "+"items"+" where name = '"+name+"' ");
        // If more than one row has this name, the update rewrites them all.
        if (cursor.getCount()>0){
            execSQL("update "+"items"+" set data = '"+data+"' where name = '"+name+"' ");
        }else{
            execSQL("insert into "+"items"+"(name, data) values('"+name+"','"+data+"') ");
        }
    }
    public String GetData(String name){
        // "0" is returned when no row matches.
        String data="0";
        if (name!=null){
            name=name.replace("'","''");
        }
        rawQuery("select * from items where name = '"+name+"' ");
        if (cursor.getCount()>0){
            // The cursor starts before the first row, so it must be moved before any column can be
            // read.
            if(cursor.moveToNext()) {
                data=GetDBData("data");
            }
        }
        return data;
    }

    /**
     * Static, so every instance and caller shares one connection and one current result.
     */
    public static SQLiteDatabase sql;
    public static Cursor cursor;

    public void rawQuery(String query){
        cursor =sql.rawQuery(query,null);
    }
    /**
     * Failures are printed and swallowed, so callers cannot tell whether the statement ran.
     */
    public void execSQL(String query){
        try {
            sql.execSQL(query);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void execSQL(String query,Object[] bindArgs){
        try {
            sql.execSQL(query, bindArgs);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the column from the cursor's current row and gives "" for SQL NULL.
     */
    public String GetDBData(String Field){
        String str="";
        if (!cursor.isNull(cursor.getColumnIndex(Field))){
            str=cursor.getString(cursor.getColumnIndex(Field));
        }
        return str;
    }

    /**
     * Same as above, but NULL yields the caller's default instead of "".
     */
    public String GetDBData(String Field,String str){
        if (!cursor.isNull(cursor.getColumnIndex(Field))){
            str=cursor.getString(cursor.getColumnIndex(Field));
        }
        return str;
    }

    /**
     * Moves the full-size photo and its _m companion for each type 5 or 6 row of the project from
     * TempDir into TempDir/Project. It only runs when that folder does not yet exist, so it moves
     * the photos once per project.
     */
    public void MoveProjectFolder(String Project){
        try{
            File dn = new File(TempDir+"/"+Project);
            if(!dn.exists()){
                dn.mkdir();
                cursor = sql.rawQuery("select * from datalist where project = ? and (type = '5' or type = '6')", new String[]{Project});
                while(cursor.moveToNext()){
                    File fp = new File(TempDir+"/"+GetDBData("photo")+".jpg");
                    File fp_n = new File(TempDir+"/"+Project+"/"+GetDBData("photo")+".jpg");
                    if (fp.exists()){
                        fp.renameTo(fp_n);
                    }
                    File fs = new File(TempDir+"/"+GetDBData("photo")+"_m.jpg");
                    File fs_n = new File(TempDir+"/"+Project+"/"+GetDBData("photo")+"_m.jpg");
                    if (fs.exists()){
                        fs.renameTo(fs_n);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The new id is one more than the largest existing project id. For ids 1 and 3 the loop yields
     * 4; with no projects it stays "1". A non-numeric id makes parseInt throw.
     */
    public void NewProject(){//設定專案檔名
        rawQuery("select * from "+"dataproject");
        Project="1";
        while (cursor.moveToNext()) {
            if (Integer.parseInt(GetDBData("project")) >= Integer.parseInt(Project)){
                Project=String.valueOf(Integer.parseInt(GetDBData("project"))+1);
            }
        }
        //檢查專案名稱
        String BaseName = GetTime("yyyyMMdd");
        String Name = BaseName;
        int tmp=1;
        Boolean isLoop=true;
        // Finds the first unused name: BaseName, then "BaseName (1)", "BaseName (2)", and so on,
        // with one query per try.
        while (isLoop){
            rawQuery("select * from "+"dataproject"+" where name = '"+Name+"'");
            if (cursor.moveToNext()) {
                Name=BaseName+" ("+tmp+")";
                tmp++;
            }else{
                isLoop=false;
            }
        }
        String createdate=GetTime("yyyy/MM/dd");
        String time=GetTime("yyyy/MM/dd HH:mm:ss");
        // The row starts with empty contact fields, folder colour '1', and createdate and lastdate
        // from the current time.
        execSQL("insert into "+"dataproject"+"(project,number,name,contact,phone,address,memo,foldercolor,createdate,lastdate) values('"+Project+"','','"+Name+"','','','','','1','"+createdate+"','"+time+"')");
    }

    /**
     * Before storing a record, makes sure the current project has one type 1000 row for today,
     * dated at midnight. An empty time means now.
     */
    public void InsertDataList(String type,int number,String photo,String time,String text,String calculate,double distance) {
        // Keeps at most two decimals and drops trailing zeros, so 3.14159 becomes "3.14" and 2.0
        // becomes "2". The separator follows the default locale.
        DecimalFormat df = new DecimalFormat("#.##");
        if (time.equals("")){
            time=GetTime("yyyy/MM/dd HH:mm:ss");
        }
        // The LIKE prefix matches any time on today's date.
        cursor = sql.rawQuery("select * from datalist where project = ? and type = '1000' and time like ?", new String[]{Project, GetTime("yyyy/MM/dd") + "%"});
        if (!cursor.moveToNext()) {
            execSQL("insert into datalist(project,type,number,photo,time,text,calculate,distance) values(?,'1000','','',?,'','','')", new Object[]{Project, GetTime("yyyy/MM/dd") + " 00:00:00"});
        }
        execSQL("insert into "+"datalist"+"(project,type,number,photo,time,text,calculate,distance) values(?,?,?,?,?,?,?,?)", new Object[]{Project, type, String.valueOf(number), photo, time, text, calculate, df.format(distance)});
    }

    public ArrayList<DataItem> Item;

    /**
     * Stores the activity and context for later dialogs and sets the intent's new-task flag.
     */
    public void InitialView(Context context, Activity activity){
        this.activity=activity;
        this.context=context;
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        //取得照片路徑
        if (FilesDir.equals("")){
            try{//取得照片存取位置
                FilesDir=getExternalFilesDir(null).getPath();

            }catch (Exception e){
                e.printStackTrace();
            }

            if (FilesDir.equals("")) try{
                FilesDir=getFilesDir().getPath();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        //設定導覽列為黑色
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().setNavigationBarColor(Color.BLACK);
        }
    }

    public void Loading_Show(){
        if (loading_layout!=null){
            // Raising the overlay puts it above its sibling views.
            loading_layout.bringToFront();
            loading_layout.setVisibility(View.VISIBLE);
        }
    }

    public void Loading_Stop(){
        if (loading_layout!=null) {
            loading_layout.setVisibility(View.GONE);
        }
    }

    /**
     * French, German and Spanish locales turn dots into commas ("1.5" becomes "1,5"). Other
     * locales turn commas back into dots.
     */
    public String ChangeDecimalPoint(String StringData) {
        String str="";
        if (Locale.getDefault().getLanguage().equals("fr")
                || Locale.getDefault().getLanguage().equals("de")
                || Locale.getDefault().getLanguage().equals("es")
                                     ){ // 法語、德語、西班牙語時,改為(,)逗號
            str=StringData.replace(".", ",");
        }else{
            str=StringData.replace(",", ".");
        }
        return str;
    }
    public String ChangePoint(String StringData) {
        return StringData.replace(",", ".");
    }
    public void ShowLog(String text){
    }

    public void ShowError(String title,String text){
        // Skips the dialog while the activity is finishing and hides any loading overlay when it
        // shows one.
        if (!((Activity) context).isFinishing()){
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(title);
            builder.setMessage(text);
            builder.setPositiveButton(getString(R.string.OK), null);
            builder.show();
            Loading_Stop();
        }
    }
    public static class DataItem{
        PointF Point1;
        PointF Point2;
        PointF Point3;
        PointF Point4;
        float Ratio;
        int Color;
        Size TSize;
        String Text;
        String Type;
        Boolean isEdit;
        int Angle;
        String Pow;
        String UnitName;
    }

    /**
     * Formats the current time with the default locale's symbols.
     */
    public String GetTime(String pattern){
        final SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(Calendar.getInstance().getTime());
    }

    /**
     * Each pair of hex digits becomes one byte, so "0AFF" gives {10, -1}. A trailing odd digit is
     * ignored.
     */
    public byte[] hex2Byte(String str){
        byte[] bytes = new byte[str.length() / 2];
        for (int i = 0; i < bytes.length; i++){
            bytes[i] = (byte) Integer
                    .parseInt(str.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    public String byte2Hex(byte[] bytes){
        String hex = "";
        String mid;
        for (int j = 0; j < bytes.length; j++) {
            // Adding 0x100 forces three digits, and dropping the first one keeps a leading zero:
            // 0x05 becomes "105", then "05".
            mid = Integer.toString((bytes[j] & 0xFF) + 0x100, 16).substring(1);
            hex += mid.toUpperCase();
        }
        return hex;
    }

    public String encode(String str) {
        // Uses the platform default charset, so "A" encodes as "41".
        byte[] bytes = str.getBytes();
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            sb.append(hexString.charAt((bytes[i] & 0xf0) >> 4));
            sb.append(hexString.charAt((bytes[i] & 0x0f) >> 0));
        }
        return sb.toString();
    }

    /**
     * Input must have even length, or charAt(i + 1) throws. The result is uppercased, so
     * decode(encode("ab")) returns "AB".
     */
    public String decode(String bytes) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(bytes.length() / 2);
        for (int i = 0; i < bytes.length(); i += 2)
            baos.write((hexString.indexOf(bytes.charAt(i)) << 4 | hexString.indexOf(bytes.charAt(i + 1))));
        String rtn;
        rtn=new String(baos.toByteArray());
        rtn=rtn.toUpperCase();
        return rtn;
    }
}
