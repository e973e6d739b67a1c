/*
 * LightService registers this listener for the gyroscope, so gyroValues holds smoothed rotation
 * rates that the service's sensor loop reads.
 */
package app.autolight.dial;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import xnj.lazydog.autolight.LightService;

/**
 * Keeps an exponential moving average of the first three event values in
 * lightService.gyroValues.
 */
public class SmoothingSensorListener implements SensorEventListener {
      public final LightService lightService;

        public SmoothingSensorListener( LightService lightService) {
            this.lightService=lightService;
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int acc) {
        }

        @Override
        public void onSensorChanged(SensorEvent ev) {
            if (ev.values != null && ev.values.length >= 3){
                for (int i = 0; i < 3; i++) {
                    // With smoothingFactor 0.5, a stored 2.0 and a new reading of 4.0 give 4×0.5 +
                    // 0.5×2 = 3.0. Events with fewer than three values leave gyroValues unchanged.
                    lightService.gyroValues[i] = (ev.values[i] * lightService.smoothingFactor)
                            + ((1.0f-lightService.smoothingFactor) * (lightService.gyroValues[i]));
                }
            }

        }
    }
