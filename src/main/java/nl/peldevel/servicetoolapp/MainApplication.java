/*
 * Builds the app's shared services once at process start, wires them to each other as listeners,
 * and exposes them to the rest of the app through getters on a static instance. onCreate sets up
 * file logging, binds the process to a WiFi network if one is up, builds the parsers, content
 * download and storage chain, controllers and STL manager, connects them, parses configuration and
 * language files, and starts two scheduled background tasks. Activity start and stop callbacks
 * keep a list of visible activities, resuming work on start while suspended and stopping download
 * polling when the last one stops. App mode changes close the controller connection and reopen it
 * for the new mode, and alerts that need an activity are deferred through flags until setActivity
 * supplies one.
 */
package nl.peldevel.servicetoolapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;

import androidx.multidex.MultiDexApplication;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.peldevel.servicetoolapp.business.content.ContentManager;
import nl.peldevel.servicetoolapp.business.content.ContentManagerImpl;
import nl.peldevel.servicetoolapp.business.content.UpdateChecker;
import nl.peldevel.servicetoolapp.business.controller.ConnectionManager;
import nl.peldevel.servicetoolapp.business.controller.ConnectionManagerListener;
import nl.peldevel.servicetoolapp.business.controller.Controller;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeListener;
import nl.peldevel.servicetoolapp.business.controller.ble.BLE;
import nl.peldevel.servicetoolapp.business.controller.ble.BleConnectionController;
import nl.peldevel.servicetoolapp.business.controller.device.SelectedDeviceController;
import nl.peldevel.servicetoolapp.business.controller.invalidgateway.InvalidGatewayController;
import nl.peldevel.servicetoolapp.business.controller.odboutofdate.ObdOutOfDateController;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.business.subscreen.SubscreenController;
import nl.peldevel.servicetoolapp.connection.content.HttpsContentServerConnection;
import nl.peldevel.servicetoolapp.protocol.StlManager;
import nl.peldevel.servicetoolapp.ui.content.ContentActivity;
import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.assets.AssetProviderImpl;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.caching.CacheFileManagerImpl;
import nl.peldevel.servicetoolapp.util.configuration.ConfigurationProvider;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.documentation.parser.FaultTreeLanguageFileParser;
import nl.peldevel.servicetoolapp.util.download.HttpsDownloader;
import nl.peldevel.servicetoolapp.util.identifier.AppIdentifierImpl;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.log.FileLoggingTree;
import nl.peldevel.servicetoolapp.util.log.LogManager;
import nl.peldevel.servicetoolapp.util.log.Logger;
import nl.peldevel.servicetoolapp.util.log.LoggerImpl;
import nl.peldevel.servicetoolapp.util.preferences.AndroidPreferences;
import nl.peldevel.servicetoolapp.util.preferences.Preferences;
import nl.peldevel.servicetoolapp.util.storage.PersistentContentStorage;
import nl.peldevel.servicetoolapp.util.storage.PersistentContentStorageImpl;
import nl.peldevel.servicetoolapp.util.storage.data.Package;
import nl.peldevel.servicetoolapp.util.unzip.UnzipperImpl;

import timber.log.Timber;

/**
 * Acts as the application object, as the app mode listener that reopens connections, and as the
 * lifecycle observer of every activity, since onCreate registers itself for those callbacks.
 */
public class MainApplication extends MultiDexApplication implements
        AppModeListener, Application.ActivityLifecycleCallbacks {

    /**
     * Static and public, so it survives across activities for the whole process; cleared the first
     * time an activity starts while the app is suspended, so the content screen check below runs
     * at most once per process.
     */
    public static boolean FIRST_STARTUP = true;

    private Controller m_controller;
    private StlManager m_stlManager;
    private ConfigurationProvider m_configurationProvider;
    private SubscreenController m_subscreenController;

    private BrandingParser m_brandingParser;
    private LanguageParser m_languageParser;

    private FaultTreeLanguageFileParser m_faultTreeLanguageFileParser;

    /**
     * Set by setActivity and cleared by shutdown; alerts need it to build dialogs, and while it is
     * null they are deferred through the flags below.
     */
    private Activity m_currentActivity;

    /**
     * Assigned at the start of onCreate, so getMainApplication returns null before that point.
     */
    private static MainApplication MAIN_APPLICATION;

    private HttpsDownloader m_downloader;

    private UnzipperImpl m_unzipper;

    private HttpsContentServerConnection m_contentServerConnection;

    private ContentManagerImpl m_contentManager;

    private PersistentContentStorage m_persistentContentStorage;

    private Logger m_logger;

    private AssetProvider m_assetProvider;

    /**
     * Holds each activity between its onActivityStarted and onActivityStopped calls; its size
     * decides when work is resumed or shut down.
     */
    private final List<Activity> m_runningActivities = new CopyOnWriteArrayList<>();

    /**
     * Single thread, so download polls never overlap; shutdown stops it with shutdownNow and
     * onActivityStarted replaces it, since a shut-down executor accepts no new tasks.
     */
    private ScheduledExecutorService m_downloadExecutorService = Executors.newSingleThreadScheduledExecutor();

    /**
     * Unlike the download executor, shutdown does not stop this one, so the hourly update check
     * keeps its schedule while no activity is visible.
     */
    private ScheduledExecutorService m_updateContentExecutorService = Executors.newSingleThreadScheduledExecutor();

    private UpdateChecker m_updateChecker;

    private AppModeController m_appModeController;

    private UserLevelController m_userLevelController;
    private InvalidGatewayController m_invalidGatewayController;

    private ConnectionManagerListener m_connectionManagerListener;

    private SelectedDeviceController m_selectedDeviceController;

    private ObdOutOfDateController m_obdOutOfDateController;

    private BLE ble;
    private BleConnectionController bleConnectionController;

    public static MainApplication getMainApplication() { return MAIN_APPLICATION; }

    /**
     * Deferred-alert flags: set when an alert is requested with no current activity, and consumed
     * and reset by setActivity.
     */
    private boolean m_displayNoDemoModeMessage = false;
    private boolean m_displayInvalidChecksumMessage = false;
    /**
     * Name to show in the deferred configuration alert; only the most recent request's name is
     * kept.
     */
    private String m_displayInvalidChecksumMessageName = "";

    @Override
    public void onCreate() {

        // Set first so getMainApplication returns this instance to anything built later in this
        // method.
        MAIN_APPLICATION = this;

        registerActivityLifecycleCallbacks(this);

        try {
            // Log file goes under the app cache directory; if creating the tree throws, the stack
            // trace is printed and startup continues without file logging, and a null tree is
            // simply not planted.
            ContextWrapper cw = new ContextWrapper(getApplicationContext());
            File logFolder = new File(cw.getCacheDir(), "log");
            FileLoggingTree fileLoggingTree = LogManager.createFileLoggingTree(logFolder.getAbsolutePath(), "debug.log");
            if (fileLoggingTree != null) Timber.plant(fileLoggingTree);
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        Timber.i("Log started, %s v%s (%d), SDK %d, %s %s", "SampleBrand", "4.2.6", 40206,
                Build.VERSION.SDK_INT, Build.MANUFACTURER, Build.MODEL);

        // Force app to use WiFi when a WiFi network is connected or connecting
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // bindProcessToNetwork needs API 23; the loop binds to the first WiFi network that is
        // connected or connecting and stops there, so the process's sockets use that network; with
        // none found, no binding is made.
        if ((cm != null) && (Build.VERSION.SDK_INT >= 23)) {
            for (Network network : cm.getAllNetworks()) {
                NetworkInfo networkInfo = cm.getNetworkInfo(network);
                if ((networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                    if ((networkInfo.isConnectedOrConnecting())) {
                        cm.bindProcessToNetwork(network);
                        break;
                    }
                }
            }
        }

        // Logger and asset provider are created first because most objects below take them as
        // constructor arguments.
        m_logger = new LoggerImpl();
        m_assetProvider = new AssetProviderImpl(getApplicationContext());

        // Create a LanguageParser and pass it to all classes that need it
        m_languageParser = new LanguageParser(m_logger, m_assetProvider, new AndroidPreferences(getApplicationContext()));
        m_faultTreeLanguageFileParser = new FaultTreeLanguageFileParser(m_logger);
        m_brandingParser = new BrandingParser(m_assetProvider, m_logger);

        // Explicitly not allow download of content over mobile data
        Preferences preferences = new AndroidPreferences(getApplicationContext());
        preferences.initializePreferences("preferences.connection");
        preferences.saveBoolean(false, "mobile.allowed");

        // Create new controller for user levels
        m_userLevelController = new UserLevelController(getApplicationContext(), m_brandingParser);

        m_contentServerConnection = new HttpsContentServerConnection(getApplicationContext(), new AndroidPreferences(getApplicationContext()), m_logger);
        m_persistentContentStorage = new PersistentContentStorageImpl(getApplicationContext());

        m_downloader = new HttpsDownloader(getApplicationContext(), m_logger);
        m_unzipper = new UnzipperImpl(m_assetProvider, getApplicationContext(), m_logger);
        // The content manager receives the server connection, storage, downloader, unzipper and
        // parsers, and becomes the listener for the first three callback sources below.
        m_contentManager = new ContentManagerImpl(m_contentServerConnection, m_persistentContentStorage, m_downloader,
                m_unzipper, m_assetProvider, m_languageParser, m_brandingParser, m_logger, m_userLevelController, new AppIdentifierImpl(getApplicationContext()));

        // Create new UpdateChecker
        m_updateChecker = new UpdateChecker(m_contentManager, m_userLevelController, getApplicationContext(), m_logger);

        // Initial content is set up before the content manager is registered as a listener on the
        // server connection, downloader and unzipper.
        m_contentManager.setupInitialContent();
        m_contentServerConnection.setListener(m_contentManager);

        // The HttpsDownloader can download packages with a listener,
        // Set the ContentManager as the callback class
        m_downloader.setListener(m_contentManager);
        m_unzipper.setListener(m_contentManager);

        m_selectedDeviceController = new SelectedDeviceController(m_logger);

        m_subscreenController = new SubscreenController();
        m_configurationProvider = new ConfigurationProvider(m_assetProvider, m_logger, m_contentManager, m_languageParser);

        m_appModeController = new AppModeController(getApplicationContext());

        // ConnectionManager and Controller need each other, so the manager is built first, passed
        // to the controller, then given the controller; it is also stored as the connection
        // listener that notifyConnectionRestored calls.
        ConnectionManager connectionManager = new ConnectionManager();
        m_controller = new Controller(m_configurationProvider, new AndroidPreferences(getApplicationContext()), m_selectedDeviceController, m_userLevelController, connectionManager);
        connectionManager.setController(m_controller);
        setConnectionListener(connectionManager);

        m_stlManager = new StlManager(m_controller, m_selectedDeviceController, m_configurationProvider, new CacheFileManagerImpl(getApplicationContext()));

        // Listener wiring: device selection feeds configuration, controller and OBD check; app
        // mode changes feed configuration, device selection and controller; language, country and
        // environment changes feed the app mode controller.
        m_controller.setViewModelListener(m_subscreenController);
        m_selectedDeviceController.setDeviceSelectedListener(m_configurationProvider);
        m_selectedDeviceController.setDeviceSelectedListener(m_controller);

        m_invalidGatewayController = new InvalidGatewayController(m_controller);
        m_obdOutOfDateController = new ObdOutOfDateController(m_selectedDeviceController);
        m_selectedDeviceController.setDeviceSelectedListener(m_obdOutOfDateController);

        m_selectedDeviceController.setDeviceChangedListener(m_controller);

        m_configurationProvider.setNewDeviceInformationListener(m_controller);
        m_configurationProvider.setDevicesConfigurationListener(m_appModeController);

        m_contentManager.setBrandDevicesUpdateListener(m_configurationProvider);

        m_appModeController.setAppModeListener(m_configurationProvider);
        m_appModeController.setAppModeListener(m_selectedDeviceController);

        m_controller.setNewDiscoveryListener(m_selectedDeviceController);

        m_languageParser.setLanguageUpdatedListener(m_appModeController);
        m_languageParser.setCountryUpdatedListener(m_appModeController);

        m_userLevelController.setEnvironmentChangedListener(m_appModeController);

        // The controller is connected to app mode changes last in this block, after configuration
        // and device selection.
        m_appModeController.setAppModeListener(m_controller);

        // Runs after all the wiring above, so any listener callbacks raised by parsing the device
        // configuration and the language files reach objects that are already connected.
        m_configurationProvider.parseDevicesConfiguration();
        m_languageParser.parseFileForSystemLanguage();
        m_languageParser.parseObdFileForSystemLanguage();

        // Start up a background thread that checks for downloads and updates that need doing
        m_downloadExecutorService.scheduleAtFixedRate(() -> {
            m_downloader.packagesDownloadUpdate();
        }, 0, 500, TimeUnit.MILLISECONDS);      // zero-delay initialising, then 500ms between calls

        /*
         * Start up background thread that checks for updates, immediately after initialisation, then once an hour.
         * Needs the external write permission enabled. No permission necessary when running API < 23.
         */
        m_updateContentExecutorService.scheduleAtFixedRate(() -> {
            // From API 23 write access is a runtime permission; without it this hour's check is
            // skipped and tried again on the next run, an hour later, while below API 23 it always
            // runs.
            if(Build.VERSION.SDK_INT >= 23) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    m_updateChecker.updateIfRequired();
                }
            } else {
                m_updateChecker.updateIfRequired();
            }
        }, 0, 1, TimeUnit.HOURS);

        // BLE is built with this application instance and wrapped by the connection controller
        // exposed through getBleConnectionController.
        ble = new BLE(this);
        bleConnectionController = new BleConnectionController(ble);

        super.onCreate();
    }

    @Override
    public void onActivityStarted(Activity activity) {

        System.out.println("activity started");
        // Recorded before the checks below, so the list size is at least one when they run.
        m_runningActivities.add(activity);

        // shutdown leaves the executor unusable, so a fresh one is created and the 500 ms download
        // polling is restarted on the next visible activity.
        if (m_downloadExecutorService.isShutdown()) {
            m_downloadExecutorService = Executors.newSingleThreadScheduledExecutor();
            m_downloadExecutorService.scheduleAtFixedRate(() -> {
                m_downloader.packagesDownloadUpdate();
            }, 0, 500, TimeUnit.MILLISECONDS);
        }

        // Only a start while suspended triggers start(); in any other mode the activity is just
        // recorded.
        if (m_appModeController.getCurrentApplicationMode().equals(AppModeController.ApplicationMode.SUSPENDED_MODE) && (m_runningActivities.size() > 0))
        {
            start();

            // On the first such start, if no content packages exist yet, ContentActivity is
            // opened; NEW_TASK is added because startActivity is called on the application, not on
            // an activity.
            if (FIRST_STARTUP) {
                FIRST_STARTUP = false;
                if (!m_contentManager.hasContentPackages()) {
                    Intent myIntent = new Intent(activity, ContentActivity.class);
                    myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(myIntent);
                }
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {

        System.out.println("activity stopping");
        // When the last activity stops outside suspended mode, download polling is shut down; in
        // suspended mode nothing is stopped here.
        m_runningActivities.remove(activity);

        if (!m_appModeController.getCurrentApplicationMode().equals(AppModeController.ApplicationMode.SUSPENDED_MODE) && (m_runningActivities.size() == 0))
        {
            shutdown();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    /**
     * Resumes the app mode controller only when the default connection type is WIFI; for any other
     * type this call does nothing beyond logging.
     */
    public void start() {

        System.out.println("starting up");
        if (m_appModeController.getDefaultConnectionType() == AppModeController.ConnectionType.WIFI) {
            m_appModeController.resume();
        }
    }

    /**
     * Clearing the activity makes later alerts wait for setActivity; shutdownNow also interrupts a
     * download poll in progress.
     */
    public void shutdown() {

        System.out.println("shutting down");
        m_currentActivity = null;
        m_downloadExecutorService.shutdownNow();
    }

    /**
     * Stores the activity, then shows any alert requested while none was set; each flag is reset
     * before its alert runs, and with the activity now set the alert is shown instead of deferred
     * again.
     */
    public void setActivity(Activity activity) {
        m_currentActivity = activity;

        if (m_displayNoDemoModeMessage) {
            m_displayNoDemoModeMessage = false;
            displayNoDemoModeAlert();
        }

        if (m_displayInvalidChecksumMessage) {
            m_displayInvalidChecksumMessage = false;
            invalidOrMissingDeviceConfiguration(m_displayInvalidChecksumMessageName);
            m_displayInvalidChecksumMessageName = "";
        }
    }

    /**
     * Forwards the level to the STL manager; nothing happens while the logger is null.
     */
    public void setLogLevel(int logLevel) {
        if (m_logger != null) {
            m_stlManager.setLogLevel(logLevel);
        }
    }

    /*
     * Application Mode Listener
     */
    @Override
    public void newApplicationMode(AppModeController.ApplicationMode applicationMode) {

        // The current connection is always closed first, whatever the new mode turns out to be.
        stopConnection();

        // Only act when not suspended, or when suspended coming from bluetooth mode
        if ((m_appModeController.getCurrentApplicationMode() != AppModeController.ApplicationMode.SUSPENDED_MODE) ||
            (m_appModeController.getPreviousApplicationMode() == AppModeController.ApplicationMode.BLUETOOTH_MODE)) {

            switch (m_appModeController.getCurrentApplicationMode()) {
                // Offline connects through the STL manager with the current device information and
                // returns, so startConnection is not called.
                case OFFLINE_MODE:
                    m_stlManager.connectToOffline(m_appModeController.getCurrentDeviceInformation());
                    return;
                case DEMO_MODE:
                    // demo 'device' selected - for simulated stl data file
                    DeviceInformation deviceInformation = m_appModeController.getCurrentDeviceInformation();

                    // With demo data present the demo device is set and the connection reopens
                    // below; without it an alert is shown and the method returns with the
                    // connection left closed.
                    if (hasDemoData(deviceInformation)) {
                        m_stlManager.setDemoDevice(deviceInformation);
                    }
                    else {
                        displayNoDemoModeAlert();
                        return;
                    }
                    break;
                case WIFI_MODE:
                case SUSPENDED_MODE:
                case BLUETOOTH_MODE:
                    // Leaving demo mode for any of these modes clears the demo device.
                    m_stlManager.setDemoDevice(null);
                    break;
            }

            // Reopens the controller connection for every non-suspended mode that reaches this
            // point, which here means demo, WiFi or Bluetooth.
            if (m_appModeController.getCurrentApplicationMode() != AppModeController.ApplicationMode.SUSPENDED_MODE) {
                startConnection();
            }
        }
    }

    /**
     * True only when the device information is not null, a content package matches its identifier,
     * dF and dU values, and the demo data file exists on disk.
     */
    private boolean hasDemoData(final DeviceInformation deviceInformation) {

        if (deviceInformation == null) {
            return false;
        }

        final String identifier = deviceInformation.getDeviceIdentifier();
        final String dF = deviceInformation.getdF();
        final String dU = deviceInformation.getdU();
        Package aPackage = m_contentManager.getPackage(identifier, dF, dU);

        if (aPackage == null) {
            return false;
        }

        // File name is the package local URL, a dot, then the "simulated.data" property; for
        // example "/data/pkg/abc" with "stl" gives "/data/pkg/abc.stl", and a missing property
        // formats as "null".
        String filename = aPackage.getLocalUrl() + String.format(".%s", deviceInformation.getProperties().get("simulated.data"));
        File demoStlFile = new File(filename);
        return demoStlFile.exists();
    }

    private void startConnection() {
        m_controller.openConnection();
    }

    private void stopConnection() {
        m_controller.closeConnection();
    }

    private void displayNoDemoModeAlert() {

        // Activity is read once into a local so the runnable uses the same instance the null check
        // saw; with no activity, the alert is deferred until setActivity.
        final Activity activity = m_currentActivity;
        if (activity == null) {
            m_displayNoDemoModeMessage = true;
        }
        else {
            // Dialogs must be built and shown on the UI thread, so the work is posted with
            // runOnUiThread; title, message and button text are looked up by id in the language
            // parser.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                    alertDialogBuilder.setCancelable(true);
                    alertDialogBuilder.setTitle(m_languageParser.textForId("1985"));
                    alertDialogBuilder.setMessage(m_languageParser.textForId("5032"));
                    alertDialogBuilder.setNegativeButton(m_languageParser.textForId("818"), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialogBuilder.create().show();
                }
            });
        }
    }

    /**
     * Keeps the latest configuration dialog so one that is still showing is hidden before a new
     * one replaces it.
     */
    private AlertDialog dialog;

    /**
     * Show a dialog for an invalid or missing device configuration.
     *
     * @param name the name shown in the dialog message
     */
    public void invalidOrMissingDeviceConfiguration(final String name) {

        // The connection is closed whether the dialog is shown now or deferred.
        m_controller.closeConnection();

        // With no activity the name is stored and the dialog waits for setActivity; a second
        // request before then overwrites the first name.
        if (m_currentActivity == null) {
            m_displayInvalidChecksumMessage = true;
            m_displayInvalidChecksumMessageName = name;
        }
        else {

            // The lambda reads m_currentActivity when it runs on the UI thread, not when it is
            // posted.
            m_currentActivity.runOnUiThread(() -> {
                if (dialog != null && dialog.isShowing()) {
                    dialog.hide();
                }
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(m_currentActivity);
                alertDialogBuilder.setCancelable(true);
                // Message is the first looked-up text, a blank line, then the second looked-up
                // text followed by the given name.
                alertDialogBuilder.setMessage(String.format("%s\n\n%s %s", m_languageParser.textForId("5066"), m_languageParser.textForId("5065"), name));
                alertDialogBuilder.setNegativeButton(m_languageParser.textForId("818"), (dialog1, which) -> {
                    dialog1.dismiss();
                    // Only when the current activity is MainActivity does dismissing also clear
                    // the default connection settings and show the connection fragment with false.
                    if (m_currentActivity instanceof MainActivity) {
                        // Also clear default connection settings
                        getAppModeController().clearDefaultConnectionSettings();
                        ((MainActivity) m_currentActivity).showConnectionFragment(false);
                    }
                });

                dialog = alertDialogBuilder.create();
                dialog.show();
            });
        }
    }

    public Controller getController() { return m_controller; }
    public StlManager getStlManager() {
        return m_stlManager;
    }
    public ConfigurationProvider getConfigurationProvider() {
        return m_configurationProvider;
    }
    public SubscreenController getSubscreenController() { return m_subscreenController; }
    public LanguageParser getLanguageParser() {
        return m_languageParser;
    }
    public FaultTreeLanguageFileParser getFaultTreeLanguageFileParser() {
        return m_faultTreeLanguageFileParser;
    }
    public BrandingParser getBrandingParser() { return m_brandingParser; }
    public ContentManager getContentManager() {
        return m_contentManager;
    }
    public AssetProvider getAssetProvider() { return m_assetProvider; }

    public AppModeController getAppModeController() { return m_appModeController; }

    public UserLevelController getUserLevelController() { return m_userLevelController; }

    public InvalidGatewayController getInvalidGatewayController() { return m_invalidGatewayController; }

    public SelectedDeviceController getSelectedDeviceController() { return m_selectedDeviceController; }

    public ObdOutOfDateController getObdOutOfDateController() { return m_obdOutOfDateController; }

    public BleConnectionController getBleConnectionController() {
        return bleConnectionController;
    }

    /**
     * Returns true only when some network of WiFi type is connected or connecting; networks of
     * other types are not considered.
     */
    public boolean hasInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] infos = cm.getAllNetworkInfo();
        for (NetworkInfo info : infos) {
            if ((info.getType() == ConnectivityManager.TYPE_WIFI)) {
                if (info.isConnectedOrConnecting()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Holds a single listener; a later call replaces the earlier one, and onCreate sets it to the
     * ConnectionManager.
     */
    public void setConnectionListener(ConnectionManagerListener connectionManagerListener) {
        m_connectionManagerListener = connectionManagerListener;
    }
    /**
     * Does nothing while no listener is set; otherwise reports the restored connection to it.
     */
    public void notifyConnectionRestored() {
        if (m_connectionManagerListener != null) {
            m_connectionManagerListener.connectionRestored();
        }
    }

    /**
     * Passes direct channel bytes unchanged to the BLE instance created in onCreate.
     */
    public void onDirectChannelData(byte[] data) {
        ble.onDirectChannelData(data);
    }
}
