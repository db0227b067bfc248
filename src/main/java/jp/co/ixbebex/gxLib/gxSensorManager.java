/*
 * Keeps the latest readings of four motion sensors in public arrays that other code can poll. The
 * constructor gets the sensor service from the given context and registers this object for
 * orientation, accelerometer, magnetic and gyroscope sensors at game rate, and onResume repeats
 * that registration. Each sensor callback replaces the matching array with a copy of the event
 * values.
 */
package jp.co.ixbebex.gxLib;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;

import java.util.List;

public class gxSensorManager extends Activity implements SensorEventListener 
{
	SensorManager m_Manager;
	
	/**
	 * Each array holds three zeros until its sensor first reports.
	 */
	public float[] m_SensorMagne = new float[3];
	public float[] m_SensorAccel = new float[3];
	public float[] m_SensorGyro = new float[3];
	public float[] m_SensorOrient = new float[3];


	gxSensorManager( Context context )
	{
		m_Manager = (SensorManager)context.getSystemService(SENSOR_SERVICE);

		restoreSensors();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}


	public void onSensorChanged(SensorEvent event)
	{
		// Values are cloned, so each event swaps in a new array and a caller holding an earlier
		// reference keeps the old reading. Other sensor types are ignored.
		switch( event.sensor.getType() )
		{
			case Sensor.TYPE_ACCELEROMETER:
				m_SensorAccel = event.values.clone();
				break;

			case Sensor.TYPE_MAGNETIC_FIELD:
				m_SensorMagne = event.values.clone();
				break;

			case Sensor.TYPE_ORIENTATION:
				m_SensorOrient = event.values.clone();
				break;

			case Sensor.TYPE_GYROSCOPE:
				m_SensorGyro = event.values.clone();
				break;
		}
	}

	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		restoreSensors();
	}


	void restoreSensors()
	{
		// Every listed sensor of the four types is registered, so two sensors of one type both
		// write the same array.
		List<Sensor> sensors = m_Manager.getSensorList( Sensor.TYPE_ALL );

		for( Sensor sensor : sensors )
		{
			if( sensor.getType() == Sensor.TYPE_ORIENTATION )
				m_Manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);

			if( sensor.getType() == Sensor.TYPE_ACCELEROMETER )
				m_Manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);

			if( sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD )
				m_Manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);

			if( sensor.getType() == Sensor.TYPE_GYROSCOPE )
				m_Manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}

	}
}
