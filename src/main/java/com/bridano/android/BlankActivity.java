package com.bridano.android;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

/**
 * This activity just to force screen to power off
 */
public class BlankActivity extends Activity implements SensorEventListener {
	private SensorManager mSensorManager;
	private Sensor mProximity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Volume keys adjust the voice call stream while this screen is shown.
		this.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);

		// Set brightness to minimum and keep screen on
		Window w = getWindow();
		WindowManager.LayoutParams lp = w.getAttributes();
		// A near-zero brightness with keep-screen-on dims the display without letting the device
		// lock.
		lp.screenBrightness = (float)0.01;
		w.setAttributes(lp);
		w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Get an instance of the SensorManager
		mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

		// Find the sensor you're interested in
		mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

		// Register sensor listener
		mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Unregister from SensorManager
		mSensorManager.unregisterListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the shared visibility flag in step with this activity as well.
		Global.isAppVisible = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.isAppVisible = true;
	}

	/** Called when the accuracy of the registered sensor has changed. */
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

	/** Called when the value of the registered sensor has changed. */
	public void onSensorChanged(SensorEvent event) { 
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
		    float distance = event.values[0];
		    Debug.log("BlankActivity::onSensorChanged distance="+distance);
            // Only an exact 0 reading keeps the screen blanked. Any other distance closes the
            // activity.
            if (distance != 0f) {
            	finish();
            }
        }
	}
}
