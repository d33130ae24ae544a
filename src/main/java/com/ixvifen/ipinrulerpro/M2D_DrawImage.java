/*
 * Draws a background bitmap and, over it, the measurement items kept in globalVariable.Item: text
 * with optional fraction and power parts, lines, four-sided outlines, plain text and a north
 * marker. onDraw stretches the bitmap into a rectangle at (TranslateX, TranslateY) sized
 * CanvasWidth by CanvasHeight times Ratio. It then transforms the canvas the same way and calls
 * Draw with ApplyBackgroundRatio false, so item coordinates are in nominal canvas units. Draw with
 * true instead multiplies coordinates and sizes by bitmap width over CanvasWidth, the bitmap's own
 * pixel space, and needs a non-null bitmap. Draw also writes each text item's measured size back
 * to TSize.
 */
package com.ixvifen.ipinrulerpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Size;
import android.view.View;

public class M2D_DrawImage extends View {
	private float Scale = 1;
	/**
	 * Screen zoom: the bitmap and the items are both multiplied by it.
	 */
	private float Ratio = 1;

	private float TranslateX = 0;
	private float TranslateY = 0;

	private Bitmap bitmap = null;
	private Paint paint = null;
	private Paint linepaint = null;
	private Paint boldlinepaint = null;
	private Paint pointpaint = null;

	/**
	 * Nominal canvas size in the units item coordinates use; setSize can change it.
	 */
	private int CanvasWidth = 1080;
	private int CanvasHeight = 1440;

	private GlobalVariable globalVariable = null;

	public M2D_DrawImage(Context context) {
		super(context);
	}

	public M2D_DrawImage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if(bitmap != null) {
			Rect mBitmapRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			// Destination rectangle for the bitmap: with Ratio 0.5 and no offset, a 1080x1440
			// canvas draws the whole bitmap into 540x720.
			Rect mCanvasRect = new Rect((int) TranslateX, (int) TranslateY, (int) (TranslateX + CanvasWidth * Ratio), (int) (TranslateY + CanvasHeight * Ratio));
			canvas.drawBitmap(bitmap, mBitmapRect, mCanvasRect, null);
		}

		// Scaling about (TranslateX, TranslateY) and then translating maps an item point p to
		// Translate + Ratio*p, the same mapping as the bitmap rectangle: with Ratio 2 and offset
		// (10,20), (100,50) lands on (210,120).
		canvas.scale(Ratio, Ratio, TranslateX, TranslateY);
		canvas.translate(TranslateX, TranslateY);
		Draw(canvas, false);
	}

	public Canvas Draw(Canvas canvas, boolean ApplyBackgroundRatio) {
		float BackgroundRatio = 1;
		// Only the width sets this factor, and both axes use it; a 2160-wide bitmap on a 1080
		// canvas doubles every coordinate and size.
		if(ApplyBackgroundRatio) BackgroundRatio = (float) bitmap.getWidth() / (float) CanvasWidth;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(60 * Scale);
		paint.setStrokeWidth(2 * Scale);
		paint.setColor(Color.RED);

		linepaint = new Paint();
		linepaint.setAntiAlias(true);
		linepaint.setTextSize(60 * Scale);
		linepaint.setStrokeWidth(3 * Scale);
		linepaint.setStrokeCap(Paint.Cap.ROUND);
		linepaint.setColor(Color.WHITE);

		boldlinepaint = new Paint();
		boldlinepaint.setAntiAlias(true);
		boldlinepaint.setTextSize(60 * Scale);
		boldlinepaint.setStrokeWidth(10 * Scale);
		boldlinepaint.setStrokeCap(Paint.Cap.ROUND);
		boldlinepaint.setColor(Color.RED);

		pointpaint = new Paint();
		pointpaint.setAntiAlias(true);
		pointpaint.setTextSize(60 * Scale);
		pointpaint.setStrokeWidth(30 * Scale);
		pointpaint.setStyle(Paint.Style.FILL);
		pointpaint.setColor(Color.RED);

		if(globalVariable != null) {
			for(int i = 0; i < globalVariable.Item.size(); i++) {
				GlobalVariable.DataItem Data = globalVariable.Item.get(i);

				// An item being edited draws all white on screen but keeps the default red in
				// bitmap-space mode.
				if(Data.isEdit) {
					if(ApplyBackgroundRatio) {
						paint.setColor(Color.RED);
						linepaint.setColor(Color.WHITE);
						boldlinepaint.setColor(Color.RED);
						pointpaint.setColor(Color.RED);
					}
					else {
						paint.setColor(Color.WHITE);
						linepaint.setColor(Color.WHITE);
						boldlinepaint.setColor(Color.WHITE);
						pointpaint.setColor(Color.WHITE);
					}
				}
				else {
					// Colour codes 1 to 8 pick one of eight fixed colours for text, bold lines and
					// points; any other code gives red, and the thin line is always white.
					linepaint.setColor(Color.WHITE);
					switch (globalVariable.Item.get(i).Color) {
						case 1:
							paint.setColor(Color.parseColor("#F82339"));
							boldlinepaint.setColor(Color.parseColor("#F82339"));
							pointpaint.setColor(Color.parseColor("#F82339"));
							break;
						case 2:
							paint.setColor(Color.parseColor("#F88436"));
							boldlinepaint.setColor(Color.parseColor("#F88436"));
							pointpaint.setColor(Color.parseColor("#F88436"));
							break;
						case 3:
							paint.setColor(Color.parseColor("#F6EC3C"));
							boldlinepaint.setColor(Color.parseColor("#F6EC3C"));
							pointpaint.setColor(Color.parseColor("#F6EC3C"));
							break;
						case 4:
							paint.setColor(Color.parseColor("#70F650"));
							boldlinepaint.setColor(Color.parseColor("#70F650"));
							pointpaint.setColor(Color.parseColor("#70F650"));
							break;
						case 5:
							paint.setColor(Color.parseColor("#49C4F8"));
							boldlinepaint.setColor(Color.parseColor("#49C4F8"));
							pointpaint.setColor(Color.parseColor("#49C4F8"));
							break;
						case 6:
							paint.setColor(Color.parseColor("#A958F9"));
							boldlinepaint.setColor(Color.parseColor("#A958F9"));
							pointpaint.setColor(Color.parseColor("#A958F9"));
							break;
						case 7:
							paint.setColor(Color.parseColor("#171D1F"));
							boldlinepaint.setColor(Color.parseColor("#171D1F"));
							pointpaint.setColor(Color.parseColor("#171D1F"));
							break;
						case 8:
							paint.setColor(Color.parseColor("#CCCBCB"));
							boldlinepaint.setColor(Color.parseColor("#CCCBCB"));
							pointpaint.setColor(Color.parseColor("#CCCBCB"));
							break;
						default:
							paint.setColor(Color.RED);
							boldlinepaint.setColor(Color.RED);
							pointpaint.setColor(Color.RED);
							break;
					}
				}

				// save and restore around each item keep the rotation applied by text and marker
				// items from reaching the next item.
				canvas.save();

				String Type = Data.Type;
				int DrawIndex = -1;

				// Type "1" to "5" maps to draw cases 0 to 4; any other string gives -1, which
				// matches no case, so that item draws nothing.
				switch (Type) {
					case "1":
						DrawIndex = 0;
						break;
					case "2":
						DrawIndex = 1;
						break;
					case "3":
						DrawIndex = 2;
						break;
					case "4":
						DrawIndex = 3;
						break;
					case "5":
						DrawIndex = 4;
						break;
					default:
						DrawIndex = -1;
						break;
				}

				switch (DrawIndex) {
					case 0:
						// Every size is divided by the item's own Ratio: with Scale 1,
						// BackgroundRatio 1 and Ratio 2, this text is 40.
						paint.setTextSize(80 * Scale / Data.Ratio * BackgroundRatio);

						String DrawText = "";
						String DrawText2 = "";

						// 以 1/16 吋表示的分數部分以較小字體繪製
						if((Data.Text.length() >= 6) && (Data.Text.substring(Data.Text.length() - 4).equals("/16\"")))
						{
							// Text ending in /16" keeps its last 6 characters as a smaller
							// fraction, so 12 11/16" splits into "12 " and 11/16"; this branch
							// adds no unit name.
							DrawText = Data.Text.substring(0, Data.Text.length() - 6);
							DrawText2 = Data.Text.substring(Data.Text.length() - 6);
						}
						else
						{
							// Text without a fraction gets the unit name appended.
							DrawText = Data.Text + Data.UnitName;
						}
						int TextWidth  = getTextWidth(paint, DrawText);		// 取得字串寬度
						int TextWidth1 = TextWidth;

						int TextWidth2;
						if((Data.Text.length() >= 6) && (Data.Text.substring(Data.Text.length() - 4).equals("/16\"")))
						{
							paint.setTextSize(52 * Scale / Data.Ratio * BackgroundRatio);
							TextWidth2 = getTextWidth(paint, DrawText2);		// 取得字串寬度
							paint.setTextSize(80 * Scale / Data.Ratio * BackgroundRatio);
							// The total width is the main part at size 80 plus the fraction at
							// size 52; the size returns to 80 so ascent below is measured at the
							// main size.
							TextWidth += TextWidth2 + getTextWidth(paint, "");
						}

						// TSize stores the width and ascent height at the current size in the
						// shared item, and only text items set it.
						globalVariable.Item.get(i).TSize = new Size(TextWidth, (int) (Math.abs(paint.ascent())));

						// 文字位置
						float StartX_Text = Data.Point1.x * BackgroundRatio;
						float StartY_Text = Data.Point1.y * BackgroundRatio;

						// The rotation is about the anchor, and the text is centred on it
						// horizontally by half the total width; ascent is negative, so subtracting
						// a third of it lowers the baseline.
						canvas.rotate(Data.Angle, StartX_Text, StartY_Text);

						if(Data.Text.length() >= 6&& Data.Text.substring(Data.Text.length() - 4).equals("/16\""))
						{
							// DrawAdjust is taken at size 80, so both parts share the main text's
							// baseline; the fraction starts right after the main part at offset
							// TextWidth1.
							float DrawAdjust = (paint.ascent() * 1 / 3);

							paint.setTextSize(52 * Scale / Data.Ratio * BackgroundRatio);
							canvas.drawText(DrawText2, StartX_Text - TextWidth / 2 + TextWidth1, StartY_Text - DrawAdjust, paint);
							paint.setTextSize(80 * Scale / Data.Ratio * BackgroundRatio);
							canvas.drawText(DrawText,  StartX_Text - TextWidth / 2,            StartY_Text - DrawAdjust, paint);
						}
						else
						{
							canvas.drawText(DrawText, StartX_Text - TextWidth / 2, StartY_Text - (paint.ascent() * 1 / 3), paint);
						}

						// ^2 & ^3
						if(Data.Pow.equals("2") || Data.Pow.equals("3")) {
							paint.setTextSize(60 * Scale / Data.Ratio * BackgroundRatio);
							// At size 60 the net y is StartY plus a third of ascent, and since
							// ascent is negative, the exponent sits above the anchor while the
							// main text sits below it, right after the full width.
							canvas.drawText(
									Data.Pow,
									StartX_Text - TextWidth / 2 + TextWidth,
									StartY_Text + (paint.ascent() * 2 / 3) - (paint.ascent() * 1 / 3),
									paint
							);
						}
						break;
					case 1:
						// A line is a wide coloured stroke under a thin white one, giving a white
						// core with a coloured edge, plus a filled circle on each end; at Scale 1,
						// Ratio 1 and BackgroundRatio 1 these are 20, 6 and radius 20.
						boldlinepaint.setStrokeWidth(20 * Scale / Data.Ratio * BackgroundRatio);
						linepaint.setStrokeWidth(6 * Scale / Data.Ratio * BackgroundRatio);
						pointpaint.setStrokeWidth(20 * Scale / Data.Ratio * BackgroundRatio);
						// The radius is cut down to a whole number.
						int PointSize1 = (int) (20 * Scale / Data.Ratio * BackgroundRatio);

						// 直線 底層
						canvas.drawLine(Data.Point1.x * BackgroundRatio, Data.Point1.y * BackgroundRatio, Data.Point2.x * BackgroundRatio, Data.Point2.y * BackgroundRatio, boldlinepaint);
						canvas.drawLine(Data.Point1.x * BackgroundRatio, Data.Point1.y * BackgroundRatio, Data.Point2.x * BackgroundRatio, Data.Point2.y * BackgroundRatio, linepaint);

						// 端點 實心圓形 (Point1)
						canvas.drawCircle(Data.Point1.x * BackgroundRatio, Data.Point1.y * BackgroundRatio, PointSize1, pointpaint);

						// 端點 實心圓形 (Point2)
						canvas.drawCircle(Data.Point2.x * BackgroundRatio, Data.Point2.y * BackgroundRatio, PointSize1, pointpaint);
						break;
					case 2:
						boldlinepaint.setStrokeWidth(20 * Scale / Data.Ratio * BackgroundRatio);
						linepaint.setStrokeWidth(6 * Scale / Data.Ratio * BackgroundRatio);
						pointpaint.setStrokeWidth(20 * Scale / Data.Ratio * BackgroundRatio);
						int PointSize2 = (int) (20 * Scale / Data.Ratio * BackgroundRatio);

						// 直線 底層
						canvas.drawLine(Data.Point1.x * BackgroundRatio, Data.Point1.y * BackgroundRatio, Data.Point2.x * BackgroundRatio, Data.Point2.y * BackgroundRatio, boldlinepaint);
						canvas.drawLine(Data.Point1.x * BackgroundRatio, Data.Point1.y * BackgroundRatio, Data.Point2.x * BackgroundRatio, Data.Point2.y * BackgroundRatio, linepaint);
						canvas.drawLine(Data.Point2.x * BackgroundRatio, Data.Point2.y * BackgroundRatio, Data.Point3.x * BackgroundRatio, Data.Point3.y * BackgroundRatio, boldlinepaint);
						canvas.drawLine(Data.Point2.x * BackgroundRatio, Data.Point2.y * BackgroundRatio, Data.Point3.x * BackgroundRatio, Data.Point3.y * BackgroundRatio, linepaint);
						canvas.drawLine(Data.Point3.x * BackgroundRatio, Data.Point3.y * BackgroundRatio, Data.Point4.x * BackgroundRatio, Data.Point4.y * BackgroundRatio, boldlinepaint);
						canvas.drawLine(Data.Point3.x * BackgroundRatio, Data.Point3.y * BackgroundRatio, Data.Point4.x * BackgroundRatio, Data.Point4.y * BackgroundRatio, linepaint);
						canvas.drawLine(Data.Point4.x * BackgroundRatio, Data.Point4.y * BackgroundRatio, Data.Point1.x * BackgroundRatio, Data.Point1.y * BackgroundRatio, boldlinepaint);
						canvas.drawLine(Data.Point4.x * BackgroundRatio, Data.Point4.y * BackgroundRatio, Data.Point1.x * BackgroundRatio, Data.Point1.y * BackgroundRatio, linepaint);

						// 頂點
						canvas.drawCircle(Data.Point1.x * BackgroundRatio, Data.Point1.y * BackgroundRatio, PointSize2, pointpaint);
						canvas.drawCircle(Data.Point2.x * BackgroundRatio, Data.Point2.y * BackgroundRatio, PointSize2, pointpaint);
						canvas.drawCircle(Data.Point3.x * BackgroundRatio, Data.Point3.y * BackgroundRatio, PointSize2, pointpaint);
						canvas.drawCircle(Data.Point4.x * BackgroundRatio, Data.Point4.y * BackgroundRatio, PointSize2, pointpaint);
						break;
					case 3:
						// 文字
						paint.setTextSize(80 * Scale / Data.Ratio * BackgroundRatio);
						// Plain text has no unit, fraction or power handling but sets TSize the
						// same way.
						StartX_Text = Data.Point1.x * BackgroundRatio;
						StartY_Text = Data.Point1.y * BackgroundRatio;

						String T2 = Data.Text;
						TextWidth  = getTextWidth(paint, T2);		// 取得字串寬度
						globalVariable.Item.get(i).TSize = new Size(TextWidth, (int) (Math.abs(paint.ascent())));

						canvas.rotate(Data.Angle, StartX_Text, StartY_Text);
						canvas.drawText(T2, StartX_Text - TextWidth / 2, StartY_Text - (paint.ascent() * 1 / 3), paint);
						break;
					case 4:
						paint.setTextSize(70 * Scale / Data.Ratio * BackgroundRatio);
						boldlinepaint.setStrokeWidth(10 * Scale / Data.Ratio * BackgroundRatio);

						// N
						StartX_Text = Data.Point1.x * BackgroundRatio;
						StartY_Text = Data.Point1.y * BackgroundRatio;

						// Size depends only on Data.Ratio and BackgroundRatio, not Scale; at Size
						// 100 the cross spans x±100 and y±150, the tick runs from the top to
						// (x+30, y-120), and "N" starts at (x-60, y-90).
						float Size = 100 / Data.Ratio * BackgroundRatio;

						canvas.rotate(Data.Angle, StartX_Text, StartY_Text);
						canvas.drawLine(StartX_Text - Size, StartY_Text, StartX_Text + Size, StartY_Text, boldlinepaint);
						canvas.drawLine(StartX_Text, StartY_Text - (int)(Size * 1.5), StartX_Text, StartY_Text + (int)(Size * 1.5), boldlinepaint);
						canvas.drawLine(StartX_Text, StartY_Text - (int)(Size * 1.5), StartX_Text + (int)(Size * 0.3), StartY_Text - (int)(Size * 1.2), boldlinepaint);
						canvas.drawText("N", StartX_Text - (int)(Size * 0.6), StartY_Text - (int)(Size * 0.9), paint);
						break;
				}

				canvas.restore();
			}
		}

		return canvas;
	}

	/**
	 * Adds each character's width rounded up; returns 0 for null or empty text.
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

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	public void setTranslate(float x, float y) {
		TranslateX = x;
		TranslateY = y;
		invalidate();
	}

	public void setScale(float scale) {
		Scale = scale;
		invalidate();
	}

	public void setRatio(float ratio) {
		Ratio = ratio;
		invalidate();
	}

	public void setGlobalVariable(GlobalVariable globalVariable) {
		this.globalVariable = globalVariable;
		invalidate();
	}

	/**
	 * Changes the nominal units that set the bitmap's destination rectangle and, in bitmap-space
	 * mode, BackgroundRatio.
	 */
	public void setSize(int CanvasWidth, int CanvasHeight) {
		this.CanvasWidth = CanvasWidth;
		this.CanvasHeight = CanvasHeight;
		invalidate();
	}

	public float getTranslateX() {
		return TranslateX;
	}

	public float getTranslateY() {
		return TranslateY;
	}

	public int getCanvasWidth() {
		return CanvasWidth;
	}

	public int getCanvasHeight() {
		return CanvasHeight;
	}

	/**
	 * Returns 0 when no bitmap is set.
	 */
	public int getBitmapWidth() {
		if(bitmap != null)
			return bitmap.getWidth();

		return 0;
	}

	public int getBitmapHeight() {
		if(bitmap != null)
			return bitmap.getHeight();

		return 0;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	/**
	 * Item contents are read only inside Draw, so edits to the list show only after a redraw such
	 * as the one this requests.
	 */
	public void Update() {
		this.invalidate();
	}
}
