/*
 * When started, raises vibratorButton's scale target to 1.2 for 70 ms and then sets it back to 1;
 * an interrupt leaves it at 1.2.
 */
package app.autolight.dial;

public class PressPulseThread extends Thread {
    public final LightControlView owner;

    public PressPulseThread(LightControlView owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
            owner.vibratorButton.setScaleTarget(1.2f);
            Thread.sleep(70L);
            owner.vibratorButton.setScaleTarget(1f);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
