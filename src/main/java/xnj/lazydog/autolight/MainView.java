/*
 * Draws the main screen as a sprite scene and switches it between flash mode (shootMode 1) and
 * screen-light mode (shootMode 2). onInit builds the slider menu and its icons. onStart waits for
 * the service binder, builds the light controller panel and the three dials, then loads saved
 * settings from the AutoLightParam preferences, which savePreferences writes back. Taps and
 * vertical swipes move between modes and expand or collapse the panel and dials, while ModeHandler
 * fills and opens the slider menu. Each onDraw advances the panel spring, paints a two-colour
 * background split at panelTop, draws the sprites in depth order and invalidates to draw again.
 */
package xnj.lazydog.autolight;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;

import app.autolight.dial.DialState;
import app.autolight.dial.DialValueListener;
import app.autolight.dial.ExitActions;
import app.autolight.dial.KnobDial;
import app.autolight.dial.LightControlView;
import app.autolight.dial.MenuPanel;
import app.autolight.dial.PermissionRequester;
import app.autolight.dial.RainbowDial;
import app.autolight.dial.SpinnerDial;
import app.autolight.dial.SpriteNode;
import app.autolight.dial.SpriteView;

public class MainView extends SpriteView implements LightService.LightCallback {

    public LightService.LightBinder lightServiceBinder;
    public LightService.LightHandler lightHandler;
    public LightControlView lightController;

    public SpriteNode settingsIcon;
    public SpriteNode exitIcon;
    public SpriteNode backIcon;
    public SpriteNode flashlightIcon;
    public SpriteNode sliderLogo;
    public MenuPanel lightSlider;
    /**
     * Brightness sent to the service on entering screen mode; a negative value paints the screen
     * area black in onDraw. onStart overwrites it with sunButton.value.
     */
    public float sunLevel = 0.3f;
    /**
     * panelTop is a fraction of screen height that updateAnimation eases towards targetTop: 0.5 in
     * flash mode and -0.15 in screen mode.
     */
    public float panelTop = -0.1f, targetTop = -0.1f;
    public float panelVelocity = 0.f;
    /**
     * Changes only through onLevelChanged, and only while autoAdjust is true.
     */
    public float brightnessLimit = 55.0f;
    public float redLevel, greenLevel, blueLevel;
    public boolean autoAdjust = true;
    // 1: flash light mode, 2: screen light mode
    public int shootMode = 1;
    public MainActivity.ActionHandler actionHandler;
    public KnobDial sunButton;
    public RainbowDial colorControl;
    public SpinnerDial saturationControl;
    public ModeHandler modeHandler = new ModeHandler();
    /**
     * MainActivity.onBackPressed sets this to 2 when it opens the exit menu, so the next back
     * press leaves the activity.
     */
    public int pendingMode=0;
    /**
     * Starts far from any real panel position, so the first updateAnimation always positions the
     * controller.
     */
    public float lastPanelTop = -100.f;
    /**
     * Current background colour, eased each frame towards redLevel, greenLevel and blueLevel.
     */
    public float displayRed =222.f, displayGreen =222.f, displayBlue =222.f;

    @Override
    public void onSensorValues(float[] accelValues, float[] gyroValues) {

    }

    /**
     * Swaps the two power buttons: on fades in powerButton at full scale and shrinks
     * powerLitButton to 0.2, and off does the reverse. Both paths also set running and the burst
     * mode. Nothing happens before onStart creates lightController.
     */
    @Override
    public void onLightToggled(boolean value) {
        if (lightController != null) {
            if (value) {
                lightController.running = true;
                lightController.windPhase = 0.0f;
                lightController.setBurstMode(1);
                lightController.powerButton.setAlpha(255.0f, false);
                lightController.powerButton.setScaleTarget(1.0f);
                lightController.powerLitButton.setAlpha(0.0f, false);
                lightController.powerLitButton.setScaleTarget(0.2f);
            } else {
                lightController.running = false;
                lightController.setBurstMode(2);
                lightController.powerButton.setAlpha(0.0f, false);
                lightController.powerButton.setScaleTarget(0.2f);
                lightController.powerLitButton.setAlpha(255.0f, false);
                lightController.powerLitButton.setScaleTarget(1.0f);
            }
        }
    }
    
    /**
     * Sets up the slider menu for message.what. Mode 0 puts the flashlight on top and settings in
     * the centre with a PermissionRequester listener. Mode 1 shows only the flashlight and keeps
     * the current listener. Mode 2 puts exit on the left and back on the right with ExitActions.
     * Any other code opens nothing.
     */
    public class ModeHandler extends Handler {
        public final MainView mainView = MainView.this;

        @Override
        public void handleMessage(Message message) {
            MenuPanel.DefaultMenuListener listener = null;
            switch (message.what) {
                case 0:
                    lightSlider.labelItem.text = "";
                    lightSlider.leftItem = null;
                    lightSlider.rightItem = null;
                    lightSlider.centerItem = null;
                    lightSlider.topItem = null;

                    lightSlider.topItem = flashlightIcon;
                    lightSlider.centerItem = settingsIcon;

                    listener = new PermissionRequester(this);
                    break;
                case 1:
                    lightSlider.labelItem.text = "";
                    lightSlider.leftItem = null;
                    lightSlider.rightItem = null;
                    lightSlider.centerItem = null;
                    lightSlider.topItem = null;

                    lightSlider.topItem = flashlightIcon;
                    
                    lightSlider.open();
                    // Returning here leaves defaultListener as an earlier mode set it.
                    return;
                    
                case 2 :
                    lightSlider.labelItem.text = "";
                    // Only the centre and top are cleared, since left and right are overwritten
                    // just below.
                    lightSlider.centerItem = null;
                    lightSlider.topItem = null;
                    lightSlider.leftItem = exitIcon;
                    lightSlider.rightItem = backIcon;
                    listener = new ExitActions(this);
                    break;
                default:
                    return;
            }
            if (listener != null)
                lightSlider.defaultListener = listener;
            lightSlider.open();
        }
    }

    public MainView(Context context) {
        super(context);
    }

    public MainView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onInit() { // Sprite nodes

        // The second size scales with screenHeight / screenWidth, so the panel's height follows
        // the screen's shape.
        lightSlider = new MenuPanel(0.85f, 0.4f * screenHeight/screenWidth, true, 2, 0.015f);
        lightSlider.setStrokeColor(255, 180, 180, 180, true);
        addSpriteWithParams(lightSlider, -0.5f, true, true);
        lightSlider.maxTextLength = 100;
        lightSlider.setPosition(-0.5f, 0.0f, true);
        
        settingsIcon = new SpriteNode("", 3, 0.12f, 0.12f, false, 2, 0.07f);
        settingsIcon.setStrokeColor(255, 255, 255, 255, true);
        settingsIcon.setFillColor(255, 85, 85, 85, true);
        // Icons start fully transparent; onStart loads their images later.
        settingsIcon.setAlpha(0.0f, true);
        
        exitIcon = new SpriteNode("", 3, 0.15f, 0.15f, false , 2, 0.1f );
        exitIcon.setStrokeColor(200, 185, 185, 185, true);
        exitIcon.setFillColor(255, 5, 5, 5, true);
        exitIcon.setAlpha(0.0f, true);
        exitIcon.setScaleSpring(1.5f, 1.5f, 0.7f);
        
        flashlightIcon = new SpriteNode("", 3, 0.25f, 0.25f, false, 0, 0.07f);
        flashlightIcon.setStrokeColor(200, 185, 185, 185, true);
        flashlightIcon.setFillColor( 0,  222,  222,  222, true);
        flashlightIcon.setAlpha(0.0f, true);
        
        backIcon = new SpriteNode("", 3, 0.15f, 0.15f, false , 2, 0.1f );
        backIcon.setStrokeColor(200, 185, 185, 185, true);
        backIcon.setFillColor(255, 105, 155, 205, true);
        backIcon.setAlpha(0.0f, true);
        backIcon.setScaleSpring(1.5f, 1.5f, 0.7f);
    }


    @Override
    public void onStart() {

        // lightController exists only from here on, which is why other methods null-check it.
        // Waits for onServiceConnected, which sets the binder that loadPreferences needs.
        while (lightServiceBinder == null) {
            try {
                Thread.sleep(10L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        lightController = new LightControlView();
        // mainHandler lets the controller post mode messages to ModeHandler.
        lightController.mainHandler = modeHandler;
        if (lightServiceBinder != null) {
            lightController.lightServiceBinder = lightServiceBinder;
            lightController.lightHandler = lightHandler;
        }
        
        sliderLogo = new SpriteNode(R.drawable.sliplogo, screenWidth, screenHeight, 0, 0.07f, 0.07f);
        sliderLogo.setPositionSpring(1.0f, 1.0f, 1.6f);
        sliderLogo.setRotationSpring(1.0f, 0.8f, 1.6f);
        sliderLogo.wrapAngles = false;
        sliderLogo.setAlpha(200.f, true);

        // Starts off-screen; updateAnimation then moves it to panelTop*aspect.
        lightController.setPosition(0.5f, -2.0f, true);

        addSpriteWithParams(lightController,  1, false, true);
        addSprite(sliderLogo);
        lightController.collapse(true);
        // The logo is placed at once in the expanded-panel position (mode 1), then animated to the
        // collapsed one (mode 0). On first show it slides from 1.12 to 0.96 of screenHeight /
        // screenWidth.
        setPanelMode(1, true);
        setPanelMode(0, false);
        float circleSize = screenHeight * 0.075f / screenWidth;
        colorControl = new RainbowDial(screenWidth, screenHeight, 0.07f * screenHeight/screenWidth, 0.07f *screenHeight/screenWidth, 0.2f);
        colorControl.setPosition(0.2f, 0.9f * aspect, true);
        colorControl.setStrokeColor(255, 222, 222, 222, true);
        colorControl.setTileScale(1.5f, 1.5f, false);
        
        sunButton = new KnobDial(R.drawable.sun, screenWidth, screenHeight, 0, circleSize, circleSize);
        sunButton.setTileScale(2.5f, 2.5f, false);
        sunButton.setPositionSpring(1.0f, 1.0f, 1.5f);
        sunButton.dimmed = true;
        // DialValueListener receives sunButton value changes.
        sunButton.listener = new DialValueListener(this);
        
        saturationControl = new SpinnerDial(screenWidth, screenHeight, 0.07f * screenHeight/screenWidth, 0.07f * screenHeight /screenWidth, 0.20f );
        // loadPreferences needs lightController, sunButton, colorControl and saturationControl, so
        // it must stay after all four are created. setMode then applies the loaded mode at once.
        loadPreferences();
        lightController.setMode(lightController.mode, true);
        
        saturationControl.setPosition(0.8f, 0.9f * aspect, true);
        saturationControl.setStrokeColor(255, 222, 222, 222, true);
        colorControl.setPositionSpring(1.0f, 1.0f, 1.5f);
        saturationControl.setPositionSpring(1.0f, 1.0f, 1.5f);
        
        // The saturation dial takes its base colour from colorControl, and onDraw uses
        // saturationControl.color as the screen-mode colour.
        saturationControl.colorSource = colorControl;
        
        addSpriteWithFlags(saturationControl, true, true);
        addSpriteWithFlags(colorControl, true, true);
        addSpriteWithFlags(sunButton, true, true);

        sunButton.setFillColor(0, 75, 75, 75, true);
        sunButton.setStrokeColor(0,  222,  222, 222, true);
        sunButton.showRing = true;
        sunButton.colorBase = 90;
        sunButton.colorRange = 130;
        sunButton.fullScale = 0.8f;

        // Thirteen dots over 270 * 12 / 13 ≈ 249.2 degrees give 12 steps of about 20.8 degrees
        // each. snapUnit and stepFraction are both 1/12 ≈ 0.083, and snapHalfUnit and
        // snapTolerance are both 1/24 ≈ 0.042.
        int dotCount = 13;
        sunButton.sweepDeg = 270f * (dotCount - 1) / dotCount;
        sunButton.sweepRad = (float)Math.toRadians(sunButton.sweepDeg);
        sunButton.dotCount = dotCount;
        sunButton.stepDeg = sunButton.sweepDeg / (sunButton.dotCount - 1);
        sunButton.snapUnit = 1f / (sunButton.dotCount - 1);
        sunButton.snapHalfUnit = 0.5f / (sunButton.dotCount - 1);
        sunButton.snapStep = sunButton.stepDeg;
        sunButton.stepRad = (float)Math.toRadians(sunButton.snapStep);
        sunButton.stepFraction = sunButton.snapStep / sunButton.sweepDeg;
        sunButton.snapTolerance = sunButton.stepFraction * 0.5f;

        // The view starts in flash mode, so this sends the same -1 brightness used when leaving
        // screen mode.
        if (lightHandler != null)
            lightHandler.requestBrightness(-1f);

        // sunLevel takes the saved screen_light value read by loadPreferences. The dials are then
        // hidden below the screen, and the panel aims at half the screen height.
        sunLevel = sunButton.value;
        collapseSun(true);
        targetTop = 0.5f;

        settingsIcon.loadImage(getResources(), R.drawable.sdettings, 0, 0.7f, 0.7f);

        new SpriteNode(R.drawable.motionpermission, screenWidth, screenHeight, 0, 0.25f, 0.25f);

        exitIcon.loadImage(getResources(), R.drawable.exit, 0, 1f, 1f);
        backIcon.loadImage(getResources(), R.drawable.back, 0, 1f, 1f);
        flashlightIcon.loadImage(getResources(), R.drawable.flashlight, 0, 1f, 1f);
    }


    /**
     * Acts only while the service status is 0. On a device the service marks goodPhone, it shows
     * the camera permission dialog. Otherwise it opens the app-details settings, whose return
     * MainActivity.onActivityResult handles.
     */
    public void getLEDPermission() {
        if (lightServiceBinder != null && actionHandler != null
            && lightServiceBinder.service.status == 0)
                actionHandler.sendEmptyMessage(
                        lightServiceBinder.service.goodPhone ?
                        MainActivity.ACTION_REQUEST_CAMERA_PERMISSION :
                        MainActivity.ACTION_REQUEST_SELF_APP_PERMISSION
                );
    }

    /**
     * Reads each setting with its default and pushes the sensor and vibrator ones to the service
     * binder as well as to the controls. Key names must match savePreferences.
     */
    public void loadPreferences() {
        SharedPreferences prefs = context.getSharedPreferences("AutoLightParam", Context.MODE_PRIVATE);
        boolean en = prefs.getBoolean("volumekey_en", true);
        lightController.volumeIcon.flipped = en;
        lightServiceBinder.setVolumeSensing(en);
        lightController.mode = prefs.getInt("shoot_mode", 0);
        float ratio = prefs.getFloat("flash_delayratio", 0.5f);
        lightController.flashButton.progress = ratio;
        // Progress is shown in the range 0.3 to 1.0; the default 0.5 displays as 0.3 + 0.5 * 0.7 =
        // 0.65.
        lightController.flashButton.displayProgress = 0.3f + lightController.flashButton.progress * 0.7f;
        ratio = prefs.getFloat("light_thres",0.5f);
        lightController.lightIcon.setValue(ratio,true);
        lightServiceBinder.setLightSensitivity(ratio);
        // The default -1 leaves the sun dial negative, which keeps the side dials hidden in
        // expandSun and paints the screen area black in onDraw.
        ratio = prefs.getFloat("screen_light", -1f);
        sunButton.setValue(ratio, true);
        ratio = prefs.getFloat("color_degratio",0.75f);
        colorControl.smoothed = 
        colorControl.value = ratio;
        ratio = prefs.getFloat("saturation", 0.5f);
        saturationControl.position = ratio;
        ratio = prefs.getFloat("motion_thres", 0.5f);
        lightController.motionIcon.setValue(ratio, true);
        lightServiceBinder.setMotionSensitivity(ratio);
        boolean vibrator = prefs.getBoolean("vibrator", true);
        lightController.setVibratorOn(vibrator);
        lightServiceBinder.service.vibrateOnChange = vibrator;
    }


    @Override
    public void onDraw(Canvas canvas) {
        updateAnimation();

        paint.setARGB(255, 30, 30, 30);
        // Dark band above panelTop; everything from panelTop down gets the eased colour.
        canvas.drawRect(0, 0, screenWidth, screenHeight * panelTop, paint);

        // Flash mode uses a fixed light grey of 0xe1 per channel. Screen mode uses the saturation
        // dial's colour, or black while sunLevel is negative.
        if (shootMode == 1) {
            redLevel = greenLevel = blueLevel = 0xe1;
        } else {
            if (sunLevel >= 0) {
                redLevel = Color.red(saturationControl.color);
                greenLevel = Color.green(saturationControl.color);
                blueLevel = Color.blue(saturationControl.color);
            } else {
                redLevel = greenLevel = blueLevel = 0;
            }
        }
        // ease the background colour towards the target
        displayRed += (redLevel - displayRed) * 0.1f;
        displayGreen += (greenLevel - displayGreen) * 0.1f;
        displayBlue += (blueLevel - displayBlue) * 0.1f;
        // Each frame closes 10% of the gap. Easing from 222 towards 0 gives 199.8, then 179.8, and
        // so on. The (int) casts truncate.
        paint.setARGB(255, (int)(displayRed), (int)(displayGreen), (int)(displayBlue));
        canvas.drawRect(0, screenHeight * panelTop, screenWidth, screenHeight, paint);


        SpriteNode.drawCount = SpriteNode.updateCount = 0;
        canvas.setDrawFilter(drawFilter);

        if (slots.size() > 0) {
            // The order is rebuilt only when sortDirty is set. It bubble-sorts slot indices on
            // offset in descending order, so the largest offset is drawn first and ends up
            // underneath.
            if (sortDirty) {
                DepthEntry list[] = new DepthEntry[slots.size()];
                int i = 0;
                for (DialState item: slots) {
                    list[i] = new DepthEntry(i, item.offset);
                    i++;
                }

                for (i=1; i < list.length; i++) {
                    for (int j=0; j<list.length-i; j++) {
                        if (list[j].depth < list[j+1].depth) {
                            DepthEntry item = list[j];
                            list[j] = list[j+1];
                            list[j+1] = item;
                        }
                    }
                }

                depthOrder = list.clone();
                sortDirty = false;
            }

            int a = 0;
            if (depthOrder != null && depthOrder.length > 0) {
                while (a < depthOrder.length) {
                    int drawNo =  depthOrder[a].index;
                    // The index check skips entries for slots removed since depthOrder was last
                    // built.
                    if (drawNo < slots.size() && slots.get(drawNo) != null)
                        slots.get(drawNo).owner.draw(canvas, paint);
                    a ++;
                }
            }
        }
        // Invalidating on every draw keeps frames coming, and that drives updateAnimation and the
        // colour easing.
        invalidate();
    }


    @Override
    public void onLevelChanged(float ratio) {
        if (autoAdjust) {
            brightnessLimit = 10 + (int)(ratio * 5.0f);
            if (brightnessLimit > 30)
                brightnessLimit = 30;
        }
    }

    @Override
    public void onDragStart() {

    }
    /**
     * Moves the slider logo. Mode 0 sits at 0.96 and mode 1 at 1.12 of screenHeight / screenWidth,
     * both upright. Mode 2 moves it to 0.04 and turns it 180 degrees. Any other mode only resets
     * the rotation to 0.
     */
    public void setPanelMode(int mode, boolean immediate) {
        if (mode == 0) {
            sliderLogo.setPosition(0.5f, screenHeight/screenWidth * 0.96f, immediate);
        }
        if (mode == 1)
            sliderLogo.setPosition(0.5f, screenHeight/screenWidth * 1.12f, immediate);

        if (mode == 2) {
            sliderLogo.setPosition(0.5f, screenHeight/screenWidth * 0.04f, immediate);
            sliderLogo.setRotation(180.f, immediate);
        } else
            sliderLogo.setRotation(0.0f, immediate);

    }

    /**
     * Fades both side dials out and pushes them below and outside the screen; expandSides restores
     * the positions set in onStart.
     */
    public void collapseSides(boolean immediate) {
        colorControl.setAlpha(0f, immediate);
        colorControl.setPosition(-0.2f, 1.2f*aspect, immediate);
        saturationControl.setAlpha(0f, immediate);
        saturationControl.setPosition(1.2f, 1.2f*aspect, immediate);
    }

    public void expandSides(boolean immediate) {
        colorControl.setAlpha(255f, immediate);
        colorControl.setPosition(0.2f, 0.9f*aspect, immediate);
        saturationControl.setAlpha(255f, immediate);
        saturationControl.setPosition(0.8f, 0.9f*aspect, immediate);
    }

    /**
     * Tracks whether the sun dial is shown, and onTap toggles on it.
     */
    public boolean expanded = false;

    public void collapseSun(boolean immediate) {
        collapseSides(immediate);
        sunButton.setAlpha(0f, immediate);
        sunButton.setPosition(0.5f, 1.1f*aspect, immediate);
        expanded = false;
    }

    public void expandSun(boolean immediate) {
        // The colour and saturation dials appear only when the sun dial value is non-negative.
        if (sunButton.value >= 0)
            expandSides(immediate);
        sunButton.setAlpha(255f, immediate);
        sunButton.setPosition(0.5f, 0.9f*aspect, immediate);
        expanded = true;
    }
    
    @Override
    public void onTap() { // onTap
        // While the slider is open, every tap is consumed. It closes only on a tap outside it
        // while its closing flag is set.
        if (lightSlider.opened) {
            if (!lightSlider.hitTest(touchX, touchY) && lightSlider.closing)
                lightSlider.close();
            return;
        }
        Log.w("CLICK", "child click" + handled);
            
        // In flash mode, a tap that no child sprite handled toggles the controller panel and moves
        // the logo to match.
        if (shootMode != 2) {
            if (!handled && lightController != null) {
                if (lightController.expanded) {
                    setPanelMode(0, false);
                    lightController.collapse(false);
                } else {
                    setPanelMode(1, false);
                    lightController.expand(false);
                }
            }
        } else {
            // In screen mode, a tap that hit any of the three dials (hitLocalX above 0) is left to
            // that dial.
            if (sunButton.hitLocalX > 0.f || colorControl.hitLocalX > 0.f || saturationControl.hitLocalX > 0.f)
                return;
            Log.w("CLICK", "child click" + handled);
            
            if (expanded)
                collapseSun(false);
            else
                expandSun(false);
        }
    }
    
    @Override
    public void onTouchUp() { // on touch up
        if (lightSlider.opened)
            return;
        // The gesture counts as vertical when the horizontal move is under 0.66 of the vertical
        // one, and it must travel more than 10% of the screen height. On a 1920-pixel-high screen,
        // a move of 50 by 400 pixels counts, because 50 < 264 and 400 > 192.
        if (Math.abs(touchX- downX) < 0.66f * (Math.abs(touchY - downY))) {
            // Downward: screen mode returns to flash mode; flash mode toggles the panel. This
            // assumes lightHandler is set.
            if (touchY - downY > screenHeight * 0.1f) {
                if (shootMode == 2) {
                    targetTop = 0.5f;
                    shootMode  = 1;
                    collapseSun(false);
                    setPanelMode(0, false);
                    lightHandler.requestBrightness(-1f);
                } else {
                    if (!lightController.expanded) {
                        setPanelMode(1, false);
                        lightController.expand(false);
                    } else {
                        setPanelMode(0, false);
                        lightController.collapse(false);
                    }
                }
            }
            // In flash mode, an upward swipe first collapses an expanded panel. From a collapsed
            // panel it enters screen mode, sends sunLevel as the brightness, lifts the panel
            // target to -0.15 and shows the sun dial. In screen mode an upward swipe does nothing.
            if (downY - touchY > screenHeight * 0.1f) {
                if (shootMode == 1) {
                    if (lightController.expanded) {
                        setPanelMode(0, false);
                        lightController.collapse(false);
                    } else {
                        setPanelMode(2, false);
                        lightHandler.requestBrightness(sunLevel);
                        targetTop = -0.15f;
                        shootMode = 2;
                        expandSun(false);
                    }
                }
            }
        }
    }

    public void onSaveState() {
        savePreferences();
    }

    /**
     * Writes the same keys loadPreferences reads. apply() updates the preferences in memory at
     * once and writes them to disk in the background.
     */
    public void savePreferences() {
        SharedPreferences prefs = context.getSharedPreferences("AutoLightParam", Context.MODE_PRIVATE);
        Log.w("Options", "shoot_mode" + lightController.mode);
        Log.w("Options", "flash_delayratio" + lightController.flashButton.progress);
        Log.w("Options","light_thres" + lightController.lightIcon.value);
        Log.w("Options", "volumekey_en" + lightController.volumeIcon.flipped);
        Log.w("Options", "screen_light" + sunButton.value);
        Log.w("Options", "color_degratio" + colorControl.value);
        Log.w("Options", "saturation" + saturationControl.position );
        Log.w("Options", "motion_thres" + lightController.motionIcon.value);
        prefs.edit()
                .putInt("shoot_mode", lightController.mode)
                .putFloat("flash_delayratio", lightController.flashButton.progress)
                .putFloat("light_thres", lightController.lightIcon.value)
                .putBoolean("volumekey_en", lightController.volumeIcon.flipped)
                .putFloat("screen_light", sunButton.value)
                .putFloat("color_degratio", colorControl.value)
                .putFloat("saturation", saturationControl.position )
                .putFloat("motion_thres", lightController.motionIcon.value)
                .putBoolean("vibrator", lightController.vibratorOn)
                .apply();
    }

    /**
     * Damped spring: each frame, velocity grows by 0.02 of the distance to targetTop, moves
     * panelTop, then decays by a factor of 0.8. From panelTop -0.1 towards 0.5, the first frame
     * gives velocity 0.012 and panelTop -0.088, then velocity 0.0096.
     */
    public void updateAnimation() {
        float delta = 0.02f;
        // damped spring towards targetTop
        panelVelocity += (targetTop - panelTop) * delta;
        panelTop += panelVelocity;
        panelVelocity *= 0.8f;
        // The controller is repositioned only when panelTop moved more than 0.00001, so a settled
        // panel costs no setPosition calls.
        if (Math.abs(panelTop - lastPanelTop) > 0.00001f) {
            if (lightController != null)
                lightController.setPosition(0.5f, panelTop * aspect, true);
            lastPanelTop = panelTop;
        }
    }

}
