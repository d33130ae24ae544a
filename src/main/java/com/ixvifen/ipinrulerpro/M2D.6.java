package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Message;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Timer;

/**
 * Measuring screen. onClick routes taps on toolbar, log, project, calculator, camera,
 * help and edit controls to their actions.
 */
public class M2D extends Activity implements View.OnTouchListener, View.OnClickListener {

    private ImageView BtnHome1, BtnHome2, BtnUnit, BtnMeasure, BtnSpace, BtnCamera, BtnColorOK, BtnEditClean, BtnEditColor, BtnEditSize, BtnBigLaser, BtnBigLaserBack, ColorSelect1, ColorSelect2, ColorSelect3, ColorSelect4, ColorSelect5, ColorSelect6, ColorSelect7, ColorSelect8, Btn3D, BtnContinue, BtnTriangle, BtnSquare, BtnCube, BtnLine, BtnCameraSkip, Finger, turn_ok, BtnEditCal, BtnDrawText, BtnEditAngle, BtnEditDelete, BtnSavePhoto, BtnSharePhoto, BtnEditMenu, BtnDrawReturn, BtnAngleOK, BtnNewProject, BtnDrawLine, BtnDrawSquare, BtnDrawCompass, BtnSizeOK, BtnCal0, BtnCal1, BtnCal2, BtnCal3, BtnCal4, BtnCal5, BtnCal6, BtnCal7, BtnCal8, BtnCal9, BtnCalDel, BtnCalPoint, BtnCalPlus, BtnCalMinus, BtnCalMulti, BtnCalDivision, BtnCalEquals, BtnCalClose, BtnCalAC, BtnCalEnter, BtnLaser, BtnReturn, BtnM, BtnCFT, BtnFT, BtnCM, BtnRB, BtnR, BtnLogSave, BtnLogShare, BtnLogCal, BtnLogNote1, BtnLogNote2, BtnLogDelete1, BtnLogDelete2, BtnLog2D, BtnLog3D, BtnDirection, BtnDrawLog, BtnOpenPhoto, BtnCamera2D, BtnCamera3D, BtnCal, ProjectSelect1, ProjectSelect2, ProjectSelect3, ProjectSelect4, ProjectSelect5, ProjectSelect6, ProjectSelect7, ProjectSave, ProjectReturn, help_next1, help_pre1, help_next2, help_pre2, help_ok1, help_ok2, help_ok3;
    private ListView listview;
    private HorizontalScrollView bottom_edit_layout;
    private GlobalVariable globalVariable;
    private M2D_DrawImage drawImage;
    private RelativeLayout work_layout, bottom_layout, size_layout, color_layout, angle_layout, camera_layout, cal_layout, word_layout, edit_photo_menu_layout, project_layout, longclick1_layout, longclick2_layout, longclick_3d_layout, project_panel;
    private TextView CalAnswer, CalProcess, ProjectDate, FileName;
    private EditText InsertWord, ProjectNumber, ProjectName, ProjectContact, ProjectPhone, ProjectAddress, ProjectMemo;
    private SeekBar AngleBar, SizeBar;
    private M2DList m2DList;

    /**
     * Each tap runs through a series of independent switch statements in turn. An id normally
     * matches a case in only one of them, and an id that matches nothing simply falls through all
     * of them. The one early exit is the Bluetooth-off path of BtnLaser, which returns before the
     * later switches run.
     */
    @Override
    public void onClick(View v) {
        // These are fetched before the id is known, so every tap needs listview to be set, even
        // for buttons that never touch the list.
        InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        ViewGroup.LayoutParams layoutParams = listview.getLayoutParams();

        switch (v.getId()) {
            case R.id.BtnUnit:
                SelectMode(1003, BtnUnit.isSelected());
                break;
            case R.id.BtnMeasure:
                SelectMode(1001, BtnMeasure.isSelected());
                break;
            case R.id.BtnOpenPhoto:
                SelectMode(1000, true);
                // 開啟圖庫
                intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(intent, 9002);

                break;

            case R.id.BtnSpace:
                SelectMode(1005, BtnSpace.isSelected());
                break;
            case R.id.BtnCamera:
                SelectMode(1004, true);
                // With CameraSkip "1", the 2D camera opens at once with request code 9001.
                // Otherwise the camera_layout chooser is shown, and BtnCameraSkip toggles this
                // flag.
                if (globalVariable.GetData("CameraSkip").equals("1")) {
                    intent = new Intent();
                    intent = intent.setClass(M2D.this, M2D_Camera.class);
                    startActivityForResult(intent, 9001);
                } else {
                    camera_layout.setVisibility(RelativeLayout.VISIBLE);
                }

                break;
            case R.id.Btn3D:

                SelectMode(1004, true);
                // Nothing happens unless checkHardwareDevice passes. help3 still "0" selects page
                // 100, otherwise page 101. help_ok1 opens M3D from either page.
                if (checkHardwareDevice()) {
                    if (globalVariable.GetData("help3").equals("0")) {
                        HelpPage = 100;
                        SetHelpPage(HelpPage);
                    } else {
                        HelpPage = 101;
                        SetHelpPage(HelpPage);
                    }

                }
                break;
            case R.id.BtnLaser:
                // With no adapter or Bluetooth switched off, the user is asked to enable it
                // through globalVariable.activity with request code 100. The return skips every
                // later switch for this tap.
                if (globalVariable.BLE.mBluetoothAdapter != null && globalVariable.BLE.mBluetoothAdapter.isEnabled()) {
                    if (globalVariable.BLE.isConnect()) {
                        if (BtnLaser.isSelected()) {
                            // While the laser button is selected, a tap sends "D" over BLE. In
                            // mode 5002 it instead posts handler message 301, the same message
                            // BtnBigLaserBack and leaving from mode 5002 post.
                            if (Mode != 5002) {
                                globalVariable.BLE.sendData("D");
                            } else {
                                Message message1 = new Message();
                                message1.what = 301;
                                handler.sendMessage(message1);
                            }
                        } else {
                            if (Mode != 5002) {
                                // The measure mode is re-applied and blinked only when Side is 0.
                                // Message 300 is posted in every non-5002 case.
                                if (Side == 0) {
                                    MeasureMode(Mode);
                                    ShowTwinkle(Mode, 0);
                                }

                                Message message = new Message();
                                message.what = 300;
                                handler.sendMessage(message);
                            } else {
                                // In mode 5002 the tap starts repeated sending instead of a single
                                // reading.
                                SelectMode(1000, true);

                                SetLaser(true);
                                // A cancelled java.util.Timer cannot schedule again, and a
                                // TimerTask cannot be scheduled a second time. Both are therefore
                                // replaced before scheduling: first run after 700 ms, then every
                                // 700 ms. If any step throws, the error is only printed and
                                // SetLaser(true) stays in effect.
                                try {
                                    continueTimer.cancel();
                                    continueTimer = new ContinueTimer();
                                    cTimer.purge();
                                    cTimer.cancel(); //Terminates the timer, discarding any currently scheduled tasks.
                                    cTimer = new Timer();
                                    cTimer.schedule(continueTimer, 700, 700);   //計時器
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    } else {
                        globalVariable.ShowError("", getString(R.string.BLE_NoLink));
                    }
                } else {
                    ShowLog("未開啟藍芽");
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE); // 詢問開啟藍芽
                    globalVariable.activity.startActivityForResult(enableBtIntent, 100);
                    return;
                }
                break;
            case R.id.BtnCal:
                SelectMode(1006, true);
                cal_layout.setVisibility(RelativeLayout.VISIBLE);
                isCalMode = true;
                layoutParams = listview.getLayoutParams();
                // The list fills the space above the calculator: drawImage height minus the gap
                // between the calculator top and the bottom bar top. With a height of 1600,
                // bottom_layout top 1700 and cal_layout top 1100, the list gets 1600 - 600 = 1000.
                layoutParams.height = drawImage.getHeight() - (bottom_layout.getTop() - cal_layout.getTop());
                listview.setLayoutParams(layoutParams);

                // Page 300 is used only until help5 is set to "1" by help_ok3. BtnCalClose puts
                // the page back to 0 under the same condition.
                if (globalVariable.GetData("help5").equals("0"))
                    HelpPage = 300;
                break;
        }

        switch (v.getId()) {
            case R.id.BtnBigLaser:
                // Delegates to BtnLaser, so the big button passes through the same Bluetooth
                // checks and the same selected and unselected branches.
                BtnLaser.performClick();

                break;
            case R.id.BtnBigLaserBack:
                Message message = new Message();
                message.what = 301;
                handler.sendMessage(message);

                SetLaser(false);
                break;
        }

        switch (v.getId()) {
            case R.id.BtnTriangle:
                MeasureMode(5005);
                break;
            case R.id.BtnLine:
                MeasureMode(5001);
                break;
            case R.id.BtnSquare:
                MeasureMode(5003);
                break;
            case R.id.BtnCube:
                MeasureMode(5004);
                break;
            case R.id.BtnFT:
                SelectUnit(2002);
                break;
            case R.id.BtnM:
                SelectUnit(2003);
                break;
            case R.id.BtnCM:
                SelectUnit(2004);
                break;
            case R.id.BtnCFT:
                SelectUnit(2001);
                break;
            case R.id.BtnRB:
                SelectSpace(true);
                break;
            case R.id.BtnR:
                SelectSpace(false);
                break;
            case R.id.BtnContinue:
                MeasureMode(5002);
                break;
            default:

                switch (v.getId()) {
                    case R.id.BtnLog2D:
                        // Clicking the 3D panel hides it through its own case below, so only one
                        // long-click panel stays visible.
                        longclick_3d_layout.performClick();
                        BtnLogSave.setEnabled(true);
                        BtnLogShare.setEnabled(true);
                        longclick1_layout.setVisibility(RelativeLayout.VISIBLE);
                        break;
                    case R.id.BtnLog3D:
                        globalVariable.OpenImageID = LongClickID;

                        // This reuses the intent field rather than creating a new Intent. An
                        // action or type left on it by an earlier tap, such as BtnOpenPhoto, goes
                        // along to M3D.
                        intent.setClass(M2D.this, M3D.class);
                        startActivity(intent);
                        finish();
                        break;
                    case R.id.BtnLogCal:
                        // Closes the record panel and opens the calculator through BtnCal, so the
                        // calculator mode and list height are set before the record's distance is
                        // fed in through ChangeDistance.
                        longclick1_layout.performClick();
                        BtnCal.performClick();

                        globalVariable.rawQuery("select * from datalist where id = '" + LongClickID + "'");
                        if (globalVariable.cursor.moveToNext())
                            SendCal(m2DList.ChangeDistance(globalVariable.GetDBData("type"), globalVariable.GetDBData("number"), globalVariable.GetDBData("distance")));
                        // The cursor is closed whether or not the record was found.
                        globalVariable.cursor.close();
                        break;
                    case R.id.BtnLogSave:
                        longclick1_layout.performClick();
                        globalVariable.rawQuery("select * from datalist where id = '" + LongClickID + "'");
                        if (globalVariable.cursor.moveToNext()) {
                            // The photo is looked up as TempDir/Project/<photo>.jpg. A missing
                            // record or missing file does nothing and shows no message.
                            final File tempFile = new File(globalVariable.TempDir + "/" + globalVariable.Project + "/" + globalVariable.GetDBData("photo") + ".jpg");
                            if (tempFile.exists()) {
                                globalVariable.Photo = globalVariable.GetDBData("photo");
                                final String tempPath = tempFile.getPath();
                                BitmapFactory.Options opts = null;
                                opts = new BitmapFactory.Options();
                                // A sample size of 1 decodes at full resolution, so the saved
                                // result keeps the original pixel size.
                                opts.inSampleSize = 1;
                                Bitmap bmp = BitmapFactory.decodeFile(tempPath, opts);
                                int angle = GetBitmapAngle(tempFile.getPath());
                                // A rotation is applied only for a positive angle, so an angle of
                                // 0 keeps the decoded bitmap unchanged.
                                if (angle > 0) {
                                    bmp = rotateBitmapByDegree(bmp, angle);
                                }

                                // 將原照片放入DrawImage
                                drawImage.setVisibility(View.VISIBLE);
                                // The old bitmap is cleared and the zoom reset to 1 before the new
                                // size is set, so nothing is drawn with the previous scale.
                                drawImage.setBitmap(null);  //清空原圖
                                drawImage.setGlobalVariable(globalVariable);
                                NowRatio = 1;
                                OldRatio = 1;
                                drawImage.setRatio(NowRatio);
                                drawImage.setScale(FixScale.GetScale());
                                float Wfix = (float) drawImage.getWidth() / (float) bmp.getWidth();
                                float Hfix = (float) drawImage.getHeight() / (float) bmp.getHeight();

                                int NW, NH;
                                NW = bmp.getWidth();
                                NH = bmp.getHeight();
                                // The image is only shrunk, never enlarged, and only when it
                                // exceeds the view in some direction. The smaller of the two
                                // factors is used so the whole image fits. For a 1080x1600 view
                                // and a 4000x3000 bitmap: Wfix = 0.27 and Hfix ≈ 0.53, so NW =
                                // 1080, NH = 810, and the image is centred at (0, 395).
                                if ((bmp.getWidth() > drawImage.getWidth()) || (bmp.getHeight() > drawImage.getHeight())) {
                                    if (Wfix > Hfix) {
                                        NW = (int) ((float) bmp.getWidth() * Hfix);
                                        NH = drawImage.getHeight();
                                    } else {
                                        NW = drawImage.getWidth();
                                        NH = (int) ((float) bmp.getHeight() * Wfix);
                                    }
                                }
                                Translate.set((drawImage.getWidth() - NW) / 2, (drawImage.getHeight() - NH) / 2);

                                drawImage.setSize(NW, NH);
                                drawImage.setTranslate(Translate.x, Translate.y);
                                drawImage.setBitmap(bmp);

                                SavePhoto(true);
                                globalVariable.ShowError("", getString(R.string.SavePhoto_msg));
                            }
                        }

                        break;
                    case R.id.BtnLogShare:
                        longclick1_layout.performClick();
                        globalVariable.rawQuery("select * from datalist where id = '" + LongClickID + "'");
                        if (globalVariable.cursor.moveToNext()) {
                            // This is the same load and fit as BtnLogSave. The only differences
                            // are SavePhoto(false) followed by SharePhoto, and the cursor close.
                            final File tempFile = new File(globalVariable.TempDir + "/" + globalVariable.Project + "/" + globalVariable.GetDBData("photo") + ".jpg");
                            if (tempFile.exists()) {
                                globalVariable.Photo = globalVariable.GetDBData("photo");
                                final String tempPath = tempFile.getPath();
                                BitmapFactory.Options opts = null;
                                opts = new BitmapFactory.Options();
                                opts.inSampleSize = 1;
                                Bitmap bmp = BitmapFactory.decodeFile(tempPath, opts);
                                int angle = GetBitmapAngle(tempFile.getPath());
                                if (angle > 0) {
                                    bmp = rotateBitmapByDegree(bmp, angle);
                                }

                                // 將原照片放入DrawImage
                                drawImage.setVisibility(View.VISIBLE);
                                drawImage.setBitmap(null);  //清空原圖
                                drawImage.setGlobalVariable(globalVariable);
                                NowRatio = 1;
                                OldRatio = 1;
                                drawImage.setRatio(NowRatio);
                                drawImage.setScale(FixScale.GetScale());
                                float Wfix = (float) drawImage.getWidth() / (float) bmp.getWidth();
                                float Hfix = (float) drawImage.getHeight() / (float) bmp.getHeight();

                                int NW, NH;
                                NW = bmp.getWidth();
                                NH = bmp.getHeight();
                                if ((bmp.getWidth() > drawImage.getWidth()) || (bmp.getHeight() > drawImage.getHeight())) {
                                    if (Wfix > Hfix) {
                                        NW = (int) ((float) bmp.getWidth() * Hfix);
                                        NH = drawImage.getHeight();
                                    } else {
                                        NW = drawImage.getWidth();
                                        NH = (int) ((float) bmp.getHeight() * Wfix);
                                    }
                                }
                                Translate.set((drawImage.getWidth() - NW) / 2, (drawImage.getHeight() - NH) / 2);

                                drawImage.setSize(NW, NH);
                                drawImage.setTranslate(Translate.x, Translate.y);
                                drawImage.setBitmap(bmp);

                                SavePhoto(false);

                                SharePhoto();

                            }
                        }
                        globalVariable.cursor.close();

                        break;
                    case R.id.BtnLogNote1:
                    case R.id.BtnLogNote2:

                        AlertDialog.Builder builder1 = new AlertDialog.Builder(M2D.this);
                        builder1.setTitle(getString(R.string.Edit_New_Text));

                        final EditText et = new EditText(M2D.this);  // 创建一个输入框
                        builder1.setView(et);

                        builder1.setNeutralButton(getString(R.string.Cancel), null);
                        builder1.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Doubling single quotes lets the note sit inside the quoted SQL
                                // literal.
                                globalVariable.execSQL("update datalist set memo = '" + et.getText().toString().replace("'", "''") + "' where id = '" + LongClickID + "'");

                                // getCurrentFocus returns null when no view has focus, so the hide
                                // call is wrapped and a failure is only printed.
                                try {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(M2D.this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                m2DList.notifyDataSetChanged();
                                longclick1_layout.performClick();
                            }
                        });
                        builder1.show();

                        break;
                    case R.id.BtnLogDelete1:
                    case R.id.BtnLogDelete2:
                        AlertDialog.Builder builder = new AlertDialog.Builder(globalVariable.context);
                        builder.setTitle(getString(R.string.Delete_Data));

                        builder.setNeutralButton(getString(R.string.Cancel), null);
                        builder.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                globalVariable.rawQuery("select * from datalist where id = '" + LongClickID + "'");
                                if (globalVariable.cursor.moveToNext()) {
                                    // The first 10 characters are the "yyyy/MM/dd" part of a time
                                    // stored through GetTime, so a LIKE with a trailing % matches
                                    // all rows of that day. A time string shorter than 10
                                    // characters throws here.
                                    String Date = globalVariable.GetDBData("time").substring(0, 10);
                                    globalVariable.execSQL("delete from datalist where id = '" + LongClickID + "'");

                                    // The first cursor is closed before rawQuery replaces it with
                                    // the day query.
                                    globalVariable.cursor.close();

                                    // 判斷是否還有其他照片，如果沒有則刪除日期資料夾
                                    globalVariable.rawQuery("select * from datalist where project = '" + globalVariable.Project + "' and time like '" + Date + "%'");
                                    // A count of 1 means only one row of that day remains in the
                                    // project. Only a row of type '1000' is removed then, so if
                                    // the remaining row has another type it stays.
                                    if (globalVariable.cursor.getCount() == 1) {
                                        globalVariable.execSQL("delete from datalist where project = '" + globalVariable.Project + "' and type = '1000' and time like '" + Date + "%'");

                                    }
                                }
                                globalVariable.cursor.close();

                                m2DList.notifyDataSetChanged();
                                longclick1_layout.performClick();
                            }

                        });
                        builder.show();
                        break;
                    case R.id.longclick1_layout:
                    case R.id.longclick2_layout:

                        // Tapping either long-click overlay hides both of them. The log actions
                        // above call performClick on longclick1_layout to close the panels the
                        // same way.
                        longclick1_layout.setVisibility(RelativeLayout.GONE);
                        longclick2_layout.setVisibility(RelativeLayout.GONE);
                        break;
                    case R.id.longclick_3d_layout:
                        longclick_3d_layout.setVisibility(RelativeLayout.GONE);
                        break;
                }
        }
        switch (v.getId()) {
            case R.id.BtnDirection:
                SelectMode(1004, true);
                if (checkHardwareDevice()) {
                    intent = new Intent();
                    intent = intent.setClass(M2D.this, M2D_Compass.class);
                    startActivityForResult(intent, 9003);
                }
                break;
        }
        switch (v.getId()) {
            case R.id.BtnHome1:
            case R.id.BtnHome2:
                // In mode 5002, message 301 is posted before leaving, as BtnLaser does when
                // stopping from that mode.
                if (Mode == 5002) {
                    Message message = new Message();
                    message.what = 301;
                    handler.sendMessage(message);
                }

                intent.setClass(this, HomePage.class);
                startActivity(intent);
                finish();
                break;
            case R.id.BtnNewProject:
                // The screen is restarted on a fresh M2D instance after the new project is
                // created.
                globalVariable.NewProject();
                intent.setClass(this, M2D.class);
                startActivity(intent);
                finish();
                break;
            case R.id.FileName: // 開啟資料夾
                // Missing project fields become empty text. foldercolor defaults to 1. A value
                // outside 1–7 leaves no colour swatch marked, and a non-numeric value makes
                // Integer.valueOf throw.
                globalVariable.rawQuery("select * from dataproject where project = '" + globalVariable.Project + "'");
                if (globalVariable.cursor.moveToNext()) {
                    FileName.setText(globalVariable.GetDBData("number") + globalVariable.GetDBData("name"));
                    ProjectNumber.setText(globalVariable.GetDBData("number", ""));
                    ProjectName.setText(globalVariable.GetDBData("name", ""));
                    ProjectContact.setText(globalVariable.GetDBData("contact", ""));
                    ProjectPhone.setText(globalVariable.GetDBData("phone", ""));
                    ProjectAddress.setText(globalVariable.GetDBData("address", ""));
                    ProjectMemo.setText(globalVariable.GetDBData("memo", ""));
                    ProjectDate.setText(globalVariable.GetDBData("createdate", ""));
                    ProjectSelect1.setBackgroundResource(0);
                    ProjectSelect2.setBackgroundResource(0);
                    ProjectSelect3.setBackgroundResource(0);
                    ProjectSelect4.setBackgroundResource(0);
                    ProjectSelect5.setBackgroundResource(0);
                    ProjectSelect6.setBackgroundResource(0);
                    ProjectSelect7.setBackgroundResource(0);
                    ProjectColor = Integer.valueOf(globalVariable.GetDBData("foldercolor", "1"));
                    switch (ProjectColor) {
                        case 1:
                            ProjectSelect1.setBackgroundResource(R.drawable.editpj_color_select);
                            break;
                        case 2:
                            ProjectSelect2.setBackgroundResource(R.drawable.editpj_color_select);
                            break;
                        case 3:
                            ProjectSelect3.setBackgroundResource(R.drawable.editpj_color_select);
                            break;
                        case 4:
                            ProjectSelect4.setBackgroundResource(R.drawable.editpj_color_select);
                            break;
                        case 5:
                            ProjectSelect5.setBackgroundResource(R.drawable.editpj_color_select);
                            break;
                        case 6:
                            ProjectSelect6.setBackgroundResource(R.drawable.editpj_color_select);
                            break;
                        case 7:
                            ProjectSelect7.setBackgroundResource(R.drawable.editpj_color_select);
                            break;
                    }

                }
                globalVariable.cursor.close();

                project_layout.setVisibility(RelativeLayout.VISIBLE);
                ProjectNumber.requestFocus();
                //開啟鍵盤
                imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                break;
        }
        switch (v.getId()) {
            case R.id.BtnCalClose:
                cal_layout.setVisibility(RelativeLayout.INVISIBLE);

                CalProcess.setText("");
                CalAnswer.setText("");
                isCalMode = false;

                layoutParams = listview.getLayoutParams();

                if (isEditMode) {
                    // In edit mode closing toggles the list, as BtnDrawLog does, between hidden
                    // and two fifths of the drawImage height. The division is integer division, so
                    // a height of 1600 gives 320 * 2 = 640.
                    if (listview.getHeight() == 0)
                        layoutParams.height = drawImage.getHeight() / 5 * 2;
                    else
                        layoutParams.height = 0;

                } else {
                    // Outside edit mode the list fills either the space above work_layout or, when
                    // that layout is hidden, the whole drawImage height.
                    if (work_layout.getVisibility() == RelativeLayout.VISIBLE)
                        layoutParams.height = drawImage.getHeight() - (bottom_layout.getTop() - work_layout.getTop());
                    else
                        layoutParams.height = drawImage.getHeight();
                }

                listview.setLayoutParams(layoutParams);

                if (globalVariable.GetData("help5").equals("0"))
                    HelpPage = 0;
                break;

            case R.id.BtnCalAC:
                CalProcess.setText("");
                CalAnswer.setText("");

                break;
            case R.id.BtnCal0:
                SetCal("0");
                break;
            case R.id.BtnCalPoint:
                // The key inserts the separator that ChangeDecimalPoint returns. The Enter check
                // below compares against the same value.
                SetCal(globalVariable.ChangeDecimalPoint("."));
                break;
            case R.id.BtnCalDel:
                SetCal("D");
                break;
            case R.id.BtnCalEnter:

                // "=" is appended only once, so repeated Enter presses do not stack it.
                if (CalProcess.getText().toString().indexOf("=") < 0)
                    SetCal("=");

                // A calculation is logged only if there is one and it does not end in the decimal
                // separator. CalAnswer must then parse as a double after ChangePoint. Both fields
                // are cleared whether or not anything was logged.
                if (!CalProcess.getText().toString().equals("") && !CalProcess.getText().toString().substring(CalProcess.getText().length() - 1, CalProcess.getText().length()).equals(globalVariable.ChangeDecimalPoint("."))) {
                    globalVariable.InsertDataList("4", 1, "", globalVariable.GetTime("yyyy/MM/dd HH:mm:ss"), "", CalProcess.getText().toString().replace("=", ""), Double.parseDouble(globalVariable.ChangePoint(CalAnswer.getText().toString().replace("=", ""))));

                    m2DList.notifyDataSetChanged();
                }
                CalProcess.setText("");
                CalAnswer.setText("");

                break;
            case R.id.BtnCal1:
                SetCal("1");
                break;
            case R.id.BtnCal2:
                SetCal("2");
                break;
            case R.id.BtnCal3:
                SetCal("3");

                break;
            case R.id.BtnCal4:
                SetCal("4");
                break;
            case R.id.BtnCal5:
                SetCal("5");

                break;
            case R.id.BtnCal6:
                SetCal("6");
                break;
            case R.id.BtnCal7:
                SetCal("7");
                break;
            case R.id.BtnCal8:
                SetCal("8");

                break;
            case R.id.BtnCal9:
                SetCal("9");

                break;
            case R.id.BtnCalDivision:
                SetCal("÷");
                break;
            case R.id.BtnCalEquals:
                SetCal("=");
                break;
            case R.id.BtnCalMinus:
                SetCal("-");
                break;
            case R.id.BtnCalMulti:
                SetCal("x");
                break;
            case R.id.BtnCalPlus:
                SetCal("+");
                break;
        }

        switch (v.getId()) {
            case R.id.project_panel:
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                break;
            case R.id.ProjectReturn:
                project_layout.setVisibility(RelativeLayout.GONE);
                break;
            case R.id.project_layout:
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                project_layout.setVisibility(RelativeLayout.GONE);

                break;
            case R.id.ProjectSelect1:
                SelectProjectColor(1);
                break;
            case R.id.ProjectSelect2:
                SelectProjectColor(2);
                break;
            case R.id.ProjectSelect3:
                SelectProjectColor(3);
                break;
            case R.id.ProjectSelect4:
                SelectProjectColor(4);
                break;
            case R.id.ProjectSelect5:
                SelectProjectColor(5);
                break;
            case R.id.ProjectSelect6:
                SelectProjectColor(6);
                break;
            case R.id.ProjectSelect7:
                SelectProjectColor(7);
                break;
            case R.id.ProjectSave:
                // The new name must not be used by another project. The current project may keep
                // its own name. On a clash an error is shown and the panel stays open.
                globalVariable.rawQuery("select * from dataproject where project != '" + globalVariable.Project + "' and name = '" + ProjectName.getText().toString().replace("'", "''") + "'");
                if (globalVariable.cursor.getCount() > 0) {
                    globalVariable.ShowError("", getString(R.string.Project_Name));
                    globalVariable.cursor.close();
                } else {
                    globalVariable.cursor.close();

                    // Array order must match the ? placeholders in the update one for one. The
                    // last element is the project key, and lastdate is stamped with the current
                    // time.
                    Object object1[] = new Object[10];
                    FileName.setText(ProjectNumber.getText().toString() + ProjectName.getText().toString());
                    object1[0] = ProjectNumber.getText().toString();
                    object1[1] = ProjectName.getText().toString();
                    object1[2] = ProjectContact.getText().toString();
                    object1[3] = ProjectPhone.getText().toString();
                    object1[4] = ProjectAddress.getText().toString();
                    object1[5] = ProjectMemo.getText().toString();
                    object1[6] = ProjectDate.getText().toString();
                    object1[7] = String.valueOf(ProjectColor);
                    object1[8] = globalVariable.GetTime("yyyy/MM/dd HH:mm:ss");
                    object1[9] = globalVariable.Project;

                    globalVariable.execSQL("update dataproject set number = ?,name = ?,contact = ?,phone = ?,address = ?,memo = ?,createdate = ?,foldercolor = ?, lastdate = ? where project = ?", object1);

                    project_layout.setVisibility(RelativeLayout.GONE);
                }
                break;
            case R.id.ProjectDate:
                // ProjectDate must hold "yyyy/MM/dd", because the fields are cut at fixed
                // positions. DatePickerDialog counts months from 0, hence the -1 here and the +1
                // in onDateSet.
                int year = Integer.valueOf(ProjectDate.getText().toString().substring(0, 4));
                int month = Integer.valueOf(ProjectDate.getText().toString().substring(5, 7)) - 1;
                int day = Integer.valueOf(ProjectDate.getText().toString().substring(8, 10));
                DatePickerDialog mDatePicker = new DatePickerDialog(M2D.this, new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePicker view, int yearSignUp, int monthOfYear, int dayOfMonth) {
                        String YS = String.valueOf(yearSignUp);
                        String MS = String.valueOf(monthOfYear + 1);
                        String DS = String.valueOf(dayOfMonth);

                        // 調整日期符合格式
                        if (MS.length() == 1)
                            MS = "0" + MS;

                        if (DS.length() == 1)
                            DS = "0" + DS;

                        ProjectDate.setText(YS + "/" + MS + "/" + DS);

                    }
                }, year, month, day);
                mDatePicker.show();
                break;
        }

        switch (v.getId()) {
            case R.id.camera_layout:
                camera_layout.setVisibility(RelativeLayout.GONE);
                break;
            case R.id.BtnCamera2D:
                camera_layout.setVisibility(RelativeLayout.GONE);
                SelectMode(1004, true);
                intent = new Intent();
                intent = intent.setClass(M2D.this, M2D_Camera.class);
                startActivityForResult(intent, 9001);
                break;
            case R.id.BtnCamera3D:
                SelectMode(1004, true);
                camera_layout.setVisibility(RelativeLayout.GONE);
                Finger.setVisibility(ImageView.VISIBLE);
                break;
            case R.id.BtnCameraSkip:
                // This flips the flag that BtnCamera reads, and updates the checkbox image to
                // match.
                if (globalVariable.GetData("CameraSkip").equals("1")) {
                    BtnCameraSkip.setBackgroundResource(R.drawable.camera_check_un);
                    globalVariable.UpdateData("CameraSkip", "0");
                } else {
                    BtnCameraSkip.setBackgroundResource(R.drawable.camera_check_sel);
                    globalVariable.UpdateData("CameraSkip", "1");
                }
                break;
        }

        switch (v.getId()) {
            case R.id.BtnEditMenu:
                edit_photo_menu_layout.setVisibility(RelativeLayout.VISIBLE);
                bottom_edit_layout.setVisibility(HorizontalScrollView.VISIBLE);
                break;
            case R.id.BtnDrawReturn:
                layoutParams = listview.getLayoutParams();
                layoutParams.height = 0;
                listview.setLayoutParams(layoutParams);

                edit_photo_menu_layout.setVisibility(RelativeLayout.GONE);
                bottom_edit_layout.setVisibility(HorizontalScrollView.GONE);
                CloseEditItem();
                // 創建新的Bitmap並繪製畫面
                if (drawImage.getBitmap() != null) {
                    // The overlays are drawn onto a copy at the bitmap's own size, so the saved
                    // file has the image resolution, not the view resolution.
                    Bitmap finalImage = Bitmap.createBitmap(drawImage.getBitmap().getWidth(), drawImage.getBitmap().getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(finalImage);
                    canvas.drawBitmap(drawImage.getBitmap(), 0.0f, 0.0f, null);

                    drawImage.Draw(canvas, true);

                    // The result is written as <photo>_m.jpg next to the original. Any existing
                    // copy is deleted first, and JPEG quality 100 is used.
                    String name = globalVariable.TempDir + "/" + globalVariable.Project + "/" + globalVariable.Photo + "_m.jpg";
                    final File myCaptureFile = new File(name);
                    if (myCaptureFile.exists())
                        myCaptureFile.delete();
                    try {
                        final FileOutputStream out = new FileOutputStream(name);
                        finalImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        out.flush();
                        out.close();

                        // This local Intent shadows the intent field. The broadcast asks the media
                        // scanner to index the written file. A write error is only printed.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                        final Uri contentUri = Uri.fromFile(new File(name));
                        intent.setData(contentUri);
                        sendBroadcast(intent);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                break;

            case R.id.BtnReturn:
                EditMode(false);
                break;

            case R.id.BtnSharePhoto:
                SavePhoto(false);

                SharePhoto();
                break;
            case R.id.BtnSavePhoto:
                SavePhoto(true);
                globalVariable.ShowError("", getString(R.string.SavePhoto_msg));
                break;
            case R.id.BtnDrawText:
                layoutParams = listview.getLayoutParams();
                layoutParams.height = 0;
                listview.setLayoutParams(layoutParams);

                word_layout.setVisibility(View.VISIBLE);
                InsertWord.setText("");
                InsertWord.requestFocus();
                //開啟鍵盤
                imm.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
                break;
            case R.id.BtnDrawCompass:
                if (isEditMode) {
                    GlobalVariable.DataItem DataItem = new GlobalVariable.DataItem();
                    int X, Y;
                    // This converts the centre of the visible area to image coordinates: (view
                    // size / 2 - translate) / ratio. With translate -200, width 1080 and ratio 2,
                    // X = (200 + 540) / 2 = 370.
                    X = (int) ((-drawImage.getTranslateX() + drawImage.getWidth() / 2) / NowRatio);
                    Y = (int) ((-drawImage.getTranslateY() + drawImage.getHeight() / 2) / NowRatio);
                    DataItem.Type = "5";
                    DataItem.Point1 = new PointF(X, Y);
                    DataItem.Point2 = new PointF(0, 0);
                    DataItem.Point3 = new PointF(0, 0);
                    DataItem.Point4 = new PointF(0, 0);
                    DataItem.TSize = new Size(0, 0);
                    DataItem.Ratio = NowRatio;
                    DataItem.Angle = 0;
                    DataItem.Color = 1;

                    boolean isEdit = false;
                    DataItem.isEdit = isEdit;
                    DataItem.UnitName = "";
                    DataItem.Pow = "";
                    DataItem.Text = "";
                    // The item is added to the shared list, persisted by SaveItem, and then
                    // redrawn.
                    globalVariable.Item.add(DataItem);

                    SaveItem();
                    drawImage.Update();
                }
                break;
            case R.id.BtnDrawSquare:
                if (isEditMode) {
                    GlobalVariable.DataItem DataItem = new GlobalVariable.DataItem();
                    int X1, Y1, X2, Y2;
                    // The square spans one fifth of the view width and height on each side of the
                    // centre. With width 1080, translate -200 and ratio 2, X1 = (740 - 216) / 2 =
                    // 262 and X2 = (740 + 216) / 2 = 478.
                    X1 = (int) ((-drawImage.getTranslateX() + drawImage.getWidth() / 2 - drawImage.getWidth() / 5) / NowRatio);
                    X2 = (int) ((-drawImage.getTranslateX() + drawImage.getWidth() / 2 + drawImage.getWidth() / 5) / NowRatio);
                    Y1 = (int) ((-drawImage.getTranslateY() + drawImage.getHeight() / 2 - drawImage.getHeight() / 5) / NowRatio);
                    Y2 = (int) ((-drawImage.getTranslateY() + drawImage.getHeight() / 2 + drawImage.getHeight() / 5) / NowRatio);

                    DataItem.Type = "3";
                    DataItem.Point1 = new PointF(X1, Y1);
                    DataItem.Point2 = new PointF(X2, Y1);
                    DataItem.Point3 = new PointF(X2, Y2);
                    DataItem.Point4 = new PointF(X1, Y2);
                    DataItem.TSize = new Size(0, 0);
                    DataItem.Ratio = NowRatio;
                    DataItem.Angle = 0;
                    DataItem.Color = 1;

                    boolean isEdit = false;
                    DataItem.isEdit = isEdit;
                    DataItem.UnitName = "";
                    DataItem.Pow = "";
                    DataItem.Text = "";
                    globalVariable.Item.add(DataItem);

                    SaveItem();
                    drawImage.Update();
                }
                break;
            case R.id.BtnDrawLine:
                if (isEditMode) {
                    GlobalVariable.DataItem DataItem = new GlobalVariable.DataItem();
                    int X1, Y1, X2, Y2;
                    X1 = (int) ((-drawImage.getTranslateX() + drawImage.getWidth() / 2 - drawImage.getWidth() / 5) / NowRatio);
                    X2 = (int) ((-drawImage.getTranslateX() + drawImage.getWidth() / 2 + drawImage.getWidth() / 5) / NowRatio);
                    // Both ends share the centre Y, so the new line starts out horizontal.
                    Y1 = (int) ((-drawImage.getTranslateY() + drawImage.getHeight() / 2) / NowRatio);
                    Y2 = (int) ((-drawImage.getTranslateY() + drawImage.getHeight() / 2) / NowRatio);

                    DataItem.Type = "2";
                    DataItem.Point1 = new PointF(X1, Y1);
                    DataItem.Point2 = new PointF(X2, Y2);
                    DataItem.Point3 = new PointF(0, 0);
                    DataItem.Point4 = new PointF(0, 0);
                    DataItem.TSize = new Size(0, 0);
                    DataItem.Ratio = NowRatio;
                    DataItem.Angle = 0;
                    DataItem.Color = 1;

                    boolean isEdit = false;
                    DataItem.isEdit = isEdit;
                    DataItem.UnitName = "";
                    DataItem.Pow = "";
                    DataItem.Text = "";
                    globalVariable.Item.add(DataItem);

                    SaveItem();
                    drawImage.Update();
                }
                break;
            case R.id.BtnDrawLog:
                layoutParams = listview.getLayoutParams();
                if (listview.getHeight() == 0)
                    layoutParams.height = drawImage.getHeight() / 5 * 2;
                else
                    layoutParams.height = 0;

                listview.setLayoutParams(layoutParams);
                break;
        }
        switch (v.getId()) {
            case R.id.BtnEditSize:
                // MoveItem is checked against the list size before it is read, so with no items
                // the panel stays closed.
                if (globalVariable.Item.size() > MoveItem) {
                    // The bar runs opposite to the ratio: progress = max - (Ratio - 1) * 10. With
                    // max 20 and Ratio 1.5 the progress is 15.
                    SizeBar.setProgress(SizeBar.getMax() - (int) ((globalVariable.Item.get(MoveItem).Ratio - 1) * 10));
                    size_layout.setVisibility(RelativeLayout.VISIBLE);
                }
                break;
            case R.id.BtnAngleOK:
                angle_layout.setVisibility(RelativeLayout.GONE);
                CloseEditItem();
                break;
            case R.id.BtnSizeOK:
                size_layout.setVisibility(RelativeLayout.GONE);
                CloseEditItem();
                break;
            case R.id.BtnColorOK:
                color_layout.setVisibility(RelativeLayout.GONE);
                CloseEditItem();
                break;
            case R.id.BtnEditClean:
                // SaveItem persists the cleared list, as it does after DeleteItem below.
                ClearItem();
                SaveItem();
                break;
            case R.id.BtnEditColor:
                if (globalVariable.Item.size() > MoveItem) {
                    SelectEditColor(globalVariable.Item.get(MoveItem).Color);
                    color_layout.setVisibility(RelativeLayout.VISIBLE);
                }
                break;
            case R.id.BtnEditDelete:
                DeleteItem();
                SaveItem();
                break;

            case R.id.BtnEditAngle:
                if (globalVariable.Item.size() > MoveItem)
                    switch (globalVariable.Item.get(MoveItem).Type) {
                        case "1":
                        case "4":
                        case "5":
                            // The offset of 180 maps angles from -180 to 180 onto bar positions 0
                            // to 360.
                            AngleBar.setProgress((int) (globalVariable.Item.get(MoveItem).Angle + 180));
                            angle_layout.setVisibility(RelativeLayout.VISIBLE);
                            break;
                    }
                break;
            case R.id.ColorSelect1:
                SelectEditColor(1);
                break;
            case R.id.ColorSelect2:
                SelectEditColor(2);
                break;
            case R.id.ColorSelect3:
                SelectEditColor(3);
                break;
            case R.id.ColorSelect4:
                SelectEditColor(4);
                break;
            case R.id.ColorSelect5:
                SelectEditColor(5);
                break;
            case R.id.ColorSelect6:
                SelectEditColor(6);
                break;
            case R.id.ColorSelect7:
                SelectEditColor(7);
                break;
            case R.id.ColorSelect8:
                SelectEditColor(8);
                break;
            case R.id.BtnEditCal:
                BtnCal.performClick();
                break;
        }

        // Tapping the word layout commits the typed text as a type "4" item at the view centre.
        // The text is trimmed, and an empty text still adds an item.
        if (v.getId() == R.id.word_layout) {
            if (isEditMode) {
                GlobalVariable.DataItem DataItem = new GlobalVariable.DataItem();
                int X, Y;
                X = (int) ((-drawImage.getTranslateX() + drawImage.getWidth() / 2) / NowRatio);
                Y = (int) ((-drawImage.getTranslateY() + drawImage.getHeight() / 2) / NowRatio);
                DataItem.Type = "4";
                DataItem.Point1 = new PointF(X, Y);
                DataItem.Point2 = new PointF(0, 0);
                DataItem.Point3 = new PointF(0, 0);
                DataItem.Point4 = new PointF(0, 0);
                DataItem.TSize = new Size(0, 0);
                DataItem.Ratio = NowRatio;
                DataItem.Angle = 0;
                DataItem.Color = 1;

                boolean isEdit = false;
                DataItem.isEdit = isEdit;
                DataItem.UnitName = "";
                DataItem.Pow = "";
                DataItem.Text = InsertWord.getText().toString().trim();
                globalVariable.Item.add(DataItem);

                SaveItem();
                drawImage.Update();
            }

            // The hide is wrapped because getCurrentFocus can return null.
            try {
                imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            word_layout.setVisibility(View.GONE);
            InsertWord.setText("");

        }

        // Marks help3 as seen, so a later tap on Btn3D opens page 101.
        if (v.getId() == R.id.turn_ok) {
            globalVariable.UpdateData("help3", "1");
            Finger.setVisibility(ImageView.INVISIBLE);
            intent.setClass(M2D.this, M3D.class);
            startActivity(intent);
            finish();
        }

        switch (v.getId()) {
            case R.id.help_next1:
            case R.id.help_next2:
                // The page number is changed without any bounds check here.
                HelpPage++;
                break;

            case R.id.help_pre1:
            case R.id.help_pre2:
                HelpPage--;
                break;

            case R.id.help_ok1:
                // Pages 100 and 101 come from Btn3D and lead on to M3D. Only page 100 records
                // help3 as seen. Any other page marks help2 and closes the help.
                switch (HelpPage) {
                    case 100:
                        globalVariable.UpdateData("help3", "1");
                        intent.setClass(M2D.this, M3D.class);
                        startActivity(intent);
                        finish();

                        break;
                    case 101:
                        intent.setClass(M2D.this, M3D.class);
                        startActivity(intent);
                        finish();

                        break;

                    default:
                        globalVariable.UpdateData("help2", "1");
                        HelpPage = 0;
                        break;
                }

                break;

            case R.id.help_ok2:
                globalVariable.UpdateData("help4", "1");
                HelpPage = 0;
                break;

            case R.id.help_ok3:
                globalVariable.UpdateData("help5", "1");
                HelpPage = 0;
                break;
        }
    }

}
