/*
 * Wires a bound LightService into MainActivity once the connection is made. The binder is cast and
 * shared with the activity, its main view and, if present, the view's light controller. The
 * service gets the main view as listener, plus the activity and its action handler. A
 * StatusCheckThread is then started to run flash detection on its own thread. Disconnection is
 * only logged.
 */
package app.autolight.dial;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import xnj.lazydog.autolight.LightService;
import xnj.lazydog.autolight.MainActivity;

public class BinderConnection implements ServiceConnection {
        public final MainActivity activity;

        public BinderConnection(MainActivity activity) {
            this.activity=activity;
        }

        @Override
        public void onServiceConnected(ComponentName cn, IBinder binder) {
            activity.lightServiceBinder = (LightService.LightBinder) binder;
            activity.mainView.lightServiceBinder=activity.lightServiceBinder;
            activity.mainView.lightHandler=activity.lightServiceBinder.service.handler;
            if(activity.mainView.lightController !=null){
                activity.mainView.lightController.lightServiceBinder= activity.lightServiceBinder;
                activity.mainView.lightController.lightHandler= activity.mainView.lightHandler;
            }
            activity.lightServiceBinder.service.listener= activity.mainView;
            activity.lightServiceBinder.service.activity=activity;
            activity.lightServiceBinder.service.callbackHandler=activity.actionHandler;
            // Started last, after the binder fields are set, because that thread reads
            // activity.lightServiceBinder.
            new StatusCheckThread(this).start();
            Log.w("CONNECTION","connected");
        }//onServiceConnected


        @Override
        public void onServiceDisconnected(ComponentName cn) {
            Log.w("CONNECTION","disconnected");
        }//onServiceDisconnected
    }
