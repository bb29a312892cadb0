/*
 * Drives the app through a simulated Bluetooth gateway: each test starts the app, switches the
 * gateway on, picks it from the connection dialog and follows the outcome. Success is judged by
 * the connection state, the application mode, the progress events, the home status and the frames
 * the gateway received. Failures are judged by an alert whose title and message the language
 * parser gives for two text ids.
 */
package nl.peldevel.servicetoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import bluetoothgateway.BluetoothGateway;

import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.ble.ProgressEvent;
import nl.peldevel.servicetoolapp_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The device over the Bluetooth gateway stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class BluetoothTest {

    @Test
    public void bluetoothGatewayIsFoundUnlockedAndCarriesTheDeviceJobs() {
        MainActivity main = AppRunner.start().get();
        BluetoothGateway gateway = BluetoothGateway.switchOn(main);
        // Collects every progress event the controller reports in a thread-safe list; its contents
        // become the assertion message on failure.
        List<ProgressEvent> steps = new CopyOnWriteArrayList<>();
        MainApplication.getMainApplication().getBleConnectionController().addProgressListener(steps::add);

        pickGateway(main);
        // Up to 20 s for bonding and unlocking to finish and the connection to report CONNECTED.
        assertTrue(AppRunner.runUntil(AppRunner::connected, 20000));
        assertEquals(AppModeController.ApplicationMode.BLUETOOTH_MODE,
                MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode());
        // containsAll checks only that these four events occurred, not their order or the absence
        // of others.
        assertTrue(steps.toString(), steps.containsAll(java.util.Arrays.asList(ProgressEvent.INITIALIZING,
                ProgressEvent.BONDING_REQUIRED, ProgressEvent.BONDED, ProgressEvent.UNLOCKING)));
        // "Heating" on the status view shows device data arriving, and the frame check confirms
        // that a request for the sample identifier passed through the gateway.
        assertTrue(AppRunner.runUntil(() -> "Heating".equals(StartTest.text(main, R.id.statusView)), 10000));
        assertTrue(gateway.frames().stream().anyMatch(frame -> new String(frame, StandardCharsets.UTF_8).contains("\"dataIdentifier\":\"sample\"")));
    }

    @Test
    public void aWrongUnlockAnswerEndsTheConnectionWithItsMessage() {
        MainActivity main = AppRunner.start().get();
        BluetoothGateway gateway = BluetoothGateway.switchOn(main);
        // The gateway answers the unlock wrongly, so the connection must end with the alert and
        // before any device job is sent, which the empty frame list checks.
        gateway.refuseUnlock(true);

        pickGateway(main);
        assertTrue(AppRunner.runUntil(() -> shows("11546", "11547"), 15000));
        assertNotEquals(AppModeController.ApplicationMode.BLUETOOTH_MODE,
                MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode());
        assertTrue(gateway.frames().isEmpty());
    }

    @Test
    public void aGatewayThatGoesOutOfRangeIsReportedAndTheAppStops() {
        MainActivity main = AppRunner.start().get();
        BluetoothGateway gateway = BluetoothGateway.switchOn(main);
        pickGateway(main);
        assertTrue(AppRunner.runUntil(AppRunner::connected, 20000));

        // Losing the gateway must first drop the connection, then within 45 s show the alert and
        // leave the app in SUSPENDED_MODE.
        gateway.goOutOfRange();
        assertTrue(AppRunner.runUntil(() -> !AppRunner.connected(), 15000));
        assertTrue(AppRunner.runUntil(() -> shows("11546", "11547"), 45000));
        assertEquals(AppModeController.ApplicationMode.SUSPENDED_MODE,
                MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode());
    }

    /**
     * True when any shown AlertDialog is still showing with the title and message that the
     * language parser returns for the two ids; String.valueOf turns a null title or message into
     * "null" instead of throwing.
     */
    private static boolean shows(String title, String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && text(title).equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))
                    && text(message).equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return true;
            }
        }
        return false;
    }

    private static String text(String id) {
        return MainApplication.getMainApplication().getLanguageParser().textForId(id);
    }

    /**
     * Clicks Bluetooth in the connection dialog, then gives the looper 300 ms before the dialog is
     * looked up again under its tag for the device list.
     */
    private static void pickGateway(MainActivity main) {
        View chooser = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("connection_dialog")).getView();
        chooser.findViewById(R.id.button_bluetooth).performClick();
        AppRunner.run(300);
        DialogFragment select = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("connection_dialog");
        ListView gateways = select.getView().findViewById(R.id.devicesList);
        // The list fills as the scan finds gateways; up to 10 s for the first row, which must
        // carry BluetoothGateway.NAME.
        assertTrue(AppRunner.runUntil(() -> gateways.getAdapter().getCount() > 0, 10000));
        View row = gateways.getAdapter().getView(0, null, gateways);
        assertEquals(BluetoothGateway.NAME, ((TextView) row.findViewById(nl.peldevel.ble.R.id.text)).getText().toString());
        // Clicking row 0 starts the connection to that gateway.
        gateways.performItemClick(row, 0, 0);
    }
}
