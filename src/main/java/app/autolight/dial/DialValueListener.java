/*
 * Turns dial events into MainView changes. A value becomes the screen brightness, sent to
 * lightHandler as MSG_BRIGHTNESS, and becomes sunLevel; the sides expand for 0 or more and
 * collapse below 0. A flip jumps straight to brightness 1 or -0.1 and moves sunButton and sunLevel
 * to match.
 */
package app.autolight.dial;

import android.util.Log;

import xnj.lazydog.autolight.LightService;
import xnj.lazydog.autolight.MainView;

public class DialValueListener extends KnobDial.ListenerAdapter {
    public final MainView mainView;

    public DialValueListener(MainView mainView) {
        this.mainView = mainView;
    }

    @Override
    public void onValue(float v) {
        if (v >= 0) {
            mainView.expandSides(false);
        } else {
            mainView.collapseSides(false);
        }


        // The brightness is stored on the handler before the message goes out.
        mainView.lightHandler.screenBrightness = v;
        mainView.lightHandler.sendEmptyMessage(LightService.MSG_BRIGHTNESS);

        mainView.sunLevel = v;
    }

    @Override
    public void onFlip(boolean v) {
        Log.w("Check", v + "");
        if (v) {
            mainView.lightHandler.requestBrightness(1f);
            mainView.sunButton.setValue(1f, false);
            mainView.sunLevel = 1f;
            mainView.expandSides(false);
        } else {
            mainView.lightHandler.requestBrightness(-0.1f);
            mainView.sunButton.setValue(-1f, false);
            mainView.sunLevel = -1f;
            mainView.collapseSides(false);
        }
    }
}
