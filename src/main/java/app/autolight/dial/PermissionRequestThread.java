package app.autolight.dial;

public class PermissionRequestThread extends Thread {
    public final PermissionRequester owner;

    public PermissionRequestThread(PermissionRequester permissionRequester) {
        this.owner = permissionRequester;
    }

    @Override
    public void run() {
        // Same pause as the exit menu's threads, then the slider closes.
        try {
            sleep(250);
            owner.host.mainView.lightSlider.close();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
