/*
 * Routes accelerometer readings to one CigListener through a single shared static
 * SensorEventListener. startListening first unregisters any earlier registration, then stores the
 * listener and registers at game rate. running records whether that registration succeeded.
 * stopListening unregisters and clears running.
 */
package com.ralvino.gcigarettoid;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

//Listens to the accelerometer and hands each reading to one CigListener
public class ListenerManager
{
	private static SensorManager sensorManager;
	private static CigListener listener;
	private static boolean running = false;

	private static SensorEventListener sensorEventListener = new SensorEventListener()
	{
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
		}

		public void onSensorChanged(SensorEvent event)
		{
			// The listener field is read on every event, so a later startListening sends readings
			// to the new CigListener.
			listener.onAccelerationChanged(event.values[0], event.values[1], event.values[2]);
		}
	};

	private static SensorManager getSensorManager()
	{
		return (SensorManager) cigarettoid.getContext().getSystemService(Context.SENSOR_SERVICE);
	}

	public static boolean isListening()
	{
		return running;
	}

	public static boolean isSupported()
	{
		// Short-circuit: getSensorManager is not called while the context is null.
		return cigarettoid.getContext() != null
				&& !getSensorManager().getSensorList(Sensor.TYPE_ACCELEROMETER).isEmpty();
	}

	public static void startListening(CigListener cigListener)
	{
		stopListening();
		sensorManager = getSensorManager();
		listener = cigListener;
		running = sensorManager.registerListener(sensorEventListener,
				sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
	}

	public static void stopListening()
	{
		if (sensorManager != null)
			sensorManager.unregisterListener(sensorEventListener);
		running = false;
	}
}
