/*
 * Tests of LightService's automation, detection, settings and banner as they run inside a started
 * app: sensor events, stream volume, handler messages and knob callbacks go in, and the service's
 * fields and the camera's torch mode come out. Timed checks use during, which keeps repeating an
 * action while waitFor idles the looper, so the service's threads see a steady stream of input for
 * a set time; waitFor alone is used when only the final state matters.
 */
package xnj.lazydog.autolight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;

/** The service's automation, detection, settings and banner, as MainActivity starts them. */
public class ServiceTest extends RunningApp {
    /**
     * Delivers one event to the listeners of the default sensor of that type; the values follow
     * the sensor's layout, such as x, y, z for the accelerometer.
     */
    private void sense(int type, float... values) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensors.getDefaultSensor(type);
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    /** Repeats the action for the given time while the app's threads and main looper run. */
    private static void during(long millis, Runnable action) {
        long end = System.currentTimeMillis() + millis;
        // The condition turns true only when the time is up, so during never ends early; the time
        // must stay under waitFor's five seconds or the test fails as timed out.
        waitFor(() -> {
            action.run();
            return System.currentTimeMillis() > end;
        });
    }

    private boolean torch() {
        return shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).getTorchMode("0");
    }

    private void send(int what) {
        // Idling runs the message on the main looper before the caller checks.
        service.handler.sendEmptyMessage(what);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An accelerometer shaken sideways, 6 times a second. */
    private void shake(float amplitude) {
        double seconds = System.currentTimeMillis() / 1000.0;
        // Six cycles a second on x with gravity on z; at amplitude 30, x swings from -30 to 30 and
        // back each sixth of a second, sampled about every 10 ms by waitFor.
        sense(Sensor.TYPE_ACCELEROMETER, (float) (amplitude * Math.sin(2 * Math.PI * 6 * seconds)), 0, 9.8f);
    }

    @Test
    public void flashDetectionNeedsTheFeatureAndABackCameraWithAFlash() {
        // With only FEATURE_CAMERA and no flash camera, status stays 0 rather than NOT_AVAILABLE.
        addDevice(false, false);
        createService();
        service.detectFlash(service);
        assertEquals(0, service.status);

        // The flash feature with only a front flash camera gives NOT_AVAILABLE.
        addFeature(PackageManager.FEATURE_CAMERA_FLASH);
        addFlashCamera("1", CameraCharacteristics.LENS_FACING_FRONT);
        service.detectFlash(service);
        assertEquals(LightService.NOT_AVAILABLE, service.status);

        // Adding a back flash camera gives AVAILABLE, and its id becomes cameraId.
        addFlashCamera("2", CameraCharacteristics.LENS_FACING_BACK);
        service.detectFlash(service);
        assertEquals(LightService.AVAILABLE, service.status);
        assertEquals("2", service.cameraId);
    }

    @Test
    public void sosStepsThroughThePatternBlinkFollowsItsPeriodAndOffEndsThem() {
        start();
        // MSG_MODE reads modeValue from the handler, so it is set first.
        service.handler.modeValue = 1;
        send(LightService.MSG_MODE);
        send(LightService.MSG_ON);
        assertTrue(torch());
        // SOS turns the torch off and on again while lightOn stays true.
        waitFor(() -> !torch());
        waitFor(this::torch);
        assertTrue(service.lightOn);

        // The period is (int)(f * f * 495) + 5: for 0.2 that is (int) 19.8 + 5 = 24.
        service.handler.blinkFactor = 0.2f;
        send(LightService.MSG_BLINK);
        assertEquals(24, service.blinkPeriod);
        service.handler.modeValue = 2;
        send(LightService.MSG_MODE);
        // One-element arrays let the lambda update the counter and the previous state.
        int[] changes = {0};
        boolean[] last = {torch()};
        during(1200, () -> {
            if (torch() != last[0]) changes[0]++;
            last[0] = torch();
        });
        assertTrue("torch changes: " + changes[0], changes[0] >= 6);

        send(LightService.MSG_OFF);
        // The torch is checked only after the pattern thread has stopped.
        waitFor(() -> !service.patternRunning);
        assertFalse(torch());
    }

    @Test
    public void darknessUnderTheKnobsThresholdTurnsTheTorchOnAndLightOffUntilTheKnobIsOff() {
        start();
        // Before the knob is turned up, 300 ms of readings at 4 leave the torch off.
        during(300, () -> sense(Sensor.TYPE_LIGHT, 4f));
        assertFalse(service.lightOn);
        // The knob's listener is called directly; at 1 a reading of 4 is under the threshold.
        view.lightController.lightIcon.listener.onValue(1f);
        waitFor(() -> {
            sense(Sensor.TYPE_LIGHT, 4f);
            return service.lightOn;
        });
        waitFor(() -> {
            // A reading of 1000 turns the torch off again.
            sense(Sensor.TYPE_LIGHT, 1000f);
            return !service.lightOn;
        });

        // Tapping the knob turns it off, after which even darkness does nothing.
        view.lightController.lightIcon.onTapped();
        during(300, () -> sense(Sensor.TYPE_LIGHT, 0f));
        assertFalse(service.lightOn);
    }

    @Test
    public void aShakeOverTheKnobsThresholdTogglesTheTorchUntilTheKnobIsOff() {
        start();
        // Shaking at amplitude 10 for 1.5 s stays below the knob's starting threshold.
        during(1500, () -> shake(10));
        assertFalse(service.lightOn);
        view.lightController.motionIcon.listener.onValue(1f);
        waitFor(() -> {
            shake(30);
            return service.lightOn;
        });

        // After the knob is turned off, further shaking does not toggle the torch back off.
        view.lightController.motionIcon.onTapped();
        during(1500, () -> shake(30));
        assertTrue(service.lightOn);
    }

    @Test
    public void volumeUpTurnsTheTorchOnAndDownOffUntilTheSwitchIsOff() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Volume is 0 before start, so the first reading the service takes is 0.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        start();
        during(200, () -> { });
        assertFalse(service.lightOn);

        // Raising the volume from 0 to 5 turns the torch on, lowering it to 3 turns it off.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        waitFor(() -> service.lightOn);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        waitFor(() -> !service.lightOn);

        // With the switch flipped off, raising the volume to 6 changes nothing.
        view.lightController.volumeIcon.onTapped();
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        during(200, () -> { });
        assertFalse(service.lightOn);
    }

    @Test
    public void eachChangeVibratesUntilTheVibrateButtonTurnsItOff() {
        start();
        Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
        send(LightService.MSG_ON);
        // getMilliseconds reports the last vibration: 150 ms for the change.
        assertEquals(150, shadowOf(vibrator).getMilliseconds());

        expandPanel();
        tap(view.lightController.vibratorButton);
        // The tap on the vibrator button gives a 120 ms vibration; the unchanged 120 after MSG_OFF
        // shows no further vibration.
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
        send(LightService.MSG_OFF);
        assertFalse(service.lightOn);
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void theNineSettingsSavedOnLeavingComeBackOnTheNextStart() {
        start();
        view.lightController.setMode(2, true);
        view.lightController.flashButton.progress = 0.8f;
        view.lightController.lightIcon.setValue(0.75f, true);
        view.lightController.motionIcon.setValue(0.25f, true);
        view.lightController.volumeIcon.flipped = false;
        view.lightController.setVibratorOn(false);
        view.sunButton.setValue(0.5f, true);
        view.colorControl.value = 0.25f;
        view.saturationControl.position = 0.75f;
        // Destroying the activity and then the service saves the settings; the new service and
        // activity read them from the same application's preferences.
        activityController.pause().stop().destroy();
        serviceController.destroy();

        createService();
        launch();
        assertEquals(2, view.lightController.mode);
        assertEquals(2, service.mode);
        assertEquals(0.8f, view.lightController.flashButton.progress, 0f);
        assertEquals(0.75f, view.lightController.lightIcon.value, 0f);
        assertEquals(0.25f, view.lightController.motionIcon.value, 0f);
        assertFalse(view.lightController.volumeIcon.flipped);
        assertFalse(view.lightController.vibratorOn);
        assertFalse(service.vibrateOnChange);
        assertEquals(0.5f, view.sunButton.value, 0f);
        assertEquals(0.25f, view.colorControl.value, 0f);
        assertEquals(0.75f, view.saturationControl.position, 0f);
    }

    @Test
    public void bannerIsAddedOnceTheStartSettlesAndMovesUpAndBack() {
        // Set before start, because launch copies it into the activity.
        bannerEnabled = true;
        start();
        // Right after start no banner is attached; drawn frames let it be added.
        assertEquals(0, activity.bannerContainer.getChildCount());
        waitFor(() -> {
            frames(1);
            return activity.bannerContainer.getChildCount() > 0;
        });
        View banner = activity.bannerContainer.getChildAt(0);
        assertSame(activity.bannerView, banner);
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        // Height is the display width divided by 6.4: a width of 1080 gives 168.75, rounded to
        // 169.
        int height = Math.round(size.x / 6.4f);
        assertEquals(size.x, banner.getLayoutParams().width);
        assertEquals(height, banner.getLayoutParams().height);

        activity.bannerHandler.sendEmptyMessage(MainActivity.AD_HIDE);
        shadowOf(Looper.getMainLooper()).idle();
        // AD_HIDE moves the container up by the banner's height; AD_ONTOP puts it back at 0.
        assertEquals(-height, activity.bannerContainer.getY(), 0f);
        activity.bannerHandler.sendEmptyMessage(MainActivity.AD_ONTOP);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0f, activity.bannerContainer.getY(), 0f);
    }

    @Test
    public void actionHandlerRequestsTheCameraOpensAppSettingsRedetectsAndExits() {
        // Flash feature without a back flash camera, so detection ends at NOT_AVAILABLE.
        addDevice(true, false);
        createService();
        launch();
        waitFor(() -> service.status == LightService.NOT_AVAILABLE);
        ShadowActivity shadow = shadowOf(activity);

        // Message 3 asks for the camera permission with request code 2.
        activity.actionHandler.sendEmptyMessage(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        assertEquals(2, shadow.getLastRequestedPermission().requestCode);

        activity.actionHandler.sendEmptyMessage(MainActivity.ACTION_REQUEST_SELF_APP_PERMISSION);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals("package:xnj.lazydog.autolight", settings.intent.getDataString());
        assertEquals(1, settings.requestCode);
        // The camera is added before the result arrives; even a cancelled result from the settings
        // screen makes the app detect again, now finding AVAILABLE.
        addFlashCamera("0", CameraCharacteristics.LENS_FACING_BACK);
        shadow.receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        assertEquals(LightService.AVAILABLE, service.status);

        activity.actionHandler.sendEmptyMessage(MainActivity.ACTION_EXIT);
        shadowOf(Looper.getMainLooper()).idle();
        // ACTION_EXIT moves the task to the back without finishing the activity.
        assertTrue(shadow.isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }
}
