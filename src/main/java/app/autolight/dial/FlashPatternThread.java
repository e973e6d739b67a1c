/*
 * Drives the flash while lightService.lightOn holds, choosing its behaviour from lightService.mode
 * on each pass and counting steps in patternIndex. patternRunning stays set for the thread's
 * lifetime, so setFlashOn does not start another loop while this one runs.
 */
package app.autolight.dial;

import xnj.lazydog.autolight.LightService;

public class FlashPatternThread extends Thread{
    public final LightService lightService;

    public FlashPatternThread( LightService lightService) {
        this.lightService=lightService;
    }

    @Override
    public void run() {
        boolean on;
        lightService.patternRunning=true;
        lightService.patternIndex=0;
        while (lightService.lightOn){
            try {
                // Mode 2 alternates on and off, one step per blinkPeriod ms. Mode 1 walks
                // flashPattern at 500 ms per entry, wrapping with the modulo. Any other mode
                // re-applies the torch whenever torchOn is false, rechecking every 100 ms.
                if(lightService.mode==2){
                    on=(lightService.patternIndex%2==0);
                    lightService.applyFlash(on);
                }else if(lightService.mode==1){
                    on=lightService.flashPattern[lightService.patternIndex % lightService.flashPattern.length];
                    lightService.applyFlash(on);
                }else{
                    if(!lightService.torchOn){
                        lightService.applyFlash(true);
                    }
                }
                if(lightService.mode==2){
                    Thread.sleep(lightService.blinkPeriod);
                }else if (lightService.mode==1){
                    Thread.sleep(500);
                }else{
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Checked again after the sleep so a switch-off during the wait ends the loop without
            // advancing patternIndex.
            if(!lightService.lightOn)break;
            lightService.patternIndex++;
        }
        lightService.patternRunning=false;
    }
}
