/*
 * Does the service's slower setup on a background thread: it fetches the vibrator, registers the
 * sensor listeners, then starts the silent audio track.
 */
package app.autolight.dial;

import xnj.lazydog.autolight.LightService;

public class ServiceInitThread extends Thread {
        public final LightService lightService;

        public ServiceInitThread(LightService lightService) {
            this.lightService=lightService;
        }

        @Override
        public void run() {
            // Initialize hardware in background
            lightService.initVibrator();
            lightService.registerSensors();
            // Start silent audio playback
            lightService.startSilentAudio();
        }
    }
