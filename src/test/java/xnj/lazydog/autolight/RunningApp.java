/*
 * Base for the app-level tests: it builds the device's sensors, camera features and flash cameras,
 * creates LightService and registers its binder so the activity's bindService reaches it, then
 * launches MainActivity and drives it with drawn frames, taps and drags. The protected fields
 * filled by createService and launch are the shared state that subclasses read. start runs
 * addDevice, createService and launch in that order; the service must be registered before launch,
 * since the activity binds while it starts. waitFor is how tests keep pace with the app's own
 * threads, and stopApp tears down whatever a test left running.
 */
package xnj.lazydog.autolight;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.MotionEvent;

import app.autolight.dial.SpriteNode;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;

/** Does the host's part of a start: the device stand-in, the service for bindService, the launch. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceController<LightService> serviceController;
    protected LightService service;
    protected ActivityController<MainActivity> activityController;
    protected MainActivity activity;
    protected MainView view;
    /**
     * launch copies this into the activity before setup, so a test must set it before launching;
     * left false, no banner is loaded.
     */
    protected boolean bannerEnabled = false;

    /** Light and motion sensors, the flash feature (else only the camera's), a back flash camera. */
    protected void addDevice(boolean flashFeature, boolean backFlashCamera) {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Each of the three sensors gets a maximum range of 1000; the brightest light reading the
        // tests send, 1000, sits at that maximum.
        for (int type : new int[]{Sensor.TYPE_LIGHT, Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE}) {
            Sensor sensor = ShadowSensor.newInstance(type);
            shadowOf(sensor).setMaximumRange(1000);
            shadowOf(sensors).addSensor(sensor);
        }
        // Only one feature is added: with flashFeature false the device reports just
        // FEATURE_CAMERA, and detection then leaves status at 0.
        addFeature(flashFeature ? PackageManager.FEATURE_CAMERA_FLASH : PackageManager.FEATURE_CAMERA);
        // Camera "0" is the id whose torch mode the tests read.
        if (backFlashCamera)
            addFlashCamera("0", CameraCharacteristics.LENS_FACING_BACK);
    }

    protected void addFeature(String name) {
        FeatureInfo feature = new FeatureInfo();
        feature.name = name;
        shadowOf(app.getPackageManager()).addSystemAvailableFeature(feature);
    }

    /**
     * Features and cameras accumulate, so a test may add more after launch and then make the app
     * detect again.
     */
    protected void addFlashCamera(String id, int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        // Only a back-facing camera with a flash is accepted by detection, as ServiceTest shows
        // with a front one.
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera(id, characteristics);
    }

    /** Robolectric creates no service for bindService: build it and register its binder. */
    protected void createService() {
        // create() runs onCreate only; stopApp destroys it.
        serviceController = Robolectric.buildService(LightService.class).create();
        service = serviceController.get();
        // The binder from onBind(null) is what every bindService for this component receives, so
        // the activity ends up holding service.binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LightService.class), service.onBind(null));
    }

    /** Launches MainActivity through its launcher intent and lets the start-up threads finish. */
    protected MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activityController = Robolectric.buildActivity(MainActivity.class, intent);
        activity = activityController.get();
        // setup() runs create, start and resume, so the flag has to be in place between get() and
        // setup().
        activity.bannerEnabled = bannerEnabled;
        activityController.setup();
        view = activity.mainView;
        // The icon's image is set after start-up work completes; waiting for it is how launch
        // knows the view is ready for frames and taps.
        waitFor(() -> view.flashlightIcon.image != null);
        return activity;
    }

    /** Starts the app on a phone with a working flash and waits for its detection. */
    protected MainActivity start() {
        addDevice(true, true);
        createService();
        launch();
        // Detection completes after launch returns; AVAILABLE needs the flash feature and the back
        // flash camera added above.
        waitFor(() -> service.status == LightService.AVAILABLE);
        return activity;
    }

    /** Runs the main looper and gives the app's own threads their time until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Five-second limit; fail throws an AssertionError, which ends the loop and the test.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Idling before each check lets messages posted by background threads run on the main
            // looper.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                // The 10 ms pause gives the app's threads time between checks; an interrupt fails
                // the test.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Draws the screen n times; each frame moves the sprites' animations on by one step. */
    protected void frames(int n) {
        // One canvas the size of the view's screen, truncated to whole pixels, is reused for all n
        // frames.
        Canvas canvas = new Canvas(Bitmap.createBitmap((int) view.screenWidth, (int) view.screenHeight, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < n; i++)
            view.draw(canvas);
    }

    protected void touch(int action, float x, float y) {
        // Down time and event time are both 0; the event is recycled after dispatch, so the view
        // must not keep it.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    protected void tapAt(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Idling afterwards makes anything the tap posted run before the test checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where the screen shows the centre of a sprite (its parents are neither turned nor scaled). */
    protected static float[] at(SpriteNode sprite) {
        float[] xy = {0, 0};
        // Offsets are summed up the parent chain; for example a child at (10, 5) inside a parent
        // at (100, 200) maps to (110, 205).
        for (SpriteNode s = sprite; s != null; s = s.parent) {
            xy[0] += s.getScreenX();
            xy[1] += s.getScreenY();
        }
        return xy;
    }

    protected void tap(SpriteNode sprite) {
        float[] xy = at(sprite);
        tapAt(xy[0], xy[1]);
    }

    protected void expandPanel() {
        // Sixty frames let the screen settle before the tap at (0.1 width, 0.1 height) toggles the
        // panel; two hundred more let its expansion finish so its buttons sit where at() finds
        // them.
        frames(60);
        tapAt(0.1f * view.screenWidth, 0.1f * view.screenHeight);
        frames(200);
    }

    protected void drag(float fromX, float fromY, float toX, float toY) {
        touch(MotionEvent.ACTION_DOWN, fromX, fromY);
        // Ten equal MOVE steps: from x = 100 to x = 300 they land on 120, 140, … 300, so the last
        // move already reaches the target.
        for (int i = 1; i <= 10; i++)
            touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10);
        touch(MotionEvent.ACTION_UP, toX, toY);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopApp() {
        // A test may already have destroyed the activity; one that only finished is still torn
        // down here.
        if (activityController != null && !activity.isDestroyed())
            activityController.pause().stop().destroy();
        if (serviceController != null) {
            // The service is destroyed only once its audioTrack is set, within waitFor's
            // five-second limit.
            waitFor(() -> service.audioTrack != null);
            serviceController.destroy();
        }
    }
}
