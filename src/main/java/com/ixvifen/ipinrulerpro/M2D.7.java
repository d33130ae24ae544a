package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.graphics.PointF;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity for the drawing screen. It keeps the zoom and pan of the draw area, the selected item
 * and point, and the on-screen calculator, whose expression is held only as the text of
 * CalProcess.
 */
public class M2D extends Activity implements View.OnTouchListener,View.OnClickListener
{
    private GlobalVariable globalVariable;// Global variable
    private RelativeLayout help_layout,turn_layout,biglaser_layout;// Help page layout,Turn page layout,Big laser layout
    private ImageView help_pre1,help_pre2,help_next1,help_next2,help_ok1,help_ok2,help_ok3;// Pre,Next and ok button
    private ImageView turn_image;// Turn image view
    private M2D_DrawImage drawImage;// Draw program
    private ImageView ColorSelect1,ColorSelect2,ColorSelect3,ColorSelect4;// Color buttons
    private ImageView ColorSelect5,ColorSelect6,ColorSelect7,ColorSelect8;// Color buttons
    private ImageView ProjectSelect1,ProjectSelect2,ProjectSelect3,ProjectSelect4;// Project color buttons
    private ImageView ProjectSelect5,ProjectSelect6,ProjectSelect7;// Project color buttons
    private ImageView BtnLaser;// Laser buttons
    private RelativeLayout Mode2View;// Mode2 layout
    private ImageView Mode2Image;// Mode2 image
    private TextView CalProcess,CalAnswer;// Calculator calculation process and calculation result

    private PointF Translate = new PointF(0f,0f);// Draw area translate
    /**
     * Zoom factor: canvas coordinates are multiplied by it to get view pixels and divided by it to
     * go back.
     */
    private float NowRatio = 1.0f;
    private int NowColor = 1;// Now line color
    private int ProjectColor = 0;// Now project color
    /**
     * Index into globalVariable.Item. Color changes and ChangeMode2 read that entry, so it must
     * stay a valid index.
     */
    private int MoveItem = 0;// Move item number
    /**
     * -1 means no point is selected, so ChangeMode2 targets the screen center. Values 1 to 4 pick
     * Point1 to Point4.
     */
    private int MovePoint = -1;// Move point

    // Set help page
    private void SetHelpPage(int page)
    {
        // Initialize
        help_layout.setVisibility(View.VISIBLE);
        // All navigation buttons are hidden first. Pages other than 100 and 101 leave the help
        // layout visible with none of them shown.
        help_pre1.setVisibility(View.GONE);
        help_pre2.setVisibility(View.GONE);
        help_next1.setVisibility(View.GONE);
        help_next2.setVisibility(View.GONE);
        help_ok1.setVisibility(View.GONE);
        help_ok2.setVisibility(View.GONE);
        help_ok3.setVisibility(View.GONE);
        // Read again after setBackgroundResource, because a new drawable replaces this one.
        AnimationDrawable anim=(AnimationDrawable)turn_image.getBackground();
        switch(page)
        {
            case 100:
                help_layout.setVisibility(View.GONE);
                turn_layout.setVisibility(View.VISIBLE);

                //Turn animation
                turn_image.setBackgroundResource(R.drawable.turn1);
                anim=(AnimationDrawable)turn_image.getBackground();
                // AnimationDrawable.start() has no effect while the animation is running, so
                // stopping it first makes it play again from the first frame.
                if(anim.isRunning()==true)
                {
                    anim.stop();
                }
                anim.start();
                break;
            case 101:
                help_layout.setVisibility(View.GONE);
                turn_layout.setVisibility(View.VISIBLE);

                //Turn animation
                turn_image.setBackgroundResource(R.drawable.turn2);
                anim=(AnimationDrawable)turn_image.getBackground();
                if(anim.isRunning()==true)
                {
                    anim.stop();
                }
                anim.start();
                break;
        }
    }

    //Set laser state
    private void SetLaser(boolean ifLaser)
    {
        // The button's selected state always mirrors whether the big laser layout is visible.
        BtnLaser.setSelected(ifLaser);
        if(ifLaser==true)
        {
            biglaser_layout.setVisibility(View.VISIBLE);
        }
        else
        {
            biglaser_layout.setVisibility(View.GONE);
        }
    }

    // Select edit line color
    private void SelectEditColor(int number)
    {
        // Numbers outside 1 to 8 still set NowColor but leave no swatch highlighted.
        NowColor=number;
        ColorSelect1.setBackgroundResource(0);
        ColorSelect2.setBackgroundResource(0);
        ColorSelect3.setBackgroundResource(0);
        ColorSelect4.setBackgroundResource(0);
        ColorSelect5.setBackgroundResource(0);
        ColorSelect6.setBackgroundResource(0);
        ColorSelect7.setBackgroundResource(0);
        ColorSelect8.setBackgroundResource(0);
        switch(number)
        {
            case 1:
                ColorSelect1.setBackgroundResource(R.drawable.colorchange_selected);
                break;
            case 2:
                ColorSelect2.setBackgroundResource(R.drawable.colorchange_selected);
                break;
            case 3:
                ColorSelect3.setBackgroundResource(R.drawable.colorchange_selected);
                break;
            case 4:
                ColorSelect4.setBackgroundResource(R.drawable.colorchange_selected);
                break;
            case 5:
                ColorSelect5.setBackgroundResource(R.drawable.colorchange_selected);
                break;
            case 6:
                ColorSelect6.setBackgroundResource(R.drawable.colorchange_selected);
                break;
            case 7:
                ColorSelect7.setBackgroundResource(R.drawable.colorchange_selected);
                break;
            case 8:
                ColorSelect8.setBackgroundResource(R.drawable.colorchange_selected);
                break;
        }
        // Modify item color
        globalVariable.Item.get(MoveItem).Color=NowColor;
        globalVariable.Item.get(MoveItem).isEdit=false;

        SaveItem();
        drawImage.Update();
    }

    // Select project color
    private void SelectProjectColor(int number)
    {
        // 0, the initial value, leaves every project swatch unhighlighted. This only changes the
        // highlight and saves nothing.
        ProjectColor=number;
        ProjectSelect1.setBackgroundResource(0);
        ProjectSelect2.setBackgroundResource(0);
        ProjectSelect3.setBackgroundResource(0);
        ProjectSelect4.setBackgroundResource(0);
        ProjectSelect5.setBackgroundResource(0);
        ProjectSelect6.setBackgroundResource(0);
        ProjectSelect7.setBackgroundResource(0);
        switch(number)
        {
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

    // Set Calculator
    private void SetCal(String ch)
    {
        // Restore recent result to place if "="
        if(CalProcess.getText().toString().indexOf("=")>=0)
        {
            // After "=", an operator carries on from the result: the process becomes the result
            // and the operator is appended below. "=" again does nothing, "D" deletes the "=", and
            // any other key starts a new expression.
            if(ch.matches("[+\\-x÷]"))
            {
                CalProcess.setText(calculate());
            }
            else if(ch.matches("[=]"))
            {
                return;
            }
            else if(ch.matches("[D]"))
            {

            }
            else
            {
                CalProcess.setText("");
            }
        }
        // Read and parse data to list
        String data=CalProcess.getText().toString();
        List<String> num=new ArrayList<>();
        List<String> op =new ArrayList<>();
        int i=0;
        while(i<data.length())
        {
            String ichar=data.substring(i,i+1);
            i++;
            if(ichar.matches("[+\\-x÷]"))
            {
                op.add(ichar);
            }
            else
            {
                if(num.size()==0)
                {
                    num.add("");
                }
                if(op.size()==num.size())
                {
                    num.add("");
                }
                String temp_string=num.get(num.size()-1);
                num.remove(num.size()-1);
                num.add(temp_string+ichar);
            }
        }
        // Insert data to list
        if(ch.equals("D"))// Delete button
        {
            if(CalProcess.getText().toString().length()>0)
            {
                CalProcess.setText(CalProcess.getText().toString().substring(0,CalProcess.getText().length()-1));
            }
        }
        else
        {
            if(num.size()>0)
            {
                if(ch.matches("[+\\-x÷=]"))
                {
                    // The expression already ends with an operator, so the new one replaces it.
                    // For example "3+" then "x" gives "3x".
                    if(op.size()>=num.size())
                    {
                        CalProcess.setText(CalProcess.getText().toString().substring(0,CalProcess.getText().length()-1)+ch);
                        op.remove(op.size()-1);
                        op.add(ch);
                    }
                    else
                    {
                        String temp_string=num.get(num.size()-1);
                        // An operator is only allowed after a number that does not end with the
                        // decimal point.
                        if(!temp_string.equals("")&&!temp_string.substring(temp_string.length()-1).equals(globalVariable.ChangeDecimalPoint(".")))
                        {
                            CalProcess.setText(CalProcess.getText()+ch);
                            op.add(ch);
                        }
                    }
                }
                else
                {
                    if(ch.equals("="))
                    {
                        if(num.size()>=2)
                        {
                            if(op.size()>=num.size())
                            {
                                CalProcess.setText(CalProcess.getText().toString().substring(0,CalProcess.getText().length()-1)+ch);
                                op.remove(op.size()-1);
                                op.add(ch);
                            }
                            else
                            {
                                String temp_string=num.get(num.size()-1);
                                if(!temp_string.substring(temp_string.length()-1).equals(globalVariable.ChangeDecimalPoint(".")))
                                {
                                    CalProcess.setText(CalProcess.getText()+ch);
                                    op.add(ch);
                                }
                            }
                        }
                    }
                    else if(ch.equals(globalVariable.ChangeDecimalPoint(".")))
                    {
                        // A point right after an operator starts a new number. Otherwise it is
                        // added only if the current number has no point yet, so each number has at
                        // most one point.
                        if(op.size()==num.size())
                        {
                            CalProcess.setText(CalProcess.getText()+ch);
                            num.add(ch);
                        }
                        else
                        {
                            String temp_string=num.get(num.size()-1);
                            if(temp_string.indexOf(globalVariable.ChangeDecimalPoint("."))==-1)
                            {
                                CalProcess.setText(CalProcess.getText()+ch);
                                num.remove(num.size()-1);
                                num.add(temp_string+ch);
                            }
                        }
                    }
                    else
                    {
                        if(op.size()==num.size())
                        {
                            num.add(ch);
                        }
                        else
                        {
                            String temp_string=num.get(num.size()-1);
                            num.remove(num.size()-1);
                            num.add(temp_string+ch);
                        }
                        CalProcess.setText(CalProcess.getText()+ch);
                    }
                }
            }
            else
            {
                // With no number yet, operators are ignored, so an expression never starts with an
                // operator.
                if(!ch.matches("[+\\-x÷=]"))
                {
                    num.add(ch);
                    CalProcess.setText(CalProcess.getText()+ch);
                }
            }
        }
        // The answer is refreshed on every key. It changes only once the expression ends with an
        // operator.
        CalAnswer.setText(calculate());
    }

    // Send a value to the calculator
    private void SendCal(String ch)
    {
        // Ignore values containing "-"
        if(ch.indexOf("-")>=0)
        {
            // The parser treats every "-" as an operator, so a negative value would split into an
            // operator and a number.
            return;
        }
        // Reset calculator process
        if(CalProcess.getText().toString().indexOf("=")>=0)
        {
            CalProcess.setText("");
        }
        // Read data from process and parse data form number and op
        String data=CalProcess.getText().toString();
        List<String> num=new ArrayList<>();
        List<String> op =new ArrayList<>();
        for(int i=0;i<data.length();)
        {
            String ichar=data.substring(i,++i);
            if(ichar.matches("[+\\-x÷=]"))
            {
                op.add(ichar);
            }
            else
            {
                if(num.size()==0)
                {
                    num.add("");
                }
                if(op.size()==num.size())
                {
                    num.add("");
                }
                String temp_string=num.get(num.size()-1);
                num.remove(num.size()-1);
                num.add(temp_string+ichar);
            }
        }
        // Remove last number when num>op
        if(num.size()>op.size())
        {
            num.remove(num.size()-1);
        }
        // Transform data to CalProcess when num=op and num>0
        String out_data="";
        // If the operators and numbers no longer pair up, for example with an empty process, only
        // the sent value remains.
        if(op.size()==num.size()&&num.size()>0)
        {
            for(int i=0;i<num.size();i++)
            {
                out_data=out_data+num.get(i)+op.get(i);
            }
        }
        CalProcess.setText(out_data+ch);
        CalAnswer.setText(calculate());
    }

    // Start calculate data
    private String calculate()
    {
        // Read data from CalProcess
        String data=CalProcess.getText().toString();
        List<String> num=new ArrayList<>();
        List<String> op =new ArrayList<>();
        for(int i=0;i<data.length();)
        {
            String ichar=data.substring(i,++i);
            if(ichar.matches("[+\\-x÷=]"))
            {
                op.add(ichar);
            }
            else
            {
                if(num.size()==0)
                {
                    num.add("");
                }
                if(op.size()==num.size())
                {
                    num.add("");
                }
                String temp_string=num.get(num.size()-1);
                num.remove(num.size()-1);
                num.add(temp_string+ichar);
            }
        }
        // Multiple and divide before add and sub
        if(op.size()==num.size()&&num.size()>1)
        {
            // Multiply and divide pass. The last operator is the trailing "=" or operator and is
            // skipped. Each x or ÷ folds num[i+1] into num[i] and drops that operator, and i--
            // checks the same index again. For example "2+3x4=" becomes num [2,12], op [+,=].
            for(int i=0;i<op.size()-1;i++)
            {
                double n1=Double.parseDouble(globalVariable.ChangePoint(num.get(i)));
                switch(op.get(i))
                {
                    case "+":
                    case "-":
                        continue;
                    case "x":
                        n1=n1*Double.parseDouble(globalVariable.ChangePoint(num.get(i+1)));
                        break;
                    case "÷":
                        n1=n1/Double.parseDouble(globalVariable.ChangePoint(num.get(i+1)));
                        break;
                }
                op.remove(i);
                num.set(i,String.valueOf(n1));
                num.remove(i+1);
                i--;
            }
        }
        // Calculate the remaining operations
        if(op.size()==num.size()&&num.size()>0)
        {
            double answer=Double.parseDouble(globalVariable.ChangePoint(num.get(0)));
            for(int i=0;i<op.size()-1;i++)
            {
                switch(op.get(i))
                {
                    case "+":
                        answer+=Double.parseDouble(globalVariable.ChangePoint(num.get(i+1)));
                        break;
                    case "-":
                        answer-=Double.parseDouble(globalVariable.ChangePoint(num.get(i+1)));
                        break;
                    case "x":
                        answer=answer*Double.parseDouble(globalVariable.ChangePoint(num.get(i+1)));
                        break;
                    case "÷":
                        answer=answer/Double.parseDouble(globalVariable.ChangePoint(num.get(i+1)));
                        break;
                }
            }
            // Simple matter to filter computer error
            DecimalFormat df=new DecimalFormat("#.000000");
            // DecimalFormat output follows the default locale, so it goes through ChangePoint
            // before Double.parseDouble.
            answer=Double.parseDouble(globalVariable.ChangePoint(df.format(answer)));
            df=new DecimalFormat("#.######");
            return df.format(answer);
        }
        // If the expression is incomplete, the answer already shown is kept.
        return CalAnswer.getText().toString();
    }

    // Set draw area translate
    private void setTranslate()
    {
        // x transform
        if(drawImage.getCanvasWidth()*NowRatio<drawImage.getWidth())
        {
            Translate.x=(drawImage.getWidth()-drawImage.getCanvasWidth()*NowRatio)/2;
        }
        else
        {
            // Otherwise x is clamped to the range [view - canvas*ratio, 0], so no gap appears at
            // either edge. With a view of 1000 and a zoomed canvas of 1600, that range is [-600,
            // 0].
            if(Translate.x<drawImage.getWidth()-drawImage.getCanvasWidth()*NowRatio)
            {
                Translate.x=drawImage.getWidth()-drawImage.getCanvasWidth()*NowRatio;
            }
            else if(Translate.x>0)
            {
                Translate.x=0;
            }
        }
        // y transform
        if(drawImage.getCanvasHeight()*NowRatio<drawImage.getHeight())
        {
            Translate.y=(drawImage.getHeight()-drawImage.getCanvasHeight()*NowRatio)/2;
        }
        else
        {
            if(Translate.y<drawImage.getHeight()-drawImage.getCanvasHeight()*NowRatio)
            {
                Translate.y=drawImage.getHeight()-drawImage.getCanvasHeight()*NowRatio;
            }
            else if(Translate.y>0)
            {
                Translate.y=0;
            }
        }
        // Set draw canvas translate
        drawImage.setTranslate(Translate.x,Translate.y);
    }

    // Change mode to mode2
    private void ChangeMode2()
    {
        // Compute current screen center location
        int item_location_x=(int)((-drawImage.getTranslateX()+(drawImage.getWidth()/2))/NowRatio);
        int item_location_y=(int)((-drawImage.getTranslateY()+(drawImage.getHeight()/2))/NowRatio);
        // Compute scale ratio to change mode1 location to mode2 image location
        float ratio=(float)drawImage.getBitmapWidth()/drawImage.getWidth();
        // Only item types "2" and "3" are handled
        switch (globalVariable.Item.get(MoveItem).Type)
        {
            case "2":
            case "3":
                break;
            default:
                return;
        }
        // Compute targeting location when selected point
        switch(MovePoint)
        {
            case 1:
                item_location_x = (int)globalVariable.Item.get(MoveItem).Point1.x;
                item_location_y = (int)globalVariable.Item.get(MoveItem).Point1.y;
                break;
            case 2:
                item_location_x = (int)globalVariable.Item.get(MoveItem).Point2.x;
                item_location_y = (int)globalVariable.Item.get(MoveItem).Point2.y;
                break;
            case 3:
                item_location_x = (int)globalVariable.Item.get(MoveItem).Point3.x;
                item_location_y = (int)globalVariable.Item.get(MoveItem).Point3.y;
                break;
            case 4:
                item_location_x = (int)globalVariable.Item.get(MoveItem).Point4.x;
                item_location_y = (int)globalVariable.Item.get(MoveItem).Point4.y;
                break;
        }
        // Compute mode2 image translate
        int Translate_x=(int)(-item_location_x*ratio+Mode2View.getWidth()/2);
        int Translate_y=(int)(-item_location_y*ratio+Mode2View.getHeight()/2);
        SetViewLayout(Mode2Image,Translate_x,Translate_y);
        // Place Mode2View above and left of the target location
        double Mode2Translate_x=item_location_x*NowRatio+(drawImage.getTranslateX())-Mode2View.getWidth()-50;
        double Mode2Translate_y=item_location_y*NowRatio+(drawImage.getTranslateY())-Mode2View.getHeight()-50;
        // Mode2View boundary check
        if(Mode2Translate_x<=50)
        {
            Mode2Translate_x=item_location_x*NowRatio+(drawImage.getTranslateX())+50;
        }
        if(Mode2Translate_y<=50)
        {
            Mode2Translate_y=item_location_y*NowRatio+(drawImage.getTranslateY())+50;
        }
        SetViewLayout(Mode2View,(int)Mode2Translate_x,(int)Mode2Translate_y);
    }

    // Set view layout
    private void SetViewLayout(View view,int margin_left,int margin_top)
    {
        ViewGroup.MarginLayoutParams margin = new ViewGroup.MarginLayoutParams(view.getLayoutParams());
        // Negative right and bottom margins of the view's own size keep RelativeLayout from
        // shrinking the view when a large left or top margin pushes it toward the parent's edge.
        margin.setMargins(margin_left,margin_top,-view.getWidth(),-view.getHeight());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(margin);
        view.setLayoutParams(layoutParams);
    }

}
