package app.autolight.dial;

import xnj.lazydog.autolight.MainActivity;

public class ReleasePulseThread extends Thread {
    public final LightControlView owner;
    public final SpriteNode sprite;

    public ReleasePulseThread(LightControlView owner, SpriteNode sprite) {
        this.owner = owner;
        this.sprite=sprite;
    }

    /**
     * Gives the sprite the same 70 ms bump, then after another 200 ms sends
     * ACTION_CHECK_NEW_VERSION if a callback handler exists. An interrupt skips the message.
     */
    @Override
    public void run() {
        try {
            sprite.setScaleTarget(1.2f);
            Thread.sleep(70L);
            sprite.setScaleTarget(1f);
            Thread.sleep(200L);
            if (owner.lightServiceBinder.service.callbackHandler != null) {
                owner.lightServiceBinder.service.callbackHandler.sendEmptyMessage(MainActivity.ACTION_CHECK_NEW_VERSION);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
