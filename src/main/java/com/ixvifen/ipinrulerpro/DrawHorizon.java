/*
 * Custom view that draws a camera-style level guide from pitch and roll angles given by callers.
 * Each draw paints guide lines at thirds of the view, a reference line at two thirds of the
 * height, a red line tilted by pitch and shifted by roll, and, while roll is within 30 degrees of
 * 0, a fixed center cross with a moving red cross. Lines turn green and thicker near level. The
 * fixdata flag decides which marks are visible: the tilted line when it is false, the crosses when
 * it is true.
 */
package com.ixvifen.ipinrulerpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class DrawHorizon extends View
{
    /**
     * Multiplier for stroke widths and text size, set through setScale.
     */
    private float Scale = 1;

    private float[] PointA = new float[] { 0, 0 };
    private float[] PointB = new float[] { 0, 0 };

    public int DirectionType = 2;

    private int RedColor = Color.rgb(230, 0, 18);
    private int GreenColor = Color.rgb(0, 145, 58);

    private double Pitch = 0;
    private double Roll = 0;

    private boolean fixdata = false;

    private Paint paint = null;

    public DrawHorizon(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public DrawHorizon(Context context)
    {
        super(context);
    }

    @Override
    protected void onLayout(boolean isChanged, int left, int top, int right, int bottom)
    {
        super.onLayout(isChanged, left, top, right, bottom);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        drawGuide(canvas);
    }

    private void drawGuide(Canvas canvas)
    {
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // Pixels per degree used to move the tilted line and the red cross, based on a 427 by 320
        // reference size.
        double scaleX = 1 * width / 427;
        double scaleY = 1 * height / 320;

        paint = new Paint();

        paint.setAntiAlias(true);
        paint.setTextSize(50 * Scale);
        paint.setStrokeWidth(3 * Scale);
        paint.setColor(Color.WHITE);

        // 水平線參考值
        canvas.drawLine(1 * width / 3, 0, 1 * width / 3, height, paint);
        canvas.drawLine(2 * width / 3, 0, 2 * width / 3, height, paint);

        // 垂直線參考值
        canvas.drawLine(0, 1 * height / 3, width, 1 * height / 3, paint);

        // 画Horizon圓圈
        double anglePitch = Pitch / 180 * Math.PI; // π = 180
        // The tilted line's ends come from rotating (rotx, roty) about (width/2, 2*height/3), once
        // by pitch and once by pitch minus 180 degrees, which gives two opposite points. With
        // width 600, rotx is 400/2 - 300 = -100 and roty is 0, so pitch 0 puts the ends at x 200
        // and 400, and pitch 90 gives a vertical segment 100 above and below the center.
        double rotC0_x = (width / 2);
        double rotC0_y = 2 * height / 3;
        int rotC1_x = 2 * width / 3;
        double rotC1_y = 2 * height / 3;
        double rotx = (rotC1_x / 2 - rotC0_x);
        double roty = (rotC1_y - rotC0_y);
        double PointS_x = rotC0_x + Math.cos(anglePitch) * rotx - Math.sin(anglePitch) * roty;
        double PointS_y = rotC0_y + Math.sin(anglePitch) * rotx - Math.cos(anglePitch) * roty;
        // Roll 90 keeps the line on the reference line; every 3 degrees away from 90 moves it by
        // scaleY pixels, downward for larger roll.
        PointS_y = PointS_y + ((Roll - 90) / 3 * scaleY);
        double PointE_x, PointE_y;
        double angleOpposite = ((anglePitch * 180 / Math.PI) - 180) / 180 * Math.PI; // π = 180
        PointE_x = rotC0_x + Math.cos(angleOpposite) * rotx - Math.sin(angleOpposite) * roty;
        PointE_y = rotC0_y + Math.sin(angleOpposite) * rotx - Math.cos(angleOpposite) * roty;
        PointE_y = PointE_y + ((Roll - 90) / 3 * scaleY);

        // Horizon圓圈漸變
        double value = 0;
        if ((Roll >= 5 && Roll <= 85) || (Roll >= 95 && Roll <= 175))
        {
            value = 0.2 * (Math.abs(Roll) - 5);
            if (Roll <= 45) {
                value = 0.2 * (Math.abs(Roll) - 5);
            } else if (Roll >= 45 && Roll <= 135) {
                value = 0.2 * (Math.abs(Roll - 90) - 5);
            } else if (Roll >= 135) {
                value = 0.2 * (Math.abs(Roll - 180) - 5);
            }
            if (value < 0) {
                value = 0;
            } else if (value > 1) {
                value = 1;
            }
        }
        // Sets the final alpha for the tilted line: 1 when fixdata is false and 0 when it is true.
        if (fixdata)
        {
            value = 0;
        }
        else
        {
            value = 1;
        }

        // 画中心线,未帶入value
        if (Math.abs(Pitch) < 1.5 && Math.abs(Math.abs(Roll) - 90) < 1.5)
        {
            paint.setColor(GreenColor);
            paint.setStrokeWidth(10 * Scale);
        }
        else
        {
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(3 * Scale);
        }
        canvas.drawLine(0, 2 * height / 3, width, 2 * height / 3, paint);

        // 画PointA-B,帶入value
        if (Math.abs(Pitch) < 1.5 || Math.abs(Math.abs(Roll) - 90) < 1.5)
        {
            paint.setColor(GreenColor);
            paint.setStrokeWidth(10 * Scale);
        }
        else
        {
            paint.setColor(RedColor);
            paint.setStrokeWidth(3 * Scale);
        }
        paint.setAlpha((int) (255 * value));
        if (Math.abs(Pitch) > 1.5 || Math.abs(Math.abs(Roll) - 90) > 1.5)
        {
            PointA[0] = (float)PointS_x;
            PointA[1] = (float)PointS_y;
            PointB[0] = (float)PointE_x;
            PointB[1] = (float)PointE_y;
            canvas.drawLine(PointA[0], PointA[1], PointB[0], PointB[1], paint);
        }

        // 画+,帶入value
        double PointX_x = rotC0_x - (Pitch * scaleX);
        double PointX_y = height / 2;
        PointX_y = PointX_y + (Roll * scaleY);
        // The crosses are drawn only while roll is within 30 degrees of 0.
        if (Math.abs(Roll) <= 30)
        {
            double PointX_r = 0;
            if (Math.abs(Roll) <= 30) {
                PointX_r = Math.abs(Roll);
                PointX_y = height / 2;
                PointX_y = PointX_y + (Roll * scaleY);
            } else if (Math.abs(Roll - 90) <= 30) {
                PointX_r = Math.abs(Roll) - 90;
                PointX_y = height / 2;
                PointX_y = PointX_y + ((Roll - 90) * scaleY);
            } else if (Math.abs(Roll - 180) <= 30) {
                PointX_r = Math.abs(Roll) - 180;
                PointX_y = height / 2;
                PointX_y = PointX_y + ((Roll - 180) * scaleY);
            } else if (Math.abs(Roll + 180) <= 30) {
                PointX_r = Roll + 180;
                PointX_y = height / 2;
                PointX_y = PointX_y + ((Roll + 180) * scaleY);
            }
            // Angle_M is the larger of |Pitch| and |Roll|, and the crosses fade as it grows. For
            // example, 15 degrees gives 0.0666 * 15 = 0.999, nearly opaque, 30 gives 0, and
            // anything under 15 is clamped to 1. Above 30, value keeps the 0 set for edit mode.
            double Angle_M = 0;
            if (Math.abs(Pitch) >= Math.abs(PointX_r))
            {
                Angle_M = Math.abs(Pitch);
            }
            else
            {
                Angle_M = Math.abs(PointX_r);
            }
            if (Angle_M <= 30)
            {
                value = 0.0666 * (30 - Angle_M);
                if (value < 0)
                {
                    value = 0;
                }
                else if (value > 1)
                {
                    value = 1;
                }
            }
            // Outside edit mode the crosses are fully transparent.
            if (!fixdata)
            {
                value = 0;
            }

            // 画清除U
            paint.setStrokeWidth(7 * Scale);
            paint.setColor(Color.BLACK);
            paint.setAlpha((int) (value * 255));
            PointA[0] = (float)(rotC0_x - 50 - 2);
            PointA[1] = (float)(height / 2);
            PointB[0] = (float)(rotC0_x + 50 + 2);
            PointB[1] = (float)(height / 2);
            canvas.drawLine(PointA[0], PointA[1], PointB[0], PointB[1], paint);
            PointA[0] = (float)(rotC0_x);
            PointA[1] = (float)(height / 2 - 50 - 2);
            PointB[0] = (float)(rotC0_x);
            PointB[1] = (float)(height / 2 + 50 + 2);
            canvas.drawLine(PointA[0], PointA[1], PointB[0], PointB[1], paint);

            // 画清除+
            paint.setStrokeWidth(3 * Scale);
            // The fixed cross turns green when pitch is within 1.5 degrees of 0 and roll is within
            // 1.5 degrees of 0, 90, 180 or -180.
            if (Math.abs(Pitch) <= 1.5 && (Math.abs(Roll) <= 1.5 || Math.abs(Roll - 90) <= 1.5 || Math.abs(Roll - 180) <= 1.5 || Math.abs(Roll + 180) <= 1.5))
            {
                paint.setColor(GreenColor);
                paint.setStrokeWidth(10 * Scale);
            }
            else
            {
                paint.setColor(Color.WHITE);
                paint.setStrokeWidth(3 * Scale);
            }
            paint.setAlpha((int) (value * 255));
            PointA[0] = (float)(rotC0_x - 50);
            PointA[1] = (float)(height / 2);
            PointB[0] = (float)(rotC0_x + 50);
            PointB[1] = (float)(height / 2);
            canvas.drawLine(PointA[0], PointA[1], PointB[0], PointB[1], paint);
            PointA[0] = (float)(rotC0_x);
            PointA[1] = (float)(height / 2 - 50);
            PointB[0] = (float)(rotC0_x);
            PointB[1] = (float)(height / 2 + 50);
            canvas.drawLine(PointA[0], PointA[1], PointB[0], PointB[1], paint);

            // 画X
            paint.setColor(RedColor);
            paint.setAlpha((int) (value * 255));
            // The red cross is skipped exactly when the fixed cross is green, so the two never
            // overlap at level.
            if (Math.abs(Pitch) > 1.5 || (Math.abs(Roll) > 1.5 && Math.abs(Roll - 90) > 1.5 && Math.abs(Roll - 180) > 1.5 && Math.abs(Roll + 180) > 1.5))
            {
                PointA[0] = (float)(PointX_x - 50);
                PointA[1] = (float)(PointX_y);
                PointB[0] = (float)(PointX_x + 50);
                PointB[1] = (float)(PointX_y);
                canvas.drawLine(PointA[0], PointA[1], PointB[0], PointB[1], paint);
                PointA[0] = (float)(PointX_x);
                PointA[1] = (float)(PointX_y - 50);
                PointB[0] = (float)(PointX_x);
                PointB[1] = (float)(PointX_y + 50);
                canvas.drawLine(PointA[0], PointA[1], PointB[0], PointB[1], paint);
            }
        }

        // Requests another frame from inside drawing, so the view redraws continuously even
        // without a setter call.
        invalidate();
    }

    // 外部設定角度
    public void setAngle(double pitch, double roll)
    {
        // 設定傾角
        this.Pitch = pitch;

        // 設置瓷滾角
        this.Roll = roll;

        invalidate();
    }

    // 外部設定縮放
    public void setScale(float scale)
    {
        // 設定縮放
        this.Scale = scale;

        invalidate();
    }

    // 外部設定量測方向
    public void setDirectionType(int directionType)
    {
        // 設定量測方位
        DirectionType = directionType;

        invalidate();
    }

    // 外部設定資料是否為編輯的
    public void setfixdata(boolean f)
    {
        // 設定是否為編輯的
        fixdata = f;

        invalidate();
    }

    // 外部取得角度
    public double getPitch()
    {
        // Returns the last pitch given to setAngle; drawGuide treats it as degrees and converts it
        // to radians.
        return Pitch;
    }

    public double getRoll()
    {
        return Roll;
    }
}
