package app.autolight.dial;

public class MenuOpenThread extends Thread {
    public final MenuPanel panel;

    public MenuOpenThread(MenuPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        // After the pause, a tap outside the opened menu may close it.
        try {
            sleep(250);
            panel.closing = true;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
