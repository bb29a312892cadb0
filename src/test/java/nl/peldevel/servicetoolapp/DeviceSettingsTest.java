/*
 * Robolectric tests that drive MainActivity through its options menu, its dialog fragments and its
 * home screen against a connected gateway, checking that the service code, DF/DU values,
 * configuration numbers, CAN reset and device clock reach the device and show up again in the app.
 * Most tests start connected, raise the user level by password where the menu hides an item, and
 * open a dialog by passing a freshly built menu item to onOptionsItemSelected. They then type
 * values, press set, confirm the latest AlertDialog and poll with AppRunner.runUntil until the
 * dialog, the controller or the screen shows the expected state. The gateway device property is
 * saved per test and written back afterwards, because the CAN test swaps the device.
 */
package nl.peldevel.servicetoolapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import nl.peldevel.servicetoolapp_android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The service code, DF/DU, CN1/CN2, the CAN reset and the device's date and time.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DeviceSettingsTest {

    /**
     * Read when JUnit creates the instance, and it creates one per test method, so this is the
     * value from before the current test.
     */
    private final String gatewayDevice = System.getProperty(AppRunner.DEVICE_PROPERTY);

    /**
     * Writes the saved value back so a device chosen during one test does not carry into the next.
     */
    @After
    public void restoreGateway() {
        System.setProperty(AppRunner.DEVICE_PROPERTY, gatewayDevice);
    }

    /**
     * Resetting the service code needs no confirmation alert: pressing set alone must close the
     * dialog, and reopening it must show the stub's code cleared from "Service B" to "None".
     */
    @Test
    public void serviceCodeIsReset() {
        MainActivity activity = AppRunner.startConnected();
        View dialog = openFromMenu(activity, R.id.action_servicecode, "ResetserviceCodeFragment");
        TextView code = dialog.findViewById(R.id.value1Field);
        assertTrue(AppRunner.runUntil(() -> "Service B".equals(code.getText().toString()), 8000));

        dialog.findViewById(R.id.setButton).performClick();
        // The dialog has to be gone before reopening, or openFromMenu could find the old fragment
        // under the same tag.
        assertTrue(AppRunner.runUntil(() -> activity.getFragmentManager().findFragmentByTag("ResetserviceCodeFragment") == null, 8000));
        View again = openFromMenu(activity, R.id.action_servicecode, "ResetserviceCodeFragment");
        assertTrue(AppRunner.runUntil(() -> "None".equals(((TextView) again.findViewById(R.id.value1Field)).getText().toString()), 8000));
    }

    /**
     * At user level both the DF/DU and CAN reset items are hidden; they are checked before login
     * to prove that the login is what makes DF/DU appear.
     */
    @Test
    public void dfDuAreSetAtServiceLevel() {
        MainActivity activity = AppRunner.startConnected();
        Menu userMenu = menu(activity);
        assertFalse(userMenu.findItem(R.id.action_dfdu).isVisible());
        assertFalse(userMenu.findItem(R.id.action_resetcan).isVisible());
        loginAsService(activity);

        View dialog = openFromMenu(activity, R.id.action_dfdu, "SetDfDuValueFragment");
        EditText df = dialog.findViewById(R.id.value1Field);
        assertTrue(AppRunner.runUntil(() -> "3".equals(df.getText().toString()), 8000));
        df.setText("4");
        ((EditText) dialog.findViewById(R.id.value2Field)).setText("9");
        dialog.findViewById(R.id.setButton).performClick();
        confirm();

        // The dialog closes after the send, so the result is read from the controller's current
        // DF/DU object; Long.equals on a null value gives false rather than throwing, so the poll
        // keeps waiting until both values arrive.
        assertTrue(AppRunner.runUntil(() -> {
            nl.peldevel.servicetoolapp.data.DfDuData dfDu = MainApplication.getMainApplication().getController().getCurrentDfDuObject();
            return Long.valueOf(4).equals(dfDu.getDfValue()) && Long.valueOf(9).equals(dfDu.getDuValue());
        }, 8000));
    }

    @Test
    public void configurationNumbersAreSetAndTheDeviceIsFoundAgain() {
        MainActivity activity = AppRunner.startConnected();
        loginAsService(activity);
        View dialog = openFromMenu(activity, R.id.action_cn1cn2, "SetConfigurationNumberValueFragment");
        EditText cn1 = dialog.findViewById(R.id.value1Field);
        assertTrue(AppRunner.runUntil(() -> "1".equals(cn1.getText().toString()), 8000));
        cn1.setText("5");
        ((EditText) dialog.findViewById(R.id.value2Field)).setText("6");
        dialog.findViewById(R.id.setButton).performClick();
        confirm();

        // Setting CN1/CN2 drops and re-finds the device, so each wait here allows 15 seconds and
        // the dialog is only reopened once AppRunner reports a connection again.
        assertTrue(AppRunner.runUntil(() -> activity.getFragmentManager().findFragmentByTag("SetConfigurationNumberValueFragment") == null, 15000));
        assertTrue(AppRunner.runUntil(AppRunner::connected, 15000));
        View again = openFromMenu(activity, R.id.action_cn1cn2, "SetConfigurationNumberValueFragment");
        assertTrue(AppRunner.runUntil(() -> "5".equals(((EditText) again.findViewById(R.id.value1Field)).getText().toString()), 8000));
    }

    /**
     * Negative input must be refused before any confirmation: no AlertDialog may exist after set.
     * The first pass raises none, so the null check in the second pass still tests only that pass.
     */
    @Test
    public void negativeDfDuOrConfigurationNumbersAreNotOffered() {
        MainActivity activity = AppRunner.startConnected();
        loginAsService(activity);
        for (int item : new int[] {R.id.action_dfdu, R.id.action_cn1cn2}) {
            String tag = item == R.id.action_dfdu ? "SetDfDuValueFragment" : "SetConfigurationNumberValueFragment";
            View dialog = openFromMenu(activity, item, tag);
            EditText first = dialog.findViewById(R.id.value1Field);
            // Waits for the device's value to fill the field, so the typed "-4" is not overwritten
            // when it arrives.
            assertTrue(tag, AppRunner.runUntil(() -> !first.getText().toString().isEmpty(), 8000));
            first.setText("-4");
            ((EditText) dialog.findViewById(R.id.value2Field)).setText("9");
            dialog.findViewById(R.id.setButton).performClick();
            AppRunner.run(300);
            assertNull(tag, ShadowAlertDialog.getLatestAlertDialog());
            // Cancel closes the dialog so the next pass finds only its own fragment by tag.
            dialog.findViewById(R.id.cancelButton).performClick();
            AppRunner.run(300);
        }
    }

    /**
     * Recreates the activity while a send is still waiting for its answer; once the answer comes,
     * the dialog must still be removed from the new activity's fragment manager.
     */
    @Test
    public void dialogsTurnedDuringASendStillClose() {
        // Started through the controller rather than startConnected, because recreate needs the
        // ActivityController.
        ActivityController<MainActivity> controller = AppRunner.start();
        AppRunner.chooseWifi(controller.get());
        assertTrue(AppRunner.runUntil(AppRunner::connected, 15000));
        loginAsService(controller.get());
        for (int item : new int[] {R.id.action_dfdu, R.id.action_servicecode}) {
            String tag = item == R.id.action_dfdu ? "SetDfDuValueFragment" : "ResetserviceCodeFragment";
            View dialog = openFromMenu(controller.get(), item, tag);
            TextView first = dialog.findViewById(R.id.value1Field);
            assertTrue(tag, AppRunner.runUntil(() -> !first.getText().toString().isEmpty(), 8000));
            // Answers are held before set is pressed, so the send is still pending when the
            // activity is recreated.
            CountDownLatch answers = holdAnswers();
            dialog.findViewById(R.id.setButton).performClick();
            if (item == R.id.action_dfdu) {
                confirm();
            }
            // Recreate first, release second: releasing first could let the dialog close before
            // the turn, and the test would prove nothing.
            controller.recreate();
            answers.countDown();
            assertTrue(tag, AppRunner.runUntil(() -> controller.get().getFragmentManager().findFragmentByTag(tag) == null, 8000));
        }
    }

    @Test
    public void canResetIsOfferedForCanDevicesAndSent() throws Exception {
        // Loads a CAN device description from the stubs folder before starting, so the app
        // connects to that device instead of the default one.
        AppRunner.useDevice(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/native/bdr-device.txt")), "UTF-8"));
        MainActivity canActivity = AppRunner.startConnected();
        assertTrue(AppRunner.runUntil(() -> StartTest.drawerLabels(canActivity).contains("Reset device"), 8000));
        Menu menu = menu(canActivity);
        assertTrue(menu.findItem(R.id.action_resetcan).isVisible());

        // Counts the log lines so far, so only a send caused by this reset can raise the count.
        int before = AppRunner.logged("sendCommandToDevice");
        canActivity.onOptionsItemSelected(menu.findItem(R.id.action_resetcan));
        confirm();
        assertTrue(AppRunner.runUntil(() -> AppRunner.logged("sendCommandToDevice") > before, 8000));
        // The device's answer must come back as a result of 0.
        assertTrue(AppRunner.runUntil(() -> AppRunner.logged("Received: {\"result\":0}") > 0, 8000));
    }

    @Test
    public void homeScreenSetsTheDeviceClock() {
        MainActivity activity = AppRunner.startConnected();
        View button = activity.findViewById(R.id.systemDateTimeButton);
        assertTrue(AppRunner.runUntil(() -> button.getVisibility() == View.VISIBLE && button.isEnabled(), 8000));
        button.performClick();
        confirm();

        activity.selectScreen("Trending");
        // Today's date in day/month/year form; the clock row on the Trending screen must begin
        // with it once the device has taken the phone's time.
        String today = new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date());
        assertTrue(AppRunner.runUntil(() -> {
            String clock = DeviceScreensTest.rows(activity).get("Device clock");
            return clock != null && clock.startsWith(today);
        }, 15000));
    }

    /**
     * Holds the device's answers back until the latch is counted down, as a slow device does: the
     * threads that hand them on to the app wait on it.
     */
    private static CountDownLatch holdAnswers() {
        // Both fields are private, so they are read through reflection.
        Object serviceTool = ReflectionHelpers.getField(MainApplication.getMainApplication().getStlManager(), "m_serviceTool");
        ExecutorService handlers = ReflectionHelpers.getField(serviceTool, "stlHandlerThread");
        CountDownLatch latch = new CountDownLatch(1);
        // Each task holds an executor thread until the latch opens, and work queued behind them
        // waits as long.
        for (int i = 0; i < 4; i++) {
            handlers.execute(() -> {
                try {
                    latch.await();
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag set for the executor's thread instead of swallowing
                    // it.
                    Thread.currentThread().interrupt();
                }
            });
        }
        // The caller must count this down, or the blocked threads keep holding back answers in
        // later steps.
        return latch;
    }

    /**
     * Sets the service password directly on the controller, then waits until the DF/DU item shows,
     * as proof that the new level has reached the menu.
     */
    private static void loginAsService(MainActivity activity) {
        MainApplication.getMainApplication().getUserLevelController().newUserLevelPassword("service-pass");
        assertTrue(AppRunner.runUntil(AppRunner::connected, 15000));
        assertTrue(AppRunner.runUntil(() -> menu(activity).findItem(R.id.action_dfdu).isVisible(), 8000));
    }

    /**
     * A new menu on each call, so item visibility is whatever onCreateOptionsMenu decides at that
     * moment rather than a cached state.
     */
    static Menu menu(MainActivity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /**
     * Waits 300 ms for the fragment; if no fragment carries the tag, the getView call throws a
     * NullPointerException.
     */
    private static View openFromMenu(MainActivity activity, int item, String tag) {
        activity.onOptionsItemSelected(menu(activity).findItem(item));
        AppRunner.run(300);
        return ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getView();
    }

    /**
     * Gives the confirmation alert 300 ms to appear, presses its positive button, then runs 100 ms
     * so the action it starts gets going.
     */
    private static void confirm() {
        AppRunner.run(300);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.run(100);
    }
}
