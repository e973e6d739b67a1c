/*
 * Android service that switches the phone's torch from sensor input and exposes its settings
 * through LightBinder. onCreate reads the music volume and starts a ServiceInitThread, which
 * registers the sensor listeners and starts a silent audio track. It also starts SensorLoopThread,
 * which calls checkSensors about every 10 ms. Darkness, a back-and-forth swing on the first
 * accelerometer value and volume changes become messages on LightHandler. Its setFlashOn drives
 * the torch only once detectFlash has set status to AVAILABLE.
 */
package xnj.lazydog.autolight;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.WindowManager;

import app.autolight.dial.AxisSmoothingListener;
import app.autolight.dial.FlashPatternThread;
import app.autolight.dial.LightSensorListener;
import app.autolight.dial.ServiceInitThread;
import app.autolight.dial.SilentAudioThread;
import app.autolight.dial.SmoothingSensorListener;

import java.util.List;

public class LightService extends Service {
    public Camera camera = null;
    public Camera.Parameters cameraParameters;
    public Vibrator vibrator;
    public AudioTrack audioTrack;
    public AudioManager audioManager;
    /**
     * Music volume seen on the previous poll; checkSensors reports any difference from the current
     * volume as a rise or a fall.
     */
    public int lastVolume;
    public int maxVolume = 10;
    public boolean hasCameraFlash = false;
    public boolean hasLedFlash = false;
    public boolean flashAvailable = false;
    public boolean flashSupported = false;
    public SensorManager sensorManager;
    public Sensor lightSensor;
    public Sensor accelerometer;
    public Sensor gyroscope;

    /**
     * Requested torch state. It changes only in setFlashOn while status is AVAILABLE, and
     * FlashPatternThread keeps looping while it is true.
     */
    public boolean lightOn = false;
    public boolean wasDark = false;
    public boolean isDark = false;
    public float maxRange = 10000;
    /**
     * Starts at 50, above the default darkThreshold of 1.5, so polls report no darkness until a
     * lower level is stored.
     */
    public float lightLevel = 50.0f;

    public float[] accelValues = new float[]{0.0f, 0.0f, 0.0f};
    public float[] gyroValues = new float[]{0.0f, 0.0f, 0.0f};

    public float lightSmoothing = 0.7f;
    public float accelSmoothing = 0.5f;

    // Sensitivity settings
    public float smoothingFactor = 0.5f;
    /**
     * Light level below which checkSensors counts it as dark; TYPE_LIGHT sensors report lux.
     */
    public float darkThreshold = 1.5f;
    public float motionThreshold = 3.5f;
    public boolean lightSensingEnabled = true;
    public boolean motionSensingEnabled = true;
    public boolean volumeSensingEnabled = true;
    public boolean ledEnabled = false;
    public boolean vibrateOnChange = true;
    /**
     * Set by hasFlashFeature: true selects the camera2 probe and torch API, false the legacy
     * Camera ones.
     */
    public boolean goodPhone = true;
    /**
     * 0 before detection, or after detectFlash finds no flash feature; otherwise AVAILABLE,
     * NOT_AVAILABLE or DETECTING.
     */
    public int status = 0;
    /**
     * Mode-1 on/off sequence of 21 steps. FlashPatternThread holds each step for 500 ms and starts
     * again from the first after the last.
     */
    public boolean[] flashPattern = new boolean[]{true, false, true, false, true, false,true,true
            ,false,true,true,false,true,true,false,true,false,true,false,true,false};
    /**
     * Last state sent to a torch API; in mode 0, FlashPatternThread re-applies the torch whenever
     * this is false.
     */
    public boolean torchOn = false;
    /**
     * Built on the thread that constructs the service, so its messages run on that thread's
     * looper, the main thread for an Android service.
     */
    public LightHandler handler=new LightHandler();
    public SensorEventListener lightListener =new LightSensorListener(this);
    public SensorEventListener accelListener =new AxisSmoothingListener(this);
    public SensorEventListener gyroListener =new SmoothingSensorListener(this);
    public SensorLoopThread sensorLoop;
    public LightBinder binder=new LightBinder();
    public LightCallback listener;

    /**
     * Sixty-sample histories with the newest at index 0, shifted once per updateMotion call; at
     * the 10 ms poll interval they span roughly 0.6 s.
     */
    public float[] filteredHistory = new float[60];
    public float[] motionHistory = new float[60];
    public float[] energyHistory = new float[60];
    public int cooldown = 0;

    /**
     * filterBuffer takes its length from filterSize when the service is built, so the two must
     * stay equal for updateMotion's stage loop.
     */
    public int filterSize = 6;
    public float filterDecay = 0.4f;
    public float[] filterBuffer = new float[filterSize];
    public float lastAccelX = 0;
    public float stepDelta;
    public float[] rotationEstimate = new float[]{0.0f, 0.0f, 0.0f};
    public float motionDelta = 0;
    public float motionEnergy;

    /**
     * Set when setFlashOn runs before status is AVAILABLE. While it is set, the listener is not
     * told of a change. The first state change after detection clears it without a callback.
     */
    public boolean pendingChange = false;
    public boolean patternRunning = false;
    public int patternIndex = 0;
    public int blinkPeriod = 500;
    /**
     * 0 keeps the torch on, 1 plays flashPattern and 2 blinks at blinkPeriod, as read by
     * FlashPatternThread.
     */
    public int mode = 0;
    public Activity activity;
    /**
     * At 8000 one-byte mono samples per second, one write of this buffer covers ten seconds of
     * audio.
     */
    public byte[] silenceBuffer = new byte[80000];
    public String cameraId = "0";

    public MainActivity.ActionHandler callbackHandler;
    public CameraManager cameraManager;

    public LightService() {}

    @Override
    public IBinder onBind(Intent intent) {
        Log.w("SERVICE","bind");
        return binder;
    }

    /**
     * initAudio runs before the loop thread starts, so lastVolume already holds the current volume
     * and the first poll sees no jump. Polling begins before detection finishes; until then
     * setFlashOn only sets pendingChange.
     */
    @Override
    public void onCreate() {
        Log.w("SERVICE","created");
        initAudio();
        // Initialize hardware in background
        ServiceInitThread initThread =new ServiceInitThread(this);
        initThread.start();

// Start sensor loop
        sensorLoop =new SensorLoopThread(10);
        sensorLoop.start();
        super.onCreate();

    }

    /**
     * Below API 23, or for one manufacturer below API 26, goodPhone is cleared. The flash then
     * counts as present if the legacy camera opens and accepts its own parameters; that camera is
     * released before returning. Otherwise goodPhone is set and the system feature list is
     * searched for FEATURE_CAMERA_FLASH.
     */
    public boolean hasFlashFeature() {
        boolean hasFlash=false;
        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) || (("Meizu".equals(Build.MANUFACTURER) && Build.VERSION.SDK_INT<Build.VERSION_CODES.O))) {
            goodPhone=false;
            Camera cam=null;
            try {
                cam = Camera.open();
                cam.setParameters(cam.getParameters());
                hasFlash=true;
            } catch (Exception ex) {
                Log.w("CAMERA","----not available");
                ex.printStackTrace();
            }
            if(cam!=null){
                cam.release();
            }
            return hasFlash;
        }else {
            goodPhone=true;
            PackageManager pm = getPackageManager();
            FeatureInfo[] features = pm.getSystemAvailableFeatures();
            for (FeatureInfo f : features) {
                if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) { // check flash
                    hasFlash = true;
                }
            }
            return hasFlash;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.w("SERVICE","started"+startId);
        return START_STICKY;
    }

    /**
     * The torch is switched off while the camera is still open. Stopping the AudioTrack changes
     * its play state, which ends SilentAudioThread's loop. Clearing running ends SensorLoopThread
     * after its current sleep.
     */
    @Override
    public void onDestroy() {
        setFlashOn(false);
        if (camera != null) {
            camera.stopPreview();
            camera.release();
        }
        sensorLoop.running = false;
        unregisterSensors();
        audioTrack.stop();
        audioTrack.release();
        Log.w("SERVICE","destroyed");
        super.onDestroy();
    }

    public void checkSensors() {
        if (lightSensingEnabled) {
            // Only a change of state posts a message: MSG_ON on turning dark, MSG_OFF on turning
            // light.
            isDark = lightLevel < darkThreshold;
            if (wasDark != isDark) {
                handler.sendEmptyMessage(isDark?MSG_ON:MSG_OFF);
                Log.w("LIGHT","light");
            }
            wasDark = isDark;
        } else {
            isDark = false;
            wasDark = false;
        }
        if (motionSensingEnabled) {
            updateRotation(gyroValues);
            // A detection posts MSG_TOGGLE.
            if (updateMotion(accelValues[0])) {
                handler.sendEmptyMessage(MSG_TOGGLE);
                Log.w("LIGHT","motion");
            }
        }
        // The volume is tracked whenever audioManager exists, even with volume sensing off, so
        // turning sensing on later does not fire on an old difference.
        if (audioManager != null) {
            int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volumeSensingEnabled) {
                // A fall posts MSG_OFF. At 0 the volume is raised to 1 so a further fall can still
                // be seen, and currentVol takes that value so the next poll does not read the
                // correction as a rise.
                if (lastVolume > currentVol) {
                    handler.sendEmptyMessage(MSG_OFF);
                    Log.w("LIGHT","volume ");
                    if (currentVol == 0) {
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_PLAY_SOUND);
                        currentVol = 1;
                    }
                }

                // A rise posts MSG_ON, and the top is avoided the same way: with maxVolume 15,
                // going from 14 to 15 posts MSG_ON and sets the volume back to 14, which is stored
                // as lastVolume.
                if (lastVolume < currentVol) {
                    handler.sendEmptyMessage(MSG_ON);
                    if (currentVol == maxVolume) {
                        currentVol = maxVolume - 1;
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, AudioManager.FLAG_PLAY_SOUND);
                    }
                }

            }

            lastVolume = currentVol;
        }
        if (ledEnabled) {
        }
    }

    /**
     * Flips the requested state using lightOn, which stays unchanged until detection completes, so
     * toggles made before then all ask for the same state.
     */
    public void toggleFlash() {
        setFlashOn(!lightOn);
    }

    /**
     * Returns true only when lightOn already matches; every other path returns false. The vibrate
     * message is posted even before status is AVAILABLE. Once it is available, lightOn is updated
     * and each torch API that detection found is driven. FlashPatternThread is started unless one
     * is running; a running one continues until lightOn turns false.
     */
    public boolean setFlashOn(boolean on) {
        if (lightOn == on) return true;
        if (listener != null && !pendingChange && status == AVAILABLE) {
            listener.onLightToggled(on);
        }
        if (vibrateOnChange) {
            handler.vibrateDuration = 150;
            handler.sendEmptyMessage(MSG_VIBRATE);
        }
        if (status == AVAILABLE) {
            lightOn = on;
            pendingChange = false;
        } else {
            pendingChange = true;
        }
        if (status == AVAILABLE) {
            if (hasCameraFlash) setTorch(on);
            if (hasLedFlash) setCamera2Torch(on);
            if(!patternRunning) new FlashPatternThread(this).start();
        }
        return false;
    }

    public void initVibrator() {
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
    }

    /**
     * status is 0 when the feature check fails, DETECTING while probing, then AVAILABLE or
     * NOT_AVAILABLE. Only the probe matching goodPhone runs, so only one of the two flash flags is
     * assigned here. The legacy probe leaves the camera open for setTorch.
     */
    public void detectFlash(Context ctx) {
        flashSupported = hasFlashFeature();
        if(!flashSupported){
            Log.w("PERMISSION","request");
            status=0;
            return;
        }
        status=DETECTING;
        if(goodPhone){
            hasLedFlash=probeCamera2Flash();
        }else {
            hasCameraFlash=probeCameraFlash();
        }
        // Consolidate into single flash availability flag
        flashAvailable = hasCameraFlash || hasLedFlash;
        if (flashAvailable) {
            status = AVAILABLE;
        } else if (status == DETECTING) {
                status=NOT_AVAILABLE;
        }
        Log.w("LIGHT","\nSTATUS"+status+"\nisGoodPhone"+goodPhone);
    }

    /**
     * Legacy torch switch using the cameraParameters that probeCameraFlash stored. torchOn is
     * recorded first. The parameters are pushed only when the wanted mode is supported and differs
     * from the current one, so repeated pattern steps with the same state make no camera call.
     */
    public void setTorch(boolean on){
        if(cameraParameters!=null){
            torchOn =on;
            List<String> modes=cameraParameters.getSupportedFlashModes();
            if(modes==null)return;
            String currentMode=cameraParameters.getFlashMode();
            if(on){
                if(modes.contains(Camera.Parameters.FLASH_MODE_TORCH)){
                    if(!Camera.Parameters.FLASH_MODE_TORCH.equals(currentMode)){
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        if(camera!=null)camera.setParameters(cameraParameters);
                    }
                }
            }else {
                if(modes.contains(Camera.Parameters.FLASH_MODE_OFF)){
                    if(!Camera.Parameters.FLASH_MODE_OFF.equals(currentMode)){
                        cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        camera.setParameters(cameraParameters);
                    }
                }
            }
        }
    }

    /**
     * Each axis estimate averages its old value with the new reading, and motionDelta averages the
     * summed absolute axes with its previous value. motionEnergy is a leaky sum losing 5% per
     * call. For a steady total d, E = 0.95(E + d) gives E = 19d, so d = 2 settles at 38. A d above
     * about 3.16 keeps it over the limit of 60 that updateMotion checks.
     */
    public void updateRotation(float[] readings) {
        rotationEstimate[0] += readings[0];
        rotationEstimate[1] += readings[1];
        rotationEstimate[2] += readings[2];
        rotationEstimate[0] *= 0.5f;
        rotationEstimate[1] *= 0.5f;
        rotationEstimate[2] *= 0.5f;
        float prev = motionDelta;
        motionDelta = Math.abs(rotationEstimate[0]) + Math.abs(rotationEstimate[1]) + Math.abs(rotationEstimate[2]) + prev;
        motionDelta *= 0.5F;
        motionEnergy += motionDelta;
        motionEnergy *= 0.95f;
    }

    /**
     * Runs accelX through a chain of filterSize decaying stages and shifts the last
     * stage's output into a 60-sample history. When the input is unchanged, the previous step is
     * repeated.
     */
    public boolean updateMotion(float accelX) {
        float delta = accelX - lastAccelX;
        // A change this small counts as no new reading, and the last step is repeated instead of
        // adding zero.
        if (Math.abs(delta) > 0.00001f) {
            filterBuffer[0] += accelX - lastAccelX;
            stepDelta = delta;
        } else {
            filterBuffer[0] += stepDelta;
        }
        // The first stage halves its running sum. Each later stage adds the previous stage's
        // output and scales by filterDecay, 0.4 by default.
        filterBuffer[0] *= 0.5f;
        lastAccelX = accelX;
        for (int i = 1; i < filterSize; i++) {
            filterBuffer[i] += filterBuffer[i - 1];
            filterBuffer[i] = filterBuffer[i] * filterDecay;
        }
        for (int i = 59; i > 0; i--) {
            filteredHistory[i] = filteredHistory[i - 1];
            motionHistory[i] = motionHistory[i - 1];
            energyHistory[i] = energyHistory[i - 1];
        }
        filteredHistory[0] = filterBuffer[filterSize - 1];
        energyHistory[0] = motionEnergy;
        // Walks back from the newest sample through runs of equal sign. Each sign change adds the
        // peak of the run just ended to sum, and the walk stops at the fifth change, so sum holds
        // at most four peaks.
        float sum = 0;
        float peak = filteredHistory[0];
        boolean sign = filteredHistory[0]>0;
        int flips=0;
        for(int i=1;i<60;i++){
            boolean s=filteredHistory[i]>0;
            if(s!=sign){
                flips++;
                if(flips>4)break;
                sum+=peak;
                sign=s;
                peak=Math.abs(filteredHistory[i]);
            }else if(peak<Math.abs(filteredHistory[i])){
                peak=Math.abs(filteredHistory[i]);
            }
        }
        motionHistory[0] = sum;
        boolean detected = false;
        // Needs at least four sign changes, a sum above motionThreshold, motionEnergy below 60 and
        // no cooldown. Example: runs peaking at 1.0, 1.2, 0.9 and 1.1 give a sum of 4.2, which
        // passes the default threshold of 3.5.
        if (motionHistory[0] > motionThreshold&&motionEnergy<60 && cooldown == 0&&flips>3) {
            detected = true;
            // Decremented once in this same call, so the next detection is possible 90 calls
            // later, about 0.9 s at the 10 ms poll interval.
            cooldown=90;
        }
        if(cooldown>0)cooldown--;
        return detected;
    }

    /**
     * Opens the legacy camera and starts its preview, keeping camera and cameraParameters in the
     * fields for setTorch and onDestroy. Reports whether torch mode is listed. An exception yields
     * false, though the fields may already be set.
     */
    public boolean probeCameraFlash() {
        boolean hasTorch=false;
        try {
            camera = Camera.open();
            if (camera != null) {
                cameraParameters = camera.getParameters();
                camera.setParameters(cameraParameters);
                camera.startPreview();
                if(cameraParameters!=null){
                    List<String> modes=cameraParameters.getSupportedFlashModes();
                    if(modes!=null){
                        for(String s:modes){
                            if(Camera.Parameters.FLASH_MODE_TORCH.equals(s)){
                                hasTorch=true;
                            }
                        }
                    }
                }
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    return hasTorch;
    }

    /**
     * Returns false below API 23. Otherwise it stores the CameraManager and takes the first
     * back-facing camera that reports a flash, writing its id to cameraId. Cameras missing either
     * characteristic are skipped, and an exception before a match returns false.
     */
    public boolean probeCamera2Flash(){
        boolean hasTorch=false;

        if (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)) {
            return hasTorch;
        }
        try{
            cameraManager=(CameraManager)getSystemService(Context.CAMERA_SERVICE);
            if(cameraManager!=null){
                String[] list=cameraManager.getCameraIdList();
                for(String s:list){
                    CameraCharacteristics characteristics= cameraManager.getCameraCharacteristics(s);
                    Integer facing=characteristics.get(CameraCharacteristics.LENS_FACING);
                    Boolean flashAvailable=characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                    if(facing!=null&&flashAvailable!=null){
                        if(facing==CameraMetadata.LENS_FACING_BACK&&flashAvailable){
                            cameraId=s;
                            hasTorch=true;
                            break;
                        }
                    }
                }
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return hasTorch;
    }

    /**
     * Needs cameraManager and hasLedFlash from probeCamera2Flash. torchOn is recorded before
     * setTorchMode is attempted, and a CameraAccessException is logged, not passed on.
     */
    public void setCamera2Torch(boolean on){
        if(cameraManager!=null&&hasLedFlash&&Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            try{
                torchOn =on;
                cameraManager.setTorchMode(cameraId,on);
            }catch(CameraAccessException e){
                e.printStackTrace();
                Log.w("TORCHMODE","--------FAIL");
            }
        }else{
            Log.w("LEDERROR","cant turn on the light");
        }
    }//setCamera2Torch

    public void setMode(int n){
        mode=n;
    }

    /**
     * Creates an 8 kHz, 8-bit mono streaming track whose 8000-byte buffer holds one second, and
     * plays it at 1% gain on API 21 and later. play() comes before SilentAudioThread starts
     * because that thread's loop ends as soon as the track is not playing.
     */
    public void startSilentAudio() {
        // Play a near-silent audio stream
        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_8BIT, 8000, AudioTrack.MODE_STREAM);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            audioTrack.setVolume(0.01f);
        }
        audioTrack.play();

// Fill with silence
        for (int i = 0; i < silenceBuffer.length; i++) {
            silenceBuffer[i] = 0;
        }

// Continuously write silence while the track is playing
new SilentAudioThread(this).start();
    }

    public void initAudio() {
        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        lastVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }


    /**
     * Changes only the hardware, not lightOn, so FlashPatternThread can blink without ending its
     * own loop. Nothing happens until status is AVAILABLE.
     */
    public void applyFlash(boolean on){
        if(status==AVAILABLE){
            if (hasCameraFlash)setTorch(on);
            if(hasLedFlash)setCamera2Torch(on);
        }
    }

    /**
     * Sampling periods are in microseconds: 50 ms for light, 10 ms for the accelerometer and
     * gyroscope. A missing sensor is skipped and its field stays null, which unregisterSensors
     * relies on.
     */
    public void registerSensors() {
        // Initialize sensors
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if(sensorManager!=null){
            lightSensor = sensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);
            if(lightSensor!=null){
                lightLevel=50;
                sensorManager.registerListener(lightListener, lightSensor, 50000);
                maxRange=lightSensor.getMaximumRange();
            }

            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if(accelerometer!=null){
                Log.w("PERIOD",""+accelerometer.getMinDelay());
                sensorManager.registerListener(accelListener, accelerometer, 10000);
            }

            gyroscope=sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
            if(gyroscope!=null){
                sensorManager.registerListener(gyroListener, gyroscope, 10000);
            }

        }

    }

    public void unregisterSensors() {
        if (this.lightSensor != null) {
            this.sensorManager.unregisterListener(this.lightListener);
        }
        if (this.accelerometer != null) {
            this.sensorManager.unregisterListener(this.accelListener);
        }
        if (this.gyroscope != null) {
            this.sensorManager.unregisterListener(this.gyroListener);
        }
    }

    /**
     * Does nothing until an activity is attached; value goes straight into the window's
     * screenBrightness.
     */
    public static void setScreenBrightness(LightService service, float value) {
        if (service.activity != null) {
            WindowManager.LayoutParams lp = service.activity.getWindow().getAttributes();
            lp.screenBrightness = value;
            service.activity.getWindow().setAttributes(lp);
        }
    }

    /**
     * Squared curve from 5 ms to 500 ms for factors 0 to 1; 0.5 gives (int)123.75 + 5 = 128 ms.
     */
    public void setBlinkPeriod(float value){
        blinkPeriod=(int)(value*value*495)+5;
    }

    public static final int AVAILABLE = 1;
    public static final int NOT_AVAILABLE = 2;
    public static final int DETECTING = 3;

    /**
     * Calls checkSensors, then passes listener the service's own accelValues and gyroValues arrays
     * rather than copies, and sleeps intervalMillis.
     */
    class SensorLoopThread extends Thread {
        /**
         * volatile so that the false written by onDestroy on another thread is seen by the loop.
         */
        public volatile boolean running = true;
        public int intervalMillis;

        public SensorLoopThread(int interval) {

            this.intervalMillis = interval;
        }

        @Override
        public void run() {
            while (this.running) {
                checkSensors();
                if (motionSensingEnabled && listener != null) {
                    listener.onSensorValues(accelValues, gyroValues);
                }
                try {
                    Thread.sleep(intervalMillis);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

        }
    }

    public interface LightCallback {
        public void onLightToggled(boolean on);
        public void onLevelChanged(float level);
        public void onSensorValues(float[] accelValues, float[] gyroValues);
    }


    public class LightBinder extends Binder {

        public boolean active=false;
        // The service this binder belongs to, for callers outside this class
        public final LightService service = LightService.this;

        public LightBinder() {
            Log.w("BINDER","created");
        }

        /**
         * Negative disables light sensing; otherwise darkThreshold = 5v² + 1, so 0 gives 1, 0.5
         * gives 2.25 and 1 gives 6.
         */
        public void setLightSensitivity(float value) {
            if (value < 0) {
                lightSensingEnabled = false;
            } else {
                lightSensingEnabled = true;
                darkThreshold = 5.0f * value * value + 1.0f;
            }
        }

        /**
         * Enabling moves the volume off 0 and off maxVolume so that both a rise and a fall can be
         * seen afterwards.
         */
        public void setVolumeSensing(boolean enabled) {
            volumeSensingEnabled = enabled;
            if (enabled && audioManager != null) {
                int currentVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (currentVol == 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, AudioManager.FLAG_PLAY_SOUND);
                    currentVol = 1;
                }
                if (currentVol == maxVolume) {
                    currentVol = maxVolume - 1;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVol, AudioManager.FLAG_PLAY_SOUND);
                }
                // Stores the adjusted level, as checkSensors does, so the next poll does not read
                // it as a key press.
                lastVolume = currentVol;
            }
        }

        /**
         * Negative disables motion sensing; otherwise motionThreshold = (2 - 1.7v)·3, falling as v
         * rises: 0 gives 6, 0.5 gives 3.45, 1 gives 0.9.
         */
        public void setMotionSensitivity(float value){
            if(value<0){
                motionSensingEnabled=false;
            }else{
                motionSensingEnabled=true;
                motionThreshold=(2.0f-value*(1.7f))*3.0f;
            }
        }

    }


    /**
     * Messages carry no arguments: the matching field is set first, then an empty message is sent,
     * so a second request before handling overwrites the first value.
     */
    public class LightHandler extends Handler{
        public int vibrateDuration;
        public int modeValue;
        public float blinkFactor;
        public float screenBrightness=0;
        public void requestBrightness(float value){
            screenBrightness=value;
            sendEmptyMessage(MSG_BRIGHTNESS);
        }


        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_ON:
                    setFlashOn(true);
                    break;
                case MSG_OFF:
                    setFlashOn(false);
                    break;
                case MSG_TOGGLE:
                    toggleFlash();
                    break;
                case MSG_VIBRATE:
                    if (vibrator != null) {
                        vibrator.vibrate(vibrateDuration);
                    }
                    break;
                case MSG_BRIGHTNESS:
                    setScreenBrightness(LightService.this, screenBrightness);
                    break;
                case MSG_MODE:
                    setMode(modeValue);
                    break;
                case MSG_BLINK:
                    setBlinkPeriod(blinkFactor);
                    break;
            }
        }
    }

    public static final int MSG_ON = 1;
    public static final int MSG_OFF = 0;
    public static final int MSG_TOGGLE=3;
    public static final int MSG_VIBRATE=2;
    public static final int MSG_BRIGHTNESS=6;
    public static final int MSG_MODE=4;
    public static final int MSG_BLINK=5;
}
