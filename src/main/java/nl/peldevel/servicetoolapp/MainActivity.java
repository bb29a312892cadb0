/*
 * Hosts the app's main screen: a navigation drawer whose entries are rebuilt from the
 * application's subscreen list, device information and app mode, plus a container into which the
 * matching content fragment is swapped. The shared controllers reached through MainApplication
 * call back into newSubscreens, newDeviceInformation, newApplicationMode and languageUpdated. Each
 * rebuild refreshes the subscreen fragments, the list of visible fragments, the drawer items and
 * the options menu. Drawer selections arrive in onNavigationDrawerItemSelected, which looks the
 * title up among the visible fragments and commits a replace only while the activity is started.
 * The title of the shown screen is kept in a static field so onStart can reselect it, and menu and
 * drawer entries depend on connection protocol, app mode and the user level's group access.
 */
package nl.peldevel.servicetoolapp;

import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeListener;
import nl.peldevel.servicetoolapp.business.subscreen.SubscreensListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.DiscoveryData;
import nl.peldevel.servicetoolapp.data.Subscreen;
import nl.peldevel.servicetoolapp.ui.HomeFragment;
import nl.peldevel.servicetoolapp.ui.ViewFragment;
import nl.peldevel.servicetoolapp.ui.content.ContentActivity;
import nl.peldevel.servicetoolapp.ui.documentation.DocumentationFragment;
import nl.peldevel.servicetoolapp.ui.documentation.FaultTreeFragment;
import nl.peldevel.servicetoolapp.ui.edit.ResetServiceCodeFragment;
import nl.peldevel.servicetoolapp.ui.edit.SetConfigurationNumberValueFragment;
import nl.peldevel.servicetoolapp.ui.edit.SetDfDuValueFragment;
import nl.peldevel.servicetoolapp.ui.navigation.NavigationDrawerFragment;
import nl.peldevel.servicetoolapp.ui.navigation.NavigationDrawerItem;
import nl.peldevel.servicetoolapp.ui.navigation.NavigationDrawerMenuItem;
import nl.peldevel.servicetoolapp.ui.navigation.NavigationDrawerSectionItem;
import nl.peldevel.servicetoolapp.ui.report.ReportActivity;
import nl.peldevel.servicetoolapp.ui.settings.SettingsActivity;
import nl.peldevel.servicetoolapp.ui.settings.devices.SelectConnectionTypeFragment;
import nl.peldevel.servicetoolapp.ui.settings.devices.SelectDeviceFragment;
import nl.peldevel.servicetoolapp.ui.subscreens.BlockingsFragment;
import nl.peldevel.servicetoolapp.ui.subscreens.CounterFragment;
import nl.peldevel.servicetoolapp.ui.subscreens.IdentificationFragment;
import nl.peldevel.servicetoolapp.ui.subscreens.LockingsFragment;
import nl.peldevel.servicetoolapp.ui.subscreens.ParametersFragment;
import nl.peldevel.servicetoolapp.ui.subscreens.SubscreenFragment;
import nl.peldevel.servicetoolapp.ui.subscreens.TrendingFragment;
import nl.peldevel.servicetoolapp.util.configuration.DeviceInformationListener;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LanguageUpdatedListener;
import nl.peldevel.servicetoolapp_android.R;

public class MainActivity extends AppCompatActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        SubscreensListener, DeviceInformationListener, AppModeListener,
        LanguageUpdatedListener {

    private static final int REQUEST_CODE = 123;

    /**
     * Tags under which the edit dialogs are shown in the framework fragment manager.
     */
    private static final String DF_DU_FRAGMENT = "SetDfDuValueFragment";
    private static final String SERVICECODE_FRAGMENT = "ResetserviceCodeFragment";
    private static final String CN1_CN2_FRAGMENT = "SetConfigurationNumberValueFragment";

    /**
     * Fragment managing the behaviors, interactions and presentation of the
     * navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;

    /**
     * Used to store the last screen title. For use in
     * {@link #restoreActionBar()}.
     */
    private String m_title;

    /**
     * Fragments that currently have a drawer entry. It is rebuilt on every newSubscreens call and
     * searched by title when an entry is selected.
     */
    private final List<ViewFragment> m_visibleFragments = new CopyOnWriteArrayList<>();
    /**
     * Fragments listed at the top of the drawer, ahead of the subscreen section; onStart refills
     * it with the home fragment only.
     */
    private final List<ViewFragment> m_standardFragments = new CopyOnWriteArrayList<>();
    /**
     * One fragment per subscreen type, reused across rebuilds so a fragment keeps its instance
     * while its type stays available. newSubscreens removes entries while looping over this list,
     * which the copy-on-write list allows because its iterators walk a snapshot.
     */
    private final List<SubscreenFragment> m_subscreenFragments = new CopyOnWriteArrayList<>();

    // Standard fragments

    private DocumentationFragment m_manualFragment;
    /**
     * This and the manual fragment above are built in onStart but kept out of m_standardFragments;
     * newSubscreens adds each to the documentation section only when the device information
     * carries the matching property.
     */
    private FaultTreeFragment m_faultTreeFragment;

    private LanguageParser m_languageParser;

    /**
     * True between onStart and onStop. onNavigationDrawerItemSelected commits fragment
     * transactions only while it is set, which keeps commits out of the stopped state, where a
     * commit after state saving throws IllegalStateException.
     */
    private boolean m_started;

    // Title of the fragment that is currently displayed
    private static String DISPLAYING_FRAGMENT = null;

    public MainActivity() {
        m_started = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The parser is shared from the application; every title and menu label in this activity
        // is looked up through it by numeric text id.
        m_languageParser = MainApplication.getMainApplication().getLanguageParser();

        setContentView(R.layout.activity_main);

        // Assigned before any listener is registered, because newSubscreens and selectScreen,
        // which those callbacks reach, dereference it.
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // Registers this activity with the subscreen, device-information, app-mode and language
        // sources. onDestroy removes the same four registrations, so callbacks stop reaching this
        // instance after it is destroyed.
        MainApplication.getMainApplication().getSubscreenController().setNewSubscreenListener(this);
        MainApplication.getMainApplication().getConfigurationProvider().setNewDeviceInformationListener(this);
        MainApplication.getMainApplication().getAppModeController().setAppModeListener(this);

        m_languageParser.setLanguageUpdatedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Looks for a connection dialog under the tag showConnectionFragment uses, so resuming
        // while one is open does not stack a second.
        DialogFragment dialogFragment = (DialogFragment) getSupportFragmentManager().
                findFragmentByTag("connection_dialog");

        // The dialog opens only when all three hold: the controller is not CONNECTED, no BLE
        // device is bonded, and no connection dialog exists. It passes true as loadFromDefaults.
        if (MainApplication.getMainApplication().getController().getCurrentConnectionState().currentState() != ConnectionState.StateOfConnection.CONNECTED
                && !MainApplication.getMainApplication().getBleConnectionController().isBleDeviceBonded()
                && (dialogFragment == null)) {
            showConnectionFragment(true);
        }
    }

    @Override
    public void onBackPressed() {
        // Text id 1960 is the home fragment's title, as onStart sets it. Back from any other
        // screen, or with no screen recorded, selects home; only when home is the recorded screen
        // does the default back handling run.
        String home = m_languageParser.textForId("1960");

        if (!home.equals(DISPLAYING_FRAGMENT)) {
            selectScreen(home);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * With the default set to NONE, the next showConnectionFragment falls into its default branch
     * and offers the connection type selector.
     */
    public void clearDefaultConnection() {
        MainApplication.getMainApplication().getAppModeController().setDefaultConnectionType(AppModeController.ConnectionType.NONE);
    }

    /**
     * Picks the dialog from the stored default connection type. BLUETOOTH opens the device
     * selector, WIFI opens nothing, and any other value, such as NONE, opens the connection type
     * selector; both dialogs use the "connection_dialog" tag that onResume checks.
     */
    public void showConnectionFragment(boolean loadFromDefaults) {
        // Open device selection.
        FragmentManager fragmentManager = getSupportFragmentManager();

        DialogFragment dialogFragment;
        AppModeController.ConnectionType connection = MainApplication.getMainApplication().getAppModeController().getDefaultConnectionType();

        switch (connection) {
            case BLUETOOTH:
                dialogFragment = SelectDeviceFragment.getBluetoothSelectFragment(this, loadFromDefaults);
                Bundle bundle = new Bundle();
                // The flag goes to the factory method and is also stored as a fragment argument
                // under this key.
                bundle.putBoolean("Bluetoothdevice.preferences.load.defaults", loadFromDefaults);
                dialogFragment.setArguments(bundle);
                dialogFragment.show(fragmentManager, "connection_dialog");
                break;
            case WIFI:
                break;
            default:
                dialogFragment = new SelectConnectionTypeFragment();
                bundle = new Bundle();
                bundle.putBoolean("ConnectionType.load.defaults", loadFromDefaults);
                dialogFragment.setArguments(bundle);
                dialogFragment.show(fragmentManager, "connection_dialog");
                break;
        }

    }

    @Override
    protected void onDestroy() {
        m_languageParser.removeLanguageUpdatedListener(this);
        MainApplication.getMainApplication().getSubscreenController().removeNewSubscreenListener(this);
        MainApplication.getMainApplication().getConfigurationProvider().removeNewDeviceInformationListener(this);
        MainApplication.getMainApplication().getAppModeController().removeAppModeListener(this);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // onStart runs on every restart, so clearing first keeps the home fragment from being
        // listed twice after a stop and start. Titles are read fresh each time.
        m_standardFragments.clear();

        // Welcome fragment
        HomeFragment homeFragment = new HomeFragment();
        homeFragment.setActivity(this);
        homeFragment.setTitle(m_languageParser.textForId("1960")); // Home
        homeFragment.setLocation(0);
        m_standardFragments.add(homeFragment);

        // Documentation fragment
        m_manualFragment = new DocumentationFragment();
        m_manualFragment.setActivity(this);
        m_manualFragment.setTitle(m_languageParser.textForId("1973")); // Device manual
        m_manualFragment.setLocation(1);

        // Fault tree documentation fragment
        m_faultTreeFragment = new FaultTreeFragment();
        m_faultTreeFragment.setActivity(this);
        m_faultTreeFragment.setTitle(m_languageParser.textForId("1971")); // Fault tree
        m_faultTreeFragment.setLocation(2);

        // Parses the language files before the drawer is built below, so subscreen titles and
        // section labels come from the parsed texts.
        m_languageParser.parseFileForSystemLanguage();
        m_languageParser.parseObdFileForSystemLanguage();
        MainApplication.getMainApplication().setActivity(this);

        // Set before the drawer is rebuilt and the old screen reselected, so that selection can
        // commit its fragment transaction.
        m_started = true;

        // newApplicationMode rebuilds the drawer and, in offline mode, may switch to home;
        // newSubscreens then rebuilds once more.
        AppModeController.ApplicationMode currentMode = MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode();
        newApplicationMode(currentMode);

        // DISPLAYING_FRAGMENT is static, so it outlives this activity instance, and after a
        // recreate it still names the screen shown before. If that title matches no drawer item,
        // selectScreen gets position -1 and changes nothing.
        newSubscreens();

        // Show the previously displayed screen again
        selectScreen(DISPLAYING_FRAGMENT);

        super.onStart();
    }

    @Override
    protected void onStop() {
        // Cleared so drawer selections arriving after stop no longer commit transactions.
        m_started = false;
        super.onStop();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void selectScreen(String page) {
        // getPositionOfItem gives -1 for a title with no drawer entry, in which case nothing is
        // selected.
        int position = mNavigationDrawerFragment.getPositionOfItem(page);
        if (position != -1) {
            mNavigationDrawerFragment.selectItem(position);
        }
    }

    public boolean hasScreen(String page) {
        return mNavigationDrawerFragment.getPositionOfItem(page) != -1;
    }

    @Override
    public void onNavigationDrawerItemSelected(String item) {

        // A null selection is treated as home. The Content and reset entries have no fragment:
        // they start ContentActivity or the reset dialog and then select home, after which the
        // method goes on with the original title.
        if (item == null) {
            item = m_languageParser.textForId("1960"); // Home
        } else if (item.equals(m_languageParser.textForId("5013"))) { // Content
            startActivity(new Intent(MainActivity.this, ContentActivity.class));
            selectScreen(m_languageParser.textForId("1960")); // Home
        } else if (item.equals(m_languageParser.textForId("11494"))) { // Reset can
            showResetCanConfirm();
            selectScreen(m_languageParser.textForId("1960")); // Home
        }

        // A fragment already attached under this title as its tag means the screen is already
        // shown, so selecting it again does nothing.
        ViewFragment standardFragment = (ViewFragment) getFragmentManager().findFragmentByTag(item);

        if (standardFragment != null) {
            return;
        }

        ViewFragment fragment = null;

        // Matches against m_visibleFragments as newSubscreens last built it; fragments without a
        // title are skipped and the first match wins.
        for (ViewFragment visibleFragment : m_visibleFragments) {
            if (visibleFragment.getTitle() != null) {
                if (visibleFragment.getTitle().equals(item)) {
                    fragment = visibleFragment;
                    break;
                }
            }
        }
        // With no match, or while stopped, nothing is committed and DISPLAYING_FRAGMENT keeps its
        // old value.
        if (fragment != null && m_started) {
            FragmentTransaction transaction = getFragmentManager().beginTransaction();

            // The title doubles as the fragment tag, which the findFragmentByTag check above
            // relies on.
            transaction.replace(R.id.container, fragment, item);
            transaction.commit();

            // Set current fragment
            DISPLAYING_FRAGMENT = item;
        }
    }

    /**
     * Stores the title so restoreActionBar can put it back when the options menu is rebuilt.
     */
    public void setTitle(String title) {
        m_title = title;
        getSupportActionBar().setTitle(m_title);
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        actionBar.setDisplayShowTitleEnabled(true);
        if (m_title != null) {
            actionBar.setTitle(m_title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // While the drawer is open no items are inflated. Otherwise every item is relabelled
        // through the parser and shown or hidden from device information, discovery data, app mode
        // and user level; newSubscreens calls invalidateOptionsMenu so these checks rerun after
        // each change.
        if (!this.mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();

            menu.findItem(R.id.action_settings).setTitle(m_languageParser.textForId("1636"));
            menu.findItem(R.id.action_dfdu).setTitle(m_languageParser.textForId("1962"));
            menu.findItem(R.id.action_cn1cn2).setTitle(m_languageParser.textForId("5053"));
            menu.findItem(R.id.action_servicecode).setTitle(m_languageParser.textForId("2050"));
            menu.findItem(R.id.action_resetcan).setTitle(m_languageParser.textForId("11494"));
            menu.findItem(R.id.action_report).setTitle(m_languageParser.textForId("20000"));

            menu.findItem(R.id.action_report).setVisible(MainApplication.getMainApplication().getUserLevelController().isReportModeEnabled());

            menu.findItem(R.id.action_manual).setVisible(shouldShowDocumentationOption("device.manual"));
            menu.findItem(R.id.action_faulttree).setVisible(shouldShowDocumentationOption("faulttree.structure"));
            menu.findItem(R.id.action_resetcan).setVisible(shouldShowResetCanOption());

            menu.findItem(R.id.action_dfdu).setVisible(shouldShowSettingOption("df.du"));
            menu.findItem(R.id.action_cn1cn2).setVisible(shouldShowSettingOption("configuration.nr"));
            menu.findItem(R.id.action_servicecode).setVisible(shouldShowSettingOption("service.code"));
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * True only when the device information has a property of this key whose value is a non-empty
     * string. Missing information, a missing property map or an empty value all give false, and
     * the value is cast to String.
     */
    public boolean shouldShowDocumentationOption(String type) {
        DeviceInformation deviceInformation = MainApplication.getMainApplication().getConfigurationProvider().getDeviceInformation();
        if (deviceInformation != null && deviceInformation.getProperties() != null) {
            String value = (String) deviceInformation.getProperties().get(type);
            if (value != null && value.length() > 0) {
                return true;
            }
        }
        return false;
    }

    private boolean shouldShowResetCanOption() {
        // True only with discovery data carrying a protocol number, outside offline mode, and when
        // that number equals PROTOCOL_NR_CAN. Without a protocol number it returns false before
        // the mode is checked.
        DiscoveryData discoveryData = MainApplication.getMainApplication().getController().getCurrentDiscoveryObject();
        if (discoveryData != null && discoveryData.getProtocolNumber() != null) {
            if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.OFFLINE_MODE)) {
                return false;
            }
            return discoveryData.getProtocolNumber().equals(DiscoveryData.PROTOCOL_NR_CAN);
        }
        return false;
    }

    private boolean shouldShowSettingOption(String type) {
        // False when there is no subscreen list or the app is offline; otherwise true as soon as
        // any subscreen of the requested type is open to the current user level.
        List<Subscreen> currentSubscreens = MainApplication.getMainApplication().getSubscreenController().getCurrentSubscreens();
        if (currentSubscreens == null)
            return false;

        if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.OFFLINE_MODE))
            return false;

        for (Subscreen subscreen : currentSubscreens) {
            if (subscreen.getSubscreenType().equals(type) && subscreenAllowed(subscreen))
                return true;
        }
        return false;
    }

    private boolean subscreenAllowed(Subscreen subscreen) {

        // Access follows the subscreen's lowest numbered group: USER admits "1", SERVICE "1" and
        // "2", EXPERT up to "3", MANUFACTURER up to "4", and an unlisted level gets false. For
        // groups {"2","3"} the lowest is "2", so USER is refused and SERVICE and above are
        // allowed.
        String group = lowestGroupId(subscreen.getGroupNames());

        switch (MainApplication.getMainApplication().getUserLevelController().getCurrentUserLevel()) {
            case USER:
                return group.equals("1");
            case SERVICE:
                return group.equals("2") || group.equals("1");
            case EXPERT:
                return group.equals("3") || group.equals("2") || group.equals("1");
            case MANUFACTURER:
                return group.equals("4") || group.equals("3") || group.equals("2") || group.equals("1");
            case DEVELOPER:
                return group.equals("5") || group.equals("4") || group.equals("3") || group.equals("2") || group.equals("1");
            default:
                return false;
        }
    }

    /**
     * Returns the smallest numeric group id as a string, skipping "noGroup", clamped to 4.
     * {"noGroup","3","2"} gives "2"; {"noGroup"} or an empty set leave Integer.MAX_VALUE, clamped
     * to "4"; {"6"} also gives "4". Any other non-numeric id makes Integer.valueOf throw
     * NumberFormatException.
     */
    private String lowestGroupId(Set<String> groupIds) {

        Integer currentGroupId = Integer.MAX_VALUE;

        for (String id : groupIds) {

            if (id.equals("noGroup")) {
                continue;
            }

            int groupId = Integer.valueOf(id);

            if (groupId < currentGroupId) {
                currentGroupId = groupId;
            }
        }

        // Can't go higher than the maxium of group list
        if (currentGroupId > 4) currentGroupId = 4;

        return currentGroupId.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Manual and fault tree open as drawer screens by title, the edit items open dialogs, and
        // settings and report start separate activities. The base class result is returned for
        // every item, handled here or not.
        if (id == R.id.action_manual) {
            selectScreen(m_languageParser.textForId("1973"));
        } else if (id == R.id.action_faulttree) {
            selectScreen(m_languageParser.textForId("1971"));
        } else if (id == R.id.action_dfdu) {
            showSetDfDuValueFragment();
        } else if (id == R.id.action_servicecode) {
            showResetServiceCodeFragment();
        } else if (id == R.id.action_settings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
        } else if (id == R.id.action_resetcan) {
            showResetCanConfirm();
        } else if (id == R.id.action_cn1cn2) {
            showSetConfigurationNumberFragment();
        } else if (id == R.id.action_report) {
            startActivity(new Intent(MainActivity.this, ReportActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    private void showSetDfDuValueFragment() {
        SetDfDuValueFragment settingDfDuFragment = new SetDfDuValueFragment();
        // Retained, so the instance that sent a value still gets its result after a rotation.
        settingDfDuFragment.setRetainInstance(true);
        settingDfDuFragment.show(getFragmentManager(), DF_DU_FRAGMENT);
    }

    private void showResetServiceCodeFragment() {
        ResetServiceCodeFragment dialogFragment = new ResetServiceCodeFragment();
        // Retained like the DF/DU dialog; the configuration number dialog below is shown without
        // retaining.
        dialogFragment.setRetainInstance(true);
        dialogFragment.show(getFragmentManager(), SERVICECODE_FRAGMENT);
    }

    private void showSetConfigurationNumberFragment() {
        SetConfigurationNumberValueFragment dialogFragment = new SetConfigurationNumberValueFragment();
        dialogFragment.show(getFragmentManager(), CN1_CN2_FRAGMENT);
    }

    private void showResetCanConfirm() {
        // Cancelable, so back closes the dialog without sending anything. Confirming sends the
        // "reset.device" command through the STL manager and then cancels the dialog; the negative
        // button only dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        // Set title and message.
        builder.setCancelable(true);
        builder.setTitle(m_languageParser.textForId("11494"));
        builder.setMessage(m_languageParser.textForId("11496"));
        builder.setPositiveButton(m_languageParser.textForId("1003"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainApplication.getMainApplication().getStlManager().sendCommand("reset.device");
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(m_languageParser.textForId("1004"),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void newSubscreens() {
        // runOnUiThread runs the menu refresh at once when already on the UI thread and queues it
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                invalidateOptionsMenu();
            }
        });

        List<Subscreen> currentSubscreens = MainApplication.getMainApplication().getSubscreenController().getCurrentSubscreens();

        // A null list leaves m_subscreenFragments unchanged, and those fragments are still listed
        // in the drawer below.
        if (currentSubscreens != null) {

            // Drop all fragments whose subscreen is no longer available
            for (SubscreenFragment subscreenFragment : m_subscreenFragments) {

                // A fragment stays only if some current subscreen has its type; removing inside
                // the loop works because the copy-on-write iterator keeps walking the list as it
                // was when the loop began.
                Subscreen subscreen = null;

                for (Subscreen currentSubscreen : currentSubscreens) {
                    if (subscreenFragment.getType().equals(currentSubscreen.getSubscreenType())) {
                        subscreen = currentSubscreen;
                    }
                }

                if (subscreen == null) {
                    m_subscreenFragments.remove(subscreenFragment);
                }
            }

            for (Subscreen subscreen : currentSubscreens) {

                SubscreenFragment fragment = null;

                // Reuses the existing fragment for this type; with duplicate types the last match
                // wins. createFragment returns null for an unknown type, which is then skipped.
                for (SubscreenFragment subscreenFragment : m_subscreenFragments) {
                    if (subscreenFragment.getType().equals(subscreen.getSubscreenType())) {
                        fragment = subscreenFragment;
                    }
                }

                if (fragment == null) {
                    fragment = createFragment(subscreen.getSubscreenType());

                    if (fragment == null) {
                        continue;
                    }

                    fragment.setTitle(m_languageParser.textForId(subscreen.getSubscreenName()));
                    fragment.setType(subscreen.getSubscreenType());
                    fragment.setSubscreenModel(subscreen);

                    m_subscreenFragments.add(fragment);
                }

                // Every kept or new fragment gets the latest subscreen model, and its reloadData
                // is posted to the UI thread, so screens that already exist refresh on each
                // rebuild.
                fragment.setSubscreenModel(subscreen);
                final SubscreenFragment loadableFragment = fragment;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadableFragment.reloadData();
                    }
                });
            }
        }

        // Rebuilt in drawer order: standard fragments, the subscreen section, then optional reset
        // and documentation entries, and last Content. Reset and Content add menu items only, so
        // onNavigationDrawerItemSelected finds no fragment for them.
        m_visibleFragments.clear();

        final List<NavigationDrawerItem> navigationItems = new ArrayList<>();

        addViewFragments(m_standardFragments, navigationItems);

        // Subscreen section in navigation drawer
        navigationItems.add(NavigationDrawerSectionItem.create(m_languageParser.textForId("5024")));

        // In offline mode the subscreen section header is still added but stays empty.
        if (!MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.OFFLINE_MODE)) {

            // Sort list
            ArrayList<ViewFragment> sortedList = new ArrayList<>(m_subscreenFragments);
            // Sorted by the locations createFragment sets: trending 0, lockings 1, blockings 2,
            // parameters 3, counter 4, identification 5, so counter comes before identification.
            Collections.sort(sortedList, new Comparator<ViewFragment>() {
                @Override
                public int compare(ViewFragment lhs, ViewFragment rhs) {
                    return Integer.valueOf(lhs.getLocation()).compareTo(rhs.getLocation());
                }
            });

            addViewFragments(sortedList, navigationItems);
        }

        // Show reset can
        if (shouldShowResetCanOption()) {
            navigationItems.add(NavigationDrawerSectionItem.create(m_languageParser.textForId("5039")));
            navigationItems.add(NavigationDrawerMenuItem.create(m_languageParser.textForId("11494"), "menu_canreset", false, getApplicationContext()));
        }

        // Documentation section in navigation drawer
        navigationItems.add(NavigationDrawerSectionItem.create(m_languageParser.textForId("5025"))); // Documentation

        // Show manual
        if (shouldShowDocumentationOption("device.manual")) {
            addViewFragment(m_manualFragment, navigationItems);
        }

        // Show fault tree
        if (shouldShowDocumentationOption("faulttree.structure")) {
            addViewFragment(m_faultTreeFragment, navigationItems);
        }

        // Content
        navigationItems.add(NavigationDrawerMenuItem.create(m_languageParser.textForId("5013"), "menu_content", true, getApplicationContext()));

        // The finished item list is handed to the drawer on the UI thread and not changed here
        // afterwards.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNavigationDrawerFragment.setAvailableItems(navigationItems);
            }
        });
    }

    private void addViewFragments(List<ViewFragment> viewFragments, List<NavigationDrawerItem> items) {
        for (ViewFragment viewFragment : viewFragments) {
            addViewFragment(viewFragment, items);
        }
    }

    /**
     * Keeps the visible list and the drawer in step, so every fragment listed in the drawer can be
     * found by title when selected.
     */
    private void addViewFragment(ViewFragment fragment, List<NavigationDrawerItem> items) {
        m_visibleFragments.add(fragment);
        items.add(NavigationDrawerMenuItem.create(fragment.getTitle(), fragment.getIcon(), true, getApplicationContext()));
    }

    /**
     * Maps a subscreen type string to its fragment class and sort location; any other type gives
     * null.
     */
    private SubscreenFragment createFragment(String type) {
        SubscreenFragment fragment = null;

        if (type.equals("sample")) {
            fragment = new TrendingFragment();
            fragment.setLocation(0);
            return fragment;
        } else if (type.equals("failure")) {
            fragment = new LockingsFragment();
            fragment.setLocation(1);
            return fragment;
        } else if (type.equals("error")) {
            fragment = new BlockingsFragment();
            fragment.setLocation(2);
            return fragment;
        } else if (type.equals("parameter")) {
            fragment = new ParametersFragment();
            fragment.setLocation(3);
            return fragment;
        } else if (type.equals("identification")) {
            fragment = new IdentificationFragment();
            fragment.setLocation(5);
            return fragment;
        } else if (type.equals("counter")) {
            fragment = new CounterFragment();
            fragment.setLocation(4);
            return fragment;
        }

        return null;
    }

    @Override
    public void newDeviceInformation() {
        // Device information decides the documentation entries and menu options, so the drawer is
        // rebuilt in full.
        newSubscreens();
    }

    @Override
    public void newApplicationMode(AppModeController.ApplicationMode p_mode) {
        // The drawer is rebuilt first so the home entry exists before home is selected. Offline,
        // the current screen is kept only if it is home or the title for id 3614 or 1971; since &&
        // binds before ||, a null DISPLAYING_FRAGMENT also sends the user home.
        newSubscreens();

        if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.OFFLINE_MODE)) {
            if (DISPLAYING_FRAGMENT == null || !DISPLAYING_FRAGMENT.equals(m_languageParser.textForId("1960")) &&
                    !DISPLAYING_FRAGMENT.equals(m_languageParser.textForId("3614")) && !DISPLAYING_FRAGMENT.equals(m_languageParser.textForId("1971"))) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        selectScreen(m_languageParser.textForId("1960"));
                    }
                });
            }
        }
    }

    @Override
    public void languageUpdated() {
        // recreate builds the activity again, so onStart reruns and every title and menu label is
        // read through the parser anew.
        runOnUiThread(this::recreate);
    }
}
