/*
 * Writes two settings to the AutoLightParam preferences before starting, then checks that launch
 * restores them into the panel mode, saturation and shoot mode, and that the activity shows
 * MainView bound to the service's binder with a detected flash.
 */
package xnj.lazydog.autolight;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;

import org.junit.Test;

public class StartTest extends RunningApp {
    @Test
    public void launcherStartsTheFlashScreenWithTheSavedSettings() {
        app.getSharedPreferences("AutoLightParam", Context.MODE_PRIVATE).edit()
                .putInt("shoot_mode", 1).putFloat("saturation", 0.25f).commit();
        start();

        assertSame(view, activity.findViewById(R.id.view));
        assertSame(service.binder, activity.lightServiceBinder);
        assertEquals(LightService.AVAILABLE, service.status);
        assertEquals(1, view.lightController.mode);
        assertEquals(0.25f, view.saturationControl.position, 0f);
        assertEquals(1, view.shootMode);
    }
}
