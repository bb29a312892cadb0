/*
 * Robolectric tests for the settings screen, user levels and passwords, language and country
 * choices, the default connection type, the cache and the report export. They drive
 * SettingsActivity by clicking settings rows by position: in these tests, 0 opens login, 1 device
 * choice, 3 language, 4 country, 5 clears the default connection and 6 clears the cache. Results
 * are read from AlertDialogs through ShadowAlertDialog, from row subtexts and from the language
 * parser, so expected strings follow whichever language is loaded. Waits use AppRunner.run and
 * runUntil, and each test starts the app anew through AppRunner.
 */
package nl.peldevel.servicetoolapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import contentserver.ContentServer;

import net.lingala.zip4j.ZipFile;
import net.lingala.zip4j.model.FileHeader;

import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.report.ReportFileController;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.ui.content.ContentActivity;
import nl.peldevel.servicetoolapp.ui.report.ReportActivity;
import nl.peldevel.servicetoolapp.ui.settings.SettingsActivity;
import nl.peldevel.servicetoolapp_android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The settings and the report.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SettingsTest {

    /**
     * A wrong password raises an alert titled with text 1993 and leaves the level at USER. The
     * service password shows text 1995 and text 1965 joined by ": ", puts text 1965 in row 0, and
     * in time reveals the DF/DU menu item.
     */
    @Test
    public void loginSetsTheUserLevelAndTheMenusFollowIt() {
        MainActivity main = AppRunner.startConnected();
        assertFalse(DeviceSettingsTest.menu(main).findItem(R.id.action_dfdu).isVisible());
        SettingsActivity settings = AppRunner.openSettings(main);

        login(settings, "wrong-pass");
        assertEquals(text("1993"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals(UserLevelController.UserLevel.USER, userLevel());

        login(settings, "service-pass");
        assertEquals(text("1995") + ": " + text("1965"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(text("1965"), setting(settings, 0));
        assertTrue(AppRunner.runUntil(() -> DeviceSettingsTest.menu(main).findItem(R.id.action_dfdu).isVisible(), 15000));
    }

    /**
     * Walks the password rules: a rejected password drops the level back to USER, as
     * "developer-pass" does right after EXPERT. The developer password counts only with the
     * current yyyyMM prefix, while the manufacturer password counts only without one.
     */
    @Test
    public void passwordsGiveTheirLevelsAndTheDeveloperOneNeedsTheCurrentMonth() {
        AppRunner.start();
        UserLevelController levels = MainApplication.getMainApplication().getUserLevelController();
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.add(Calendar.MONTH, -1);
        // Six digits, four for the year and two for the month, the same format used for last
        // month's prefix.
        String month = new SimpleDateFormat("yyyyMM").format(Calendar.getInstance().getTime());

        levels.newUserLevelPassword("expert-pass");
        assertEquals(UserLevelController.UserLevel.EXPERT, levels.getCurrentUserLevel());
        levels.newUserLevelPassword("developer-pass");
        assertEquals(UserLevelController.UserLevel.USER, levels.getCurrentUserLevel());
        // Calendar.add rolls January back to December of the year before, so last month's prefix
        // is correct at a year's start as well.
        levels.newUserLevelPassword(new SimpleDateFormat("yyyyMM").format(lastMonth.getTime()) + "developer-pass");
        assertEquals(UserLevelController.UserLevel.USER, levels.getCurrentUserLevel());
        levels.newUserLevelPassword(month + "developer-pass");
        assertEquals(UserLevelController.UserLevel.DEVELOPER, levels.getCurrentUserLevel());
        levels.newUserLevelPassword("manufacturer-pass");
        assertEquals(UserLevelController.UserLevel.MANUFACTURER, levels.getCurrentUserLevel());
        levels.newUserLevelPassword(month + "manufacturer-pass");
        assertEquals(UserLevelController.UserLevel.USER, levels.getCurrentUserLevel());

        // A new controller built on the same application must read the stored EXPERT level and
        // report mode back from preferences, as after a restart.
        levels.newUserLevelPassword("expert-pass");
        UserLevelController restarted = new UserLevelController(MainApplication.getMainApplication(),
                MainApplication.getMainApplication().getBrandingParser());
        assertEquals(UserLevelController.UserLevel.EXPERT, restarted.getCurrentUserLevel());
        assertTrue(restarted.isReportModeEnabled());
    }

    @Test
    public void languageChoiceReloadsTheTextsAndAsksForThatLanguagesContent() {
        MainActivity main = AppRunner.start().get();
        assertTrue(AppRunner.runUntil(() -> ContentTest.read(main, "languages_nl").contains("Instellingen"), 15000));
        SettingsActivity settings = AppRunner.openSettings(main);
        choose(settings, 3, "select_language", R.id.languagesList, "Nederlands");

        // Text 1636 now comes from the Dutch file, and row 0's title is Dutch too.
        assertEquals("Instellingen", text("1636"));
        assertEquals("Gebruikersniveau", setting(AppRunner.openSettings(main), 0, R.id.setting_text));
        ContentActivity content = ContentTest.openContent(main);
        // The content request must name the chosen language as the last part of its path.
        assertTrue(AppRunner.runUntil(() -> AppRunner.logged("Requesting content server data from:https://www.prod.service-portal.example/content/SampleBrand/GB/nl") > 0, 15000));
        assertEquals("Content", content.getTitle().toString());
    }

    /**
     * The Dutch language file is made to fail, so setting Dutch changes the language name but
     * leaves every text in English.
     */
    @Test
    public void aLanguageWhoseFileIsMissingFallsBackToEnglish() {
        MainActivity main = AppRunner.start().get();
        ContentServer.fail("/language/nl", 1000);
        assertTrue(AppRunner.runUntil(() -> ContentTest.read(main, "languages_en").contains("Settings"), 15000));
        // Gives the app time to try the failing request before the language is switched.
        AppRunner.run(1000);
        MainApplication.getMainApplication().getLanguageParser().setCurrentLanguage("nl");
        assertEquals("Nederlands", MainApplication.getMainApplication().getLanguageParser().getCurrentLanguage().getLanguageName());
        assertEquals("Settings", text("1636"));
    }

    @Test
    public void countryChoiceLoadsThatCountrysPackages() {
        MainActivity main = AppRunner.start().get();
        assertTrue(AppRunner.runUntil(() -> ContentTest.read(main, "languages_nl").contains("Instellingen"), 15000));
        SettingsActivity settings = AppRunner.openSettings(main);
        choose(settings, 3, "select_language", R.id.languagesList, "Nederlands");
        // Each choose call ends with the settings being reloaded, so a new SettingsActivity is
        // opened before the next row is used.
        settings = AppRunner.openSettings(main);
        choose(settings, 4, "select_country", R.id.countriesList, "Nederland");
        assertEquals("Nederland", setting(AppRunner.openSettings(main), 4));
        settings = AppRunner.openSettings(main);
        ((ListView) settings.findViewById(R.id.settingsList)).performItemClick(null, 1, 1);
        AppRunner.run(300);
        ListView devices = ((androidx.fragment.app.DialogFragment) settings.getSupportFragmentManager().findFragmentByTag("select_device")).getView().findViewById(R.id.devicesList);
        assertTrue(AppRunner.runUntil(() -> labels(devices).contains("Stub ketel"), 15000));
        // Closes the settings so the content screen opens from the main activity.
        settings.finish();

        ContentActivity content = ContentTest.openContent(main);
        assertTrue(AppRunner.runUntil(() -> labels(content.findViewById(R.id.packagesList)).contains("Stub ketel"), 15000));
    }

    @Test
    public void connectionTypeDefaultIsStoredAndCleared() {
        MainActivity main = AppRunner.start().get();
        AppModeController modes = MainApplication.getMainApplication().getAppModeController();
        View chooser = ((androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("connection_dialog")).getView();
        chooser.findViewById(R.id.radio_default).performClick();
        chooser.findViewById(R.id.button_wifi).performClick();
        assertTrue(AppRunner.runUntil(AppRunner::connected, 15000));
        assertEquals(AppModeController.ConnectionType.WIFI, modes.getDefaultConnectionType());

        SettingsActivity settings = AppRunner.openSettings(main);
        assertEquals("Gateway connection", setting(settings, 1));
        ((ListView) settings.findViewById(R.id.settingsList)).performItemClick(null, 5, 5);
        AppRunner.run(300);
        assertEquals(text("11527"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(AppModeController.ConnectionType.NONE, modes.getDefaultConnectionType());

        // With no default left, asking for the connection fragment must show the chooser again.
        main.showConnectionFragment(false);
        AppRunner.run(300);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("connection_dialog"));
    }

    @Test
    public void clearCacheEmptiesTheConfigurationCache() {
        MainActivity main = AppRunner.startConnected();
        File cache = new File(main.getCacheDir(), "cache");
        // Waits until a configuration file has been cached, so clearing has something to remove.
        assertTrue(AppRunner.runUntil(() -> new File(cache, "configuration_2_1_1_3").isFile(), 15000));

        SettingsActivity settings = AppRunner.openSettings(main);
        ((ListView) settings.findViewById(R.id.settingsList)).performItemClick(null, 6, 6);
        AppRunner.run(300);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text("20021"), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRunner.run(100);
        // After confirmation the whole cache folder is gone, not just its files.
        assertFalse(cache.exists());
    }

    @Test
    public void reportSharesAPasswordZippedArchiveOfTheSession() throws Exception {
        MainActivity main = AppRunner.startConnected();
        // Report mode is on from the start, so the report item shows without a login.
        assertTrue(DeviceSettingsTest.menu(main).findItem(R.id.action_report).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_report);
        Intent started;
        // Skips any other activities started along the way; if the report activity is never
        // started, getComponent on a null intent throws.
        do {
            started = shadowOf(main).getNextStartedActivity();
        } while (!ReportActivity.class.getName().equals(started.getComponent().getClassName()));
        // Robolectric only records the intent, so the report activity is built from it by hand.
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, started).setup().get();

        RecyclerView inputs = report.findViewById(R.id.reportList);
        AppRunner.run(300);
        // Five input rows are expected; each gets its own text so the archive can be checked for
        // "Input 0".
        assertEquals(5, inputs.getChildCount());
        for (int i = 0; i < inputs.getChildCount(); i++) {
            ((EditText) inputs.getChildAt(i).findViewById(R.id.reportInput)).setText("Input " + i);
        }
        report.findViewById(R.id.sendButton).performClick();
        List<Intent> chooser = new ArrayList<>();
        // Polls started activities for a chooser. On timeout, failed() throws with the latest
        // alert's message, so the cause of the failure shows in the test report.
        assertTrue(AppRunner.runUntil(() -> {
            Intent next = shadowOf(report).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) {
                chooser.add(next);
            }
            return !chooser.isEmpty();
        }, 15000) || failed());
        // The chooser wraps the real share intent, which holds the archive's URI.
        Intent share = chooser.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/zip", share.getType());
        Uri archive = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file is found by the URI's last segment in the report_export folder under the cache.
        File zip = new File(new File(main.getCacheDir(), "report_export"), archive.getLastPathSegment());

        // Opened with the controller's password; the zip must be encrypted and hold the feedback,
        // the session info and a view-model file for the stub device, at least four files in all.
        ZipFile opened = new ZipFile(zip, ReportFileController.PASSWORD.toCharArray());
        assertTrue(opened.isEncrypted());
        List<String> names = new ArrayList<>();
        for (FileHeader header : opened.getFileHeaders()) {
            names.add(header.getFileName());
        }
        assertTrue(names.toString(), names.contains("user_feedback.txt") && names.contains("session_info.txt"));
        assertTrue(names.toString(), names.stream().anyMatch(name -> name.startsWith("view_model_device-0-Stub boiler")));
        assertTrue(names.toString(), names.size() >= 4);
        File out = new File(main.getCacheDir(), "opened");
        opened.extractFile("user_feedback.txt", out.getPath());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(out, "user_feedback.txt").toPath())).contains("Input 0"));
    }

    /**
     * Never returns normally; the boolean type only lets it stand in an || expression.
     */
    private static boolean failed() {
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        throw new AssertionError(alert == null ? "no share" : shadowOf(alert).getMessage().toString());
    }

    /**
     * Opens the login dialog from row 0, types the password and presses login, leaving 300 ms for
     * the result.
     */
    private static void login(SettingsActivity settings, String password) {
        ((ListView) settings.findViewById(R.id.settingsList)).performItemClick(null, 0, 0);
        AppRunner.run(300);
        View dialog = ((DialogFragment) settings.getFragmentManager().findFragmentByTag("user_login")).getView();
        ((EditText) dialog.findViewById(R.id.passwordField)).setText(password);
        dialog.findViewById(R.id.loginButton).performClick();
        AppRunner.run(300);
    }

    /**
     * Picks an entry of the list dialog that a settings row opens and confirms it.
     */
    static void choose(SettingsActivity settings, int row, String tag, int listId, String label) {
        ((ListView) settings.findViewById(R.id.settingsList)).performItemClick(null, row, row);
        // 300 ms for the dialog to appear, then the entry is found by its label and clicked, and
        // the confirmation is accepted.
        AppRunner.run(300);
        ListView list = ((DialogFragment) settings.getFragmentManager().findFragmentByTag(tag)).getView().findViewById(listId);
        int position = labels(list).indexOf(label);
        list.performItemClick(null, position, position);
        AppRunner.run(300);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The longer wait gives the chosen setting time to reload.
        AppRunner.run(500);
    }

    /**
     * Asks the adapter for every row, so entries not laid out on screen count too. Labels come
     * from the list item text view or the menu item label; rows without either give an empty
     * string.
     */
    private static List<String> labels(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView label = row.findViewById(nl.peldevel.ble.R.id.text);
            label = label != null ? label : row.findViewById(R.id.menuitem_label);
            labels.add(label != null ? label.getText().toString() : "");
        }
        return labels;
    }

    /**
     * Reads the subtext of the row, which holds its current value.
     */
    private static String setting(SettingsActivity settings, int row) {
        return setting(settings, row, R.id.setting_subtext);
    }

    private static String setting(SettingsActivity settings, int row, int id) {
        ListView list = settings.findViewById(R.id.settingsList);
        View view = list.getAdapter().getView(row, null, list);
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static UserLevelController.UserLevel userLevel() {
        return MainApplication.getMainApplication().getUserLevelController().getCurrentUserLevel();
    }

    /**
     * Looks up a text in the current language, so the result changes when the language does.
     */
    private static String text(String id) {
        return MainApplication.getMainApplication().getLanguageParser().textForId(id);
    }
}
