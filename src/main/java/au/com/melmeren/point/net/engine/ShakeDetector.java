/*
 * Singleton motion detector fed by the accelerometer and, when present, the magnetometer. For each
 * accelerometer sample it takes the magnitude of acceleration, tracks how that changes between
 * samples, and smooths the change with a decaying sum. When the smoothed value exceeds threshold,
 * it reports it to the current CoordinateListener. The detector is enabled only if an
 * accelerometer exists. start registers the sensors once, and stop unregisters them and drops the
 * listener.
 */
package au.com.melmeren.point.net.engine;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

final class ShakeDetector implements SensorEventListener {
    private static ShakeDetector instance;

    private boolean running;
    private boolean enabled = false;

    /**
     * Compared against the smoothed magnitude change in m/s²; see onSensorChanged for a worked
     * example.
     */
    private float threshold = 0.36f;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    private Sensor magnetometer;

    private CoordinateListener listener;

    private float[] accelValues = new float[3];
    private float[] magneticValues = new float[3];

    private float filteredDelta;
    private float previousMagnitude;
    private float currentMagnitude;
    private Context context;
    private static final String TAG = "z";
    private int eventCount;

    private ShakeDetector(Context context) {
        this.context = context;

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

        if (accelerometer != null) {
            setEnabled(true);
        }
    }

    protected static ShakeDetector getInstance(Context context) {
        if(instance == null) {
            instance = new ShakeDetector(context);
        }
        return instance;
    }

    /**
     * Registration and state reset happen only on the first start while enabled. The listener is
     * replaced on every call, even when the detector is disabled or already running.
     */
    protected void start(CoordinateListener coordinateListener) {
        if (isEnabled()) {
            if (!running) {
                filteredDelta = 0;
                // Seeding both magnitudes with standard gravity means a device at rest yields a
                // first delta near zero rather than a jump of about 9.81.
                previousMagnitude = SensorManager.GRAVITY_EARTH;
                currentMagnitude = SensorManager.GRAVITY_EARTH;

                sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
                if (magnetometer != null) {
                    sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
                }

                running = true;
                eventCount = 0;
            }
        }
        this.listener = coordinateListener;
    }

    protected void stop() {
        if (running) {
            // Unregisters from both sensors at once; when not running, the listener is left as it
            // is.
            sensorManager.unregisterListener(this);

            running = false;
            listener = null;
        }
    }

    protected boolean isEnabled() {
        return enabled;
    }

    protected void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Logs on the first event and every 166th after it, counting events from both sensors.
        if (eventCount++ % 166 == 0) {
            SessionLog.log("ME onSensorChanged", this.context, false, true);
        }

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            System.arraycopy(event.values, 0, accelValues, 0, 3);
            //Computing Shake Intensity
            previousMagnitude = currentMagnitude;
            currentMagnitude = (float) Math.sqrt(x * x + y * y + z * z);

            float delta = currentMagnitude - previousMagnitude;
            // Decaying sum of magnitude changes. Example: starting from 0, a magnitude jump from
            // 9.81 to 10.5 gives 0.69, which exceeds 0.36 and notifies. Holding at 10.5 then gives
            // 0.621, which still notifies, and the value decays below the threshold after several
            // more steady samples.
            filteredDelta = filteredDelta * 0.9f + delta;
            filteredDelta = Math.abs(filteredDelta);
            if (filteredDelta > threshold && listener != null) {
                listener.onMotionDetected(filteredDelta);
            }
        } else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magneticValues, 0, 3);
        }
    }

}
