/*
 * A broadcast receiver whose onReceive takes no action on any intent it gets.
 */
package xnj.lazydog.autolight;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class VolumeChangedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

    }
}
