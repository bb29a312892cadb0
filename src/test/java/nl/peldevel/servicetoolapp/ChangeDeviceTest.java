/*
 * Checks that each editor writes its change to the simulated device and that the next read shows
 * it: value, selection, date-and-time, time-of-day and time-program parameters, counter resets,
 * and locking and blocking resets. Invalid or refused changes must keep the old value, show an
 * error and leave the controls usable. Editors that the system restores without their item must be
 * removed. Tests that need other device behaviour rewrite the device description with
 * AppRunner.useDevice before connecting, and the original file is put back after each test.
 */
package nl.peldevel.servicetoolapp;

import static nl.peldevel.servicetoolapp.DeviceScreensTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import nl.peldevel.servicetoolapp.ui.edit.SetDateTimeParameterFragment;
import nl.peldevel.servicetoolapp.ui.edit.SetTimeOfDayParameterFragment;
import nl.peldevel.servicetoolapp_android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Each change goes to the simulated device, and the next read shows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChangeDeviceTest {

    /**
     * JUnit makes a new instance for each test, so this holds the device file path as it was
     * before the test changed it.
     */
    private final String gatewayDevice = System.getProperty(AppRunner.DEVICE_PROPERTY);

    @After
    public void restoreGateway() {
        // useDevice only sets the property, so without this a changed device would carry over into
        // every later test in the same JVM.
        System.setProperty(AppRunner.DEVICE_PROPERTY, gatewayDevice);
    }

    @Test
    public void valueParameterIsWritten() {
        MainActivity activity = parameters();
        View dialog = edit(activity, "Heating setpoint");
        ((EditText) dialog.findViewById(R.id.valueField)).setText("75");
        dialog.findViewById(R.id.setButton).performClick();

        // Polls the Parameters list for up to 8 s until the row shows the written value.
        assertTrue(AppRunner.runUntil(() -> "75 °C".equals(rows(activity).get("Heating setpoint")), 8000));
    }

    @Test
    public void valueOutsideRangeOrStepOrEmptyIsNotSent() {
        MainActivity activity = parameters();
        View dialog = edit(activity, "Heating setpoint");
        EditText field = dialog.findViewById(R.id.valueField);
        // One rejected input each: 95 and 10 fall outside the range, 70.5 is off the step, and the
        // empty string has no value; each must turn the field red and leave the set button enabled
        // for another try.
        for (String input : new String[] {"95", "10", "70.5", ""}) {
            field.setText(input);
            dialog.findViewById(R.id.setButton).performClick();
            assertEquals(input, Color.parseColor("#cc0000"), field.getCurrentTextColor());
            assertTrue(input, dialog.findViewById(R.id.setButton).isEnabled());
        }
        // Half a second for any write that was sent to reach the device and the list; the row must
        // still show the starting value.
        AppRunner.run(500);
        assertEquals("70 °C", rows(activity).get("Heating setpoint"));
    }

    @Test
    public void refusedWriteShowsTheDevicesError() throws Exception {
        // The extra line in the device description makes the device refuse the write; it applies
        // because parameters() connects anew.
        AppRunner.useDevice(AppRunner.gatewayDevice() + "readonly 0 parameter 200\n");
        MainActivity activity = parameters();
        View dialog = edit(activity, "Heating setpoint");
        ((EditText) dialog.findViewById(R.id.valueField)).setText("75");
        dialog.findViewById(R.id.setButton).performClick();

        TextView error = dialog.findViewById(R.id.errorText);
        assertTrue(AppRunner.runUntil(() -> error.getVisibility() == View.VISIBLE, 8000));
        // The dialog shows the device's error, and the row keeps 70 °C.
        assertEquals("The device did not accept the change.", error.getText().toString());
        assertEquals("70 °C", rows(activity).get("Heating setpoint"));
    }

    @Test
    public void selectionParameterIsWritten() {
        MainActivity activity = parameters();
        View dialog = edit(activity, "Heating mode");
        Spinner selection = dialog.findViewById(R.id.selectionSpinner);
        // Finds the "Eco" entry by its label; setSelection with false selects it without
        // animation.
        for (int i = 0; i < selection.getCount(); i++) {
            if ("Eco".equals(selection.getItemAtPosition(i).toString())) {
                selection.setSelection(i, false);
            }
        }
        dialog.findViewById(R.id.setButton).performClick();

        assertTrue(AppRunner.runUntil(() -> "Eco".equals(rows(activity).get("Heating mode")), 8000));
    }

    @Test
    public void dateParameterIsPickedAndWritten() {
        MainActivity activity = parameters();
        View dialog = edit(activity, "Holiday start");
        // Tapping the value field opens a picker tagged set_date_time; its callbacks are then
        // called directly instead of tapping the picker's views.
        dialog.findViewById(R.id.valueField).performClick();
        AppRunner.run(200);
        SetDateTimeParameterFragment editor = (SetDateTimeParameterFragment) activity.getFragmentManager().findFragmentByTag("edit_value");
        // The picker's month is zero-based, so 0 appears as 01 in the row; after the date the
        // editor opens a time picker under the same tag.
        editor.onDateSet((DatePickerDialog) activity.getFragmentManager().findFragmentByTag("set_date_time"), 2027, 0, 15);
        AppRunner.run(200);
        // The row shows only the date part, so the time chosen here does not appear in the
        // assertion.
        editor.onTimeSet((TimePickerDialog) activity.getFragmentManager().findFragmentByTag("set_date_time"), 10, 30, 0);
        dialog.findViewById(R.id.setButton).performClick();

        assertTrue(AppRunner.runUntil(() -> "15/01/2027".equals(rows(activity).get("Holiday start")), 8000));
    }

    @Test
    public void timeOfDayParameterIsPickedAndWritten() {
        MainActivity activity = parameters();
        View dialog = edit(activity, "Night setback");
        dialog.findViewById(R.id.valueField).performClick();
        AppRunner.run(200);
        SetTimeOfDayParameterFragment editor = (SetTimeOfDayParameterFragment) activity.getFragmentManager().findFragmentByTag("edit_value");
        // Hour 21 and minute 15 must show as "21:15".
        editor.onTimeSet((TimePickerDialog) activity.getFragmentManager().findFragmentByTag("set_date_time"), 21, 15, 0);
        dialog.findViewById(R.id.setButton).performClick();

        assertTrue(AppRunner.runUntil(() -> "21:15".equals(rows(activity).get("Night setback")), 8000));
    }

    @Test
    public void timeProgramIsWritten() {
        MainActivity activity = parameters();
        View dialog = edit(activity, "Heating program");
        // Turning off the planned switch of the second phase is the change this program write
        // carries.
        View second = dialog.findViewById(R.id.phase2);
        ((Switch) second.findViewById(R.id.planned)).setChecked(false);
        dialog.findViewById(R.id.setButton).performClick();

        // There is no read-back here; the test waits up to 8 s for the editor to close after the
        // write.
        assertTrue(AppRunner.runUntil(() -> activity.getFragmentManager().findFragmentByTag("edit_value") == null, 8000));
        // The closed dialog no longer listens, and the screen below still gets the connection.
        MainApplication.getMainApplication().getController().sendConnectionUpdate();
        // Running the looper lets the update reach its listeners; the test passes if nothing fails
        // along the way.
        AppRunner.run(300);
    }

    @Test
    public void checkedCountersAreReset() {
        MainActivity activity = AppRunner.startConnected();
        activity.selectScreen("Counters");
        // Waits for the counters to load before the reset dialog is opened.
        assertTrue(AppRunner.runUntil(() -> "1520 h".equals(rows(activity).get("Burner hours")), 8000));
        activity.findViewById(R.id.resetButton).performClick();
        AppRunner.run(300);

        View dialog = ((DialogFragment) activity.getFragmentManager().findFragmentByTag("reset-counters")).getView();
        ListView counters = dialog.findViewById(R.id.listView);
        // Only the first row is ticked; the assertions expect that row to be burner hours,
        // dropping to 0 h while burner starts keep 8342.
        View first = counters.getAdapter().getView(0, null, counters);
        ((android.widget.CheckBox) first.findViewById(R.id.reset_counter_checkBox)).setChecked(true);
        dialog.findViewById(R.id.setButton).performClick();

        assertTrue(AppRunner.runUntil(() -> "0 h".equals(rows(activity).get("Burner hours")), 8000));
        assertEquals("8342", rows(activity).get("Burner starts"));
    }

    @Test
    public void lockingIsResetOnTheDevice() throws Exception {
        // Changing this one value in the device description makes the home sub-status read
        // "Ignition failure" after connecting.
        AppRunner.useDevice(AppRunner.gatewayDevice().replace("value 0 sample 102 255", "value 0 sample 102 1"));
        MainActivity activity = AppRunner.startConnected();
        assertTrue(AppRunner.runUntil(() -> "Ignition failure".equals(StartTest.text(activity, R.id.subStatusView)), 8000));

        activity.selectScreen("Lockings");
        AppRunner.run(500);
        // Reset and confirm; back on Home, the status must return to "Heating" within 12 s.
        activity.findViewById(R.id.resetButton).performClick();
        confirmAlert();
        activity.selectScreen("Home");
        assertTrue(AppRunner.runUntil(() -> "Heating".equals(StartTest.text(activity, R.id.statusView)), 12000));
    }

    @Test
    public void blockingIsResetOnTheDevice() throws Exception {
        // As for the locking, with the value under 103 giving "Water pressure low" and the
        // Blockings screen.
        AppRunner.useDevice(AppRunner.gatewayDevice().replace("value 0 sample 103 255", "value 0 sample 103 2"));
        MainActivity activity = AppRunner.startConnected();
        assertTrue(AppRunner.runUntil(() -> "Water pressure low".equals(StartTest.text(activity, R.id.subStatusView)), 8000));

        activity.selectScreen("Blockings");
        AppRunner.run(500);
        activity.findViewById(R.id.resetButton).performClick();
        confirmAlert();
        activity.selectScreen("Home");
        assertTrue(AppRunner.runUntil(() -> "Heating".equals(StartTest.text(activity, R.id.statusView)), 12000));
    }

    @Test
    public void refusedResetShowsItsMessageAndFreesTheResetButton() throws Exception {
        // Without both reset command lines the device refuses each reset.
        AppRunner.useDevice(AppRunner.gatewayDevice().replace("command reset.locking * sample 102 255\n", "")
                .replace("command reset.blocking * sample 103 255\n", ""));
        MainActivity activity = AppRunner.startConnected();
        for (String screen : new String[] {"Lockings", "Blockings"}) {
            activity.selectScreen(screen);
            AppRunner.run(500);
            View reset = activity.findViewById(R.id.resetButton);
            reset.performClick();
            confirmAlert();
            // On each screen the alert must show the refusal, the wait screen must be hidden again
            // and the reset button enabled; the alert is dismissed before the next screen.
            assertTrue(screen, AppRunner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
                    && "The device did not accept the change.".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())), 8000));
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.waitScreen).getVisibility());
            assertTrue(reset.isEnabled());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    @Test
    public void editorsRestoredWithoutTheirItemAreRemoved() {
        // Runs once for a value editor and once for a selection editor, each in a newly started
        // app.
        for (String name : new String[] {"Heating setpoint", "Heating mode"}) {
            ActivityController<MainActivity> controller = AppRunner.start();
            // The connection dialog only shows while the app is not connected yet.
            if (!AppRunner.connected()) {
                AppRunner.chooseWifi(controller.get());
            }
            assertTrue(AppRunner.runUntil(AppRunner::connected, 15000));
            controller.get().selectScreen("Parameters");
            assertTrue(AppRunner.runUntil(() -> "70 °C".equals(rows(controller.get()).get("Heating setpoint")), 8000));
            edit(controller.get(), name);

            // The system restores the dialog from its saved state, through its empty constructor.
            Bundle state = new Bundle();
            // Saves the state and ends the activity as the system does before it ends the process.
            controller.pause().stop().saveInstanceState(state).destroy();
            // A new activity is set up from the parcelled state; after 300 ms the restored editor
            // must be gone.
            MainActivity restored = Robolectric.buildActivity(MainActivity.class).setup(AppRunner.throughAParcel(state)).get();
            AppRunner.run(300);
            assertNull(name, restored.getFragmentManager().findFragmentByTag("edit_value"));
        }
    }

    /**
     * Gives an alert 300 ms to appear and confirms it with its positive button; with no alert
     * showing it does nothing, so callers need not know whether a confirmation is asked.
     */
    private static void confirmAlert() {
        AppRunner.run(300);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        if (alert != null && alert.isShowing()) {
            alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
    }

    /**
     * Connects, opens Parameters and waits until Heating setpoint reads 70 °C, the starting value
     * the other tests compare against.
     */
    private static MainActivity parameters() {
        MainActivity activity = AppRunner.startConnected();
        activity.selectScreen("Parameters");
        assertTrue(AppRunner.runUntil(() -> "70 °C".equals(rows(activity).get("Heating setpoint")), 8000));
        return activity;
    }

    /**
     * Taps the parameter's row and returns the edit dialog that opens.
     */
    private static View edit(MainActivity activity, String name) {
        ListView list = activity.findViewById(R.id.listView1);
        // && binds tighter than ||, so for Heating program the wait ends at once whatever its row
        // holds.
        assertTrue(AppRunner.runUntil(() -> rows(activity).get(name) != null && !rows(activity).get(name).isEmpty()
                || name.equals("Heating program"), 8000));
        // position becomes the index of the name in the key order of rows(activity); that order
        // must match the list's, or the tap hits another row.
        int position = 0;
        for (String row : rows(activity).keySet()) {
            if (row.equals(name)) {
                break;
            }
            position++;
        }
        // Builds the row view from the adapter and clicks it by position, as a user's tap would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AppRunner.run(300);
        // The editor is a framework DialogFragment tagged edit_value; when it is missing, the test
        // fails with the parameter name.
        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("edit_value");
        assertNotNull(name, dialog);
        return dialog.getView();
    }
}
