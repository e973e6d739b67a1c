/*
 * Sends MainActivity.AD_INIT to the banner handler after a wait, then clears the handler's
 * bannerLoaded flag. A non-negative delay is slept directly. A negative one waits one second and
 * then polls every 200 ms until SpriteNode.updateCount is no longer positive.
 */
package app.autolight.dial;

import xnj.lazydog.autolight.MainActivity;

public class DelayedMessageThread extends Thread{
        public final MainActivity.BannerHandler handler;
        public final int delayMillis;

        public DelayedMessageThread( MainActivity.BannerHandler h, int delayMillis) {
            handler=h;
            this.delayMillis=delayMillis;
        }

        @Override
        public void run() {
            try {
                if(delayMillis>=0){
                    Thread.sleep(delayMillis);
                }else {
                    Thread.sleep(1000);
                    while (SpriteNode.updateCount>0){
                        Thread.sleep(200);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            handler.sendEmptyMessage(MainActivity.AD_INIT);
            handler.bannerLoaded=false;
        }
    }
