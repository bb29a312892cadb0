package nl.peldevel.servicetoolapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import androidx.fragment.app.DialogFragment;

import contentserver.ContentServer;

import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.ui.settings.SettingsActivity;
import nl.peldevel.servicetoolapp_android.R;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import timber.log.Timber;

/**
 * Starts the app as a user opens it, with a Wi-Fi network connected and the permissions that it
 * asks for granted, and runs its main looper while the stand-ins answer from their own threads.
 */
public class AppRunner {

    public static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT};

    /**
     * The system property that names the device file of the native library stand-in.
     */
    public static final String DEVICE_PROPERTY = "servicetool.device";
    private static final String GATEWAY_DEVICE = System.getProperty(DEVICE_PROPERTY);
    private static final AtomicInteger CONNECTS = new AtomicInteger();
    private static final java.util.List<String> LOG = new java.util.concurrent.CopyOnWriteArrayList<>();

    static {
        try {
            ContentServer.start(new File(System.getProperty("contentserver.dir")), Integer.getInteger("contentserver.port", 443));
        } catch (Exception e) {
            throw new IllegalStateException("The content server stand-in did not start", e);
        }
        if (Boolean.getBoolean("app.log")) {
            ShadowLog.stream = System.out;
        }
        Timber.plant(new Timber.Tree() {
            @Override
            protected void log(int priority, String tag, String message, Throwable t) {
                LOG.add(message);
                if (message.startsWith("ServiceToolLib.connectAsync")) {
                    CONNECTS.incrementAndGet();
                }
                if (Boolean.getBoolean("app.log")) {
                    System.out.println(message);
                }
            }
        });
    }

    public static String gatewayDevice() throws IOException {
        return new String(Files.readAllBytes(Paths.get(GATEWAY_DEVICE)), StandardCharsets.UTF_8);
    }

    /**
     * Puts another device behind the gateway from the next connect on.
     */
    public static void useDevice(String description) throws IOException {
        File file = File.createTempFile("device", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), description.getBytes(StandardCharsets.UTF_8));
        System.setProperty(DEVICE_PROPERTY, file.getAbsolutePath());
    }

    /**
     * The connects that the app asked of the library since the last start.
     */
    public static int connectAttempts() {
        return CONNECTS.get();
    }

    /**
     * How many lines of the app's log since the last start begin with the text.
     */
    public static int logged(String start) {
        int count = 0;
        for (String line : LOG) {
            if (line.startsWith(start)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Starts the app, picks WiFi and waits until the device is connected.
     */
    public static MainActivity startConnected() {
        MainActivity activity = start().get();
        chooseWifi(activity);
        if (!runUntil(AppRunner::connected, 15000)) {
            throw new AssertionError("The app did not connect to the device");
        }
        return activity;
    }

    public static ActivityController<MainActivity> start() {
        CONNECTS.set(0);
        LOG.clear();
        ContentServer.fail("/", 0);
        Application application = MainApplication.getMainApplication();
        shadowOf(application).grantPermissions(PERMISSIONS);
        ConnectivityManager connectivity = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Picks WiFi in the connection dialog that the app shows at its start.
     */
    public static void chooseWifi(MainActivity activity) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("connection_dialog");
        dialog.getView().findViewById(R.id.button_wifi).performClick();
    }

    /**
     * Opens the settings from the main menu as the user does.
     */
    public static SettingsActivity openSettings(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent started;
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (!SettingsActivity.class.getName().equals(started.getComponent().getClassName()));
        return Robolectric.buildActivity(SettingsActivity.class, started).setup().get();
    }

    public static boolean connected() {
        return MainApplication.getMainApplication().getController().getCurrentConnectionState().currentState()
                == ConnectionState.StateOfConnection.CONNECTED;
    }

    /**
     * Runs the main looper until the condition holds or the time is up; returns the condition.
     */
    public static boolean runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The main looper's clock moves with the real time, so delayed UI work comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return condition.getAsBoolean();
            }
        }
    }

    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /**
     * The saved state as the system hands it back after the app's process was ended: written to
     * a parcel and read again.
     */
    public static android.os.Bundle throughAParcel(android.os.Bundle state) {
        android.os.Parcel parcel = android.os.Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        android.os.Bundle restored = parcel.readBundle(AppRunner.class.getClassLoader());
        parcel.recycle();
        return restored;
    }
}
