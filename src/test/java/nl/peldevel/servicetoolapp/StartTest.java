/*
 * Drives the app through AppRunner from launch to a WiFi connection, then checks what the screens
 * show: home and drawer, device name, status and battery, the subscreens, a missing configuration
 * and retried connects. Live values come from the device after connecting, so the tests wait for
 * them with runUntil under a time limit rather than asserting at once. The device description that
 * AppRunner reads is held in a system property, which some tests change with useDevice and the
 * @After method puts back. The helpers text and drawerLabels read the current views for the
 * assertions.
 */
package nl.peldevel.servicetoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import java.util.ArrayList;
import java.util.List;

import nl.peldevel.servicetoolapp.ui.HomeFragment;
import nl.peldevel.servicetoolapp.ui.navigation.NavigationDrawerItem;
import nl.peldevel.servicetoolapp.ui.subscreens.TrendingFragment;
import nl.peldevel.servicetoolapp_android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Start, navigation, connecting over the WiFi gateway and the live status.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Read when the test instance is created, so it holds the property value from before anything
     * in the test method changed it.
     */
    private final String gatewayDevice = System.getProperty(AppRunner.DEVICE_PROPERTY);

    @After
    public void restoreGateway() {
        // Puts back the value seen at the start, so a device description changed during one test
        // does not carry into the next one.
        System.setProperty(AppRunner.DEVICE_PROPERTY, gatewayDevice);
    }

    @Test
    public void startShowsHomeWithDrawerAndMenu() {
        MainActivity activity = AppRunner.start().get();

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        // A MenuBuilder takes the place of the menu the framework would hand over, so calling
        // onCreateOptionsMenu directly fills it and its items can be looked up.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals("Settings", menu.findItem(R.id.action_settings).getTitle().toString());
        assertTrue(drawerLabels(activity).contains("Home"));
    }

    @Test
    public void wifiConnectShowsDeviceStateAndBattery() {
        MainActivity activity = AppRunner.startConnected();

        assertEquals("Stub boiler", text(activity, R.id.deviceNameView));
        // The status text only appears once the device state has arrived, so this waits up to 8000
        // ms for "Heating".
        assertTrue(AppRunner.runUntil(() -> "Heating".equals(text(activity, R.id.statusView)), 8000));
        assertEquals("Burner on", text(activity, R.id.subStatusView));
        assertEquals("80%", text(activity, R.id.batteryText));
    }

    @Test
    public void drawerListsTheSubscreensAndOpensOne() {
        MainActivity activity = AppRunner.startConnected();
        // The subscreen entries are added to the drawer after connecting, so the test waits for
        // "Trending" before reading the full list.
        assertTrue(AppRunner.runUntil(() -> drawerLabels(activity).contains("Trending"), 5000));
        List<String> labels = drawerLabels(activity);
        assertTrue(labels.containsAll(java.util.Arrays.asList("Home", "Parameters", "Counters", "Lockings", "Content")));

        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        // The position comes from labels, which drawerLabels builds in adapter order, so it is the
        // adapter position of "Trending"; the null view and id 0 are passed because only the
        // position is used here.
        drawer.performItemClick(null, labels.indexOf("Trending"), 0);
        // Runs the looper for 300 ms so the fragment change has taken place before the container
        // is checked.
        AppRunner.run(300);

        assertTrue(activity.getFragmentManager().findFragmentById(R.id.container) instanceof TrendingFragment);
    }

    @Test
    public void subscreenHeaderFollowsTheDeviceState() {
        MainActivity activity = AppRunner.startConnected();
        // Switches the screen by its label, without going through the drawer.
        activity.selectScreen("Trending");

        assertTrue(AppRunner.runUntil(() -> "Heating".equals(text(activity, R.id.statusView)), 8000));
        assertEquals("Stub boiler", text(activity, R.id.connectedDeviceText));
    }

    @Test
    public void missingConfigurationShowsItsMessageAndOffersTheConnectionAgain() throws Exception {
        // The replacement only applies when the description contains exactly "boilercode":1
        // followed by a comma; the result is a boiler code whose configuration the app is then
        // expected to lack.
        AppRunner.useDevice(AppRunner.gatewayDevice().replace("\"boilercode\":1,", "\"boilercode\":99,"));
        MainActivity activity = AppRunner.start().get();
        AppRunner.chooseWifi(activity);

        assertTrue(AppRunner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 8000));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("The configuration of this device is missing"));
        // Waits until AppRunner reports no connection and the controller's state is NO_GATEWAY.
        assertTrue(AppRunner.runUntil(() -> !AppRunner.connected() && isDisconnected(), 8000));

        // Closing the message offers the connection choice again.
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppRunner.run(300);
        // The connection choice lives in the support fragment manager under the tag
        // "connection_dialog", while the screens above are found through getFragmentManager.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("connection_dialog"));
    }

    private static boolean isDisconnected() {
        return MainApplication.getMainApplication().getController().getCurrentConnectionState().currentState()
                == nl.peldevel.servicetoolapp.data.ConnectionState.StateOfConnection.NO_GATEWAY;
    }

    @Test
    public void gatewayErrorOnConnectIsRetried() throws Exception {
        // The "connectfailures 2" line goes before the device description, and the test then
        // expects three connect attempts: the two that fail and the one that succeeds.
        AppRunner.useDevice("connectfailures 2\n" + AppRunner.gatewayDevice());
        MainActivity activity = AppRunner.start().get();
        AppRunner.chooseWifi(activity);

        assertTrue(AppRunner.runUntil(AppRunner::connected, 15000));
        assertEquals(3, AppRunner.connectAttempts());
    }

    /**
     * Returns null when the view is not in the layout yet, which is why the conditions above call
     * "Heating".equals on the result instead of calling equals on it.
     */
    static String text(MainActivity activity, int id) {
        TextView view = activity.findViewById(id);
        return view == null ? null : view.getText().toString();
    }

    /**
     * Collects the labels of the navigation drawer in adapter order and fails at once if the
     * drawer has no adapter yet.
     */
    static List<String> drawerLabels(MainActivity activity) {
        ListView drawer = (ListView) activity.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        List<String> labels = new ArrayList<>();
        assertNotNull(drawer.getAdapter());
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
            labels.add(((NavigationDrawerItem) drawer.getAdapter().getItem(i)).getLabel());
        }
        return labels;
    }
}
