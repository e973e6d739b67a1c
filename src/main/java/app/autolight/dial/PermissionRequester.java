/*
 * On a centre press, starts a PermissionRequestThread with this listener, then calls
 * getLEDPermission on the calling thread.
 */
package app.autolight.dial;

import xnj.lazydog.autolight.MainView;

//获取权限
public class PermissionRequester
        extends
        MenuPanel.DefaultMenuListener {
    public final MainView.ModeHandler host;

    public PermissionRequester(MainView.ModeHandler host) {
        this.host = host;
    }

    @Override
    public void onCenterPressed() {
        new PermissionRequestThread(this).start();
        host.mainView.getLEDPermission();
    }
}
