/*
 * Sends taps, drags and back presses to the MainView of a started app and checks the torch,
 * service mode and blink period, window brightness, slider menu and started intents. Most tests
 * draw frames first so sprites have moved to where at() finds them, and call expandPanel before
 * touching controls inside the expanded panel.
 */
package xnj.lazydog.autolight;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraManager;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import app.autolight.dial.LightControlView;

/** Taps and drags sent to the MainView of a started MainActivity. */
public class TouchTest extends RunningApp {
    private float width() {
        return view.screenWidth;
    }

    private float height() {
        return view.screenHeight;
    }

    private float brightness() {
        // -1 is the window default, in which the system brightness applies.
        return activity.getWindow().getAttributes().screenBrightness;
    }

    private void back() {
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void powerTapTurnsTheTorchOnAndOff() {
        start();
        // Sixty frames let the power button reach its place before the tap.
        frames(60);
        CameraManager cameras = (CameraManager) app.getSystemService(Context.CAMERA_SERVICE);
        tap(view.lightController.powerButton);
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        assertTrue(view.lightController.running);
        // burstMode is 1 after turning on and 2 after turning off.
        assertEquals(1, view.lightController.burstMode);
        tap(view.lightController.powerButton);
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(2, view.lightController.burstMode);
    }

    @Test
    public void modeButtonsSetTheModeAndDraggingBlinkSetsThePeriod() {
        start();
        expandPanel();
        LightControlView panel = view.lightController;
        tap(panel.sosButton);
        assertEquals(1, service.mode);
        tap(panel.flashButton);
        assertEquals(2, service.mode);
        tap(panel.normalButton);
        assertEquals(0, service.mode);

        float[] blink = at(panel.flashButton);
        // Dragging the blink button 0.2 of the width moves its progress p off 0.5; the period is
        // (int)(p * p * 495) + 5, so p = 0.7 gives (int) 242.55 + 5 = 247.
        drag(blink[0], blink[1], blink[0] + 0.2f * width(), blink[1]);
        float progress = panel.flashButton.progress;
        assertNotEquals(0.5f, progress, 0.01f);
        assertEquals((int) (progress * progress * 495) + 5, service.blinkPeriod);
    }

    @Test
    public void rateButtonOpensTheStorePage() {
        start();
        expandPanel();
        tap(view.lightController.goodButton);
        ShadowActivity shadow = shadowOf(activity);
        // The store page starts after the tap returns, so the test waits for it.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=xnj.lazydog.autolight", intent.getDataString());
    }

    @Test
    public void swipeUpLightsTheScreenFromTheSunKnobAndSwipeDownReturns() {
        app.getSharedPreferences("AutoLightParam", Context.MODE_PRIVATE).edit()
                .putFloat("screen_light", 0.5f).commit();
        start();
        frames(60);
        // A swipe up from 0.9 to 0.2 of the height switches shootMode to 2 and sets the window to
        // the saved screen_light of 0.5.
        drag(0.1f * width(), 0.9f * height(), 0.1f * width(), 0.2f * height());
        assertEquals(2, view.shootMode);
        assertEquals(0.5f, brightness(), 0f);

        frames(200);
        float[] sun = at(view.sunButton);
        // Dragging the sun knob changes its value, and the window brightness follows it.
        drag(sun[0], sun[1], sun[0] + 0.2f * width(), sun[1]);
        assertNotEquals(0.5f, view.sunButton.value, 0.01f);
        assertEquals(view.sunButton.value, brightness(), 0f);

        // The reverse swipe returns shootMode to 1 and the brightness to -1.
        drag(0.1f * width(), 0.2f * height(), 0.1f * width(), 0.9f * height());
        assertEquals(1, view.shootMode);
        assertEquals(-1f, brightness(), 0f);
    }

    @Test
    public void tapOnThePanelAreaExpandsAndCollapsesIt() {
        start();
        expandPanel();
        assertTrue(view.lightController.expanded);
        // The same spot that expandPanel taps collapses the panel again.
        tapAt(0.1f * width(), 0.1f * height());
        assertFalse(view.lightController.expanded);
    }

    @Test
    public void powerTapWithoutAFlashCameraShowsTheNoticeAndBackClosesIt() {
        // Flash feature but no back flash camera: the power tap opens the slider with the
        // flashlight notice on top.
        addDevice(true, false);
        createService();
        launch();
        waitFor(() -> service.status == LightService.NOT_AVAILABLE);
        frames(60);
        tap(view.lightController.powerButton);
        assertTrue(view.lightSlider.opened);
        assertSame(view.flashlightIcon, view.lightSlider.topItem);
        back();
        assertFalse(view.lightSlider.opened);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void permissionMenuClosesOnATapOutsideAndItsCentreRequestsTheCamera() {
        // Neither the flash feature nor a flash camera: the power tap opens the menu with the
        // settings icon at its centre.
        addDevice(false, false);
        createService();
        launch();
        frames(60);
        tap(view.lightController.powerButton);
        assertTrue(view.lightSlider.opened);
        assertSame(view.settingsIcon, view.lightSlider.centerItem);
        // A tap outside closes the menu only once closing is set, so the test waits for it.
        waitFor(() -> view.lightSlider.closing);
        tapAt(0.05f * width(), 0.05f * height());
        assertFalse(view.lightSlider.opened);

        tap(view.lightController.powerButton);
        assertTrue(view.lightSlider.opened);
        // Two hundred frames let the reopened menu finish opening before its centre is tapped.
        frames(200);
        tap(view.settingsIcon);
        waitFor(() -> !view.lightSlider.opened);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // This path uses request code 1, while actionHandler's message 3 uses 2.
        assertEquals(1, request.requestCode);
    }

    @Test
    public void backOpensTheExitMenuWhoseExitButtonStopsEverything() {
        start();
        back();
        // Back opens the exit menu, with the exit icon on the left.
        assertTrue(view.lightSlider.opened);
        assertSame(view.exitIcon, view.lightSlider.leftItem);
        frames(200);
        // The panel's corners are 0.3 of its own width, 0.85.
        assertEquals(0.85f * 0.3f, view.lightSlider.cornerRadiusX, 0.001f);
        tap(view.exitIcon);
        // Exiting finishes the activity and makes the service stop itself.
        waitFor(() -> activity.isFinishing());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void exitMenuOtherButtonSendsTheAppBackAndBackOnTheMenuLeaves() {
        start();
        back();
        frames(200);
        // The other button moves the task to the back and closes the menu without finishing.
        tap(view.backIcon);
        waitFor(() -> shadowOf(activity).isTaskMovedToBack());
        assertFalse(view.lightSlider.opened);
        assertFalse(activity.isFinishing());

        back();
        assertTrue(view.lightSlider.opened);
        // A back press while the exit menu is open finishes the activity.
        back();
        assertTrue(activity.isFinishing());
    }
}
