package nl.peldevel.servicetoolapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import nl.peldevel.servicetoolapp.util.log.LogManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README.md): opens the app from its launcher intent as a user does,
 * picks WiFi in the connection dialog, keeps the main looper running for -Dstart.seconds
 * (default 20), prints the app's log and saves the screen to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class Start {

    @Test
    public void run() throws IOException {
        ActivityController<MainActivity> controller = AppRunner.start();
        MainActivity activity = controller.get();
        AppRunner.chooseWifi(activity);
        AppRunner.run(Long.getLong("start.seconds", 20) * 1000);

        File log = new File(activity.getCacheDir(), "log");
        File copy = new File("target/start-log");
        copy.mkdirs();
        LogManager.copy(copy);
        for (File file : copy.listFiles()) {
            System.out.print(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png (log folder " + log + ")");
    }
}
