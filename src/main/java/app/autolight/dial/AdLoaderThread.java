/*
 * Runs the banner view's loadAD call on a separate thread, reaching the view through the handler's
 * activity.
 */
package app.autolight.dial;

import xnj.lazydog.autolight.MainActivity;

public class AdLoaderThread extends Thread {
        public final MainActivity.BannerHandler handler;
        public AdLoaderThread(MainActivity.BannerHandler h) {
            handler=h;
        }

        @Override
        public void run() {
            handler.activity.bannerView.loadAD();
        }
    }
