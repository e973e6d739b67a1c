/*
 * Menu listener whose left press starts a ShutdownThread and whose right press starts a
 * MoveToBackThread; each thread reaches host through this object.
 */
package app.autolight.dial;

import xnj.lazydog.autolight.MainView;

//退出，最小化到后台
public class ExitActions extends MenuPanel.DefaultMenuListener {
    public final MainView.ModeHandler host;

    public ExitActions(MainView.ModeHandler host) {
        this.host = host;
    }

    @Override
    public void onLeftPressed() {
        new ShutdownThread(this).start();
    }

    @Override
    public void onRightPressed() {
        new MoveToBackThread(this).start();
    }
}
