package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.util.Size;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import java.util.List;

/**
 * Every P0/P1/P2 point uses -9999 on both axes to mean "no finger tracked". The touch handler
 * resets the points to that value and tests against it.
 */
@SuppressWarnings("ConstantConditions")
public class M2D extends Activity implements View.OnTouchListener, View.OnClickListener {
    private GlobalVariable globalVariable;

    private Intent intent = new Intent();

    private PointF OldTranslate = new PointF(0f, 0f),
            Translate = new PointF(0f, 0f);
    private PointF P0 = new PointF(-9999, -9999),
            P1 = new PointF(-9999, -9999),
            P2 = new PointF(-9999, -9999);
    private boolean OneFinger = false;
    private boolean TwoFinger = false;
    private float FingerDistance = 0f,
            OldRatio = 1.0f,
            NowRatio = 1.0f;
    private boolean isMove = false;
    private int MoveItem = 0;
    private int MovePoint = -1;
    /**
     * Touch margin in screen pixels, added around each handle. ClickItem divides it by NowRatio so
     * the margin stays the same on screen at any zoom.
     */
    private float offset = 50;
    private M2D_DrawImage drawImage;

    private RelativeLayout Mode2View;
    private RelativeLayout edit_photo_menu_layout;
    private RelativeLayout size_layout;
    private RelativeLayout angle_layout;
    private RelativeLayout color_layout;
    private ImageView BtnEditSize, BtnEditColor, BtnEditAngle, BtnEditDelete;

    List<Sensor> listsensor;
    SensorManager sensorManager;

    /**
     * Hit-tests a touch against the handles of every item. On a hit it sets MoveItem and
     * MovePoint, moves the item to the top of the draw order and returns true. When the edit menu
     * is hidden it always returns false.
     */
    private Boolean ClickItem(float X, float Y) {
        boolean TouchOne = false;
        if (edit_photo_menu_layout.getVisibility() == View.GONE) {
            return false;
        } else {
            // Items being edited take priority over the others
            for (int i = globalVariable.Item.size() - 1; i >= 0; i--) {
                // Type "5" items get three times the margin. For example, with offset 50 at
                // NowRatio 2 and a TSize width of 40, the half-width becomes 20 + 75 = 95 canvas
                // units instead of 20 + 25 = 45.
                float os = offset;
                if (globalVariable.Item.get(i).Type.equals("5")) {
                    os = offset * 3;
                }

                if (globalVariable.Item.get(i).isEdit) {
                    // The touch is taken from screen to canvas units by removing the view
                    // translation and dividing by the zoom. With translateX 100, NowRatio 2 and X
                    // 300, the touch lies at canvas x 100.
                    if (Math.abs(globalVariable.Item.get(i).Point1.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point1.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 1;
                        TouchOne = true;
                        break;
                    } else if (Math.abs(globalVariable.Item.get(i).Point2.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point2.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 2;
                        TouchOne = true;
                        break;
                    } else if (globalVariable.Item.get(i).Type.equals("3")
                            && Math.abs(globalVariable.Item.get(i).Point3.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point3.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 3;
                        TouchOne = true;
                        break;
                    } else if (Math.abs(globalVariable.Item.get(i).Point4.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point4.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 4;
                        TouchOne = true;
                        break;
                    }
                }
            }

            // The second pass tries all items, from the topmost down. It runs only when no handle
            // of an item being edited was hit.
            if (!TouchOne)
                for (int i = globalVariable.Item.size() - 1; i >= 0; i--) {
                    float os = offset;
                    if (globalVariable.Item.get(i).Type.equals("5")) {
                        os = offset * 3;
                    }

                    if (Math.abs(globalVariable.Item.get(i).Point1.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point1.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 1;
                        TouchOne = true;
                        break;
                    } else if (Math.abs(globalVariable.Item.get(i).Point2.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point2.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 2;
                        TouchOne = true;
                        break;
                    } else if (globalVariable.Item.get(i).Type.equals("3")
                            && Math.abs(globalVariable.Item.get(i).Point3.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point3.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 3;
                        TouchOne = true;
                        break;
                    } else if (Math.abs(globalVariable.Item.get(i).Point4.x - (X - drawImage.getTranslateX()) / NowRatio) < (globalVariable.Item.get(i).TSize.getWidth() / 2 + os / NowRatio)
                            && Math.abs(globalVariable.Item.get(i).Point4.y - (Y - drawImage.getTranslateY()) / NowRatio) < (globalVariable.Item.get(i).TSize.getHeight() / 2 + os / NowRatio)) {
                        MoveItem = i;
                        MovePoint = 4;
                        TouchOne = true;
                        break;
                    }
                }

            if (TouchOne) {
                // Move the touched item to the end of the list so it is drawn on top
                GlobalVariable.DataItem item = globalVariable.Item.get(MoveItem);
                globalVariable.Item.remove(MoveItem);
                globalVariable.Item.add(item);
                // After the reorder, the old index no longer points at this item. MoveItem must
                // follow it to the last slot before anything uses it.
                MoveItem = globalVariable.Item.size() - 1;

                switch (item.Type) {
                    case "2":
                    case "3":
                        Mode2View.setVisibility(View.VISIBLE);
                        break;
                }

                ChangeMode2();
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Point coordinates are stored in canvas units. They are clamped to the canvas bounds so a
     * handle can never be dragged outside the image.
     */
    private void TranslateItem(float X, float Y) {
        if (X < 0f) X = 0f;
        if (X > drawImage.getCanvasWidth()) X = drawImage.getCanvasWidth();
        if (Y < 0f) Y = 0f;
        if (Y > drawImage.getCanvasHeight()) Y = drawImage.getCanvasHeight();

        switch (MovePoint) {
            case 1:
                globalVariable.Item.get(MoveItem).Point1.x = X;
                globalVariable.Item.get(MoveItem).Point1.y = Y;
                break;
            case 2:
                globalVariable.Item.get(MoveItem).Point2.x = X;
                globalVariable.Item.get(MoveItem).Point2.y = Y;
                break;
            case 3:
                globalVariable.Item.get(MoveItem).Point3.x = X;
                globalVariable.Item.get(MoveItem).Point3.y = Y;
                break;
            case 4:
                globalVariable.Item.get(MoveItem).Point4.x = X;
                globalVariable.Item.get(MoveItem).Point4.y = Y;
                break;
        }

        ChangeMode2();
    }

    /**
     * Clears the edit flag on every item and hides the size, angle and colour panels.
     */
    private void CloseEditItem() {
        for (int i = 0; i < globalVariable.Item.size(); i++) {
            globalVariable.Item.get(i).isEdit = false;
        }
        size_layout.setVisibility(View.GONE);
        angle_layout.setVisibility(View.GONE);
        color_layout.setVisibility(View.GONE);

        drawImage.Update();
    }

    private void SaveItem() {
        // Saving replaces all rows of this project and photo. The list is re-inserted in order, so
        // the stored order is the draw order. Doubling single quotes keeps the values valid inside
        // SQL string literals.
        globalVariable.execSQL("delete from dataitem where project = '" + String.valueOf(globalVariable.Project).replace("'", "''") + "' and photo = '" + String.valueOf(globalVariable.Photo).replace("'", "''") + "'");
        for (int i = 0; i < globalVariable.Item.size(); i++) {
            InsertDataItem(globalVariable.Item.get(i).Type,
                    String.valueOf(globalVariable.Item.get(i).Point1.x),
                    String.valueOf(globalVariable.Item.get(i).Point1.y),
                    String.valueOf(globalVariable.Item.get(i).Point2.x),
                    String.valueOf(globalVariable.Item.get(i).Point2.y),
                    String.valueOf(globalVariable.Item.get(i).Point3.x),
                    String.valueOf(globalVariable.Item.get(i).Point3.y),
                    String.valueOf(globalVariable.Item.get(i).Point4.x),
                    String.valueOf(globalVariable.Item.get(i).Point4.y),
                    String.valueOf(globalVariable.Item.get(i).Ratio),
                    String.valueOf(globalVariable.Item.get(i).Angle),
                    String.valueOf(globalVariable.Item.get(i).Color),
                    globalVariable.Item.get(i).Pow,
                    globalVariable.Item.get(i).UnitName,
                    globalVariable.Item.get(i).Text);
        }
    }

    private void ClearItem() {
        globalVariable.Item.clear();
        CloseEditItem();
    }

    private void DeleteItem() {
        for (int i = 0; i < globalVariable.Item.size(); i++) {
            if (globalVariable.Item.get(i).isEdit) {
                // Stepping back after a removal keeps the next item, which shifts into slot i,
                // from being skipped.
                globalVariable.Item.remove(i);
                i--;
            }
        }
        CloseEditItem();
    }

    private void LoadItem() {
        // The list is emptied first so that loading twice does not duplicate items.
        ClearItem();
        globalVariable.rawQuery("select * from dataitem where project = '" + String.valueOf(globalVariable.Project).replace("'", "''") + "' and photo = '" + String.valueOf(globalVariable.Photo).replace("'", "''") + "'");
        while (globalVariable.cursor.moveToNext()) {
            GlobalVariable.DataItem item = new GlobalVariable.DataItem();
            item.Type = globalVariable.GetDBData("type");
            item.Point1 = new PointF(Float.parseFloat(globalVariable.GetDBData("point1x", "0")), Float.parseFloat(globalVariable.GetDBData("point1y", "0")));
            item.Point2 = new PointF(Float.parseFloat(globalVariable.GetDBData("point2x", "0")), Float.parseFloat(globalVariable.GetDBData("point2y", "0")));
            item.Point3 = new PointF(Float.parseFloat(globalVariable.GetDBData("point3x", "0")), Float.parseFloat(globalVariable.GetDBData("point3y", "0")));
            item.Point4 = new PointF(Float.parseFloat(globalVariable.GetDBData("point4x", "0")), Float.parseFloat(globalVariable.GetDBData("point4y", "0")));

            // TSize starts at zero, so until it is changed the hit box is just the margin.
            item.TSize = new Size(0, 0);

            // Unlike the points, these columns have no default. A value that is not a number makes
            // parseFloat or parseInt throw.
            item.Ratio = Float.parseFloat(globalVariable.GetDBData("ratio"));
            item.Angle = Integer.parseInt(globalVariable.GetDBData("angle"));
            item.Color = Integer.parseInt(globalVariable.GetDBData("color"));
            item.Pow = globalVariable.GetDBData("pow");
            item.UnitName = globalVariable.GetDBData("unitname");
            item.Text = globalVariable.GetDBData("text");
            item.isEdit = false;

            globalVariable.Item.add(item);
            drawImage.Update();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() == R.id.listview) {
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    break;
            }
        }

        // The action index only identifies the changing pointer for ACTION_POINTER_DOWN and
        // ACTION_POINTER_UP.
        int pointerIndex = event.getActionIndex();
        if (v.getId() == R.id.DrawImage) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    P1.set(event.getX(), event.getY());
                    // The hit test must run before CloseEditItem, because ClickItem gives priority
                    // to items that are still flagged as being edited.
                    if (ClickItem(P1.x, P1.y)) {
                        isMove = true;
                        CloseEditItem();

                        // MoveItem now points at the last slot, where ClickItem moved the touched
                        // item.
                        globalVariable.Item.get(MoveItem).isEdit = true;
                        drawImage.Update();

                        BtnEditAngle.setEnabled(true);
                        BtnEditColor.setEnabled(true);
                        BtnEditSize.setEnabled(true);
                        BtnEditDelete.setEnabled(true);
                    }
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    if (event.getPointerId(pointerIndex) == 1) {
                        P2.set(event.getX(), event.getY());
                    }

                    // A second finger ends item dragging. Clearing OneFinger makes the next
                    // single-finger move take a fresh anchor, so the view does not jump.
                    P0.set(-9999f, -9999f);
                    isMove = false;
                    Mode2View.setVisibility(View.GONE);
                    OneFinger = false;
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (event.getPointerCount() == 1) {
                        // This looks up pointer id 0. If that finger has lifted, the index is -1
                        // and getX throws, and the catch below swallows it.
                        int i = event.findPointerIndex(0);
                        try {
                            P0.set(event.getX(i), event.getY(i));
                            if (P0.x > -9999 && P0.y > -9999) {
                                // On the first move of a gesture the anchor is stored as the
                                // difference between the target and the finger. Later moves then
                                // keep that same distance instead of snapping the target to the
                                // finger.
                                if (!OneFinger) {
                                    if (isMove) {
                                        switch (MovePoint) {
                                            case 1:
                                                // For item drags the finger position is divided by
                                                // NowRatio, so one screen pixel moves the handle
                                                // 1/NowRatio canvas units.
                                                OldTranslate.set(globalVariable.Item.get(MoveItem).Point1.x - P0.x / NowRatio, globalVariable.Item.get(MoveItem).Point1.y - P0.y / NowRatio);
                                                break;
                                            case 2:
                                                OldTranslate.set(globalVariable.Item.get(MoveItem).Point2.x - P0.x / NowRatio, globalVariable.Item.get(MoveItem).Point2.y - P0.y / NowRatio);
                                                break;
                                            case 3:
                                                OldTranslate.set(globalVariable.Item.get(MoveItem).Point3.x - P0.x / NowRatio, globalVariable.Item.get(MoveItem).Point3.y - P0.y / NowRatio);
                                                break;
                                            case 4:
                                                OldTranslate.set(globalVariable.Item.get(MoveItem).Point4.x - P0.x / NowRatio, globalVariable.Item.get(MoveItem).Point4.y - P0.y / NowRatio);
                                                break;
                                        }
                                    } else {
                                        OldTranslate.set(Translate.x - P0.x, Translate.y - P0.y);
                                    }
                                }
                                OneFinger = true;
                            }

                            if (isMove) {
                                TranslateItem(OldTranslate.x + event.getX(i) / NowRatio, OldTranslate.y + event.getY(i) / NowRatio);
                            } else {
                                Translate.set(OldTranslate.x + event.getX(i), OldTranslate.y + event.getY(i));
                            }

                            setTranslate();
                        } catch (Exception ignored) {
                        }
                    }

                    // With two fingers, pointer id 0 pans the view while the distance between the
                    // fingers sets the zoom.
                    if (event.getPointerCount() == 2) {
                        int firstIndex = event.findPointerIndex(0);
                        int secondIndex = event.findPointerIndex(1);

                        pointerIndex = event.findPointerIndex(0);
                        try {
                            P0.set(event.getX(pointerIndex), event.getY(pointerIndex));
                            if (P0.x > -9999 && P0.y > -9999) {
                                if (!OneFinger) {
                                    OldTranslate.set(Translate.x - P0.x, Translate.y - P0.y);
                                }
                                OneFinger = true;
                            }

                            Translate.set(OldTranslate.x + event.getX(pointerIndex), OldTranslate.y + event.getY(pointerIndex));

                            setTranslate();
                        } catch (Exception ignored) {
                        }

                        // Pinch zoom: the ratio follows the change of distance between the two fingers
                        try {
                            P1.set(event.getX(firstIndex), event.getY(firstIndex));
                            P2.set(event.getX(secondIndex), event.getY(secondIndex));
                            if (P1.x > -9999 && P1.y > -9999 && P2.x > -9999 && P2.y > -9999) {
                                // The starting distance is taken once per pinch and measured
                                // against the OldRatio committed when the last pinch ended.
                                if (!TwoFinger) {
                                    FingerDistance = (float) Math.sqrt(Math.pow(P1.x - P2.x, 2) + Math.pow(P1.y - P2.y, 2));
                                }
                                TwoFinger = true;
                            }

                            float distance = (float) Math.sqrt(Math.pow(P1.x - P2.x, 2) + Math.pow(P1.y - P2.y, 2));
                            float difference = FingerDistance - distance;
                            // The zoom change is the spread change as a fraction of the view
                            // width. In a 1000 px wide view, fingers moving from 200 px to 500 px
                            // apart give OldRatio + 0.3.
                            NowRatio = OldRatio - difference / drawImage.getWidth();
                            // The zoom is held between 1 (the canvas at its base size) and the
                            // ratio at which the canvas width equals the bitmap width.
                            if (NowRatio < 1f) {
                                NowRatio = 1f;
                            } else if (drawImage.getCanvasWidth() * NowRatio > drawImage.getBitmapWidth()) {
                                NowRatio = (float) drawImage.getBitmapWidth() / drawImage.getCanvasWidth();
                            }
                            drawImage.setRatio(NowRatio);

                            setTranslate();
                        } catch (Exception ignored) {
                        }
                    }
                    break;

                // The current zoom is committed so the next pinch continues from it. The flags are
                // reset so the remaining finger re-anchors on its next move.
                case MotionEvent.ACTION_POINTER_UP:
                    // This uses the pointer id found at the action index, so it matches the id 1
                    // test in ACTION_POINTER_DOWN.
                    if (event.getPointerId(pointerIndex) == 1) {
                        P2.set(-9999f, -9999f);
                    }
                    P0.set(-9999f, -9999f);

                    OneFinger = false;
                    TwoFinger = false;

                    OldRatio = NowRatio;
                    break;

                // Every completed gesture writes all items back to the database, whether or not
                // anything changed.
                case MotionEvent.ACTION_UP:
                    P1.set(-9999f, -9999f);
                    P2.set(-9999f, -9999f);
                    P0.set(-9999f, -9999f);
                    OneFinger = false;
                    TwoFinger = false;
                    isMove = false;
                    Mode2View.setVisibility(View.GONE);
                    OldRatio = NowRatio;

                    SaveItem();
                    break;
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling also
        // receives it.
        return false;
    }

    /**
     * All four sensor types must be present. Each missing type shows the same message and returns
     * false at the first failure.
     */
    private boolean checkHardwareDevice() {
        if (!SensorCheck(Sensor.TYPE_ACCELEROMETER) || !SensorCheck(Sensor.TYPE_LINEAR_ACCELERATION)) {
            ShowError("", getString(R.string.Sensor_Unavailable));
            return false;
        }
        if (!SensorCheck(Sensor.TYPE_GYROSCOPE)) {
            ShowError("", getString(R.string.Sensor_Unavailable));
            return false;
        }
        if (!SensorCheck(Sensor.TYPE_MAGNETIC_FIELD)) {
            ShowError("", getString(R.string.Sensor_Unavailable));
            return false;
        }
        return true;
    }

    public void ShowError(String Title, String Text) {
        final AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setTitle(Title);
        b.setMessage(Text);
        b.setNegativeButton(getString(R.string.OK), null);
        // The extra button opens the help address from resources with ACTION_VIEW.
        b.setPositiveButton(getString(R.string.More_Info), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(getString(R.string.Help_2D_URL)));
                startActivity(intent);
            }
        });
        b.show();
    }

    /**
     * Returns true when the device lists at least one sensor of the given type.
     */
    private boolean SensorCheck(int sensor_type) {
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        listsensor = sensorManager.getSensorList(sensor_type);
        return listsensor.size() > 0;
    }
}
