package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TimerTask;

public class M2D extends Activity implements View.OnTouchListener, View.OnClickListener {

    //拍照的照片：存原圖與縮圖，並加入資料表
    private void SavePicture(Bitmap bitmap) {
        // Type 5 marks a portrait photo and type 6 everything else, including square ones; the
        // value is stored with the row.
        int type = 5;
        if (bitmap.getWidth() < bitmap.getHeight()) {
            type = 5;
        } else {
            type = 6;
        }

        Matrix matrix = new Matrix();
        float scale;
        if (bitmap.getWidth() > bitmap.getHeight()) {
            scale = 400 / (float) bitmap.getWidth();
            matrix.postScale(scale, scale);
        } else {
            scale = 400 / (float) bitmap.getHeight();
            matrix.postScale(scale, scale);
        }

        // Scales so the longer side becomes 400 px, keeping the aspect ratio; e.g. 4000x3000 gives
        // scale 0.1 and a 400x300 thumbnail. A square bitmap takes the height branch, with the
        // same result.
        Bitmap bmpThumbnail = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // The timestamp to the millisecond names both files and keys the row, so it is unique only
        // while no two saves share a millisecond.
        String qmGuid = globalVariable.GetTime("yyyyMMddHHmmssSSS");

        try {
            String filePath = globalVariable.TempDir + "/" + globalVariable.Project + "/" + qmGuid + ".jpg";

            FileOutputStream stream = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();

            // The thumbnail sits beside the original under the same name with an "_m" suffix.
            filePath = globalVariable.TempDir + "/" + globalVariable.Project + "/" + qmGuid + "_m.jpg";
            stream = new FileOutputStream(filePath);
            bmpThumbnail.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            stream.flush();
            stream.close();

            // filePath now holds the thumbnail path, so that is the file announced to the media
            // scanner.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File file = new File(filePath);
            Uri contentUri = Uri.fromFile(file);
            intent.setData(contentUri);
            this.sendBroadcast(intent);

            InsertPhoto(String.valueOf(type), 1, qmGuid, "", "", 0);

        } catch (Exception error) {
            error.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 9001:
                m2DList.notifyDataSetChanged();
                if (resultCode == RESULT_OK) {
                    // Takes the newest photo row of the project; id breaks ties between rows with
                    // the same time.
                    globalVariable.rawQuery("select * from datalist where project = '" + globalVariable.Project + "' and (type = '5' or type = '6') order by time desc,id desc limit 1");
                    if (globalVariable.cursor.moveToNext()) {
                        String type = globalVariable.GetDBData("type");

                        switch (type) {
                            case "5":
                            case "6":
                                File photo = new File(globalVariable.TempDir + "/" + globalVariable.Project + "/" + globalVariable.GetDBData("photo") + ".jpg");
                                if (photo.exists()) {
                                    globalVariable.Photo = globalVariable.GetDBData("photo");
                                    BitmapFactory.Options Option = new BitmapFactory.Options();
                                    Option.inSampleSize = 1;
                                    Bitmap bitmap = BitmapFactory.decodeFile(photo.getPath(), Option);
                                    int angle = GetBitmapAngle(photo.getPath());
                                    if (angle > 0) {
                                        bitmap = rotateBitmapByDegree(bitmap, angle);
                                    }
                                    //設定新圖
                                    drawImage.setVisibility(View.VISIBLE);
                                    drawImage.setBitmap(null);
                                    drawImage.setGlobalVariable(globalVariable);
                                    // Zoom starts again at 1 for every newly loaded photo.
                                    OldRatio = NowRatio = 1;
                                    drawImage.setRatio(NowRatio);
                                    drawImage.setScale(FixScale.GetScale());

                                    //計算置中位置
                                    float fx, fy;
                                    int iw, ih;
                                    fx = (float) drawImage.getWidth() / (float) bitmap.getWidth();
                                    fy = (float) drawImage.getHeight() / (float) bitmap.getHeight();
                                    iw = bitmap.getWidth();
                                    ih = bitmap.getHeight();
                                    // Shrinks only, never enlarges, and keeps the aspect ratio.
                                    // E.g. a 1000x800 view and a 2000x1000 bitmap give fx 0.5 and
                                    // fy 0.8, so the size is 1000x500.
                                    if (bitmap.getWidth() > drawImage.getWidth() || bitmap.getHeight() > drawImage.getHeight()) {
                                        if (fx > fy) {
                                            iw =(int) (bitmap.getWidth() * fy);
                                            ih = drawImage.getHeight();
                                        } else {
                                            iw = drawImage.getWidth();
                                            ih =(int) (bitmap.getHeight() * fx);
                                        }
                                    }
                                    // Centres the fitted image; in the example above the offset is
                                    // (0, 150). Integer division drops half pixels.
                                    Translate.set((drawImage.getWidth() - iw) / 2, (drawImage.getHeight() - ih) / 2);
                                    drawImage.setSize(iw, ih);
                                    drawImage.setTranslate(Translate.x, Translate.y);
                                    drawImage.setBitmap(bitmap);
                                    Mode2Image.setImageBitmap(bitmap);
                                    ViewGroup.LayoutParams para = Mode2Image.getLayoutParams();
                                    // The plain image view keeps the bitmap's full pixel size, not
                                    // the fitted size.
                                    para.width = bitmap.getWidth();
                                    para.height = bitmap.getHeight();
                                    Mode2Image.setLayoutParams(para);
                                    EditMode(true);
                                    LoadItem();
                                }
                                break;
                        }

                    }
                    // Closed whether or not a row was found.
                    globalVariable.cursor.close();
                }
                break;
            case 9002:
                if (data != null) {
                    Uri uri = data.getData();
                    Uri original = data.getData();
                    // Any earlier copy is removed first, so a failed copy cannot leave an older
                    // picture behind.
                    File temp = new File(globalVariable.TempDir + "/temp_photo.jpg");
                    if (temp.exists())
                        temp.delete();
                    try {
                        //content 來源先複製到暫存檔
                        if (data.getScheme().equals("content")) {
                            InputStream is = getContentResolver().openInputStream(original);
                            OutputStream os = new FileOutputStream(temp);
                            byte[] buff = new byte[1024];
                            int len;
                            // read returns -1 only at end of stream.
                            while ((len = is.read(buff)) > -1) {
                                os.write(buff, 0, len);
                            }
                            is.close();
                            os.close();
                            uri = Uri.fromFile(temp);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    ContentResolver cr = this.getContentResolver();
                    try {
                        Bitmap bit = BitmapFactory.decodeStream(cr.openInputStream(uri));
                        int angle = GetBitmapAngle(UritoPath(uri));
                        // Rotates only for a positive angle; 0 leaves the bitmap as decoded.
                        if (angle > 0) {
                            bit = rotateBitmapByDegree(bit, angle);
                        }
                        SavePicture(bit);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret;
        switch (keyCode) {
            // Back closes the top-most open layer first, in this order: calibration, project,
            // angle, size, colour, edit toolbar, edit mode. Only when none is open does it leave
            // for the home page.
            case KeyEvent.KEYCODE_BACK:
                if (isCalMode) {
                    BtnCalClose.performClick();
                } else if (project_layout.getVisibility() == View.VISIBLE) {
                    ProjectReturn.performClick();
                } else if (angle_layout.getVisibility() == View.VISIBLE) {
                    BtnAngleOK.performClick();
                } else if (size_layout.getVisibility() == View.VISIBLE) {
                    BtnSizeOK.performClick();
                } else if (color_layout.getVisibility() == View.VISIBLE) {
                    BtnColorOK.performClick();
                } else if (bottom_edit_layout.getVisibility() == View.VISIBLE) {
                    BtnDrawReturn.performClick();
                } else if (isEditMode) {
                    BtnReturn.performClick();
                } else {
                    //拍照模式下先關閉雷射
                    if(Mode==5002){
                        Message msg = new Message();
                        msg.what = 301;
                        handler.sendMessage(msg);
                    }

                    intent = new Intent();
                    intent.setClass(M2D.this, HomePage.class);
                    startActivity(intent);
                    finish();
                }
                // Back is always consumed here; other keys are reported as unhandled.
                ret = true;
                break;
            default:
                ret = false;
                break;
        }
        return ret;
    }
    private ImageView Mode2Image;
    private M2D_DrawImage drawImage;
    private GlobalVariable globalVariable;
    private M2DList m2DList;
    private RelativeLayout project_layout, angle_layout, size_layout, color_layout;
    private HorizontalScrollView bottom_edit_layout;
    private Intent intent = new Intent();
    private PointF Translate = new PointF(0, 0);
    private float OldRatio = 1, NowRatio = 1;
    private int Mode = 0;
    private boolean isCalMode = false;
    private boolean isEditMode = false;
    private Handler handler;
    private ImageView ProjectReturn, BtnDrawReturn, BtnAngleOK, BtnSizeOK, BtnColorOK,BtnReturn, BtnCalClose;

    /**
     * Factor for the unit type; e.g. 150 under 2003 gives 1.5. Any other type, 2004 included,
     * returns 1 so the value is unchanged.
     */
    private double GetMultiply(int type) {
        double multiply = 1;
        switch (type) {
            case 2001:
                multiply = 0.033;
                break;
            case 2002:
                multiply = 0.03281;
                break;
            case 2003:
                multiply = 0.01;
                break;
            default:
                break;
        }
        return multiply;
    }

    /**
     * Unknown types give an empty name, as does 2001 with titlesize outside 1 to 3.
     */
    private String GetUnitName(int type, int titlesize) {
        String Name = "";
        switch (type) {
            case 2004:
                Name = "cm";
                break;
            case 2001:
                switch (titlesize) {
                    case 1:
                        Name = "尺";
                        break;
                    case 2:
                        Name = "坪";
                        break;
                    case 3:
                        Name = "台升";
                        break;
                }
                break;
            case 2002:
                switch (titlesize) {
                    // titlesize 0 shows no unit for 2002; any other value shows "ft".
                    case 0:
                        Name = "".toString();
                        break;
                    default:
                        Name = "ft";
                        break;
                }
                break;
            case 2003:
                Name = "m";
                break;
        }
        return Name;
    }


    /**
     * TimerTask runs on the timer's own thread, so the work is passed to the handler as message
     * 301, the same message Back sends in mode 5002.
     */
    private class CloseLaserTimer extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 301;
            handler.sendMessage(msg);
        }
    }
    /**
     * Passes message 302 to the handler instead of acting on the timer thread.
     */
    private class ContinueTimer extends TimerTask {
        @Override
        public void run() {
            Message msg = new Message();
            msg.what = 302;
            handler.sendMessage(msg);
        }
    }

}
