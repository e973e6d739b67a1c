package xnj.lazydog.autolight;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README: starts the app on the device stand-in, as the launcher does,
 * prints the service status and saves the screen to target/screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends RunningApp {
    @Test
    public void startTheApp() throws Exception {
        start();
        Bitmap screen = Bitmap.createBitmap((int) view.screenWidth, (int) view.screenHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(screen);
        for (int frame = 0; frame < 120; frame++)
            view.draw(canvas);
        System.out.println("LightService status: " + service.status);
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }
}
