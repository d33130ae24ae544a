/*
 * Shows a live compass heading built from accelerometer and magnetometer readings. onCreate
 * inflates and rescales the layout, then initView registers one listener for both sensors and
 * wires the views. Each sensor event recomputes the azimuth from the latest reading of both
 * sensors and averages it with the previous heading. On accelerometer events only, it also turns
 * the image and the drawn dial and shows the degrees with a letter. onDestroy unregisters the
 * listener.
 */
package com.ixvifen.ipinrulerpro;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.text.DecimalFormat;

public class M2D_Compass extends Activity implements View.OnClickListener {
	private Context context;

	private Sensor aSensor;
	private Sensor mSensor;
	private SensorManager sensorManager;

	private ImageView BtnReturn;
	private ImageView ImageCompass;

	private TextView TextCompass;
	private TextView TextCompass2;
	private M2D_DrawCompass drawCompass;

	/**
	 * Last averaged heading in degrees, from 0 up to but not including 360; each event averages
	 * the new reading with it, so a jump from 0 to 90 first shows 45.
	 */
	private double OldDirection = 0.0;

	private GlobalVariable globalVariable;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Fabric.with(this, new Crashlytics());
		setContentView(R.layout.m2d_compass);

		// initView passes FixScale.GetScale() to the dial, so these calls run before it.
		FixScale.initial(M2D_Compass.this);
		FixScale.changeAllViewSize(findViewById(R.id.m2d_compass));

		initView();
	}

	void initView() {
		context = this;
		globalVariable = (GlobalVariable) getApplicationContext();

		sensorManager  = (SensorManager) getSystemService(SENSOR_SERVICE);
		aSensor        = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		mSensor        = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

		// Both sensors report to the same listener at UI rate; the listener tells them apart by
		// sensor type.
		sensorManager.registerListener(sensorListener, aSensor, SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(sensorListener, mSensor, SensorManager.SENSOR_DELAY_UI);

		BtnReturn		= (ImageView) findViewById (R.id.BtnReturn );
		ImageCompass	= (ImageView) findViewById (R.id.ImageCompass);
		TextCompass		= (TextView) findViewById (R.id.TextCompass );
		TextCompass2 	= (TextView) findViewById (R.id.TextCompass2 );
		drawCompass 	= (M2D_DrawCompass) findViewById (R.id.DrawCompass);

		BtnReturn.setOnClickListener(this);
		drawCompass.setGlobalVariable(globalVariable);
		drawCompass.setScale(FixScale.GetScale());
	}

	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.BtnReturn:
				// Returns to the caller with RESULT_CANCELED and the intent that launched this
				// screen.
				Intent intent = getIntent();
				setResult(Activity.RESULT_CANCELED, intent);
				finish();
				break;
		}
	}

	private void ShowLog (String text) {
		globalVariable.GetTime("yyMMdd HH:mm");
		globalVariable.ShowLog(text);
	}

	/**
	 * aValues and mValues keep the last reading of each sensor, so every event pairs a fresh
	 * reading from one sensor with the stored one from the other.
	 */
	private SensorEventListener sensorListener = new SensorEventListener() {
		float[] aValues = new float[3];
		float[] mValues = new float[3];

		public void onAccuracyChanged(Sensor sensor, int accuracy) {}

		public void onSensorChanged(SensorEvent event) {
			float[] R = new float[9];
			float[] values = new float[3];
			double direction;

			// 取得數據
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
				aValues = event.values.clone();
			else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
				mValues = event.values.clone();

			// R is the 3x3 rotation matrix stored as 9 floats; the null skips the inclination
			// matrix, and getOrientation puts the azimuth in radians, from -π to π, in values[0].
			SensorManager.getRotationMatrix(R, null, aValues, mValues);
			SensorManager.getOrientation(R, values);

			// For example, -π/2 becomes -90 degrees, and the step below turns it into 270.
			direction = Math.toDegrees(values[0]);			// 將弧度轉化為角度

			if (direction < 0) {							// 轉化為0-360度之間
				direction = direction + 360;
			}

			// 跨越 0/360 度時調整舊方向，避免平均值跳動
			if(Math.abs(direction - OldDirection) > 200) {
				// When the two headings straddle 0/360, OldDirection is moved by 360 to the same
				// side before averaging: new 350 with old 10 makes old 370, and the average 360
				// wraps to 0 instead of 180.
				if(direction > 200) {
					if(OldDirection < 200)
						OldDirection = OldDirection + 360;
				}
				else {
					if(OldDirection > 200)
						OldDirection = OldDirection - 360;
				}
			}

			// The +360 keeps the modulo positive when OldDirection was moved below zero: new 5
			// with old -15 averages to -5, which gives 355.
			direction = ((direction + OldDirection) / 2.0 + 360) % 360;	// back to 0-360
			// Events from both sensor types update this baseline, though only accelerometer events
			// refresh the display.
			OldDirection = direction;

			if(event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				// The negative angle turns the dial and the image counterclockwise by the heading.
				drawCompass.setDirection(-direction);
				ImageCompass.setRotation((float) -direction);	// 旋轉指南針

				String T2 = "S";

				// Each letter covers a 90-degree sector centred on its own direction, so 300 shows
				// W and 20 shows N.
				if(direction > 315 || direction < 45)
					T2 = "N";
				else if(direction > 45 && direction < 135)
					T2 = "E";
				else if(direction > 135 && direction < 225)
					T2 = "S";
				else if(direction > 225 && direction < 315)
					T2 = "W";

				// The pattern "#" prints no fraction digits, so 123.7 shows as 124.
				DecimalFormat decimalFormat = new DecimalFormat("#");

				TextCompass.setText(decimalFormat.format(direction));	// 顯示度數
				TextCompass2.setText(T2);
			}
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// sensorManager stays null only if onCreate never reached initView.
		if (sensorManager != null) { // 取消監聽器
			sensorManager.unregisterListener(sensorListener);
		}
	}
}
