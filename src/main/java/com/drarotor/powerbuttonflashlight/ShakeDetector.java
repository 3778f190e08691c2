/*
 * Turns a stream of three-axis sensor readings into shake callbacks by counting strong jolts that
 * follow each other closely. setListener must run before the first event, because onSensorChanged
 * reads both the listener and the context without checking them. All counting state lives in the
 * fields below, and reset() clears it after a gap or after a shake is reported.
 */
package com.drarotor.powerbuttonflashlight;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import com.drarotor.powerbuttonflashlight.common.AppPrefs;

public class ShakeDetector implements SensorEventListener {

    public interface ShakeListener {
        void onShake();
    }

    private ShakeListener listener;
    private Context context;

    private long firstEventTime = 0;
    private int shakeCount = 0;
    private long lastEventTime;
    private float lastX = 0;
    private float lastY = 0;
    private float lastZ = 0;

    private void reset() {
        firstEventTime = 0;
        shakeCount = 0;
        lastEventTime = 0;
        lastX = 0;
        lastY = 0;
        lastZ = 0;
    }

    public void setListener(ShakeListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // A shake is at least 5 strong movements, each within 200 ms of the previous one
        if (Math.abs(x+y+z-lastX-lastY-lastZ) > 20) {
            long time = System.currentTimeMillis();
            if (firstEventTime == 0) {
                firstEventTime = time;
                lastEventTime = time;
            }

            if (time - lastEventTime < 200) {
                lastEventTime = time;
                shakeCount++;
                lastX = x;
                lastY = y;
                lastZ = z;
            }
            else {
                // A gap of 200 ms or more drops the whole series, and the jolt that caused the gap
                // is not counted. The next strong jolt starts a fresh series with a count of 1.
                reset();
            }

            if (shakeCount >= 5) {
                long shakeDuration = time - firstEventTime;
                // With jolts at 0, 150, 300, 450 and 600 ms, the count reaches 5 with a duration
                // of 600. The listener fires only if the stored shake duration is below 600.
                // Otherwise counting goes on.
                if (shakeDuration > AppPrefs.getShakeDuration(context) && shakeDuration < 3000) {
                    listener.onShake();
                    reset();
                }
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
