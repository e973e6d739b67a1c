/*
 * Runs the view's onStart on its own thread, then exits.
 */
package app.autolight.dial;

public class ViewStartThread extends Thread {
    public final SpriteView view;

    public ViewStartThread(SpriteView view) {
        this.view = view;
    }

    @Override
    public void run() {
        view.onStart();
    }
}
