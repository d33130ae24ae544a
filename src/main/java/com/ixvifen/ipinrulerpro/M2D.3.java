package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * This one activity handles touches and clicks for every view wired up in initView. A view added
 * there also needs a matching branch in this class's onClick or onTouch, or its taps do nothing.
 */
public class M2D extends Activity  implements View.OnTouchListener,View.OnClickListener{

    private ImageView BtnHome1,BLELink,Btn3D;
    private TextView FileName;
    private ListView listview;
    private ImageView BtnMeasure,BtnLaser,BtnUnit,BtnCamera,BtnSpace,BtnDirection,BtnOpenPhoto,BtnCal;
    private ImageView BtnNewProject,BtnContinue,BtnSquare,BtnLine,BtnTriangle,BtnCube;
    private ImageView BtnSharePhoto,BtnSavePhoto,Finger;

    /**
     * This is the custom drawing view. The DrawImage element in the layout must be of this type,
     * or the cast in initView throws ClassCastException.
     */
    private M2D_DrawImage drawImage;

    /**
     * Looks up every view by id and registers this activity as its listener. It must run after
     * setContentView, because before that findViewById returns null and the first
     * setOnClickListener call throws NullPointerException. Each cast assumes the layout element
     * has that type, or it throws ClassCastException. Calling it again does not stack listeners,
     * because setOnClickListener and setOnTouchListener replace the previous listener.
     */
    void initView() {
        initGlobalVariable();

        // mask and drawImage get raw touch events rather than clicks. onTouch sees every down,
        // move and up on them. If it returns false for the down event, no further events of that
        // gesture are delivered to it.
        mask = (RelativeLayout) findViewById(R.id.mask);
        mask.setOnTouchListener(this);
        drawImage = (M2D_DrawImage)this.findViewById(R.id.DrawImage);
        drawImage.setOnTouchListener(this);
        //對應Button
        BtnHome1 = (ImageView)findViewById(R.id.BtnHome1);
        FileName = (TextView)findViewById(R.id.FileName);
        BtnNewProject = (ImageView)findViewById(R.id.BtnNewProject);
        BtnHome2 = (ImageView)findViewById(R.id.BtnHome2);

        // FileName is a TextView. Giving it a click listener also makes it clickable.
        FileName.setOnClickListener(this);
        BtnNewProject.setOnClickListener(this);
        BtnHome1.setOnClickListener(this);
        BtnHome2.setOnClickListener(this);

        // listview gets neither a listener nor an adapter in this method.
        listview = (ListView)findViewById(R.id.listview);

        Mode2View = (RelativeLayout)findViewById(R.id.Mode2View);
        Mode2Image = (ImageView)findViewById(R.id.Mode2Image);
        work_layout = (RelativeLayout)findViewById(R.id.work_layout);
        work1_layout = (RelativeLayout)findViewById(R.id.work1_layout);
        work2_layout = (RelativeLayout)findViewById(R.id.work2_layout);
        work3_layout = (RelativeLayout)findViewById(R.id.work3_layout);
        work4_layout = (RelativeLayout)findViewById(R.id.work4_layout);
        // The four work slots each have icon, time, distance, unit and pow views. None of them
        // receives a listener in this method.
        work1_icon = (ImageView)findViewById(R.id.work1_icon);
        work2_icon = (ImageView)findViewById(R.id.work2_icon);
        work3_icon = (ImageView)findViewById(R.id.work3_icon);
        work4_icon = (ImageView)findViewById(R.id.work4_icon);
        work1_time = (TextView)findViewById(R.id.work1_time);
        work2_time = (TextView)findViewById(R.id.work2_time);
        work3_time = (TextView)findViewById(R.id.work3_time);
        work4_time = (TextView)findViewById(R.id.work4_time);
        work1_distance = (TextView)findViewById(R.id.work1_distance);
        work2_distance = (TextView)findViewById(R.id.work2_distance);
        work3_distance = (TextView)findViewById(R.id.work3_distance);
        work4_distance = (TextView)findViewById(R.id.work4_distance);
        work1_unit = (TextView)findViewById(R.id.work1_unit);
        work2_unit = (TextView)findViewById(R.id.work2_unit);
        work3_unit = (TextView)findViewById(R.id.work3_unit);
        work4_unit = (TextView)findViewById(R.id.work4_unit);
        work1_pow = (TextView)findViewById(R.id.work1_pow);
        work2_pow = (TextView)findViewById(R.id.work2_pow);
        work3_pow = (TextView)findViewById(R.id.work3_pow);
        work4_pow = (TextView)findViewById(R.id.work4_pow);

        longclick1_layout = (RelativeLayout)findViewById(R.id.longclick1_layout);
        longclick2_layout = (RelativeLayout)findViewById(R.id.longclick2_layout);
        BtnLogSave = (ImageView)findViewById(R.id.BtnLogSave);
        BtnLogShare = (ImageView)findViewById(R.id.BtnLogShare);
        BtnLogCal = (ImageView)findViewById(R.id.BtnLogCal);
        BtnLogDelete1 = (ImageView)findViewById(R.id.BtnLogDelete1);
        BtnLogDelete2 = (ImageView)findViewById(R.id.BtnLogDelete2);
        BtnLogNote1 = (ImageView)findViewById(R.id.BtnLogNote1);
        BtnLogNote2 = (ImageView)findViewById(R.id.BtnLogNote2);

        // Setting a click listener also marks a view clickable. So the long-click overlays take
        // taps on their empty area instead of passing them to views beneath, and those taps reach
        // onClick with the layout itself as the view.
        longclick1_layout.setOnClickListener(this);
        longclick2_layout.setOnClickListener(this);
        BtnLogSave.setOnClickListener(this);
        BtnLogShare.setOnClickListener(this);
        BtnLogCal.setOnClickListener(this);
        BtnLogDelete1.setOnClickListener(this);
        BtnLogDelete2.setOnClickListener(this);
        BtnLogNote1.setOnClickListener(this);
        BtnLogNote2.setOnClickListener(this);

        longclick_3d_layout = (RelativeLayout)findViewById(R.id.longclick_3d_layout);
        BtnLog2D = (ImageView)findViewById(R.id.BtnLog2D);
        BtnLog3D = (ImageView)findViewById(R.id.BtnLog3D);

        longclick_3d_layout.setOnClickListener(this);
        BtnLog2D.setOnClickListener(this);
        BtnLog3D.setOnClickListener(this);

        // bottom_layout and BLELink are looked up without a listener here.
        bottom_layout = (RelativeLayout)findViewById(R.id.bottom_layout);
        BLELink = (ImageView)findViewById(R.id.BLELink);
        Btn3D = (ImageView)findViewById(R.id.Btn3D);
        BtnMeasure = (ImageView)findViewById(R.id.BtnMeasure);
        BtnLaser = (ImageView)findViewById(R.id.BtnLaser);
        BtnUnit = (ImageView)findViewById(R.id.BtnUnit);
        BtnCamera = (ImageView)findViewById(R.id.BtnCamera);
        BtnSpace = (ImageView)findViewById(R.id.BtnSpace);
        BtnCal = (ImageView)findViewById(R.id.BtnCal);
        BtnOpenPhoto = (ImageView)findViewById(R.id.BtnOpenPhoto);
        BtnDirection = (ImageView)findViewById(R.id.BtnDirection);

        Btn3D.setOnClickListener(this);
        BtnMeasure.setOnClickListener(this);
        BtnLaser.setOnClickListener(this);
        BtnUnit.setOnClickListener(this);
        BtnCamera.setOnClickListener(this);
        BtnSpace.setOnClickListener(this);
        BtnCal.setOnClickListener(this);
        BtnOpenPhoto.setOnClickListener(this);
        BtnDirection.setOnClickListener(this);

        // biglaser_layout is not registered for clicks here, unlike the long-click overlays. Only
        // the two buttons inside it are registered.
        biglaser_layout = (RelativeLayout)findViewById(R.id.biglaser_layout);
        BtnBigLaser = (ImageView)findViewById(R.id.BtnBigLaser);
        BtnBigLaserBack = (ImageView)findViewById(R.id.BtnBigLaserBack);
        // BLELink2 is looked up without a listener here.
        BLELink2 = (ImageView)findViewById(R.id.BLELink2);

        BtnBigLaser.setOnClickListener(this);
        BtnBigLaserBack.setOnClickListener(this);

        measure_layout = (RelativeLayout)findViewById(R.id.measure_layout);
        BtnLine = (ImageView)findViewById(R.id.BtnLine);
        BtnContinue= (ImageView)findViewById(R.id.BtnContinue);
        BtnSquare= (ImageView)findViewById(R.id.BtnSquare);
        BtnTriangle= (ImageView)findViewById(R.id.BtnTriangle);
        BtnCube= (ImageView)findViewById(R.id.BtnCube);
        
        BtnLine.setOnClickListener(this);
        BtnContinue.setOnClickListener(this);
        BtnSquare.setOnClickListener(this);
        BtnTriangle.setOnClickListener(this);
        BtnCube.setOnClickListener(this);

        space_layout = (RelativeLayout)findViewById(R.id.space_layout);
        BtnR = (ImageView)findViewById(R.id.BtnR);
        BtnRB = (ImageView)findViewById(R.id.BtnRB);

        BtnR.setOnClickListener(this);
        BtnRB.setOnClickListener(this);

        unit_layout = (RelativeLayout)findViewById(R.id.unit_layout);
        BtnCFT = (ImageView)findViewById(R.id.BtnCFT);
        BtnFT= (ImageView)findViewById(R.id.BtnFT);
        BtnM= (ImageView)findViewById(R.id.BtnM);
        BtnCM= (ImageView)findViewById(R.id.BtnCM);

        BtnCFT.setOnClickListener(this);
        BtnFT.setOnClickListener(this);
        BtnM.setOnClickListener(this);
        BtnCM.setOnClickListener(this);

        cal_layout = (RelativeLayout)findViewById(R.id.cal_layout);
        BtnCal0 = (ImageView)findViewById(R.id.BtnCal0);
        BtnCal1 = (ImageView)findViewById(R.id.BtnCal1);
        BtnCal2 = (ImageView)findViewById(R.id.BtnCal2);
        BtnCal3 = (ImageView)findViewById(R.id.BtnCal3);
        BtnCal4 = (ImageView)findViewById(R.id.BtnCal4);
        BtnCal5 = (ImageView)findViewById(R.id.BtnCal5);
        BtnCal6 = (ImageView)findViewById(R.id.BtnCal6);
        BtnCal7 = (ImageView)findViewById(R.id.BtnCal7);
        BtnCal8 = (ImageView)findViewById(R.id.BtnCal8);
        BtnCal9 = (ImageView)findViewById(R.id.BtnCal9);
        BtnCalPoint = (ImageView)findViewById(R.id.BtnCalPoint);
        BtnCalPlus = (ImageView)findViewById(R.id.BtnCalPlus);
        BtnCalMinus = (ImageView)findViewById(R.id.BtnCalMinus);
        BtnCalMulti = (ImageView)findViewById(R.id.BtnCalMulti);
        BtnCalDivision = (ImageView)findViewById(R.id.BtnCalDivision);
        BtnCalAC = (ImageView)findViewById(R.id.BtnCalAC);
        BtnCalDel = (ImageView)findViewById(R.id.BtnCalDel);
        BtnCalEquals = (ImageView)findViewById(R.id.BtnCalEquals);
        BtnCalEnter = (ImageView)findViewById(R.id.BtnCalEnter);
        BtnCalClose = (ImageView)findViewById(R.id.BtnCalClose);
        // CalProcess and CalAnswer get no listener. Keypad input arrives through the twenty
        // buttons registered above.
        CalProcess = (TextView)findViewById(R.id.CalProcess);
        CalAnswer = (TextView)findViewById(R.id.CalAnswer);
        
        BtnCal0.setOnClickListener(this);
        BtnCal1.setOnClickListener(this);
        BtnCal2.setOnClickListener(this);
        BtnCal3.setOnClickListener(this);
        BtnCal4.setOnClickListener(this);
        BtnCal5.setOnClickListener(this);
        BtnCal6.setOnClickListener(this);
        BtnCal7.setOnClickListener(this);
        BtnCal8.setOnClickListener(this);
        BtnCal9.setOnClickListener(this);
        BtnCalPoint.setOnClickListener(this);
        BtnCalPlus.setOnClickListener(this);
        BtnCalMinus.setOnClickListener(this);
        BtnCalMulti.setOnClickListener(this);
        BtnCalDivision.setOnClickListener(this);
        BtnCalAC.setOnClickListener(this);
        BtnCalDel.setOnClickListener(this);
        BtnCalEquals.setOnClickListener(this);
        BtnCalEnter.setOnClickListener(this);
        BtnCalClose.setOnClickListener(this);

        edit_top_layout = (RelativeLayout)findViewById(R.id.edit_top_layout);
        BtnReturn = (ImageView)findViewById(R.id.BtnReturn);
        BtnEditMenu = (ImageView)findViewById(R.id.BtnEditMenu);
        BtnSavePhoto = (ImageView)findViewById(R.id.BtnSavePhoto);
        BtnSharePhoto = (ImageView)findViewById(R.id.BtnSharePhoto);

        BtnReturn.setOnClickListener(this);
        BtnEditMenu.setOnClickListener(this);
        BtnSavePhoto.setOnClickListener(this);
        BtnSharePhoto.setOnClickListener(this);

        edit_photo_menu_layout = (RelativeLayout)findViewById(R.id.edit_photo_menu_layout);
        BtnDrawLine = (ImageView)findViewById(R.id.BtnDrawLine);
        BtnDrawSquare = (ImageView)findViewById(R.id.BtnDrawSquare);
        BtnDrawLog = (ImageView)findViewById(R.id.BtnDrawLog);
        BtnDrawText= (ImageView)findViewById(R.id.BtnDrawText);
        BtnDrawCompass = (ImageView)findViewById(R.id.BtnDrawCompass);
        BtnDrawReturn = (ImageView)findViewById(R.id.BtnDrawReturn);

        BtnDrawLine.setOnClickListener(this);
        BtnDrawSquare.setOnClickListener(this);
        BtnDrawLog.setOnClickListener(this);
        BtnDrawText.setOnClickListener(this);
        BtnDrawCompass.setOnClickListener(this);
        BtnDrawReturn.setOnClickListener(this);

        // bottom_edit_layout is a HorizontalScrollView, not a RelativeLayout like the other
        // panels. The layout element must match this cast.
        bottom_edit_layout = (HorizontalScrollView)findViewById(R.id.bottom_edit_layout);
        BtnEditCal = (ImageView)findViewById(R.id.BtnEditCal);
        BtnEditAngle= (ImageView)findViewById(R.id.BtnEditAngle);
        BtnEditSize= (ImageView)findViewById(R.id.BtnEditSize);
        BtnEditColor= (ImageView)findViewById(R.id.BtnEditColor);
        BtnEditDelete= (ImageView)findViewById(R.id.BtnEditDelete);
        BtnEditClean= (ImageView)findViewById(R.id.BtnEditClean);

        BtnEditCal.setOnClickListener(this);
        BtnEditAngle.setOnClickListener(this);
        BtnEditSize.setOnClickListener(this);
        BtnEditColor.setOnClickListener(this);
        BtnEditDelete.setOnClickListener(this);
        BtnEditClean.setOnClickListener(this);

        angle_layout = (RelativeLayout)findViewById(R.id.angle_layout);
        BtnAngleOK = (ImageView)findViewById(R.id.BtnAngleOK);
        // Neither AngleBar nor SizeBar gets an OnSeekBarChangeListener in this method. Only their
        // OK buttons reach onClick.
        AngleBar = (SeekBar) findViewById(R.id.AngleBar);

        BtnAngleOK.setOnClickListener(this);

        size_layout = (RelativeLayout)findViewById(R.id.size_layout);
        BtnSizeOK = (ImageView)findViewById(R.id.BtnSizeOK);
        SizeBar = (SeekBar) findViewById(R.id.SizeBar);

        BtnSizeOK.setOnClickListener(this);

        color_layout = (RelativeLayout)findViewById(R.id.color_layout);
        
        ColorSelect1 = (ImageView)findViewById(R.id.ColorSelect1);
        ColorSelect2 = (ImageView)findViewById(R.id.ColorSelect2);
        ColorSelect3 = (ImageView)findViewById(R.id.ColorSelect3);
        ColorSelect4 = (ImageView)findViewById(R.id.ColorSelect4);
        ColorSelect5 = (ImageView)findViewById(R.id.ColorSelect5);
        ColorSelect6 = (ImageView)findViewById(R.id.ColorSelect6);
        ColorSelect7 = (ImageView)findViewById(R.id.ColorSelect7);
        ColorSelect8 = (ImageView)findViewById(R.id.ColorSelect8);
        BtnColorOK = (ImageView)findViewById(R.id.BtnColorOK);

        ColorSelect1.setOnClickListener(this);
        ColorSelect2.setOnClickListener(this);
        ColorSelect3.setOnClickListener(this);
        ColorSelect4.setOnClickListener(this);
        ColorSelect5.setOnClickListener(this);
        ColorSelect6.setOnClickListener(this);
        ColorSelect7.setOnClickListener(this);
        ColorSelect8.setOnClickListener(this);
        BtnColorOK.setOnClickListener(this);

        word_layout = (RelativeLayout)findViewById(R.id.word_layout);
        InsertWord = (EditText)findViewById(R.id.InsertWord);

        // word_layout gets a listener but InsertWord does not, because the EditText handles its
        // own focus and typing.
        word_layout.setOnClickListener(this);

        project_layout = (RelativeLayout)findViewById(R.id.project_layout);
        project_panel = (RelativeLayout)findViewById(R.id.project_panel);

        ProjectNumber = (EditText)findViewById(R.id.ProjectNumber);
        ProjectName = (EditText)findViewById(R.id.ProjectName);
        ProjectContact = (EditText)findViewById(R.id.ProjectContact);
        ProjectPhone = (EditText)findViewById(R.id.ProjectPhone);
        ProjectAddress = (EditText)findViewById(R.id.ProjectAddress);
        ProjectMemo = (EditText)findViewById(R.id.ProjectMemo);
        ProjectDate = (TextView)findViewById(R.id.ProjectDate);

        ProjectSelect1 = (ImageView) findViewById(R.id.ProjectSelect1);
        ProjectSelect2 = (ImageView) findViewById(R.id.ProjectSelect2);
        ProjectSelect3 = (ImageView) findViewById(R.id.ProjectSelect3);
        ProjectSelect4 = (ImageView) findViewById(R.id.ProjectSelect4);
        ProjectSelect5 = (ImageView) findViewById(R.id.ProjectSelect5);
        ProjectSelect6 = (ImageView) findViewById(R.id.ProjectSelect6);
        ProjectSelect7 = (ImageView) findViewById(R.id.ProjectSelect7);

        ProjectSave = (ImageView) findViewById(R.id.ProjectSave);

        ProjectReturn = (ImageView) findViewById(R.id.ProjectReturn);

        project_layout.setOnClickListener(this);
        // The outer project_layout and project_panel each have their own listener. Taps on each
        // therefore reach onClick as separate views.
        project_panel.setOnClickListener(this);
        // ProjectDate is a TextView rather than an EditText like the other project fields. It is
        // the only project field given a click listener, so it takes taps instead of typed text.
        ProjectDate.setOnClickListener(this);

        ProjectSelect1.setOnClickListener(this);
        ProjectSelect2.setOnClickListener(this);
        ProjectSelect3.setOnClickListener(this);
        ProjectSelect4.setOnClickListener(this);
        ProjectSelect5.setOnClickListener(this);
        ProjectSelect6.setOnClickListener(this);
        ProjectSelect7.setOnClickListener(this);

        ProjectSave.setOnClickListener(this);
        ProjectReturn.setOnClickListener(this);

        camera_layout = (RelativeLayout)findViewById(R.id.camera_layout);
        BtnCamera2D = (ImageView)findViewById(R.id.BtnCamera2D);
        BtnCamera3D = (ImageView)findViewById(R.id.BtnCamera3D);
        BtnCameraSkip = (ImageView)findViewById(R.id.BtnCameraSkip);
        // Finger is looked up with the camera views but gets no listener.
        Finger = (ImageView)findViewById(R.id.Finger);

        camera_layout.setOnClickListener(this);
        BtnCamera2D.setOnClickListener(this);
        BtnCamera3D.setOnClickListener(this);
        BtnCameraSkip.setOnClickListener(this);

        // Only turn_ok is registered here. turn_layout and turn_image are looked up without
        // listeners.
        turn_layout = (RelativeLayout)findViewById(R.id.turn_layout);
        turn_image = (ImageView)findViewById(R.id.turn_image);
        turn_ok = (ImageView)findViewById(R.id.turn_ok);

        turn_ok.setOnClickListener(this);

        // help_layout and help_image get no listener. Paging and closing go through the pre, next
        // and three ok buttons.
        help_layout = (RelativeLayout)findViewById(R.id.help_layout);
        help_image = (ImageView)findViewById(R.id.help_image);
        help_pre1 = (ImageView)findViewById(R.id.help_pre1);
        help_pre2 = (ImageView)findViewById(R.id.help_pre2);
        help_next1 = (ImageView)findViewById(R.id.help_next1);
        help_next2 = (ImageView)findViewById(R.id.help_next2);
        help_ok1 = (ImageView)findViewById(R.id.help_ok1);
        help_ok2 = (ImageView)findViewById(R.id.help_ok2);
        help_ok3 = (ImageView)findViewById(R.id.help_ok3);
        
        help_pre1.setOnClickListener(this);
        help_pre2.setOnClickListener(this);
        help_next1.setOnClickListener(this);
        help_next2.setOnClickListener(this);
        help_ok1.setOnClickListener(this);
        help_ok2.setOnClickListener(this);
        help_ok3.setOnClickListener(this);
    }

    //Bitmap
    private ImageView Mode2Image;
    private RelativeLayout Mode2View;

    private RelativeLayout longclick1_layout,longclick2_layout;
    private ImageView BtnLogSave,BtnLogShare,BtnLogCal,BtnLogDelete1,BtnLogDelete2,BtnLogNote1,BtnLogNote2;

    private RelativeLayout longclick_3d_layout;
    private ImageView BtnLog2D,BtnLog3D;

    private RelativeLayout bottom_layout;

    private RelativeLayout biglaser_layout;
    private ImageView BtnBigLaser,BtnBigLaserBack,BLELink2;

    /*project*/
    private EditText ProjectNumber,ProjectName,ProjectContact,ProjectPhone,ProjectAddress,ProjectMemo;
    private TextView ProjectDate;
    private ImageView ProjectSelect1,ProjectSelect2,ProjectSelect3,ProjectSelect4,ProjectSelect5,ProjectSelect6,ProjectSelect7;
    private ImageView ProjectSave,ProjectReturn;

    /*space*/
    private ImageView BtnR,BtnRB;

    /*word*/
    private EditText InsertWord;

    /*camera*/
    private RelativeLayout camera_layout;
    private ImageView BtnCamera2D,BtnCamera3D,BtnCameraSkip;

    /*help*/
    private RelativeLayout help_layout;
    private ImageView help_image,help_pre1,help_pre2,help_next1,help_next2,help_ok1,help_ok2,help_ok3;

    /*unit*/
    private ImageView BtnCFT,BtnFT,BtnM,BtnCM;


    /*Cal*/
    private RelativeLayout cal_layout;
    private ImageView BtnCal0,BtnCal1,BtnCal2,BtnCal3,BtnCal4,BtnCal5
            ,BtnCal6,BtnCal7,BtnCal8,BtnCal9,BtnCalPoint,BtnCalPlus,BtnCalMinus
            ,BtnCalMulti,BtnCalDivision,BtnCalAC,BtnCalDel,BtnCalEquals
            ,BtnCalClose,BtnCalEnter;
    private TextView CalProcess,CalAnswer;


    /*DrawEdit*/
    private RelativeLayout edit_top_layout,edit_photo_menu_layout;
    private ImageView BtnReturn,BtnEditMenu;
    private HorizontalScrollView bottom_edit_layout;
    private ImageView BtnDrawLine,BtnDrawSquare,BtnDrawLog,BtnDrawText,BtnDrawCompass,BtnDrawReturn;
    private ImageView BtnEditCal,BtnEditAngle,BtnEditSize,BtnEditColor,BtnEditDelete,BtnEditClean;

    /*Edit Angle*/
    private RelativeLayout angle_layout;
    private ImageView BtnAngleOK;
    private SeekBar AngleBar;

    /*Edit Size*/
    private ImageView BtnSizeOK;
    private SeekBar SizeBar;

    /*Edit Color*/
    private RelativeLayout color_layout;
    private ImageView ColorSelect1,ColorSelect2,ColorSelect3,ColorSelect4,ColorSelect5;
    private ImageView ColorSelect6,ColorSelect7,ColorSelect8,BtnColorOK;

    /**
     * BtnHome2 is declared apart from BtnHome1, but initView registers both, so both reach
     * onClick.
     */
    private ImageView BtnHome2;
}
