/*
 * Calls the view's onStart once, on a fresh background thread.
 */
package app.autolight.dial;

public class ViewRestartThread extends Thread {
    public final SpriteView view;

    public ViewRestartThread(SpriteView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.onStart();
    }
}
