package app.autolight.dial;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import xnj.lazydog.autolight.LightService;

public class AxisSmoothingListener implements SensorEventListener {
    public final LightService service;

    public AxisSmoothingListener(LightService service) {
        this.service = service;
    }

    @Override
    public void onAccuracyChanged(Sensor s, int a) {
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        float[] current = e.values;
        // Events carrying fewer than three values are ignored.
        if (current != null && current.length >= 3) {
            for (int i = 0; i < 3; i++) {
                float alphaSmooth = service.accelSmoothing;
                // Each axis is blended on its own with accelSmoothing. For example, 0.5 lands
                // halfway between the old and new value.
                service.accelValues[i] = current[i] * alphaSmooth + (1 - alphaSmooth) * service.accelValues[i];
            }
        }

    }


}
