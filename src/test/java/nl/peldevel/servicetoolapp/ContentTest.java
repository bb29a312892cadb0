/*
 * Robolectric tests that start the app, let it fetch content from ContentServer and check what
 * lands in the app's private files, how the content screen installs and removes the boiler's
 * package, and how the package's manual, fault tree and demo data are used. Asynchronous work is
 * awaited with AppRunner.runUntil, which polls a condition until a timeout in milliseconds, rather
 * than with fixed delays. The static helpers are shared: startWithBoilerPackage and openContent
 * both call waitForStartUpdate first, so the start's own update cannot replace the package list a
 * test is working on. Labels are compared through text(id), so the assertions follow whichever
 * language file is loaded, and DeviceScreensTest reuses read.
 */
package nl.peldevel.servicetoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import contentserver.ContentServer;

import nl.peldevel.servicetoolapp.business.content.ContentManager;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.ui.content.ContentActivity;
import nl.peldevel.servicetoolapp.ui.settings.SettingsActivity;
import nl.peldevel.servicetoolapp.util.documentation.data.Node;
import nl.peldevel.servicetoolapp.util.storage.data.ConfigItem;
import nl.peldevel.servicetoolapp.util.storage.data.Package;
import nl.peldevel.servicetoolapp_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

/**
 * The content from the content server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ContentTest {

    /**
     * Name shown on the boiler's package row; it is also the entry picked in the select-device
     * dialog.
     */
    private static final String BOILER = "Stub boiler";

    /**
     * The update runs asynchronously after start, so each file gets up to 15 s; read gives ""
     * until the file exists, which keeps each contains check false until then.
     */
    @Test
    public void updateAtStartFetchesAndStoresTheContent() {
        MainActivity activity = AppRunner.start().get();
        Context context = activity.getApplicationContext();

        assertTrue(AppRunner.runUntil(() -> read(context, "OBDConfiguration.xml").contains("ObdVersion=\"1.1\""), 15000));
        assertTrue(AppRunner.runUntil(() -> read(context, "BrandDevicesConfiguration.xml").contains("device.manual"), 15000));
        assertTrue(AppRunner.runUntil(() -> read(context, "assets_deviceconfigurations_STUBBOILER_P3_STUBBOILER_P3.xml").contains("content server"), 15000));
        assertTrue(AppRunner.runUntil(() -> read(context, "languages_en").contains("<language>"), 15000));
        assertTrue(AppRunner.runUntil(() -> read(context, "obdlanguages_en-GB").contains("1.1"), 15000));
    }

    /**
     * The stored OBD file is overwritten with "stored" so that any later fetch shows up as a
     * changed file, and each connectivity broadcast makes the app check whether to update.
     */
    @Test
    public void updateRunsWhenADayOldOrForcedAndAFailedRequestKeepsWhatWasStored() throws Exception {
        MainActivity main = AppRunner.start().get();
        File stored = main.getFileStreamPath("OBDConfiguration.xml");
        assertTrue(AppRunner.runUntil(() -> read(main, "OBDConfiguration.xml").contains("1.1"), 15000));
        // Gives the start's update time to finish writing before the file is replaced.
        AppRunner.run(1000);
        Files.write(stored.toPath(), "stored".getBytes(StandardCharsets.UTF_8));
        SharedPreferences preferences = main.getSharedPreferences("last.updated.preferences", Context.MODE_PRIVATE);

        // last.updated is still recent and nothing forces an update, so the file keeps "stored".
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRunner.run(4000);
        assertEquals("stored", read(main, "OBDConfiguration.xml"));

        // Requests under the root path fail from here on; the later call with a count of 0 ends
        // this, so the final step reaches the server again.
        ContentServer.fail("/", 1000);
        // Forces the next check to update although last.updated is recent; because the fetch
        // fails, the stored file must stay as it was.
        preferences.edit().putBoolean("force.update", true).commit();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppRunner.run(4000);
        ContentServer.fail("/", 0);
        assertEquals("stored", read(main, "OBDConfiguration.xml"));

        // A last.updated years in the past makes the content more than a day old, so the next
        // broadcast fetches again and the served file replaces "stored".
        preferences.edit().putString("last.updated", "2020-01-01T00:00:00+0000").commit();
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(AppRunner.runUntil(() -> read(main, "OBDConfiguration.xml").contains("1.1"), 15000));
    }

    /**
     * Covers the whole cycle on the content screen: select, download, check the files on disk,
     * then deselect and download again to uninstall.
     */
    @Test
    public void contentScreenInstallsTheSelectedPackageAndRemovesItWhenDeselected() {
        MainActivity main = AppRunner.start().get();
        ContentActivity content = openContent(main);
        // row only searches laid-out children, so this waits until the list is fetched and drawn.
        assertTrue(AppRunner.runUntil(() -> row(content, BOILER) != null, 15000));
        assertEquals(text("5022"), label(content, R.id.menuitem_sublabel));
        assertTrue(label(content, R.id.menuitem_size_label).endsWith(" MB"));

        // Checking the row adds the package size to the space bar, which then gets a width above
        // zero.
        row(content, BOILER).performClick();
        AppRunner.run(200);
        assertTrue(content.findViewById(R.id.takenSpaceView).getLayoutParams().width > 0);
        shadowOf(content).clickMenuItem(R.id.action_download);

        assertTrue(AppRunner.runUntil(() -> status() == ConfigItem.Status.INSTALLED, 15000));
        // getLocalUrl is the folder the package was unpacked into, and the same folder must be
        // gone after removal.
        File packageFolder = new File(boilerPackage().getLocalUrl());
        assertTrue(new File(packageFolder, "manual.pdf").isFile());
        // The sublabel changes from text 5022 to text 5017 once the package is installed.
        assertTrue(AppRunner.runUntil(() -> text("5017").equals(label(content, R.id.menuitem_sublabel)), 5000));

        // A second click unchecks the row, and the same download action then uninstalls the
        // package.
        row(content, BOILER).performClick();
        shadowOf(content).clickMenuItem(R.id.action_download);
        assertTrue(AppRunner.runUntil(() -> status() == ConfigItem.Status.NOT_INSTALLED, 15000));
        assertFalse(packageFolder.exists());
    }

    /**
     * Lookup matches the device, df and du together: the same device and df with du "8" find
     * nothing, while "7" finds the boiler.
     */
    @Test
    public void packageListMatchesByDeviceDfAndDuAndANewerServerDateMarksAnUpdate() {
        MainActivity main = startWithBoilerPackage();
        Package boiler = boilerPackage();
        assertEquals(BOILER, boiler.getDeviceName());
        assertTrue(boiler.getSize() > 0);
        assertEquals(null, MainApplication.getMainApplication().getContentManager().getPackage("STUBBOILER_P3", "3", "8"));
        assertFalse(boiler.isUpdated());

        // The served tree sits under the contentserver.dir property; moving package.properties'
        // modification time a day ahead gives the package a newer server date.
        File serverFolder = new File(System.getProperty("contentserver.dir"), "content/content/SampleBrand/GB/en/STUBBOILER_P3_3_7");
        File properties = new File(serverFolder, "package.properties");
        long modified = properties.lastModified();
        try {
            properties.setLastModified(System.currentTimeMillis() + 86400000L);
            ContentManager manager = MainApplication.getMainApplication().getContentManager();
            // getPackagesList runs on its own thread while runUntil drives the main looper.
            new Thread(manager::getPackagesList).start();
            assertTrue(AppRunner.runUntil(() -> boilerPackage().isUpdated(), 15000));
            // The main screen's update counter shows text 5021 once the list marks the package as
            // updated.
            assertTrue(AppRunner.runUntil(() -> text("5021").equals(StartTest.text(main, R.id.updatesText)), 5000));

            new Thread(() -> manager.downloadPackages(Collections.singletonList(boilerPackage()))).start();
            // Downloading the updated package clears isUpdated and leaves it INSTALLED.
            assertTrue(AppRunner.runUntil(() -> !boilerPackage().isUpdated() && status() == ConfigItem.Status.INSTALLED, 15000));
        } finally {
            // Puts the original time back so other tests see the package as current.
            properties.setLastModified(modified);
        }
    }

    /**
     * ContentServer.fail with a count of 1 makes only the next download of the zip fail, so a
     * single retry reaches the server.
     */
    @Test
    public void failedDownloadSaysSoAndOffersCancelAndRetry() {
        MainActivity main = AppRunner.start().get();
        ContentActivity content = openContent(main);
        assertTrue(AppRunner.runUntil(() -> row(content, BOILER) != null, 15000));
        row(content, BOILER).performClick();

        ContentServer.fail("/content/SampleBrand/GB/en/STUBBOILER_P3_3_7.zip", 1);
        shadowOf(content).clickMenuItem(R.id.action_download);
        // The dialog message is the device name followed by text 5027.
        AlertDialog failed = failureDialog();
        assertEquals(BOILER + " " + text("5027"), shadowOf(failed).getMessage().toString());
        // Cancel leaves the package NOT_INSTALLED.
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppRunner.run(2000);
        assertEquals(ConfigItem.Status.NOT_INSTALLED, status());

        ContentServer.fail("/content/SampleBrand/GB/en/STUBBOILER_P3_3_7.zip", 1);
        // After cancel the row may or may not still be checked; it is clicked only when unchecked,
        // because a click on a checked row would deselect it.
        if (!((CheckBox) row(content, BOILER).findViewById(R.id.menuitem_checkBox)).isChecked()) {
            row(content, BOILER).performClick();
        }
        shadowOf(content).clickMenuItem(R.id.action_download);
        // The positive button retries, and because the one failure is used up, the retry installs
        // the package.
        failureDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppRunner.runUntil(() -> status() == ConfigItem.Status.INSTALLED, 15000));
    }

    /**
     * Needs a live connection so that the device's information offers "device.manual".
     */
    @Test
    public void manualOpensThePackagePdfInAViewer() {
        MainActivity main = startWithBoilerPackage();
        connect(main);
        assertTrue(main.shouldShowDocumentationOption("device.manual"));

        shadowOf(main).clickMenuItem(R.id.action_manual);
        // runUntil returns only a boolean, so nextViewer leaves the found intent in s_viewer for
        // this line to take.
        Intent viewer = AppRunner.runUntil(() -> nextViewer(main) != null, 5000) ? s_viewer : null;
        assertNotNull(viewer);
        assertEquals("application/pdf", viewer.getType());
        // The PDF is handed over as a content URI whose path ends in the package's manual.pdf.
        assertEquals("content", viewer.getData().getScheme());
        assertTrue(viewer.getData().toString().endsWith("manual.pdf"));

        // Opening the manual keeps the screen tagged text 1960 and does not add the one tagged
        // text 1973.
        assertTrue(AppRunner.runUntil(() -> main.getFragmentManager().findFragmentByTag(text("1960")) != null, 5000));
        assertNull(main.getFragmentManager().findFragmentByTag(text("1973")));
        // A second tap must open the viewer again.
        shadowOf(main).clickMenuItem(R.id.action_manual);
        assertTrue(AppRunner.runUntil(() -> nextViewer(main) != null, 5000));
    }

    /**
     * Starts at the top level, whose title is text 1971 and which has two entries.
     */
    @Test
    public void faultTreeIsBrowsedLevelByLevelWithBreadcrumbs() {
        MainActivity main = startWithBoilerPackage();
        connect(main);
        shadowOf(main).clickMenuItem(R.id.action_faulttree);
        AppRunner.run(300);
        View tree = main.getFragmentManager().findFragmentByTag(text("1971")).getView();
        ListView list = tree.findViewById(R.id.listView1);
        TextView title = tree.findViewById(R.id.parent_name);
        assertEquals(text("1971"), title.getText().toString());
        assertEquals("No heating", ((Node) list.getItemAtPosition(0)).getNodeNameText());
        assertEquals("No hot water", ((Node) list.getItemAtPosition(1)).getNodeNameText());

        // The first entry has children, so tapping it makes it the shown level and adds one
        // breadcrumb for the root.
        list.performItemClick(null, 0, 0);
        AppRunner.run(100);
        assertEquals("No heating", title.getText().toString());
        assertEquals("Check that the gas supply is open", ((Node) list.getItemAtPosition(0)).getNodeNameText());
        LinearLayout breadcrumbs = tree.findViewById(R.id.breadcrumbContainer);
        assertEquals(1, breadcrumbs.getChildCount());
        TextView root = breadcrumbs.getChildAt(0).findViewById(R.id.name);
        assertEquals("Fault tree", root.getText().toString());

        // The second child is a leaf, so the shown level stays "No heating".
        list.performItemClick(null, 1, 1);
        assertEquals("No heating", title.getText().toString());

        // Tapping the root breadcrumb returns to the top level, empties the trail and brings back
        // both top entries.
        root.performClick();
        assertEquals(text("1971"), title.getText().toString());
        assertEquals(0, breadcrumbs.getChildCount());
        assertEquals(2, list.getAdapter().getCount());
    }

    /**
     * Opens one level on the Wi-Fi device's tree, then switches to the offline device and reopens
     * the tree.
     */
    @Test
    public void aFaultTreeLoadedAgainStartsItsTrailAtTheRoot() {
        MainActivity main = startWithBoilerPackage();
        connect(main);
        assertTrue(AppRunner.runUntil(() -> "Heating".equals(StartTest.text(main, R.id.statusView)), 8000));
        shadowOf(main).clickMenuItem(R.id.action_faulttree);
        AppRunner.run(300);
        ((ListView) main.getFragmentManager().findFragmentByTag(text("1971")).getView().findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        main.selectScreen(text("1960"));
        pickDevice(main, text("1986"), BOILER);
        // As a user does, waits until the offline device has taken the WiFi device's place.
        assertTrue(AppRunner.runUntil(() -> AppRunner.logged("Execute Task: nl.peldevel.servicetoolapp.protocol.stltask.OfflineConnectStlTask") > 0
                && MainApplication.getMainApplication().getSelectedDeviceController().getSelectedDevice() != null, 15000));
        // Although a level was open before the switch, the reloaded tree must start at the top
        // level with no breadcrumbs.
        shadowOf(main).clickMenuItem(R.id.action_faulttree);
        AppRunner.run(300);

        View tree = main.getFragmentManager().findFragmentByTag(text("1971")).getView();
        LinearLayout breadcrumbs = tree.findViewById(R.id.breadcrumbContainer);
        assertEquals(text("1971"), ((TextView) tree.findViewById(R.id.parent_name)).getText().toString());
        assertEquals(0, breadcrumbs.getChildCount());
        ((ListView) tree.findViewById(R.id.listView1)).performItemClick(null, 0, 0);
        assertEquals(1, breadcrumbs.getChildCount());
    }

    /**
     * onSaveInstanceState is protected, so it is called by reflection, and the Bundle is passed
     * through AppRunner.throughAParcel before it is given to a new activity built from the same
     * intent.
     */
    @Test
    public void aContentScreenRestoredFromItsSavedStateInstallsTheSelectedPackage() {
        MainActivity main = AppRunner.start().get();
        ContentActivity content = openContent(main);
        assertTrue(AppRunner.runUntil(() -> row(content, BOILER) != null, 15000));
        Bundle state = new Bundle();
        ReflectionHelpers.callInstanceMethod(content, "onSaveInstanceState", ReflectionHelpers.ClassParameter.from(Bundle.class, state));
        ContentActivity restored = Robolectric.buildActivity(ContentActivity.class, content.getIntent())
                .setup(AppRunner.throughAParcel(state)).get();
        assertTrue(AppRunner.runUntil(() -> row(restored, BOILER) != null, 15000));

        // The restored screen must still select the row and install the package.
        row(restored, BOILER).performClick();
        AppRunner.run(200);
        shadowOf(restored).clickMenuItem(R.id.action_download);
        assertTrue(AppRunner.runUntil(() -> status() == ConfigItem.Status.INSTALLED, 15000));
    }

    /**
     * Picks the boiler under the section labelled text 1985, which runs on the package's demo data
     * without a gateway.
     */
    @Test
    public void demoDeviceRunsFromThePackageDemoData() {
        MainActivity main = startWithBoilerPackage();
        pickDevice(main, text("1985"), BOILER);
        assertTrue(AppRunner.runUntil(() -> "Hot water".equals(StartTest.text(main, R.id.statusView)), 15000));
        // The device name carries the section label in brackets, for example "Stub boiler (" +
        // text 1985 + ")".
        assertEquals(BOILER + " (" + text("1985") + ")", StartTest.text(main, R.id.deviceNameView));
        assertEquals(AppModeController.ApplicationMode.DEMO_MODE,
                MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode());

        // A language choice leaves the demo for WiFi, and the connected device's state is polled
        // every five seconds.
        assertTrue(AppRunner.runUntil(() -> read(main, "languages_nl").contains("Instellingen"), 15000));
        // Choosing Dutch in the settings switches the mode from DEMO_MODE to WIFI_MODE.
        SettingsTest.choose(AppRunner.openSettings(main), 3, "select_language", R.id.languagesList, "Nederlands");
        assertEquals(AppModeController.ApplicationMode.WIFI_MODE,
                MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode());
        // Log text of each read of the "sample" identifier on device address 0.
        String poll = "ServiceToolLib.readAsync(String {\"deviceAddress\":\"0\",\"dataIdentifier\":\"sample\"";
        int polled = AppRunner.logged(poll);
        // Two more reads than counted before are needed; at five seconds apart that is about 10 s,
        // within the 20 s limit.
        assertTrue(AppRunner.runUntil(() -> AppRunner.connected() && AppRunner.logged(poll) >= polled + 2, 20000));
    }

    /**
     * Picks the boiler under the section labelled text 1986; its documentation comes from the
     * installed package alone.
     */
    @Test
    public void offlineDeviceShowsItsDocumentationWithoutAConnection() {
        MainActivity main = startWithBoilerPackage();
        pickDevice(main, text("1986"), BOILER);
        assertTrue(AppRunner.runUntil(() -> main.shouldShowDocumentationOption("faulttree.structure"), 15000));
        // No connection was attempted for the offline device.
        assertEquals(0, AppRunner.connectAttempts());
        shadowOf(main).clickMenuItem(R.id.action_faulttree);
        AppRunner.run(300);
        ListView list = main.getFragmentManager().findFragmentByTag(text("1971")).getView().findViewById(R.id.listView1);
        assertEquals("No heating", ((Node) list.getItemAtPosition(0)).getNodeNameText());

        // A leaf does not become the level shown, so the same device's tree opened again still
        // lists the leaf and its siblings.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        main.selectScreen(text("1960"));
        AppRunner.run(300);
        shadowOf(main).clickMenuItem(R.id.action_faulttree);
        AppRunner.run(300);
        View tree = main.getFragmentManager().findFragmentByTag(text("1971")).getView();
        // The reopened tree is still on "No heating", with its two entries.
        assertEquals("No heating", ((TextView) tree.findViewById(R.id.parent_name)).getText().toString());
        assertEquals(2, ((ListView) tree.findViewById(R.id.listView1)).getAdapter().getCount());
    }

    /**
     * Waits until the update that the start runs has fetched the package list and handled it, so
     * that its list does not replace the one a test works on.
     */
    static void waitForStartUpdate() {
        // Log prefix of each request for a package list; the country and language lists for GB/en
        // and NL/nl share it.
        String list = "Requesting content server data from:https://www.prod.service-portal.example/content/SampleBrand/";
        // logged(list) also counts the GB/en and NL/nl requests, so it exceeds their sum only
        // after the brand's own list has been requested; with 1 GB/en and 0 NL/nl requests, the
        // condition holds once a second matching line appears.
        assertTrue(AppRunner.runUntil(() -> AppRunner.logged(list) > AppRunner.logged(list + "GB/en/") + AppRunner.logged(list + "NL/nl/"), 15000));
        // Lets the fetched list be handled after its request was logged.
        AppRunner.run(1500);
    }

    static ContentActivity openContent(MainActivity main) {
        waitForStartUpdate();
        // Picking this drawer entry starts ContentActivity by intent, which Robolectric records
        // instead of launching, so the recorded intents are taken in turn until the right one
        // appears.
        main.onNavigationDrawerItemSelected(text("5013"));
        Intent started;
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            if (ContentActivity.class.getName().equals(started.getComponent().getClassName())) {
                // Gives the external files folder a known size of 1000 blocks with 500 free, so
                // the space bar has figures to show.
                ShadowStatFs.registerStats(main.getExternalFilesDir(""), 1000, 500, 500);
                return Robolectric.buildActivity(ContentActivity.class, started).setup().get();
            }
        }
        throw new AssertionError("The content screen did not open");
    }

    /**
     * Last ACTION_VIEW intent found by nextViewer; static so that a lambda can set it.
     */
    private static Intent s_viewer;

    /**
     * Takes recorded intents, discarding each one until an ACTION_VIEW intent is found; returns
     * null when none is left.
     */
    private static Intent nextViewer(MainActivity main) {
        Intent started;
        while ((started = shadowOf(main).getNextStartedActivity()) != null) {
            if (Intent.ACTION_VIEW.equals(started.getAction())) {
                s_viewer = started;
                return started;
            }
        }
        return null;
    }

    /**
     * Starts the app, installs the boiler's package once the content update has brought its brand
     * devices, then connects, so the device's information names the package's files.
     */
    static MainActivity startWithBoilerPackage() {
        MainActivity main = AppRunner.start().get();
        // The package can only be matched once the brand devices file has arrived.
        assertTrue(AppRunner.runUntil(() -> read(main, "BrandDevicesConfiguration.xml").contains("device.manual"), 15000));
        waitForStartUpdate();
        installBoilerPackage();
        return main;
    }

    /**
     * Connects over Wi-Fi and waits up to 15 s for the connection.
     */
    private static void connect(MainActivity main) {
        AppRunner.chooseWifi(main);
        assertTrue(AppRunner.runUntil(AppRunner::connected, 15000));
    }

    /**
     * Picks a device of a section in the select-device dialog of the settings.
     */
    private static void pickDevice(MainActivity main, String section, String name) {
        SettingsActivity settings = AppRunner.openSettings(main);
        ListView settingsList = settings.findViewById(R.id.settingsList);
        // The second settings row opens the select-device dialog, tagged "select_device".
        settingsList.performItemClick(null, 1, 1);
        AppRunner.run(300);
        DialogFragment dialog = (DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("select_device");
        ListView devices = dialog.getView().findViewById(R.id.devicesList);
        // The dialog is a single list in which each section label comes before its devices, so a
        // name is accepted only after its section's label has passed; with rows A, Stub boiler, B,
        // Stub boiler, picking under B clicks index 3.
        boolean inSection = false;
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            View row = devices.getAdapter().getView(i, null, devices);
            String label = ((TextView) row.findViewById(nl.peldevel.ble.R.id.text)).getText().toString();
            if (inSection && label.equals(name)) {
                devices.performItemClick(row, i, i);
                // Closes the settings so the main screen is in front again.
                settings.finish();
                return;
            }
            inSection = inSection || label.equals(section);
        }
        throw new AssertionError(name + " is not offered under " + section);
    }

    /**
     * Fetches the package list and installs the boiler's package, as the content screen does.
     */
    static void installBoilerPackage() {
        ContentManager manager = MainApplication.getMainApplication().getContentManager();
        new Thread(manager::getPackagesList).start();
        assertTrue(AppRunner.runUntil(() -> boilerPackage() != null, 15000));
        new Thread(() -> manager.downloadPackages(Collections.singletonList(boilerPackage()))).start();
        assertTrue(AppRunner.runUntil(() -> status() == ConfigItem.Status.INSTALLED, 15000));
    }

    /**
     * The boiler's package key is device "STUBBOILER_P3", df "3", du "7"; it is null until a
     * package list containing it is loaded.
     */
    static Package boilerPackage() {
        return MainApplication.getMainApplication().getContentManager().getPackage("STUBBOILER_P3", "3", "7");
    }

    /**
     * null while the package is not listed, so status checks keep runUntil waiting instead of
     * throwing.
     */
    private static ConfigItem.Status status() {
        Package boiler = boilerPackage();
        return boiler == null ? null : boiler.getStatus();
    }

    /**
     * An older dialog may still be the latest one, so the wait also requires the text 5026 title
     * and a showing dialog.
     */
    private static AlertDialog failureDialog() {
        assertTrue(AppRunner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && text("5026").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString())
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Only laid-out children are searched, so a row scrolled out of view gives null.
     */
    private static View row(ContentActivity content, String name) {
        ListView list = content.findViewById(R.id.packagesList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(R.id.menuitem_label);
            if (label != null && name.equals(label.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /**
     * Returns null while the boiler row is not shown, so a comparison against it stays false.
     */
    private static String label(ContentActivity content, int id) {
        View row = row(content, BOILER);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    static String text(String id) {
        return MainApplication.getMainApplication().getLanguageParser().textForId(id);
    }

    /**
     * A missing or unreadable file gives "", so contains checks keep waiting rather than failing.
     */
    static String read(Context context, String name) {
        File file = context.getFileStreamPath(name);
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
        } catch (java.io.IOException e) {
            return "";
        }
    }
}
