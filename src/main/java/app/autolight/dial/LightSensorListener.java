package app.autolight.dial;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import xnj.lazydog.autolight.LightService;

public class LightSensorListener implements SensorEventListener {
    public final LightService service;

    public LightSensorListener(LightService service) {
        this.service = service;
    }

    @Override
    public void onAccuracyChanged(Sensor s, int a) {
    }

    /**
     * Scales the reading to thousandths of maxRange. For example, 500 with maxRange 10000 gives
     * 50.
     */
    @Override
    public void onSensorChanged(SensorEvent e) {
        // 计算真实强度
        float intensity = (e.values[0] * 1000f) / service.maxRange;
        // 指数平滑
        float alphaSmooth = service.lightSmoothing;
        // Weighted blend with lightSmoothing. For example, weight 0.2, previous 100 and new 200
        // gives 120. Weight 1 disables smoothing, and weight 0 freezes the level.
        service.lightLevel = intensity * alphaSmooth + (1 - alphaSmooth) * service.lightLevel;
        // 回调（可选）
        if (service.listener != null) service.listener.onLevelChanged(service.lightLevel);

    }

}
