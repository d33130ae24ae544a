/*
 * Paints a compass dial in a custom view: a ring of degree numbers every 30 degrees and an inner
 * ring of the four letters, all turned by Direction. setDirection, setScale and setGlobalVariable
 * store a value and invalidate, and onDraw redraws the whole dial from those fields. The dial
 * fills a square whose side is the nominal 1080 times Scale, centred at half of that on both axes.
 */
package com.ixvifen.ipinrulerpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class M2D_DrawCompass extends View {
	private float Scale = 1;

	private Paint paint = null;
	private Paint tpaint = null;

	private GlobalVariable globalVariable;

	/**
	 * Nominal dial width before Scale; half of it, after scaling, is used as both the x and the y
	 * centre.
	 */
	private int CanvasWidth = 1080;
	private double Direction = 0;

	public M2D_DrawCompass(Context context) {
		super(context);
	}

	public M2D_DrawCompass(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		Draw(canvas);
	}

	public Canvas Draw(Canvas canvas) {
		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(40 * Scale);
		paint.setStrokeWidth(2 * Scale);
		paint.setColor(Color.WHITE);

		tpaint = new Paint();
		tpaint.setAntiAlias(true);
		tpaint.setTextSize(140 * Scale);
		tpaint.setStrokeWidth(2 * Scale);
		tpaint.setFakeBoldText(true);
		tpaint.setColor(Color.WHITE);

		int TextWidth = 0;
		int TextWidth2 = 0;

		double d = 0;

		// This local hides the field; with Scale 0.5 it is 540 and the centre is 270.
		int CanvasWidth = (int) (this.CanvasWidth * Scale);
		int CenterX = CanvasWidth / 2;
		int StartX = 0;
		int StartY = 0;

		// With Scale 1: CenterX 540, number ring R 486, letter ring R2 232. CenterX already holds
		// Scale, so the radii do too.
		int R = (int) (CenterX * 0.9);
		int R2 = (int) (CenterX * 0.43);

		// i is the screen angle from the +x axis, turning clockwise because y grows downward; the
		// label is (i+90)%360, so i=270 (top) shows 0 and i=0 (right) shows 90.
		for(int i = 0; i < 360; i = i + 30) {
			String T = String.valueOf((i+90) % 360);		// 刻度數值
			String T2 = "";
			TextWidth  = getTextWidth(paint, T);		// 取得字串寬度

			// Direction in degrees adds to every label angle; with Direction 0 and i=0 the number
			// is centred on x 1026 at Scale 1, and since ascent is negative, the 2/3 term lowers
			// the baseline to centre the glyphs on the point.
			d = Math.cos((i + Direction) / 180.0 * Math.PI) * R;
			StartX = CenterX + (int) (d - TextWidth / 2);

			d = Math.sin((i + Direction) / 180.0 * Math.PI) * R;
			StartY = CenterX + (int) (d - paint.ascent() * 2 / 3);

			canvas.drawText(T, StartX, StartY, paint);

			// Letters sit on the same angles as 90, 180, 270 and 0, so N ends up at the top when
			// Direction is 0.
			if(i == 0)
				T2 = "E";
			else if(i == 90)
				T2 = "S";
			else if(i == 180)
				T2 = "W";
			else if(i == 270)
				T2 = "N";

			if(!T2.equals("")) {
				TextWidth2  = getTextWidth(tpaint, T2);
				d = Math.cos((i + Direction) / 180.0 * Math.PI) * R2;
				StartX = CenterX + (int) (d - TextWidth2 / 2);

				d = Math.sin((i + Direction) / 180.0 * Math.PI) * R2;
				StartY = CenterX + (int) (d - tpaint.ascent() * 2 / 5);

				canvas.drawText(T2, StartX, StartY, tpaint);
			}
		}

		return canvas;
	}

	/**
	 * Adds each character's width rounded up, so the total can exceed the exact width by under a
	 * pixel per character; returns 0 for null or empty text.
	 */
	private int getTextWidth(Paint paint, String str) {
		int iRet = 0;

		if (str != null && str.length() > 0) {
			int len = str.length();
			float[] widths = new float[len];
			paint.getTextWidths(str, widths);

			for (int j = 0; j < len; j++) {
				iRet += (int) Math.ceil(widths[j]);
			}
		}

		return iRet;
	}

	/**
	 * The compass screen passes the negative heading here, so labels turn counterclockwise as the
	 * heading grows.
	 */
	public void setDirection(double dir) {
		Direction = dir;
		invalidate();
	}

	public void setScale(float scale) {
		Scale = scale;
		invalidate();
	}

	public void setGlobalVariable(GlobalVariable globalVariable) {
		this.globalVariable = globalVariable;
		invalidate();
	}
}
