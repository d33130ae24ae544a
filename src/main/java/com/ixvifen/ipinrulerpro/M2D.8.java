package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Locale;

public class M2D extends Activity implements View.OnTouchListener, View.OnClickListener
{
    /* generated view variables *******/

    private RelativeLayout
            Mode2View,
            work1_layout,
            work2_layout,
            work3_layout,
            work4_layout,
            work_layout,
            space_layout,
            measure_layout,
            unit_layout,
            size_layout,
            angle_layout,
            color_layout,
            edit_top_layout,
            edit_photo_menu_layout,
            bottom_layout;
    private TextView
            work1_unit,
            work2_unit,
            work3_unit,
            work4_unit,
            work1_pow,
            work2_pow,
            work3_pow,
            work4_pow,
            work1_time,
            work2_time,
            work3_time,
            work4_time,
            work1_distance,
            work2_distance,
            work3_distance,
            work4_distance;
    private ImageView
            work1_icon,
            work2_icon,
            work3_icon,
            work4_icon,
            BtnMeasure,
            BtnUnit,
            BtnSpace,
            BtnCFT,
            BtnEditSize,
            BtnEditAngle,
            BtnEditColor,
            BtnEditDelete,
            BtnLaser,
            Finger;
    private ListView listview;

    private M2D_DrawImage drawImage;
    private GlobalVariable globalVariable;
    private M2DList m2DList;

    private Intent intent = new Intent();
    private AnimationDrawable anim;
    /**
     * Holds one of 5001 to 5005 and picks the rows shown and the power applied to each value.
     */
    private int Mode = 0;
    /**
     * Zero-based index of the row that blinks.
     */
    private int Side = 0;
    private double distance1 = 0;
    private double distance2 = 0;
    private double distance3 = 0;
    private double distance4 = 0;
    /**
     * Holds one of 2001 to 2004.
     */
    private int Unit = 0;
    private boolean Space = false;
    private boolean isEditMode = false;
    private boolean isMove = false;
    private int MoveItem = 0;
    private int HelpPage = 0;
    DecimalFormat df;
    private Handler handler;

    /********************* measure mode ********************/

    private void MeasureMode(int mode)
    {
        if(BtnLaser.isSelected()) // laser pointer off ?
        {
            // sendMessage only queues the message, so the rest of this method runs before the
            // handler sees it.
            Message msg = new Message();
            msg.what = 301;
            handler.sendMessage(msg);
        }

        int WorkSize = 0;
        Mode = mode;
        // Side and all four distances are cleared before SelectUnit below, so the rows show zero
        // for the new mode.
        Side = 0;
        work1_layout.setVisibility(View.INVISIBLE);
        work2_layout.setVisibility(View.INVISIBLE);
        work3_layout.setVisibility(View.INVISIBLE);
        work4_layout.setVisibility(View.INVISIBLE);

        work1_time.setText("");
        work2_time.setText("");
        work3_time.setText("");
        work4_time.setText("");
        distance4 = 0;
        distance3 = 0;
        distance2 = 0;
        distance1 = 0;

        int LogSize = 0;
        switch (Mode)
        {
            case 5001:
                BtnMeasure.setBackgroundResource(R.drawable.d2_btn_line);
                LogSize = 0;
                break;
            case 5002:
                BtnMeasure.setBackgroundResource(R.drawable.d2_btn_line2);
                LogSize = 1;
                work4_layout.setVisibility(View.VISIBLE);
                work4_icon.setBackgroundResource(R.drawable.log_line2);
                break;
            case 5003:
                BtnMeasure.setBackgroundResource(R.drawable.d2_btn_square);
                LogSize = 2;
                work2_layout.setVisibility(View.VISIBLE);
                work3_layout.setVisibility(View.VISIBLE);
                work4_layout.setVisibility(View.VISIBLE);
                break;
            case 5005:
                BtnMeasure.setBackgroundResource(R.drawable.d2_btn_triangle);
                LogSize = 2;
                work2_layout.setVisibility(View.VISIBLE);
                work3_layout.setVisibility(View.VISIBLE);
                work4_layout.setVisibility(View.VISIBLE);
                break;
            case 5004:
                BtnMeasure.setBackgroundResource(R.drawable.d2_btn_cube);
                LogSize = 3;
                work1_layout.setVisibility(View.VISIBLE);
                work2_layout.setVisibility(View.VISIBLE);
                work3_layout.setVisibility(View.VISIBLE);
                work4_layout.setVisibility(View.VISIBLE);
                break;
            default:
                LogSize = 1;
                break;
        }

        // Called with -1 so no row blinks until a side is chosen.
        ShowTwinkle(Mode, -1);

        ViewGroup.LayoutParams params = work_layout.getLayoutParams();
        float base_power;
        switch (LogSize)
        {
            case 0:
                work_layout.setVisibility(View.INVISIBLE);
                break;
            case 1:
                work_layout.setBackgroundResource(R.drawable.log_workingarea2);
                work_layout.setVisibility(View.VISIBLE);
                base_power = (float)130.0;
                // The row height follows the screen scale. For example 130 × 1.5 gives 195 px; the
                // three- and four-row case gives 400 × 1.5 = 600 px.
                base_power = base_power * FixScale.GetScale();
                WorkSize = (int) base_power;
                break;
            case 2:
            case 3:
                work_layout.setBackgroundResource(R.drawable.log_workingarea1);
                work_layout.setVisibility(View.VISIBLE);
                base_power = (float)400.0;
                base_power = base_power * FixScale.GetScale();
                WorkSize = (int) base_power;
                break;
        }
        // Set in every case, so leaving a mode with rows resets the height to 0.
        params.height = WorkSize;
        work_layout.setLayoutParams(params);

        SelectUnit(Unit);

        if(!isEditMode)
        {
            // Runs only outside edit mode; EditMode sets isEditMode before calling here and then
            // forces the list height to 0 itself. With LogSize 0, WorkSize stays 0, so the list
            // takes the full drawImage height.
            ViewGroup.LayoutParams params2 = listview.getLayoutParams();
            params2.height = drawImage.getHeight() - WorkSize;
            listview.setLayoutParams(params2);
        }

        // With changemode true the switch is skipped, so this only closes every open menu.
        SelectMode(1000, true);
    }

    private void ShowTwinkle(int mode, int side)
    {
        // Any running animation is stopped first, so at most one icon blinks at a time.
        if(anim != null)
            if(anim.isRunning())
                anim.stop();

        switch(mode)
        {
            case 5001:
                break;
            case 5002:
                break;
            case 5003:
                work2_icon.setBackgroundResource(R.drawable.log_area_1);
                work3_icon.setBackgroundResource(R.drawable.log_area_2);
                work4_icon.setBackgroundResource(R.drawable.log_area_3);
                // Side picks the single row that blinks; the other rows keep their static icons. A
                // side of -1 matches no case, so every row shows its static icon.
                switch (side)
                {
                    case 0:
                        work2_icon.setBackgroundResource(R.drawable.twinkle_log_area_1);
                        anim = (AnimationDrawable)work2_icon.getBackground();
                        break;
                    case 1:
                        work3_icon.setBackgroundResource(R.drawable.twinkle_log_area_2);
                        anim = (AnimationDrawable)work3_icon.getBackground();
                        break;
                    case 2:
                        work4_icon.setBackgroundResource(R.drawable.twinkle_log_area_3);
                        anim = (AnimationDrawable)work4_icon.getBackground();
                        break;
                }
                break;
            case 5005:
                work2_icon.setBackgroundResource(R.drawable.log_bi_1);
                work3_icon.setBackgroundResource(R.drawable.log_bi_2);
                work4_icon.setBackgroundResource(R.drawable.log_bi_3);
                switch (side)
                {
                    case 0:
                        work2_icon.setBackgroundResource(R.drawable.twinkle_log_bi_1);
                        anim = (AnimationDrawable)work2_icon.getBackground();
                        break;
                    case 1:
                        work3_icon.setBackgroundResource(R.drawable.twinkle_log_bi_2);
                        anim = (AnimationDrawable)work3_icon.getBackground();
                        break;
                    case 2:
                        work4_icon.setBackgroundResource(R.drawable.twinkle_log_bi_3);
                        anim = (AnimationDrawable)work4_icon.getBackground();
                        break;
                }
                break;
            case 5004:
                work1_icon.setBackgroundResource(R.drawable.log_vol_1);
                work2_icon.setBackgroundResource(R.drawable.log_vol_2);
                work3_icon.setBackgroundResource(R.drawable.log_vol_3);
                work4_icon.setBackgroundResource(R.drawable.log_vol_4);
                switch (side)
                {
                    case 0:
                        work1_icon.setBackgroundResource(R.drawable.twinkle_log_vol_1);
                        anim = (AnimationDrawable)work1_icon.getBackground();
                        break;
                    case 1:
                        work2_icon.setBackgroundResource(R.drawable.twinkle_log_vol_2);
                        anim = (AnimationDrawable)work2_icon.getBackground();
                        break;
                    case 2:
                        work3_icon.setBackgroundResource(R.drawable.twinkle_log_vol_3);
                        anim = (AnimationDrawable)work3_icon.getBackground();
                        break;
                    case 3:
                        work4_icon.setBackgroundResource(R.drawable.twinkle_log_vol_4);
                        anim = (AnimationDrawable)work4_icon.getBackground();
                        break;
                }
                break;
        }

        if(anim != null)
            anim.start();
    }


    /********************* edit mode ********************/

    private void EditMode(boolean isedit)
    {
        // Assigned before MeasureMode runs, so that call sees the new mode and skips resizing the
        // list while editing.
        isEditMode = isedit;
        isMove = false;
        Mode2View.setVisibility(View.GONE);
        size_layout.setVisibility(View.GONE);
        angle_layout.setVisibility(View.GONE);
        color_layout.setVisibility(View.GONE);
        MoveItem = 0;
        if(isedit)
        {
            edit_top_layout.setVisibility(View.VISIBLE);
            drawImage.setVisibility(View.VISIBLE);
            bottom_layout.setVisibility(View.INVISIBLE);
            MeasureMode(5001);

            // show image only
            ViewGroup.LayoutParams params = listview.getLayoutParams();
            params.height = 0;
            listview.setLayoutParams(params);

            // if first enter edit -> show tutorial
            if(globalVariable.GetData("help4").equals("0"))
                HelpPage = 200;
        }
        else
        {
            edit_top_layout.setVisibility(View.INVISIBLE);
            drawImage.setVisibility(View.INVISIBLE);
            bottom_layout.setVisibility(View.VISIBLE);
            // The bitmap is released when leaving edit mode, so SavePhoto returns early until a
            // new one is set.
            drawImage.setBitmap(null);
            MeasureMode(5001);

            // if first enter measure -> show tutorial
            if(globalVariable.GetData("help4").equals("0"))
                HelpPage = 0;
        }
        // All edit actions start disabled, so they stay off until something is selected.
        edit_photo_menu_layout.setVisibility(View.GONE);
        BtnEditAngle.setEnabled(false);
        BtnEditColor.setEnabled(false);
        BtnEditSize.setEnabled(false);
        BtnEditDelete.setEnabled(false);
        SelectMode(1000, true);
    }


    /********************* menu selecttion ********************/

    private void SelectMode(int Menu, boolean changemode)
    {
        Finger.setVisibility(View.INVISIBLE);
        BtnMeasure.setSelected(false);
        BtnUnit.setSelected(false);
        BtnSpace.setSelected(false);
        measure_layout.setVisibility(View.GONE);
        unit_layout.setVisibility(View.GONE);
        space_layout.setVisibility(View.GONE);
        // Every menu is hidden first, so at most one is visible. With changemode true none is
        // reopened.
        if(!changemode) switch (Menu)
        {
            case 1001:
                measure_layout.setVisibility(View.VISIBLE);
                BtnMeasure.setSelected(true);
                break;
            case 1003:
                // The cft button is offered only when the locale country is JP or TW.
                String c = Locale.getDefault().getCountry();
                if(c.equals("JP") || c.equals("TW"))
                    BtnCFT.setVisibility(View.VISIBLE);
                else
                    BtnCFT.setVisibility(View.INVISIBLE);
                unit_layout.setVisibility(View.VISIBLE);
                BtnUnit.setSelected(true);
                break;
            case 1005:
                space_layout.setVisibility(View.VISIBLE);
                BtnSpace.setSelected(true);
                break;
        }
    }
    /**
     * Sets the unit, refreshes every visible row with the matching scale and power, and passes the
     * same factor and label to the list.
     */
    private void SelectUnit(int unit)
    {
        String multiplystring = "";
        double multiply = 1;

        Unit = unit;
        switch (Unit)
        {
            case 2004:
                multiply = 1;
                // df is shared, so its pattern changes with the chosen unit: one decimal for cm,
                // three for m, two for ft and cft.
                df.applyPattern("#.#");
                BtnUnit.setBackgroundResource(R.drawable.d2_btn_cm);
                multiplystring = "cm";
                break;
            case 2003:
                multiply = 0.01;
                df.applyPattern("#.###");
                BtnUnit.setBackgroundResource(R.drawable.d2_btn_m);
                multiplystring = "m";
                break;
            case 2002:
                multiply = 0.03281;
                df.applyPattern("#.##");
                BtnUnit.setBackgroundResource(R.drawable.d2_btn_ft);
                multiplystring = "ft";
                break;
            case 2001:
                multiply = 0.033;
                df.applyPattern("#.##");
                BtnUnit.setBackgroundResource(R.drawable.d2_btn_cft);
                multiplystring = "cft";
                break;
        }

        work1_unit.setText("");
        work2_unit.setText("");
        work3_unit.setText("");
        work4_unit.setText("");
        work1_pow.setText("");
        work2_pow.setText("");
        work3_pow.setText("");
        work4_pow.setText("");
        int pow = 1;
        switch (Mode)
        {
            case 5001:
                break;
            case 5002:
                work4_unit.setText(GetUnitName(Unit, 1));
                // Distances are held in the base unit (multiply is 1 for 2004) and scaled here.
                // For example 150 × 0.03281 = 4.9215, which "#.##" shows as "4.92".
                work4_distance.setText(df.format(distance1*Math.pow(GetMultiply(Unit), 1)));
                break;
            case 5003:
                pow = 2;
                work2_unit.setText(GetUnitName(Unit, pow - 1));
                work3_unit.setText(GetUnitName(Unit, pow - 1));
                work4_unit.setText(GetUnitName(Unit, pow));
                // With 2001 the power digit is left blank while the value is still squared.
                if(Unit != 2001)work4_pow.setText(Integer.toString(pow));
                work2_distance.setText(df.format(distance1*Math.pow(GetMultiply(Unit), pow - 1)));
                work3_distance.setText(df.format(distance2*Math.pow(GetMultiply(Unit), pow - 1)));
                // The third value is scaled by the square of the factor and the first two by the
                // factor itself. For example with 2003, 20000 × 0.01² = 2, shown as "2".
                work4_distance.setText(df.format(distance3*Math.pow(GetMultiply(Unit), pow)));
                break;
            case 5005:
                pow = 1;
                work2_unit.setText(GetUnitName(Unit, pow));
                work3_unit.setText(GetUnitName(Unit, pow));
                work4_unit.setText(GetUnitName(Unit, pow));
                work2_distance.setText(df.format(distance1*Math.pow(GetMultiply(Unit), pow)));
                work3_distance.setText(df.format(distance2*Math.pow(GetMultiply(Unit), pow)));
                work4_distance.setText(df.format(distance3*Math.pow(GetMultiply(Unit), pow)));
                break;
            case 5004:
                pow = 3;
                work1_unit.setText(GetUnitName(Unit, pow - 2));
                work2_unit.setText(GetUnitName(Unit, pow - 2));
                work3_unit.setText(GetUnitName(Unit, pow - 2));
                work4_unit.setText(GetUnitName(Unit, pow));
                if(Unit != 2001)work4_pow.setText(Integer.toString(pow));
                work1_distance.setText(df.format(distance1*Math.pow(GetMultiply(Unit), pow - 2)));
                work2_distance.setText(df.format(distance2*Math.pow(GetMultiply(Unit), pow - 2)));
                work3_distance.setText(df.format(distance3*Math.pow(GetMultiply(Unit), pow - 2)));
                // The fourth value is scaled by the cube. For example with 2003, 1000000 × 0.01³ =
                // 1.
                work4_distance.setText(df.format(distance4*Math.pow(GetMultiply(Unit), pow)));
                break;
        }

        SelectMode(1000, true);
        // The list gets the linear factor only; it scales its own entries.
        m2DList.setUnit(multiplystring);
        m2DList.setMultiply(multiply);
        m2DList.notifyDataSetChanged();
    }

    private void SelectSpace(boolean space)
    {
        Space = space;
        if(Space)
            BtnSpace.setBackgroundResource(R.drawable.d2_btn_rb);
        else
            BtnSpace.setBackgroundResource(R.drawable.d2_btn_r);

        SelectMode(1000, true);
    }


    /****************** Save Share photo **********************/

    private void SavePhoto(boolean save)
    {
        // Nothing is saved or shared without a loaded bitmap.
        if(drawImage.getBitmap() == null) return;

        ShowLog("*** SavePhoto Start ***");
        String imagedate = globalVariable.GetTime("yyyyMMddHHmmssSSS");
        // Draws into a new ARGB_8888 copy, so the overlay drawn by drawImage.Draw never touches
        // the bitmap held by drawImage.
        Bitmap output = Bitmap.createBitmap(drawImage.getBitmap().getWidth(),
                drawImage.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(drawImage.getBitmap(), 0, 0, null);
        drawImage.Draw(canvas, true);

        // The millisecond timestamp keeps saved file names distinct.
        String filepath = globalVariable.FilesDir + "iPin_" + imagedate + "_2d.png";
        // Sharing always overwrites the same share.jpg, which is the path SharePhoto reads.
        // SavePhoto(false) must run before SharePhoto, or an older image or none is sent.
        if(!save)
            filepath = globalVariable.TempDir + "/share.jpg";
        FileOutputStream out;
        try {
            out = new FileOutputStream(filepath);
            output.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
            // The media scan is broadcast only after the stream is closed, so the scanner sees the
            // complete file. On any exception no broadcast is sent and the failure is only
            // printed.
            Intent scan_intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scan_intent.setData(Uri.fromFile(new File(filepath)));
            sendBroadcast(scan_intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        ShowLog("*** SavePhoto End ***");
    }

    private void SharePhoto()
    {
        ShowLog("*** Share photo ***");
        String filepath = globalVariable.TempDir + "/share.jpg";
        File shareFile = new File(filepath);
        // If no share file has been written yet, nothing happens.
        if (shareFile.exists())
        {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.ShareMail_msg));
            // This authority must match a FileProvider declared for the app, otherwise
            // getUriForFile throws.
            Uri uri = FileProvider.getUriForFile(this, "com.ixvifen.ipinrulerpro", shareFile);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            startActivity(Intent.createChooser(intent, null));
        }
    }


    private void ShowLog(String log)
    {
        globalVariable.GetTime( "yyMMdd HH:mm");
        globalVariable.ShowLog(log);
    }

    /**
     * Only the three pure rotations are mapped. Any other tag value, a missing tag or an
     * unreadable file gives 0.
     */
    private int GetBitmapAngle(String path)
    {
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns null for document authorities other than the three handled here, and when the lookup
     * finds no row.
     */
    private String UritoPath(Uri uri)
    {
        String path = null;
        if (DocumentsContract.isDocumentUri(this, uri))
        {
            String docID = DocumentsContract.getDocumentId(uri);
            if ("com.android.providers.media.documents".equals(uri.getAuthority()))
            {
                // The part after the first colon of the document id is used as the row id in the
                // images table.
                String id = docID.split(":")[1];

                String selection = MediaStore.Images.Media._ID + "=" + id;

                path = getImagePath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            }
            else if ("com.android.providers.downloads.documents".equals(uri.getAuthority()))
            {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docID));
                path = getImagePath(contentUri, null);
            }
            else if ("com.android.externalstorage.documents".equals(uri.getAuthority()))
            {
                // Only ids on the primary volume are mapped under the external storage root.
                String id = docID.split("primary:")[1];
                path = Environment.getExternalStorageDirectory() + "/" + id;
            }
        }
        else
        {
            if ("content".equalsIgnoreCase(uri.getScheme()))
                path = getImagePath(uri, null);
            else // File
                path = uri.getPath();
        }
        return path;
    }

    /**
     * Reads the data column of the first matching row only. Returns null if the query yields no
     * cursor or no rows, and the cursor is closed in both cases.
     */
    private String getImagePath(Uri uri, String selection) {

        String path = null;
        Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst())
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));

            cursor.close();
        }
        return path;
    }

    /**
     * On OutOfMemoryError the input bitmap is returned unrotated, so callers cannot tell whether
     * the rotation took place. For 90 or 270 degrees the result has width and height swapped.
     */
    private Bitmap rotateBitmapByDegree(Bitmap bm, int degree) {
        Bitmap returnBm = null;

        Matrix m = new Matrix();
        m.postRotate(degree);
        try {
            returnBm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        } catch ( OutOfMemoryError e ) {
        }
        if ( returnBm == null ) {
            returnBm = bm;
        }
        return returnBm;
    }

}
