/*
 * Robolectric tests of a connected device's data screens, of switching between two devices, of the
 * versions listed in settings, and of the dialogs for an invalid gateway or an older OBD
 * configuration. Screen tests start connected, select a screen by name and read the list through
 * rows, which maps each row's name to its value; runUntil polls until the expected value appears,
 * because values arrive asynchronously. Two tests change which device the gateway reports through
 * AppRunner.useDevice, which changes a system property, and the @After method puts the saved value
 * back.
 */
package nl.peldevel.servicetoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import nl.peldevel.servicetoolapp.ui.settings.SettingsActivity;
import nl.peldevel.servicetoolapp_android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Several devices, the device screens, the versions and the gateway reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class DeviceScreensTest {

    /**
     * JUnit creates a new instance for each test, so this holds the property as it was before the
     * test changed it.
     */
    private final String gatewayDevice = System.getProperty(AppRunner.DEVICE_PROPERTY);

    @After
    public void restoreGateway() {
        // Restores the gateway device so the next test starts with the usual one.
        System.setProperty(AppRunner.DEVICE_PROPERTY, gatewayDevice);
    }

    @Test
    public void trendingListsSampleValuesByGroup() {
        MainActivity activity = open("Trending");
        assertTrue(AppRunner.runUntil(() -> "40 %".equals(rows(activity).get("Burner power")), 8000));
        assertEquals("3200 rpm", rows(activity).get("Fan speed"));

        // Group buttons switch the list to that group's values.
        clickGroupButton(activity, "TEMPERATURES");
        assertTrue(AppRunner.runUntil(() -> "-55.0 °C".equals(rows(activity).get("Outside temperature")), 8000));
        assertEquals("62.5 °C", rows(activity).get("Flow temperature"));
        // The value's text colour is read from a freshly built row: red for -55.0 °C and black for
        // 62.5 °C.
        assertEquals(Color.RED, valueColor(activity, "Outside temperature"));
        assertEquals(Color.BLACK, valueColor(activity, "Flow temperature"));
    }

    @Test
    public void parametersListTheirValues() {
        MainActivity activity = open("Parameters");
        assertTrue(AppRunner.runUntil(() -> "70 °C".equals(rows(activity).get("Heating setpoint")), 8000));
        assertEquals("Comfort", rows(activity).get("Heating mode"));
    }

    @Test
    public void countersListTheirValues() {
        MainActivity activity = open("Counters");
        assertTrue(AppRunner.runUntil(() -> "1520 h".equals(rows(activity).get("Burner hours")), 8000));
        assertEquals("8342", rows(activity).get("Burner starts"));
    }

    @Test
    public void identificationListsItsGroups() {
        MainActivity activity = open("Identification");
        assertTrue(AppRunner.runUntil(() -> "12345".equals(rows(activity).get("Serial number")), 8000));

        clickGroupButton(activity, "SOFTWARE");
        assertTrue(AppRunner.runUntil(() -> "3.14".equals(rows(activity).get("Software version")), 8000));
    }

    @Test
    public void lockingsShowTheHistoryEntryPicked() {
        MainActivity activity = open("Lockings");
        assertTrue(AppRunner.runUntil(() -> "Ignition failure".equals(rows(activity).get("Locking")), 8000));

        Spinner history = activity.findViewById(R.id.dropdownSpinner);
        // Picks the second history entry without animation; the rows then show that entry's
        // values.
        history.setSelection(1, false);
        assertTrue(AppRunner.runUntil(() -> "Flame lost".equals(rows(activity).get("Locking")), 8000));
        assertEquals("64.0 °C", rows(activity).get("Flow temperature"));
    }

    @Test
    public void blockingsShowTheHistoryEntryPicked() {
        MainActivity activity = open("Blockings");
        assertTrue(AppRunner.runUntil(() -> "Water pressure low".equals(rows(activity).get("Blocking")), 8000));

        Spinner history = activity.findViewById(R.id.dropdownSpinner);
        history.setSelection(1, false);
        assertTrue(AppRunner.runUntil(() -> "Flow too hot".equals(rows(activity).get("Blocking")), 8000));
    }

    @Test
    public void pickingAnotherDeviceSwitchesTheScreens() {
        MainActivity activity = AppRunner.startConnected();
        TabLayout devices = activity.findViewById(R.id.tabs);
        // Each device the gateway reports gets a tab, and the second tab is the heat pump.
        assertTrue(AppRunner.runUntil(() -> devices.getTabCount() == 2, 5000));

        devices.getTabAt(1).select();
        assertTrue(AppRunner.runUntil(() -> "Stub heat pump".equals(StartTest.text(activity, R.id.deviceNameView)), 8000));
        assertTrue(AppRunner.runUntil(() -> "Defrosting".equals(StartTest.text(activity, R.id.statusView)), 8000));

        // Screens opened after the switch show the heat pump's values.
        activity.selectScreen("Parameters");
        assertTrue(AppRunner.runUntil(() -> "21.5 °C".equals(rows(activity).get("Room setpoint")), 8000));
    }

    @Test
    public void settingsShowTheVersions() {
        MainActivity main = AppRunner.start().get();
        assertTrue(AppRunner.runUntil(() -> ContentTest.read(main, "OBDConfiguration.xml").contains("ObdVersion=\"1.1\""), 15000));
        AppRunner.chooseWifi(main);
        assertTrue(AppRunner.runUntil(AppRunner::connected, 15000));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.settingsList);

        // The version rows fill in after connecting, so they are polled.
        assertTrue(AppRunner.runUntil(() -> rowText(list, "Library").equals("Library: stub-1.0"), 8000));
        // The OBD language version is taken from the loaded parser, not fixed, so the expected row
        // follows the language file.
        String obdLanguage = MainApplication.getMainApplication().getLanguageParser().getObdLanguageVersion();
        assertTrue(AppRunner.runUntil(() -> rowText(list, "OBD version").equals("OBD version: 1.1 OBD language version: " + obdLanguage), 8000));
        assertEquals("Language file: 1.0", rowText(list, "Language file"));
    }

    @Test
    public void invalidGatewayReportIsShown() throws Exception {
        // Puts a message report line before the usual gateway description, so the gateway reports
        // it once connected.
        AppRunner.useDevice("messagereport {\"messageReportType\":1,\"messageReportLevel\":3,\"messageReportText\":\"GATEWAY-E01\"}\n"
                + AppRunner.gatewayDevice());
        AppRunner.startConnected();

        assertTrue(AppRunner.runUntil(() -> MainApplication.getMainApplication().getInvalidGatewayController().isGatewayInvalid(), 8000));
        assertTrue(AppRunner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        assertEquals("The connected gateway is not valid for this app. Connect to a supported gateway.",
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }

    @Test
    public void olderObdConfigurationIsShown() throws Exception {
        // The installed configuration is 1.1: the same first number and a lower second one.
        AppRunner.useDevice(AppRunner.gatewayDevice().replace("\"name\":\"Stub boiler\"", "\"name\":\"Stub boiler\",\"device.obd.version\":\"1.2\""));
        AppRunner.startConnected();

        assertTrue(AppRunner.runUntil(() -> MainApplication.getMainApplication().getObdOutOfDateController().isObdConfigurationOutOfDate(), 8000));
        assertTrue(AppRunner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("The OBD configuration is older than the device. Update the content.", String.valueOf(shadowOf(alert).getMessage()));
    }

    /**
     * Starts connected, opens the screen by name, then gives it 300 ms to build its list.
     */
    private static MainActivity open(String screen) {
        MainActivity activity = AppRunner.startConnected();
        activity.selectScreen(screen);
        AppRunner.run(300);
        return activity;
    }

    /**
     * Buttons are matched by their shown text; a missing one fails the test.
     */
    private static void clickGroupButton(MainActivity activity, String label) {
        ViewGroup buttons = activity.findViewById(R.id.buttonSection);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (label.equals(((TextView) buttons.getChildAt(i)).getText().toString())) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("No group button " + label);
    }

    /**
     * The rows of the shown list as name to value.
     */
    static Map<String, String> rows(MainActivity activity) {
        // LinkedHashMap keeps the list order; a repeated name keeps its last value.
        Map<String, String> rows = new LinkedHashMap<>();
        ListView list = activity.findViewById(R.id.listView1);
        // A missing list or adapter gives an empty map, so runUntil keeps polling instead of
        // throwing.
        ListAdapter adapter = list == null ? null : list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // getView with no recycled view builds each row afresh, so rows outside the visible
            // area are read too.
            View row = adapter.getView(i, null, list);
            TextView name = row.findViewById(R.id.name);
            TextView value = row.findViewById(R.id.value);
            if (name != null && value != null) {
                rows.put(name.getText().toString(), value.getText().toString());
            }
        }
        return rows;
    }

    private static int valueColor(MainActivity activity, String name) {
        ListView list = activity.findViewById(R.id.listView1);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (name.equals(((TextView) row.findViewById(R.id.name)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.value)).getCurrentTextColor();
            }
        }
        throw new AssertionError("No row " + name);
    }

    /**
     * Returns "" when no row has the title, so equals checks inside runUntil stay false until the
     * row appears.
     */
    private static String rowText(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (title.equals(((TextView) row.findViewById(R.id.setting_text)).getText().toString())) {
                return ((TextView) row.findViewById(R.id.setting_subtext)).getText().toString();
            }
        }
        return "";
    }
}
