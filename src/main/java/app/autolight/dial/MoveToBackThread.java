/*
 * Background thread that waits 250 ms, closes the light slider, waits 150 ms more and then sends
 * the activity's task to the back.
 */
package app.autolight.dial;

import android.app.Activity;

public class MoveToBackThread extends Thread {
    public final ExitActions owner;

    public MoveToBackThread(ExitActions exitActions) {
        this.owner = exitActions;
    }

    @Override
    public void run() {
        try {
            sleep(250);
            owner.host.mainView.lightSlider.close();
            sleep(150);
            ((Activity) owner.host.mainView.context).moveTaskToBack(true);
        } catch (InterruptedException e) {
            // An interrupt in either sleep skips the remaining steps.
            e.printStackTrace();
        }
    }
}
