/*
 * Runs the same timed close as moving to the back, but then stops the bound light service and
 * finishes the activity.
 */
package app.autolight.dial;

import android.app.Activity;

public class ShutdownThread extends Thread {
    public final ExitActions owner;

    public ShutdownThread(ExitActions exitActions) {
        this.owner = exitActions;
    }

    @Override
    public void run() {
        try {
            sleep(250);
            owner.host.mainView.lightSlider.close();
            sleep(150);
            owner.host.mainView.lightServiceBinder.service.stopSelf();
            ((Activity) owner.host.mainView.context).finish();
        } catch (InterruptedException e) {
            // An interrupt during either sleep skips both the service stop and the finish.
            e.printStackTrace();
        }
    }
}
