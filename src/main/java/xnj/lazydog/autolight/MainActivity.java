/*
 * Hosts the light screen: on creation it starts and binds LightService through a BinderConnection,
 * inflates the layout and gives its ActionHandler to the MainView, which posts action codes back
 * to it. ActionHandler turns those codes into permission requests, the app-details settings
 * screen, the store page or moving the task to the back. The settings screen is opened with
 * request code 1, and onActivityResult then asks the service to detect the flash again.
 * BannerHandler builds, shows and hides a banner ad view in the banner container, and it is
 * started only when bannerEnabled is true. onDestroy saves the view's preferences, stops the
 * service and unbinds.
 */
package xnj.lazydog.autolight;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

import app.autolight.dial.AdLoaderThread;
import app.autolight.dial.BinderConnection;
import app.autolight.dial.DelayedMessageThread;

public class MainActivity extends Activity implements UnifiedBannerADListener {
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 matches the app-details settings screen opened by
        // ACTION_REQUEST_SELF_APP_PERMISSION, where the user may have granted the camera
        // permission by hand.
        if (requestCode == 1) {
            // back from APP detail settings, may be permission granted
            if (lightServiceBinder.service.hasFlashFeature()) {
                // active is raised only around the detectFlash call and lowered right after it.
                lightServiceBinder.active = true;
                lightServiceBinder.service.detectFlash(this);
                lightServiceBinder.active = false;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open slider menu, unless that menu is the exit menu (pendingMode
        // 2).
        if (mainView.lightSlider.opened && mainView.pendingMode != 2)
            mainView.lightSlider.close();
        else {
            // Trace: with the slider closed and the service AVAILABLE, back opens the exit menu
            // through ModeHandler mode 2 and stays. A second back, with that menu open and
            // pendingMode 2, skips both branches and reaches super.onBackPressed.
            if (!mainView.lightSlider.opened && lightServiceBinder.service.status == LightService.AVAILABLE) {
                mainView.modeHandler.sendEmptyMessage(mainView.pendingMode = 2);
                return;
            }
            super.onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The service is started as well as bound, so it is not tied to the binding alone; it runs
        // until stopSelf in onDestroy.
        serviceConnection = new BinderConnection(this);

        {
            Intent intent = new Intent(this, LightService.class);
            startService(intent);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        
        setContentView(R.layout.activity_main);
        mainView = findViewById(R.id.view);
        mainView.actionHandler = actionHandler;
        bannerContainer = findViewById(R.id.banner);
        if (bannerEnabled && !bannerHandler.bannerLoaded) {
            bannerHandler.bannerLoaded = true;

            new DelayedMessageThread(bannerHandler, 0xffffffff).start();
        }
    }

    @Override
    public void onDestroy() {
    	// Preferences are saved before the service is stopped, while the view's controls still
    	// hold their values.
    	mainView.onSaveState();
        lightServiceBinder.service.stopSelf();
        unbindService(serviceConnection);
        super.onDestroy();
    }

    @Override
    public void onNoAD(AdError error) {

    }

    @Override
    public void onADReceive() {

    }

    @Override
    public void onADExposure() {

    }

    @Override
    public void onADClicked() {

    }

    @Override
    public void onADClosed() {

    }

    @Override
    public void onADLeftApplication() {

    }

    public static FrameLayout.LayoutParams layoutParamsOf(MainActivity activity) {
        return activity.computeBannerLayoutParams();
    }

    /**
     * The banner keeps a 6.4:1 shape across the display width. For example, a 1080-pixel-wide
     * display gives 1080 / 6.4 = 168.75, rounded to 169 pixels tall.
     */
    public final FrameLayout.LayoutParams computeBannerLayoutParams() {
        Display display = getWindowManager().getDefaultDisplay();
        Point outSize = new Point();
        display.getSize(outSize);
        int width = outSize.x;
        int height = Math.round(width / 6.4f);
        return new FrameLayout.LayoutParams(width, height);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grants) {
        // Logs the request code followed by the first grant result, or nothing after the code when
        // grants is empty.
        Log.w("CODE", "---"+requestCode+(grants.length > 0 ? grants[0] : ""));
        super.onRequestPermissionsResult(requestCode, permissions, grants);
    }

    @Override
    public void onResume() {
        super.onResume();
        // lightController exists only after MainView.onStart. Setting both clocks to the same
        // uptime value means the first tick after a resume measures from the resume.
        if (mainView.lightController != null) {
            mainView.lightController.nowMs =
                    mainView.lightController.lastTickMs = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void onADOpenOverlay() {

    }

    @Override
    public void onADCloseOverlay() {

    }

    /**
     * Handles banner messages. AD_INIT replaces any existing banner view with a new one that
     * refreshes every 30 seconds, sizes it with computeBannerLayoutParams and starts an
     * AdLoaderThread. AD_HIDE and AD_ONTOP slide the container out of view or back to the top.
     */
    public class BannerHandler extends Handler {
        public final MainActivity activity = MainActivity.this;
        public boolean bannerLoaded = false;
        public ViewGroup.LayoutParams bannerParams;
        @Override
        public void handleMessage(Message message) {
            if (message.what == AD_INIT) {
                if (bannerView != null) {
                    bannerContainer.removeAllViews();
                    bannerView.destroy();
                }
                bannerView = new UnifiedBannerView(MainActivity.this, "YOUR_APP_ID", "YOUR_POSITION_ID", MainActivity.this);
                bannerView.setRefresh(30);
                bannerParams = layoutParamsOf(MainActivity.this);
                bannerContainer.addView(bannerView, layoutParamsOf(MainActivity.this));

                new AdLoaderThread(this).start();
            }
            // AD_HIDE relies on bannerParams, which only AD_INIT sets, and shifts the container up
            // by exactly the banner height.
            if (message.what == AD_HIDE)
                bannerContainer.setY(-bannerParams.height);
            if (message.what == AD_ONTOP)
                bannerContainer.setY(0);

        }
    }

    //=================================================================================
    // ActionHandler ==================================
    final static int ACTION_REQUEST_SELF_APP_PERMISSION = 2;
    final static int ACTION_REQUEST_CAMERA_PERMISSION = 0;
    public final static int ACTION_CHECK_NEW_VERSION = 4;
    final static int ACTION_EXIT = 1;

    public final static int AD_INIT = 0;
    final static int AD_HIDE = 1;
    final static int AD_ONTOP = 2;

    /**
     * Runs action codes sent from MainView; the action codes share values with the AD_ codes, but
     * each set goes to its own handler.
     */
    public class ActionHandler extends Handler {

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {

                case ACTION_CHECK_NEW_VERSION :

                    // The market URI opens this package's store listing, and the NEW_TASK flag
                    // starts it in its own task.
                    Uri uri = Uri.parse("market://details?id=" + getPackageName());
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    break;
                case ACTION_REQUEST_CAMERA_PERMISSION :
                    ActivityCompat.requestPermissions(MainActivity.this, new String[] {
                            Manifest.permission.CAMERA}, 1);
                    break;

                case ACTION_EXIT:
                    MainActivity.this.moveTaskToBack(true);
                    break;

                case ACTION_REQUEST_SELF_APP_PERMISSION:
                    Uri p = Uri.parse("package:" + getPackageName());
                    Intent intent1 = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, p);
                    // The result comes back to onActivityResult with request code 1.
                    MainActivity.this.startActivityForResult(intent1, 1);
                    break;
                // Code 3 asks for the same camera permission as code 0, but with request code 2
                // instead of 1.
                case 3:
                    ActivityCompat.requestPermissions(MainActivity.this, new String[] {
                            Manifest.permission.CAMERA}, 2);

                    break;
            }
        }
    }

    public ActionHandler actionHandler = new ActionHandler();
    public BannerHandler bannerHandler = new BannerHandler();
    public boolean bannerEnabled = false;
    public ServiceConnection serviceConnection;
    public UnifiedBannerView bannerView;
    public ViewGroup bannerContainer;
    public MainView mainView;
    public LightService.LightBinder lightServiceBinder;
}
