package xnj.lazydog.autolight;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Does the host's part of a start: the device stand-in, the service for bindService, the launch. */
@RunWith(RobolectricTestRunner.class)
public abstract class RunningApp {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected ServiceController<LightService> serviceController;
    protected LightService service;
    protected ActivityController<MainActivity> activityController;
    protected MainActivity activity;
    protected MainView view;

    /** The flash feature, and a back camera with a flash, as a phone with a torch has them. */
    protected void addDevice(boolean flashFeature, boolean backFlashCamera) {
        if (flashFeature) {
            FeatureInfo feature = new FeatureInfo();
            feature.name = PackageManager.FEATURE_CAMERA_FLASH;
            shadowOf(app.getPackageManager()).addSystemAvailableFeature(feature);
        }
        if (backFlashCamera) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = shadowOf(characteristics);
            shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
            shadowOf((CameraManager) app.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        }
    }

    /** Robolectric creates no service for bindService: build it and register its binder. */
    protected void createService() {
        serviceController = Robolectric.buildService(LightService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, LightService.class), service.onBind(null));
    }

    /** Launches MainActivity through its launcher intent and lets the start-up threads finish. */
    protected MainActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        activityController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = activityController.get();
        view = activity.mainView;
        waitFor(() -> view.flashlightIcon.image != null && service.status != LightService.DETECTING);
        return activity;
    }

    protected MainActivity start() {
        addDevice(true, true);
        createService();
        return launch();
    }

    /** Runs the main looper and gives the app's own threads their time until the condition holds. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @After
    public void stopApp() {
        if (activityController != null && !activity.isDestroyed())
            activityController.pause().stop().destroy();
        if (serviceController != null)
            serviceController.destroy();
    }
}
