package compat.core.sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.solsatra.android.core.AppContext;

import compat.core.io.Connection;

/** The accelerometer (android://sensorinfo_JSR256_acceleration): listens from open to close and keeps the latest x, y, z. */
public class AccelerationSensor implements Connection, SensorEventListener
{
    private final SensorManager manager;
    private final float[] values = new float[3];

    private AccelerationSensor()
    {
        manager = (SensorManager) AppContext.getContext().getSystemService(Context.SENSOR_SERVICE);
        manager.registerListener(this, manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
    }

    public static Connection open()
    {
        return new AccelerationSensor();
    }

    public void onSensorChanged(SensorEvent event)
    {
        synchronized (values) {
            System.arraycopy(event.values, 0, values, 0, 3);
        }
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    public void close()
    {
        manager.unregisterListener(this);
    }
}
