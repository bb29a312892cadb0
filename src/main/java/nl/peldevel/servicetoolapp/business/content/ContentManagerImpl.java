package nl.peldevel.servicetoolapp.business.content;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.business.controller.userlevel.EnvironmentChangedListener;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.connection.content.ContentServerConnection;
import nl.peldevel.servicetoolapp.connection.content.ContentServerConnectionListener;
import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.branding.BrandingParser;
import nl.peldevel.servicetoolapp.util.download.DownloadListener;
import nl.peldevel.servicetoolapp.util.download.Downloader;
import nl.peldevel.servicetoolapp.util.identifier.AppIdentifier;
import nl.peldevel.servicetoolapp.util.language.CountryUpdatedListener;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LanguageUpdatedListener;
import nl.peldevel.servicetoolapp.util.log.Logger;
import nl.peldevel.servicetoolapp.util.storage.PersistentContentStorage;
import nl.peldevel.servicetoolapp.util.storage.data.ConfigItem;
import nl.peldevel.servicetoolapp.util.storage.data.DeviceConfiguration;
import nl.peldevel.servicetoolapp.util.storage.data.LanguageItem;
import nl.peldevel.servicetoolapp.util.storage.data.ObdLanguageItem;
import nl.peldevel.servicetoolapp.util.storage.data.Package;
import nl.peldevel.servicetoolapp.util.unzip.UnzipListener;
import nl.peldevel.servicetoolapp.util.unzip.Unzipper;
import nl.peldevel.servicetoolapp_android.BuildConfig;

/**
 * Class that implements the ContentManager interface, offering content synchronization functionality
 * to the other bundles.
 */

public class ContentManagerImpl implements ContentManager,
        ContentServerConnectionListener, DownloadListener, UnzipListener,
        LanguageUpdatedListener, CountryUpdatedListener, EnvironmentChangedListener {

    private static final String TAG = "ContentManager";
    // Local paths
    private static final String PACKAGES_PATH = "Servicetool/DeDietrich/assets/packages";
    /**
     * Package paths go through the external-asset calls. The configuration and language paths
     * below go through the local-asset calls.
     */
    private static final String TEMP_PACKAGES_PATH = "Servicetool/DeDietrich/temp/packages";
    /**
     * Each device configuration unpacks into this name, then _ and its id; id A gives
     * assets_deviceconfigurations_A.
     */
    private static final String DEVICE_CONFIGURATIONS_PATH = "assets_deviceconfigurations";
    private static final String TEMP_DEVICE_CONFIGURATIONS_PATH = "temp_deviceconfigurations";
    private static final String LANGUAGES_PATH = "languages";
    private static final String OBD_LANGUAGES_PATH = "obdlanguages";
    // Configuration file names
    private static final String BRAND_DEVICES_CONFIGURATION_PATH = "BrandDevicesConfiguration.xml";
    private static final String DEVICES_CONFIGURATION_PATH = "DevicesConfiguration.xml";
    private static final String OBD_CONFIGURATION_PATH = "OBDConfiguration.xml";
    // Listeners
    private final List<ContentSyncListener> m_contentListeners = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let listeners register or unregister while a notification loop runs,
     * since each loop works on a snapshot.
     */
    private final List<UpdatedContentListener> m_updatedContentListeners = new CopyOnWriteArrayList<>();
    private final List<BrandDevicesUpdateListener> m_brandDevicesUpdateListeners = new CopyOnWriteArrayList<>();
    // Current state
    private boolean m_initialUpdatedNeeded = false;
    /**
     * Set from the latest package list: true when at least one stored package has a newer server
     * date.
     */
    private boolean m_gotUpdates = false;
    private boolean m_settingUpPackagesDownload = false;
    /**
     * Set when any language or OBD language download starts. When progress is at 100, it makes
     * listeners receive downloadedLanguages.
     */
    private boolean m_downloadedLanguages = false;
    /**
     * Holds the packages of the current download run, and progress is averaged over them.
     * downloadPackages replaces it with a CopyOnWriteArrayList.
     */
    private List<Package> m_installingContentPackages = new ArrayList<>();
    // Other bundles
    private final ContentServerConnection m_contentServerConnection;
    private final PersistentContentStorage m_persistentContentStorage;
    private final Downloader m_downloader;
    private final Unzipper m_unzipper;
    private final AssetProvider m_assetProvider;
    private final LanguageParser m_languageParser;
    private final BrandingParser m_brandingParser;
    private final Logger m_logger;
    private final UserLevelController m_userLevelController;
    private final AppIdentifier m_appIdentifier;

    /**
     * Constructor setting up the content manager and its listeners.
     *
     * @param serverConnection         The ContentServerConnectionBundle interface.
     * @param persistentContentStorage The PersistentContentStorageBundle interface.
     * @param downloader               The DownloaderBundle interface.
     * @param unzipper                 The UnzipperBundle interface.
     * @param assetProvider            The AssetProviderBundle interface.
     * @param languageParser           The LanguageParserBundle interface.
     * @param brandingParser           The BrandingParserBundle interface.
     * @param logger                   The LoggerBundle interface.
     * @param userLevelController      The UserLevelControllerBundle interface.
     * @param appIdentifier            The AppIdentifierBundle interface.
     */
    public ContentManagerImpl(ContentServerConnection serverConnection,
                              PersistentContentStorage persistentContentStorage,
                              Downloader downloader,
                              Unzipper unzipper,
                              AssetProvider assetProvider,
                              LanguageParser languageParser,
                              BrandingParser brandingParser,
                              Logger logger,
                              UserLevelController userLevelController,
                              AppIdentifier appIdentifier) {

        m_contentServerConnection = serverConnection;
        m_persistentContentStorage = persistentContentStorage;
        m_downloader = downloader;
        m_unzipper = unzipper;
        m_assetProvider = assetProvider;
        m_languageParser = languageParser;
        m_brandingParser = brandingParser;
        m_logger = logger;
        m_userLevelController = userLevelController;
        m_appIdentifier = appIdentifier;

        // Language, country and environment changes all lead to deleting content that no longer
        // fits.
        languageParser.setLanguageUpdatedListener(this);
        languageParser.setCountryUpdatedListener(this);
        userLevelController.setEnvironmentChangedListener(this);

        // Set server environment
        serverConnection.setContentServerEnvironment(
                userLevelController.getCurrentEnvironment());
        // The connection and the downloader get the same environment here, and again in
        // environmentChanged.
        downloader.setContentServerEnvironment(userLevelController.getCurrentEnvironment());
    }

    /**
     * Get a device configuration with a specific id.
     *
     * @param deviceId The device configuration id.
     * @return The device configuration to get.
     */
    @Override
    public DeviceConfiguration getDeviceConfiguration(String deviceId) {
        return m_persistentContentStorage.getDeviceConfiguration(deviceId);
    }

    /**
     * Get a package data with a specific id and both df and du numbers.
     *
     * @param deviceId The package id.
     * @param df       The installation package boiler code.
     * @param du       The operation code and menu number.
     * @return The package data to get.
     */
    @Override
    public Package getPackage(String deviceId, String df, String du) {
        // Packages are keyed by device id, df, du, language and country. This lookup uses the
        // current language and country.
        return m_persistentContentStorage.getPackage(deviceId, df, du,
            m_languageParser.getCurrentLanguage().getLanguageCode(),
            m_languageParser.getCurrentCountry().getCountryCode());
    }

    /**
     * Check if there are downloaded packages for the current country and language.
     *
     * @return true if it has packages and false if it doesn't.
     */
    @Override
    public boolean hasContentPackages() {
        List<Package> packages = m_persistentContentStorage
            .getAllPackagesForLanguageAndCountry(m_languageParser
            .getCurrentLanguage().getLanguageCode(), m_languageParser
            .getCurrentCountry().getCountryCode());

        // Returns true as soon as one package of the current language and country is INSTALLED;
        // downloading or unzipping packages do not count.
        for (Package packageData : packages) {
            if (packageData.getStatus().equals(ConfigItem.Status.INSTALLED)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Set up initial packages sync, and update it if necessary.
     */
    @Override
    public void setupInitialContent() {
        // Each base configuration file is copied from the bundled assets only when no local copy
        // exists, so a downloaded version is never overwritten here. The bundled asset name
        // differs from the local target name.
        if (m_assetProvider.inputStreamFromLocalFile(DEVICES_CONFIGURATION_PATH) == null) {
            moveFromInitialContent("DeviceConfiguration.xml", DEVICES_CONFIGURATION_PATH);
            sendInitialUpdatedNeeded();
        }
        // Seeding runs only when storage holds no device configuration at all. Each zip in the
        // DeviceConfiguration assets folder becomes one entry, with its id taken from the file
        // name.
        if (m_persistentContentStorage.getAllDeviceConfigurations() == null ||
                m_persistentContentStorage.getAllDeviceConfigurations().isEmpty()) {
            for (String deviceConfigurationFileName :
                    m_assetProvider.getFilenamesInAssetsDir("DeviceConfiguration")) {
                DeviceConfiguration deviceConfiguration = new DeviceConfiguration();
                deviceConfiguration.setStatus(ConfigItem.Status.INSTALLING);
                deviceConfiguration.setDeviceId(deviceConfigurationFileName.replaceAll(".zip", ""));
                // This timestamp parses leniently to a time earlier than any server date, so the
                // entry is downloaded again once the server lists the same id.
                deviceConfiguration.setLastChangedDate("0000-00-00T00:00:00-0000");

                String localUrl = null;

                try {
                    // This overload returns the unpacked path directly. A null result, or an
                    // IOException, marks the entry NOT_INSTALLED.
                    localUrl = m_unzipper.unzipDeviceConfiguration(deviceConfigurationFileName.
                                    replaceAll(".zip", ""),
                            m_assetProvider.getAsset("DeviceConfiguration/" +
                                    deviceConfigurationFileName),
                            String.format("%s_%s", DEVICE_CONFIGURATIONS_PATH,
                                    deviceConfiguration.getDeviceId()));

                } catch (IOException e) {
                    m_logger.errorLog(TAG, "IOException whilst unzipping default device " +
                                    "configurations.",
                            e);
                }
                if (localUrl == null) {
                    deviceConfiguration.setStatus(ConfigItem.Status.NOT_INSTALLED);
                } else {
                    deviceConfiguration.setLocalUrl(localUrl);
                    deviceConfiguration.setStatus(ConfigItem.Status.INSTALLED);
                }
                m_persistentContentStorage.addDeviceConfiguration(deviceConfiguration);
            }
            // Sent once after all seeded entries, not once per entry.
            sendInitialUpdatedNeeded();
        }
        if (m_assetProvider.inputStreamFromLocalFile(BRAND_DEVICES_CONFIGURATION_PATH) == null) {
            moveFromInitialContent("BrandedConfiguration/BrandDevicesConfiguration.xml",
                    BRAND_DEVICES_CONFIGURATION_PATH);
            sendInitialUpdatedNeeded();
        }
        if (m_assetProvider.inputStreamFromLocalFile(OBD_CONFIGURATION_PATH) == null) {
            moveFromInitialContent("BDR_OBD.xml", OBD_CONFIGURATION_PATH);
            sendInitialUpdatedNeeded();
        }
    }

    /**
     * Send a request for an initial content update.
     */
    private void sendInitialUpdatedNeeded() {
        // The flag stays set until updateContent clears it, so informUpdates keeps reporting that
        // an initial update is needed. A single setupInitialContent call can send this up to four
        // times.
        m_initialUpdatedNeeded = true;
        for (UpdatedContentListener updatedContentListener : m_updatedContentListeners) {
            updatedContentListener.initialUpdatedNeeded();
        }
    }

    /**
     * Move the necessary initial configurations to the application's internal storage.
     *
     * @param source The local asset (relative to assets folder).
     * @param target The target path, or name, relative to external storage.
     */
    private void moveFromInitialContent(String source, String target) {
        try (InputStream inputStream = m_assetProvider.getAsset(source)) {

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // The asset is copied one byte at a time until read returns -1. On IOException the
            // target is not written, so the next setupInitialContent call finds it missing and
            // tries again.
            int readByte = inputStream.read();

            while (readByte != -1) {
                byteArrayOutputStream.write(readByte);
                readByte = inputStream.read();
            }

            byte[] fileData = byteArrayOutputStream.toByteArray();
            m_assetProvider.writeLocalAssetToFile(target, fileData);

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Update content by sending requests to the server for content configuration files.
     *
     * @return always true.
     */
    @Override
    public boolean updateContent() {
        m_contentServerConnection.requestDevicesConfiguration(true);
        m_contentServerConnection.requestDeviceConfigurationsList(true);
        requestBrandDevicesConfiguration();
        m_contentServerConnection.requestLanguagesList();
        m_contentServerConnection.requestOBDConfiguration(true);
        m_contentServerConnection.requestOBDLanguagesList();
        // The initial-update flag is cleared as soon as the requests are sent, not when they
        // succeed.
        m_initialUpdatedNeeded = false;
        checkForContentUpdates();

        return true;
    }

    /**
     * The brand devices file is per brand, language and country.
     */
    private void requestBrandDevicesConfiguration() {
        m_contentServerConnection.requestBrandDevicesConfiguration(
                m_brandingParser.getBrandId(),
                m_languageParser.getCurrentLanguage().getLanguageCode(),
                m_languageParser.getCurrentCountry().getCountryCode());
    }

    /**
     * Devices configuration complete download listener callback.
     *
     * @param xml the XML file data to download.
     */
    @Override
    public void gotDevicesConfiguration(String xml) {
        m_assetProvider.writeLocalAssetToFile(DEVICES_CONFIGURATION_PATH, xml);
        m_logger.infoLog(TAG, String.format("Downloaded and installed: %s",
                DEVICES_CONFIGURATION_PATH));
    }

    /**
     * Devices configuration download failure listener callback.
     */
    @Override
    public void devicesConfigurationRequestFailed() {
        // A failed request ends the setup phase, so updateDownloadProgress can report 100 once the
        // installing list is empty. The other request-failure callbacks do the same.
        m_settingUpPackagesDownload = false;
        updateDownloadProgress();
    }

    /**
     * Received branded device configuration listener callback.
     */
    @Override
    public void gotBrandDevicesConfiguration(String xml) {
        m_assetProvider.writeLocalAssetToFile(BRAND_DEVICES_CONFIGURATION_PATH, xml);
        m_logger.infoLog(TAG, String.format("Downloaded and installed: %s",
                BRAND_DEVICES_CONFIGURATION_PATH));

        // Listeners are told only after the new file has been written.
        for (BrandDevicesUpdateListener listener : m_brandDevicesUpdateListeners) {
            listener.brandDevicesConfigurationUpdated();
        }
    }

    /**
     * Branded devices configuration download failure listener callback.
     */
    @Override
    public void brandDevicesConfigurationRequestFailed() {
        m_settingUpPackagesDownload = false;
        updateDownloadProgress();
    }

    /**
     * Received device configuration list listener callback.
     *
     * @param deviceConfigurationsList A list of devices among with their configuration ids and
     *                                 urls.
     */
    @Override
    public void gotDeviceConfigurationsList(List<Map<String, Object>> deviceConfigurationsList) {
        // Downloads are started before stale entries are removed. The delete pass rereads storage
        // and keeps everything the server still lists, including entries just added.
        checkShouldDownloadDeviceConfigurations(deviceConfigurationsList);
        checkShouldDeleteDeviceConfigurations(deviceConfigurationsList);
    }

    /**
     * Device configuration list download failure listener callback.
     */
    @Override
    public void deviceConfigurationsListRequestFailed() {
        m_settingUpPackagesDownload = false;
        updateDownloadProgress();
    }

    /**
     * Device configuration completed listener callback for successful downloads.
     *
     * @param deviceId   The device configuration's id.
     * @param packageUrl The url in which the device configuration file is located.
     */
    @Override
    public void deviceConfigurationDownloaded(String deviceId, String packageUrl) {

        DeviceConfiguration deviceConfiguration = m_persistentContentStorage
                .getDeviceConfiguration(deviceId);

        // Callbacks for ids that are no longer in storage are logged and dropped.
        if (deviceConfiguration == null) {
            m_logger.errorLog(TAG, "Downloaded device configuration not existing in local storage");
            return;
        }

        deviceConfiguration.setStatus(ConfigItem.Status.INSTALLING);
        m_persistentContentStorage.updateDeviceConfiguration(deviceConfiguration);
        // The configuration unpacks into DEVICE_CONFIGURATIONS_PATH, then _ and the device id.
        m_unzipper.unzipDeviceConfiguration(
                deviceConfiguration.getDeviceId(),
                packageUrl, String.format("%s_%s", DEVICE_CONFIGURATIONS_PATH,
                        deviceConfiguration.getDeviceId()));
    }

    /**
     * Device configuration download listener callback for failed downloads.
     *
     * @param deviceId   The device configuration's id.
     */
    @Override
    public void deviceConfigurationDownloadFailed(String deviceId) {

        DeviceConfiguration deviceConfiguration = m_persistentContentStorage
                .getDeviceConfiguration(deviceId);

        if (deviceConfiguration == null) {
            m_logger.errorLog(TAG, "Failed device configuration download not existing in local " +
                    "storage");
            return;
        }

        deviceConfiguration.setStatus(ConfigItem.Status.NOT_INSTALLED);
        m_persistentContentStorage.updateDeviceConfiguration(deviceConfiguration);
    }

    /**
     * Device configuration unzip listener callback for successful unzipping.
     *
     * @param deviceId        The device configuration's id.
     * @param tempPackagePath The url in which the package file is located.
     * @param packagePath     The url in which the uncompressed package is located.
     */
    @Override
    public void unzipDeviceConfigurationSucceeded(String deviceId, String tempPackagePath,
                                                  String packagePath) {

        // The temp archive is deleted first, whatever happens to the record. A failed delete is
        // only logged.
        if (!m_assetProvider.deleteLocalAsset(tempPackagePath)) {
            System.out.println("Unzip succeeded but deletion failed");
            m_logger.errorLog(TAG, "Temp file does not exist");
        }

        DeviceConfiguration deviceConfiguration = m_persistentContentStorage
                .getDeviceConfiguration(deviceId);

        if (deviceConfiguration == null) {
            m_logger.errorLog(TAG, "Unzipped package not existing in local storage");
            return;
        }

        deviceConfiguration.setStatus(ConfigItem.Status.INSTALLED);
        deviceConfiguration.setLocalUrl(packagePath);
        m_persistentContentStorage.updateDeviceConfiguration(deviceConfiguration);
        m_logger.infoLog(TAG, String.format("Downloaded and installed: %s",
                deviceConfiguration.getDeviceId()));
    }

    /**
     * Device configuration unzip listener callback for failed unzipping.
     *
     * @param deviceId        The device configuration's id.
     * @param tempPackagePath The url in which the package file is located.
     */
    @Override
    public void unzipDeviceConfigurationFailed(String deviceId, String tempPackagePath) {

        if (!m_assetProvider.deleteLocalAsset(tempPackagePath)) {
            System.out.println("Unzip failed and deletion failed");
            m_logger.errorLog(TAG, "Temp file does not exist");
        }

        DeviceConfiguration deviceConfiguration = m_persistentContentStorage
                .getDeviceConfiguration(deviceId);

        if (deviceConfiguration == null) {
            m_logger.errorLog(TAG, "Failed package unzipping not existing in local storage");
            return;
        }

        deviceConfiguration.setStatus(ConfigItem.Status.NOT_INSTALLED);
        m_persistentContentStorage.updateDeviceConfiguration(deviceConfiguration);
    }

    /**
     * Go through the device configurations list and check against the local storage to see which
     * device configurations we need to download or update.
     *
     * @param deviceConfigurationsList Received device configurations list.
     */
    private void checkShouldDownloadDeviceConfigurations(List<Map<String, Object>>
                                                                 deviceConfigurationsList) {

        List<DeviceConfiguration> installedDeviceConfigurations = m_persistentContentStorage
                .getAllDeviceConfigurations();

        for (Map<String, Object> incomingDeviceConfigurationData : deviceConfigurationsList) {
            DeviceConfiguration incomingDeviceConfiguration = new DeviceConfiguration();
            incomingDeviceConfiguration.setDeviceId((String)
                    incomingDeviceConfigurationData.get("deviceID"));
            incomingDeviceConfiguration.setRemoteUrl((String)
                    incomingDeviceConfigurationData.get("url"));
            incomingDeviceConfiguration.setLastChangedDate(
                    (String) incomingDeviceConfigurationData.get("lastModifiedDate"));

            // There are three cases. An id not yet stored is added and downloaded. A stored entry
            // that is not INSTALLED is downloaded again. An installed entry is downloaded only if
            // the server date is strictly later; otherwise its stored record is refreshed with the
            // incoming values. contains relies on DeviceConfiguration.equals.
            if (!installedDeviceConfigurations.contains(incomingDeviceConfiguration)) {
                incomingDeviceConfiguration.setStatus(ConfigItem.Status.DOWNLOADING);
                m_persistentContentStorage.addDeviceConfiguration(
                        incomingDeviceConfiguration);

                m_downloader.downloadDeviceConfiguration(
                        incomingDeviceConfiguration.getDeviceId(),
                        incomingDeviceConfiguration.getRemoteUrl(), TEMP_DEVICE_CONFIGURATIONS_PATH,
                        true);

            } else {
                DeviceConfiguration installedDeviceConfiguration = m_persistentContentStorage
                        .getDeviceConfiguration(incomingDeviceConfiguration.getDeviceId());
                // Any status other than INSTALLED, including DOWNLOADING, starts a new download,
                // so a new list arriving during a running download starts that download again.
                if (!installedDeviceConfiguration.getStatus().equals(ConfigItem.Status.INSTALLED)) {
                    incomingDeviceConfiguration.setStatus(ConfigItem.Status.DOWNLOADING);
                    m_persistentContentStorage
                            .updateDeviceConfiguration(incomingDeviceConfiguration);

                    m_downloader.downloadDeviceConfiguration(
                            incomingDeviceConfiguration.getDeviceId(),
                            incomingDeviceConfiguration.getRemoteUrl(), TEMP_DEVICE_CONFIGURATIONS_PATH,
                            true);
                } else {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat
                                ("yyyy-MM-dd'T'HH:mm:ssZ");
                        Date installedDeviceConfigurationDate = dateFormat
                                .parse(installedDeviceConfiguration.getLastChangedDate());
                        Date incomingDeviceConfigurationDate = dateFormat
                                .parse((String) incomingDeviceConfigurationData.get("lastModifiedDate"));

                        if (incomingDeviceConfigurationDate.after(installedDeviceConfigurationDate)) {
                            incomingDeviceConfiguration.setStatus(ConfigItem.Status.DOWNLOADING);
                            m_persistentContentStorage
                                    .updateDeviceConfiguration(incomingDeviceConfiguration);

                            m_downloader.downloadDeviceConfiguration(
                                    incomingDeviceConfiguration.getDeviceId(),
                                    incomingDeviceConfiguration.getRemoteUrl(), TEMP_DEVICE_CONFIGURATIONS_PATH,
                                    true);
                            // continue skips the record refresh below, which the DOWNLOADING
                            // update has already done.
                            continue;
                        }
                    } catch (ParseException e) {
                        // An unparsable date falls through to the plain record refresh without a
                        // download, and the loop carries on with the next entry.
                        m_logger.errorLog(TAG, "ParseException on incoming device configurations " +
                                "list", e);
                    }
                    m_persistentContentStorage
                            .updateDeviceConfiguration(incomingDeviceConfiguration);
                }
            }
        }
    }

    /**
     * Check whether any device configurations need to be deleted.
     *
     * @param deviceConfigurationsList Received device configurations list.
     */
    private void checkShouldDeleteDeviceConfigurations(List<Map<String, Object>>
                                                               deviceConfigurationsList) {

        List<DeviceConfiguration> installedDeviceConfigurations = m_persistentContentStorage
                .getAllDeviceConfigurations();

        for (DeviceConfiguration localDeviceConfigurationData : installedDeviceConfigurations) {
            // Every server entry must contain deviceID, because its value is compared with equals.
            // An empty server list removes every local configuration, including the seeded ones.
            if (deviceConfigurationDataWithId(deviceConfigurationsList, localDeviceConfigurationData
                    .getDeviceId()) == null) {
                m_assetProvider.deleteLocalAsset(localDeviceConfigurationData.getLocalUrl());
                m_persistentContentStorage.deleteDeviceConfiguration
                        (localDeviceConfigurationData);
                m_logger.infoLog(TAG, String.format("Deleted: %s",
                        localDeviceConfigurationData.getDeviceId()));
            }
        }
    }

    /**
     * Method for getting one device configuration's data provided its device configuration id.
     *
     * @param deviceConfigurationsList The device configurations list data.
     * @param deviceId                 The device configuration id.
     * @return The device configuration data, null if not found.
     */
    private Map<String, Object> deviceConfigurationDataWithId(List<Map<String,
            Object>> deviceConfigurationsList, String deviceId) {

        for (Map deviceConfiguration : deviceConfigurationsList) {
            if (deviceConfiguration.get("deviceID").equals(deviceId)) {
                return deviceConfiguration;
            }
        }

        return null;
    }

    /**
     * Languages list listener callback.
     *
     * @param languagesList A list of languages among with their ids and urls.
     */
    @Override
    public void gotLanguagesList(List<Map<String, Object>> languagesList) {
        // Language files are synced only when the build enables it. With the flag off, the list is
        // ignored and stored languages are neither added nor deleted.
        if (BuildConfig.DOWNLOAD_LANGUAGE_FILES) {
            checkShouldDownloadLanguages(languagesList);
            checkShouldDeleteLanguageItems(languagesList);
        }
    }

    /**
     * Languages list download failure listener callback.
     */
    @Override
    public void languagesListRequestFailed() {
        m_settingUpPackagesDownload = false;
        updateDownloadProgress();
    }

    /**
     * Language completed listener callback for successful downloads.
     *
     * @param languageId   The language's id.
     * @param languageUrl The url in which the language file is located.
     */
    @Override
    public void languageItemDownloaded(String languageId, String languageUrl) {
        LanguageItem languageItem = m_persistentContentStorage.getLanguageItem(languageId);

        if (languageItem == null) {
            m_logger.errorLog(TAG, "Downloaded language not existing in local storage");
            return;
        }

        // Language files are used as downloaded, with no unzip step, so success goes straight to
        // INSTALLED.
        languageItem.setStatus(ConfigItem.Status.INSTALLED);
        languageItem.setLocalUrl(languageUrl);
        m_persistentContentStorage.updateLanguageItem(languageItem);
        m_logger.infoLog(TAG, String.format("Downloaded and installed language: %s",
                languageItem.getLanguageId()));
    }

    /**
     * Language download listener callback for failed downloads.
     *
     * @param languageId   The language's id.
     */
    @Override
    public void languageItemDownloadFailed(String languageId) {
        LanguageItem languageItem = m_persistentContentStorage.getLanguageItem(languageId);

        if (languageItem == null) {
            m_logger.errorLog(TAG, "Failed language download not existing in local storage");
            return;
        }

        languageItem.setStatus(ConfigItem.Status.NOT_INSTALLED);
        m_persistentContentStorage.updateLanguageItem(languageItem);
    }

    /**
     * Go through the languages list and check against the local storage to see which
     * languages we need to download or update.
     *
     * @param languageItemsList Received languages list.
     */
    private void checkShouldDownloadLanguages(List<Map<String, Object>>
                                                      languageItemsList) {

        List<LanguageItem> installedLanguageItems = m_persistentContentStorage.getAllLanguageItems();

        for (Map<String, Object> incomingLanguageItemData : languageItemsList) {
            LanguageItem incomingLanguageItem = new LanguageItem();
            incomingLanguageItem.setLanguageId((String)
                    incomingLanguageItemData.get("language"));
            incomingLanguageItem.setRemoteUrl((String)
                    incomingLanguageItemData.get("url"));
            incomingLanguageItem.setLastChangedDate(
                    (String) incomingLanguageItemData.get("lastModifiedDate"));

            // This follows the same three cases as device configurations. Every download started
            // here sets m_downloadedLanguages.
            if (!installedLanguageItems.contains(incomingLanguageItem)) {
                incomingLanguageItem.setStatus(ConfigItem.Status.DOWNLOADING);
                m_persistentContentStorage.addLanguageItem(incomingLanguageItem);
                m_downloadedLanguages = true;
                m_downloader.downloadLanguageItem(
                        incomingLanguageItem.getLanguageId(),
                        incomingLanguageItem.getRemoteUrl(), LANGUAGES_PATH,
                        false);

            } else {
                LanguageItem installedLanguageItem = m_persistentContentStorage
                        .getLanguageItem(incomingLanguageItem.getLanguageId());
                if (!installedLanguageItem.getStatus().equals(ConfigItem.Status.INSTALLED)) {
                    incomingLanguageItem.setStatus(ConfigItem.Status.DOWNLOADING);
                    m_persistentContentStorage
                            .updateLanguageItem(incomingLanguageItem);
                    m_downloadedLanguages = true;
                    m_downloader.downloadLanguageItem(
                            incomingLanguageItem.getLanguageId(),
                            incomingLanguageItem.getRemoteUrl(), LANGUAGES_PATH,
                            false);
                } else {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat
                                ("yyyy-MM-dd'T'HH:mm:ssZ");
                        Date installedLanguageItemDate = dateFormat
                                .parse(installedLanguageItem.getLastChangedDate());
                        Date incomingLanguageItemDate = dateFormat
                                .parse((String) incomingLanguageItemData.get("lastModifiedDate"));

                        if (incomingLanguageItemDate.after(installedLanguageItemDate)) {
                            incomingLanguageItem.setStatus(ConfigItem.Status.DOWNLOADING);
                            m_persistentContentStorage
                                    .updateLanguageItem(incomingLanguageItem);
                            m_downloadedLanguages = true;
                            m_downloader.downloadLanguageItem(
                                    incomingLanguageItem.getLanguageId(),
                                    incomingLanguageItem.getRemoteUrl(), LANGUAGES_PATH,
                                    false);
                            continue;
                        }
                    } catch (ParseException e) {
                        m_logger.errorLog(TAG, "ParseException on incoming device configurations " +
                                "list", e);
                    }
                    m_persistentContentStorage
                            .updateLanguageItem(incomingLanguageItem);
                }
            }
        }
    }

    /**
     * Check whether any languages need to be deleted.
     *
     * @param languageItemsList Received languages list.
     */
    private void checkShouldDeleteLanguageItems(List<Map<String, Object>>
                                                        languageItemsList) {

        List<LanguageItem> installedlanguageItems = m_persistentContentStorage
                .getAllLanguageItems();

        for (LanguageItem localLanguageItemData : installedlanguageItems) {
            if (languageItemWithId(languageItemsList, localLanguageItemData
                    .getLanguageId()) == null) {
                m_assetProvider.deleteLocalAsset(localLanguageItemData.getLocalUrl());
                m_persistentContentStorage.deleteLanguageItem
                        (localLanguageItemData);
                m_logger.infoLog(TAG, String.format("Deleted: %s",
                        localLanguageItemData.getLanguageId()));
            }
        }
    }

    /**
     * Method for getting one language's data provided its id.
     *
     * @param languageItemsList The language items list data.
     * @param deviceId                 The language id.
     * @return The language data, null if not found.
     */
    private Map<String, Object> languageItemWithId(List<Map<String,
            Object>> languageItemsList, String deviceId) {

        for (Map deviceConfiguration : languageItemsList) {
            // Every entry must carry a language value, because equals is called on it directly.
            if (deviceConfiguration.get("language").equals(deviceId)) {
                return deviceConfiguration;
            }
        }

        return null;
    }

    /**
     * OBD configuration complete download listener callback.
     *
     * @param obdData the XML file data to download.
     */
    @Override
    public void gotOBDConfiguration(byte[] obdData) {
        m_assetProvider.writeLocalAssetToFile(OBD_CONFIGURATION_PATH, obdData);
        m_logger.infoLog(TAG, String.format("Downloaded and installed: %s",
                OBD_CONFIGURATION_PATH));
    }

    /**
     * OBD configuration download failure listener callback.
     */
    @Override
    public void obdConfigurationRequestFailed() {
        m_settingUpPackagesDownload = false;
        updateDownloadProgress();
    }

    /**
     * OBD languages list listener callback.
     *
     * @param obdLanguagesList A list of OBD languages among with their ids and urls.
     */
    @Override
    public void gotOBDLanguagesList(List<Map<String, Object>> obdLanguagesList) {
        // Unlike gotLanguagesList, OBD languages are synced regardless of the build flag.
        checkShouldDownloadObdLanguages(obdLanguagesList);
        checkShouldDeleteObdLanguageItems(obdLanguagesList);
    }

    /**
     * OBD languages list download failure listener callback.
     */
    @Override
    public void obdLanguagesListRequestFailed() {
        m_settingUpPackagesDownload = false;
        updateDownloadProgress();
    }

    /**
     * OBD language completed listener callback for successful downloads.
     *
     * @param obdLanguageId   The OBD language's id.
     * @param obdLanguageUrl The url in which the languages file is located.
     */
    @Override
    public void obdLanguageItemDownloaded(String obdLanguageId, String obdLanguageUrl) {
        ObdLanguageItem languageItem = m_persistentContentStorage.getObdLanguageItem(obdLanguageId);

        if (languageItem == null) {
            m_logger.errorLog(TAG, "Downloaded obd language not existing in local storage");
            return;
        }

        languageItem.setStatus(ConfigItem.Status.INSTALLED);
        languageItem.setLocalUrl(obdLanguageUrl);
        m_persistentContentStorage.updateObdLanguageItem(languageItem);
        m_logger.infoLog(TAG, String.format("Downloaded and installed OBD language: %s",
                languageItem.getLanguageId()));
    }

    /**
     * OBD language download listener callback for failed downloads.
     *
     * @param obdLanguageId   The language's id.
     */
    @Override
    public void obdLanguageItemDownloadFailed(String obdLanguageId) {
        ObdLanguageItem languageItem = m_persistentContentStorage.getObdLanguageItem(obdLanguageId);

        if (languageItem == null) {
            m_logger.errorLog(TAG, "Failed obd language download not existing in local storage");
            return;
        }

        languageItem.setStatus(ConfigItem.Status.NOT_INSTALLED);
        m_persistentContentStorage.updateObdLanguageItem(languageItem);
    }

    /**
     * Go through the OBD languages list and check against the local storage to see which
     * OBD languages we need to download or update.
     *
     * @param obdLanguageItemsList Received OBD languages list.
     */
    private void checkShouldDownloadObdLanguages(List<Map<String, Object>>
                                                         obdLanguageItemsList) {

        List<ObdLanguageItem> installedObdLanguageItems = m_persistentContentStorage
                .getAllObdLanguageItems();

        for (Map<String, Object> incomingObdLanguageItemData : obdLanguageItemsList) {
            ObdLanguageItem incomingObdLanguageItem = new ObdLanguageItem();
            incomingObdLanguageItem.setLanguageId((String)
                    incomingObdLanguageItemData.get("language"));
            incomingObdLanguageItem.setRemoteUrl((String)
                    incomingObdLanguageItemData.get("url"));
            incomingObdLanguageItem.setLastChangedDate(
                    (String) incomingObdLanguageItemData.get("lastModifiedDate"));

            if (!installedObdLanguageItems.contains(incomingObdLanguageItem)) {
                incomingObdLanguageItem.setStatus(ConfigItem.Status.DOWNLOADING);
                m_persistentContentStorage.addObdLanguageItem(incomingObdLanguageItem);
                m_downloadedLanguages = true;
                m_downloader.downloadLanguageItem(
                        incomingObdLanguageItem.getLanguageId(),
                        incomingObdLanguageItem.getRemoteUrl(), OBD_LANGUAGES_PATH,
                        true);

            } else {
                ObdLanguageItem installedObdLanguageItem = m_persistentContentStorage
                        .getObdLanguageItem(incomingObdLanguageItem.getLanguageId());
                if (!installedObdLanguageItem.getStatus().equals(ConfigItem.Status.INSTALLED)) {
                    incomingObdLanguageItem.setStatus(ConfigItem.Status.DOWNLOADING);
                    m_persistentContentStorage
                            .updateObdLanguageItem(incomingObdLanguageItem);
                    m_downloadedLanguages = true;
                    m_downloader.downloadLanguageItem(
                            incomingObdLanguageItem.getLanguageId(),
                            incomingObdLanguageItem.getRemoteUrl(), OBD_LANGUAGES_PATH,
                            true);
                } else {
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat
                                ("yyyy-MM-dd'T'HH:mm:ssZ");
                        Date installedObdLanguageItemDate = dateFormat
                                .parse(installedObdLanguageItem.getLastChangedDate());
                        Date incomingObdLanguageItemDate = dateFormat
                                .parse((String) incomingObdLanguageItemData.get("lastModifiedDate"));

                        if (incomingObdLanguageItemDate.after(installedObdLanguageItemDate)) {
                            incomingObdLanguageItem.setStatus(ConfigItem.Status.DOWNLOADING);
                            m_persistentContentStorage
                                    .updateObdLanguageItem(incomingObdLanguageItem);
                            m_downloadedLanguages = true;
                            m_downloader.downloadLanguageItem(
                                    incomingObdLanguageItem.getLanguageId(),
                                    incomingObdLanguageItem.getRemoteUrl(), OBD_LANGUAGES_PATH,
                                    true);
                            continue;
                        }
                    } catch (ParseException e) {
                        m_logger.errorLog(TAG, "ParseException on incoming device configurations " +
                                "list", e);
                    }
                    m_persistentContentStorage
                            .updateObdLanguageItem(incomingObdLanguageItem);
                }
            }
        }
    }

    /**
     * Check whether any OBD languages need to be deleted.
     *
     * @param obdLanguageItemsList Received OBD languages list.
     */
    private void checkShouldDeleteObdLanguageItems(List<Map<String, Object>>
                                                           obdLanguageItemsList) {

        List<ObdLanguageItem> installedlanguageItems = m_persistentContentStorage
                .getAllObdLanguageItems();

        for (ObdLanguageItem localObdLanguageItemData : installedlanguageItems) {
            if (obdLanguageItemWithId(obdLanguageItemsList, localObdLanguageItemData
                    .getLanguageId()) == null) {
                m_assetProvider.deleteLocalAsset(localObdLanguageItemData.getLocalUrl());
                m_persistentContentStorage.deleteObdLanguageItem
                        (localObdLanguageItemData);
                m_logger.infoLog(TAG, String.format("Deleted: %s",
                        localObdLanguageItemData.getLanguageId()));
            }
        }
    }

    /**
     * Method for getting one OBD language's data provided its id.
     *
     * @param obdLanguageItemsList The language items list data.
     * @param deviceId                 The language id.
     * @return The OBD language data, null if not found.
     */
    private Map<String, Object> obdLanguageItemWithId(List<Map<String,
            Object>> obdLanguageItemsList, String deviceId) {

        for (Map deviceConfiguration : obdLanguageItemsList) {
            if (deviceConfiguration.get("language").equals(deviceId)) {
                return deviceConfiguration;
            }
        }

        return null;
    }

    /**
     * Connect to the content server to check for updates.
     */
    private void checkForContentUpdates() {
        m_contentServerConnection.requestPackagesList(
                m_brandingParser.getBrandId(),
                m_languageParser.getCurrentLanguage().getLanguageCode(),
                m_languageParser.getCurrentCountry().getCountryCode());
    }

    /**
     * Set the initial update flag.
     *
     * @param isNeeded true if an initial update is needed.
     */
    @Override
    public void setInitialUpdatedNeeded(boolean isNeeded) {
        m_initialUpdatedNeeded = isNeeded;
    }

    /**
     * Informs the user interface of updates that are available or needed.
     */
    @Override
    public void informUpdates() {
        // Pending updates take precedence over an initial update, which takes precedence over
        // reporting nothing new.
        if (m_gotUpdates) {
            for (UpdatedContentListener updatedContentListener : m_updatedContentListeners) {
                updatedContentListener.updatedContentAvailable();
            }
        } else if (m_initialUpdatedNeeded) {
            for (UpdatedContentListener updatedContentListener : m_updatedContentListeners) {
                updatedContentListener.initialUpdatedNeeded();
            }
        } else {
            for (UpdatedContentListener updatedContentListener : m_updatedContentListeners) {
                updatedContentListener.noUpdatedContent();
            }
        }
    }

    /**
     * Sends a request to the content server for the package list.
     */
    @Override
    public void getPackagesList() {
        m_contentServerConnection.requestPackagesList(m_brandingParser.getBrandId(),
                m_languageParser.getCurrentLanguage().getLanguageCode(),
                m_languageParser.getCurrentCountry().getCountryCode());
    }

    /**
     * Received package list listener callback.
     * @param packagesList A list of packages among with their ids, names, urls, etc.
     */
    @Override
    public synchronized void gotPackagesList(List<Map<String, Object>> packagesList, String language,
                                String country) {
        // A parse failure stops here, before any package is deleted, and listeners get
        // unableToDownloadPackageList instead of a list. The synchronized keyword serializes
        // overlapping package-list callbacks only; no other method here takes the lock.
        if (!updatePackagesInformation(packagesList, language, country)) {
            packagesListRequestFailed();
            return;
        }

        checkShouldDeletePackages(packagesList, language, country);

        // Listeners get the list for the language and country the request was made for.
        List<Package> languageAwarePackages = m_persistentContentStorage
                .getAllPackagesForLanguageAndCountry(language, country);

        for (ContentSyncListener listener : m_contentListeners) {
            listener.newPackagesList(languageAwarePackages);
        }
    }

    /**
     * Packages list download failure listener callback.
     */
    @Override
    public void packagesListRequestFailed() {
        for (ContentSyncListener listener : m_contentListeners) {
            listener.unableToDownloadPackageList();
        }
    }

    /**
     * Start downloading selected packages.
     *
     * @param packagesToDownload Packages marked for downloading or updating.
     */
    @Override
    public void downloadPackages(List<Package> packagesToDownload) {
        // Cleared here and set again when any language or OBD language download starts, so the
        // downloadedLanguages notice refers to this run only.
        m_downloadedLanguages = false;
        // This stays true until the installing list has been filled, so progress reports in
        // between do not treat the empty list as finished. The request-failure callbacks also
        // clear it.
        m_settingUpPackagesDownload = true;
        updateDownloadProgress();

        // Update device configurations, UI and other data first.
        updateContent();

        // Delete obsolete packages
        deleteContentPackagesNotForCurrentLanguageOrCountry();

        List<String> selectedDevices = new ArrayList<>();

        for (Package temporaryDownloadPackagesItem : packagesToDownload) {
            if (!selectedDevices.contains(temporaryDownloadPackagesItem.getDeviceName())) {
                selectedDevices.add(temporaryDownloadPackagesItem.getDeviceName());
            }
        }

        List<Package> installedPackages = m_persistentContentStorage.getAllPackages();

        List<Package> packagesToUninstall = new ArrayList<>();

        // Every installed package still in storage that the caller did not select is uninstalled.
        // Membership is tested with Package.equals.
        for (Package temporaryInstalledPackage : installedPackages) {
            if (temporaryInstalledPackage.getStatus().equals(ConfigItem.Status.INSTALLED)) {
                if (!packagesToDownload.contains(temporaryInstalledPackage)) {
                    packagesToUninstall.add(temporaryInstalledPackage);
                }
            }
        }

        // The UI is refreshed only when something was actually uninstalled.
        if (!packagesToUninstall.isEmpty()) {
            deletePackages(packagesToUninstall);

            // Inform the UI
            List<Package> languageAwarePackages = m_persistentContentStorage
                    .getAllPackagesForLanguageAndCountry(
                            m_languageParser.getCurrentLanguage().getLanguageCode(),
                            m_languageParser.getCurrentCountry().getCountryCode());

            for (ContentSyncListener listener : m_contentListeners) {
                listener.newPackagesList(languageAwarePackages);
            }
        }

        // Setup ends before the installs start. installPackage fills the installing list before
        // the final progress report below.
        m_settingUpPackagesDownload = false;

        // Iteration over a CopyOnWriteArrayList runs on a snapshot, so updateDownloadProgress can
        // remove entries while it loops. Packages left over from an earlier call are dropped here.
        m_installingContentPackages = new CopyOnWriteArrayList<>();

        for (Package temporaryDownloadPackagesItem : packagesToDownload) {
            // If it is installed and not updated, do not download it again
            if (temporaryDownloadPackagesItem.getStatus().equals(ConfigItem.Status.INSTALLED)) {
                if (!temporaryDownloadPackagesItem.isUpdated()) {
                    continue;
                }
            }
            // The updated flag is set by updatePackagesInformation and cleared again when the
            // unzip succeeds.
            installPackage(temporaryDownloadPackagesItem);
        }

        updateDownloadProgress();
    }

    /**
     * Delete all content packages that are not part of the current language or country.
     */
    private void deleteContentPackagesNotForCurrentLanguageOrCountry() {
        // Stored packages of other languages or countries are dropped first, along with their
        // files if installed. Then every entry under PACKAGES_PATH that has no installed package
        // is cleared.
        List<Package> languageAwarePackages = m_persistentContentStorage
                .getAllPackagesWithoutLanguageOrCountry(
                        m_languageParser.getCurrentLanguage().getLanguageCode(),
                        m_languageParser.getCurrentCountry().getCountryCode());

        for (Package nonAwarePackage : languageAwarePackages) {
            deleteContentPackage(nonAwarePackage);
        }

        List<File> packagesDirContents = m_assetProvider.getFilesAndDirectoriesInExternalDir(
                PACKAGES_PATH);
        // A null listing skips the file sweep.
        if (packagesDirContents != null) {
            // Get list of currently installed packages
            List<Package> installedPackages = m_persistentContentStorage
                    .getAllPackagesForLanguageAndCountry(
                            m_languageParser.getCurrentLanguage().getLanguageCode(),
                            m_languageParser.getCurrentCountry().getCountryCode());
            List<String> installedPackagesUrls = new ArrayList<>();
            for (Package installedPackage : installedPackages) {
                if (installedPackage.getStatus().equals(ConfigItem.Status.INSTALLED)) {
                    installedPackagesUrls.add(installedPackage.getLocalUrl());
                }
            }

            for (File packageDirPart : packagesDirContents) {
                // The comparison expects stored local URLs to end with a slash, so one is appended
                // to the directory path. For example, /x/packages/A_P3 matches a local URL of
                // /x/packages/A_P3/. Any file or directory without such a match among installed
                // packages of the current language and country is deleted.
                if (!installedPackagesUrls.contains(String.format("%s/",
                        packageDirPart.getAbsolutePath()))) {
                    m_assetProvider.deleteExternalAsset(packageDirPart.getAbsolutePath());
                    m_logger.infoLog(TAG, "Deleted: " + packageDirPart.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Cancel the install of a package.
     *
     * @param contentPackage the package to cancel the install.
     */

    @Override
    public void cancelPackageInstall(Package contentPackage) {
        // Removal uses Package.equals. The stored package status is not changed here.
        m_installingContentPackages.remove(contentPackage);
        updateDownloadProgress();
    }

    /**
     * Retry the install of a package.
     *
     * @param contentPackage the package to retry the install.
     */

    @Override
    public void retryPackageInstall(Package contentPackage) {
        // This adds the package to the installing list again without removing an earlier entry. A
        // package listed twice counts twice in the progress average.
        installPackage(contentPackage);
    }

    /**
     * Start downloading a package.
     *
     * @param contentPackage Package marked for downloading or updating.
     */
    private void installPackage(Package contentPackage) {
        // The package is listed before its download starts, so progress callbacks already include
        // it.
        m_installingContentPackages.add(contentPackage);
        contentPackage.setStatus(ConfigItem.Status.DOWNLOADING);
        m_persistentContentStorage.updatePackage(contentPackage);

        m_downloader.downloadContentPackage(contentPackage.getDeviceId(),
                contentPackage.getDf(), contentPackage.getDu(),
                contentPackage.getRemoteUrl(), TEMP_PACKAGES_PATH);
    }

    /**
     * Start uninstalling a list of packages, as well as their files.
     *
     * @param packagesToUninstall A list of packages marked for removal.
     */
    private void deletePackages(List<Package> packagesToUninstall) {
        double totalRemovedPackages = 0;

        for (ContentSyncListener listener : m_contentListeners) {
            listener.removeProgressUpdated(0);
        }

        for (Package temporaryPackageToDelete : packagesToUninstall) {
            // Delete questionable package
            if (m_assetProvider.deleteExternalAsset(temporaryPackageToDelete.getLocalUrl())) {
                temporaryPackageToDelete.setStatus(ConfigItem.Status.NOT_INSTALLED);
                m_persistentContentStorage.updatePackage(temporaryPackageToDelete);
                m_logger.infoLog(TAG, "Deleted: " + temporaryPackageToDelete.getDeviceId() + "_"
                        + temporaryPackageToDelete.getDeviceName());
            } else {
                m_logger.errorLog(TAG, "Error deleting package to uninstall");
            }

            totalRemovedPackages += 1;
            // The double counter avoids integer division. Progress is the share of packages
            // handled, failed deletes included: with 4 packages, listeners get 0, then 25, 50, 75
            // and 100.
            double progressValue = (totalRemovedPackages / packagesToUninstall.size()) * 100;

            for (ContentSyncListener listener : m_contentListeners) {
                listener.removeProgressUpdated(progressValue);
            }
        }
    }

    /**
     * Package download progress listener callback.
     * @param deviceId The package id.
     * @param df The installation package boiler code.
     * @param du The operation code and menu number.
     * @param downloadedSize The total number of bytes downloaded so far.
     */
    @Override
    public void packageDownloadUpdate(String deviceId, String df, String du, int downloadedSize) {
        // Package callbacks look the package up by the current language and country. If either has
        // changed since the download started, the lookup returns null and the callback is only
        // logged.
        Package packageData = m_persistentContentStorage.getPackage(deviceId, df, du,
                m_languageParser.getCurrentLanguage().getLanguageCode(),
                m_languageParser.getCurrentCountry().getCountryCode());

        if (packageData == null) {
            m_logger.errorLog(TAG, "Downloading package not existing in local storage");
            return;
        }

        // The byte count is written to storage because updateDownloadProgress reads progress from
        // storage. Only the byte count: the install and the package list may have changed the
        // other fields since the read. The size that a new Package starts with is cleared, so it
        // is not written either.
        Package progressData = new Package();
        progressData.setSize(null);
        progressData.setDeviceId(deviceId);
        progressData.setDf(df);
        progressData.setDu(du);
        progressData.setLanguage(packageData.getLanguage());
        progressData.setCountry(packageData.getCountry());
        progressData.setBytesDownloaded(downloadedSize);
        m_persistentContentStorage.updatePackage(progressData);
        updateDownloadProgress();
    }

    /**
     * Aggregates the installing contents' total progress, and sends updates to the user interface.
     */
    private void updateDownloadProgress() {
        int totalPackages = 0;
        double progressValue = 0;

        // Each entry is read again from storage by id, df, du and the current language and
        // country, because only the stored copy has the live status and byte count. Entries with
        // no stored match are removed from the installing list inside this loop.
        for (Package currentlyInstallingPackage : m_installingContentPackages) {
            Package temporaryInstallingPackage = m_persistentContentStorage.getPackage(
                    currentlyInstallingPackage.getDeviceId(), currentlyInstallingPackage.getDf(),
                    currentlyInstallingPackage.getDu(),
                    m_languageParser.getCurrentLanguage().getLanguageCode(),
                    m_languageParser.getCurrentCountry().getCountryCode());
            if (temporaryInstallingPackage != null) {
                if (temporaryInstallingPackage.getStatus().equals(ConfigItem.Status.INSTALLED)) {
                    // Each package weighs in as follows. Installed counts 100 and unzipping counts
                    // 99. Downloading counts its byte fraction of 99. Any other status counts 0
                    // but is still included in the average. Example: one installed, one unzipping
                    // and one at 250 of 1000 bytes give (100 + 99 + 24.75) / 3, about 74.6.
                    progressValue += 100;
                } else if (temporaryInstallingPackage.getStatus()
                        .equals(ConfigItem.Status.INSTALLING)) {
                    progressValue += 99;
                } else {
                    if (temporaryInstallingPackage.getStatus()
                            .equals(ConfigItem.Status.DOWNLOADING)) {
                        // A download adds at most 99, so a package reaches 100 only after its
                        // unzip succeeds.
                        progressValue += temporaryInstallingPackage.getDownloaded().doubleValue() /
                                temporaryInstallingPackage.getSize().doubleValue() * 99;
                    }
                }

                totalPackages++;
            } else {
                m_installingContentPackages.remove(currentlyInstallingPackage);
            }
        }

        // Turns the sum into an average over the counted packages, so the result runs from 0 to
        // 100.
        if (totalPackages > 0) {
            progressValue /= totalPackages;
        }

        // An empty installing list reports 100 only after setup has finished. During
        // downloadPackages the setup flag holds this back, so the empty list before the first
        // installPackage call is not read as done.
        if (m_installingContentPackages.isEmpty() && !m_settingUpPackagesDownload) {
            progressValue = 100;
        }

        for (ContentSyncListener listener : m_contentListeners) {
            listener.downloadProgressUpdated(progressValue);

            // This fires on every update that reaches exactly 100 while the flag is set, so
            // listeners can receive it more than once. The flag is cleared only at the start of
            // downloadPackages.
            if (m_downloadedLanguages && progressValue == 100) {
                listener.downloadedLanguages();
            }
        }
    }

    /**
     * Package download completed listener callback for successful downloads.
     *
     * @param deviceId   The package id.
     * @param df         The installation package boiler code.
     * @param du         The operation code and menu number.
     * @param packageUrl The url in which the package file is located.
     */
    @Override
    public void packageDownloaded(String deviceId, String df, String du,
                                  String packageUrl) {
        Package packageData = m_persistentContentStorage.getPackage(deviceId, df, du,
                m_languageParser.getCurrentLanguage().getLanguageCode(),
                m_languageParser.getCurrentCountry().getCountryCode());

        if (packageData == null) {
            m_logger.errorLog(TAG, "Downloaded package not existing in local storage");
            return;
        }

        // INSTALLING is stored and reported before the unzip starts, so this package shows 99
        // while it unzips.
        packageData.setStatus(ConfigItem.Status.INSTALLING);

        m_persistentContentStorage.updatePackage(packageData);

        updateDownloadProgress();

        m_unzipper.unzipContentPackage(deviceId, df, du, packageUrl, PACKAGES_PATH);

        List<Package> packages = m_persistentContentStorage
                .getAllPackagesForLanguageAndCountry(
                        m_languageParser.getCurrentLanguage().getLanguageCode(),
                        m_languageParser.getCurrentCountry().getCountryCode());

        // Listeners get the refreshed list, which shows the INSTALLING status.
        for (ContentSyncListener listener : m_contentListeners) {
            listener.newPackagesList(packages);
        }
    }

    /**
     * Package download listener callback for failed downloads.
     *
     * @param deviceId The package id.
     * @param df       The installation package boiler code.
     * @param du       The operation code and menu number.
     */
    @Override
    public void packageDownloadFailed(String deviceId, String df, String du) {
        Package packageData = m_persistentContentStorage.getPackage(deviceId, df, du,
                m_languageParser.getCurrentLanguage().getLanguageCode(),
                m_languageParser.getCurrentCountry().getCountryCode());

        if (packageData == null) {
            m_logger.errorLog(TAG, "Failed package download not existing in local storage");
            return;
        }

        // The package stays in the installing list and now counts 0 toward progress. The total
        // stays below 100 until the package is cancelled or retried.
        packageData.setStatus(ConfigItem.Status.NOT_INSTALLED);
        m_persistentContentStorage.updatePackage(packageData);
        sendPackageInstallFailed(packageData);
    }

    /**
     * Package unzip listener callback for successful unzipping.
     *
     * @param deviceId        The package's device id.
     * @param df              The installation package boiler code.
     * @param du              The operation code and menu number.
     * @param tempPackagePath The temp url in which the package file is located.
     * @param packagePath     The url in which the uncompressed package is located.
     */
    @Override
    public void unzipContentPackageSucceeded(String deviceId, String df, String du,
                                             String tempPackagePath, String packagePath) {
        Package packageData = m_persistentContentStorage.getPackage(deviceId, df, du,
                m_languageParser.getCurrentLanguage().getLanguageCode(),
                m_languageParser.getCurrentCountry().getCountryCode());

        if (packageData == null) {
            m_logger.errorLog(TAG, "Unzipped content package not existing in local storage");
            return;
        }

        // If the temp archive cannot be deleted, this is only logged and the package is still
        // marked as installed.
        if (!m_assetProvider.deleteExternalAsset(tempPackagePath)) {
            m_logger.errorLog(TAG, "Temp content package does not exist");
        }

        packageData.setStatus(ConfigItem.Status.INSTALLED);
        packageData.setLocalUrl(packagePath);
        // Clearing the flag makes the next downloadPackages call skip this package until a newer
        // list flags it again.
        packageData.setUpdated(false);
        m_persistentContentStorage.updatePackage(packageData);
        updateDownloadProgress();
        m_logger.infoLog(TAG, "Installed: " + packageData.getDeviceId() + "_"
                + packageData.getDeviceName());
    }

    /**
     * Package unzip listener callback for failed unzipping.
     *
     * @param deviceId        The package's device id.
     * @param df              The installation package boiler code.
     * @param du              The operation code and menu number.
     * @param tempPackagePath The temp url in which the package file is located.
     */

    @Override
    public void unzipContentPackageFailed(String deviceId, String df, String du,
                                          String tempPackagePath) {
        Package packageData = m_persistentContentStorage.getPackage(deviceId, df, du,
                m_languageParser.getCurrentLanguage().getLanguageCode(),
                m_languageParser.getCurrentCountry().getCountryCode());

        if (packageData == null) {
            m_logger.errorLog(TAG, "Unzipped content package not existing in local storage");
            return;
        }

        // As in the success path, a failed temp delete returns before the status changes.
        if (!m_assetProvider.deleteExternalAsset(tempPackagePath)) {
            m_logger.errorLog(TAG, "Temp content package does not exist");
            sendPackageInstallFailed(packageData);
            return;
        }

        packageData.setStatus(ConfigItem.Status.NOT_INSTALLED);
        m_persistentContentStorage.updatePackage(packageData);
        sendPackageInstallFailed(packageData);
    }

    /**
     * Inform the user interface of a package installation failure.
     *
     * @param packageData the package that failed to be installed.
     */
    private void sendPackageInstallFailed(Package packageData) {
        for (ContentSyncListener listener : m_contentListeners) {
            listener.installationFailed(packageData);
        }
    }

    /**
     * Compare the received packages list with the local storage, and decide which packages
     * need to be downloaded or updated accordingly.
     *
     * @param incomingPackagesInfoList Received packages list.
     * @return false if the packages list could not be parsed, true otherwise.
     */
    private boolean updatePackagesInformation(List<Map<String, Object>> incomingPackagesInfoList,
                                              String language, String country) {
        boolean gotAtLeastOneUpdate = false;
        List<Package> installedPackagesInfoList = m_persistentContentStorage
                .getAllPackagesForLanguageAndCountry(language, country);

        for (Map<String, Object> incomingPackageInfoData : incomingPackagesInfoList) {
            Package temporaryDownloadedPackagesItem = new Package();
            // The device id is boilerType, then "_P", then parameter: boilerType A with parameter
            // 3 gives A_P3. This key, together with df and du, must match the one
            // packageDataWithIdAndName builds.
            temporaryDownloadedPackagesItem.setDeviceId(String.format("%s_P%s",
                    (String) incomingPackageInfoData.get("boilerType"),
                    (String) incomingPackageInfoData.get("parameter")));
            temporaryDownloadedPackagesItem.setDf((String) incomingPackageInfoData.get("df"));
            temporaryDownloadedPackagesItem.setDu((String) incomingPackageInfoData.get("du"));

            temporaryDownloadedPackagesItem.setDeviceName(
                    (String) incomingPackageInfoData.get("deviceName"));
            // "?fieldtest=true" is always appended to the server URL, since String.format renders
            // the boolean as true.
            temporaryDownloadedPackagesItem.setRemoteUrl(String.format("%s?fieldtest=%s",
                    (String) incomingPackageInfoData.get("url"), true));
            // size must arrive as an Integer and the other fields as Strings, or the casts throw
            // ClassCastException.
            temporaryDownloadedPackagesItem.setSize(
                    (Integer) incomingPackageInfoData.get("size"));
            temporaryDownloadedPackagesItem.setLastChangedDate(
                    (String) incomingPackageInfoData.get("lastModifiedDate"));

            // Language and country are the ones the list was requested for, not necessarily the
            // current ones.
            temporaryDownloadedPackagesItem.setLanguage(language);
            temporaryDownloadedPackagesItem.setCountry(country);

            // New packages are stored as NOT_INSTALLED and never flagged as updated, so they do
            // not count toward gotAtLeastOneUpdate.
            if (!installedPackagesInfoList.contains(temporaryDownloadedPackagesItem)) {
                temporaryDownloadedPackagesItem.setStatus(ConfigItem.Status.NOT_INSTALLED);
                m_persistentContentStorage.addPackage(temporaryDownloadedPackagesItem);
            } else {
                Package installedPackage = m_persistentContentStorage.getPackage(
                        temporaryDownloadedPackagesItem.getDeviceId(),
                        temporaryDownloadedPackagesItem.getDf(),
                        temporaryDownloadedPackagesItem.getDu(),
                        temporaryDownloadedPackagesItem.getLanguage(),
                        temporaryDownloadedPackagesItem.getCountry());
                try {
                    SimpleDateFormat dateFormat =
                            new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
                    Date installedPackageDate = dateFormat.parse(
                            installedPackage.getLastChangedDate());
                    Date incomingPackageDate = dateFormat
                            .parse((String) incomingPackageInfoData.get("lastModifiedDate"));

                    // Only a strictly later server date marks the package as updated; equal dates
                    // do not. The pattern expects a numeric zone offset such as +0100, without a
                    // colon.
                    if (incomingPackageDate.after(installedPackageDate)) {
                        temporaryDownloadedPackagesItem.setUpdated(true);
                        gotAtLeastOneUpdate = true;
                    }
                } catch (ParseException e) {
                    m_logger.errorLog(TAG, "ParseException on incoming packages list", e);
                    // An unparsable date aborts the whole pass. Packages handled earlier stay
                    // stored, m_gotUpdates keeps its old value, informUpdates is not called, and
                    // gotPackagesList reports the list as failed.
                    return false;
                }
                // The stored record is replaced by the incoming values, which carry the updated
                // flag through to downloadPackages.
                m_persistentContentStorage.updatePackage(temporaryDownloadedPackagesItem);
            }
        }
        // m_gotUpdates reflects only the latest successfully parsed list, so a list with no newer
        // dates clears an earlier update notice.
        if (gotAtLeastOneUpdate) {
            m_gotUpdates = true;
        } else {
            m_gotUpdates = false;
        }

        informUpdates();

        return true;
    }

    /**
     * Goes through all packages and deletes them if local packages are not part of the current
     * language or country, or are no longer in the received packages list.
     *
     * @param incomingPackagesInfoList Packages received from the server.
     * @param language                 The current language at the time of request.
     * @param country                  The current country at the time of request.
     */
    private void checkShouldDeletePackages(List<Map<String, Object>> incomingPackagesInfoList,
                                           String language, String country) {
        // All stored packages are checked, not only those of the requested language and country.
        List<Package> packagesInformation = m_persistentContentStorage.getAllPackages();

        for (Package temporaryPackage : packagesInformation) {
            if (!temporaryPackage.getLanguage().equals(language) || !temporaryPackage.getCountry()
                    .equals(country)) {
                deleteContentPackage(temporaryPackage);
            }

            // A package is removed when the server list no longer contains its id, df and du, as
            // well as when its language or country differs from the request.
            if (packageDataWithIdAndName(incomingPackagesInfoList, temporaryPackage.getDeviceId(),
                    temporaryPackage.getDf(), temporaryPackage.getDu()) == null) {
                deleteContentPackage(temporaryPackage);
            }
        }
    }

    /**
     * Delete a package both from the local storage and the local files.
     *
     * @param deletePackage The package to delete.
     */
    private void deleteContentPackage(Package deletePackage) {
        // Only installed packages have files to delete. The storage record is removed in every
        // case.
        if (deletePackage.getStatus().equals(ConfigItem.Status.INSTALLED)) {
            m_assetProvider.deleteExternalAsset(deletePackage.getLocalUrl());
            m_logger.infoLog(TAG, "Deleted: " + deletePackage.getDeviceId() + "_"
                    + deletePackage.getDeviceName());
        }
        m_persistentContentStorage.deletePackage(deletePackage);
    }

    /**
     * Method for getting one package's data provided its device id, df and du.
     *
     * @param incomingPackageInfoList The packages list data.
     * @param deviceId                The package's device id.
     * @param df                      The installation package boiler code.
     * @param du                      The operation code and menu number.
     * @return The package data, null if not found.
     */
    private Map<String, Object> packageDataWithIdAndName(List<Map<String, Object>> incomingPackageInfoList, String deviceId,
                                                         String df, String du) {
        for (Map incomingPackage : incomingPackageInfoList) {
            // The key is rebuilt the same way as in updatePackagesInformation. Every entry must
            // carry df and du, because equals is called on their values directly.
            if (String.format("%s_P%s", incomingPackage.get("boilerType"), incomingPackage.get(
                    "parameter")).equals(deviceId) && incomingPackage.get("df").equals(df) &&
                    incomingPackage.get("du").equals(du)) {
                return incomingPackage;
            }
        }

        return null;
    }

    /**
     * Language updated listener callback.
     */
    @Override
    public void languageUpdated() {
        // Removes content of other languages or countries and requests the brand devices of the
        // new language, whose arrival fills the device list again.
        deleteContentPackagesNotForCurrentLanguageOrCountry();
        requestBrandDevicesConfiguration();
    }

    /**
     * Country updated listener callback.
     */
    @Override
    public void countryUpdated() {
        deleteContentPackagesNotForCurrentLanguageOrCountry();
        requestBrandDevicesConfiguration();
    }

    /**
     * Environment changed listener callback.
     */
    @Override
    public void environmentChanged() {
        // All content is removed before the connection and downloader switch, so nothing from the
        // previous environment stays installed. The base configuration files are deleted too, so
        // setupInitialContent copies them from assets again on its next call.
        deleteAllContent();
        m_contentServerConnection.setContentServerEnvironment(
                m_userLevelController.getCurrentEnvironment());
        m_downloader.setContentServerEnvironment(m_userLevelController
                .getCurrentEnvironment());
    }

    /**
     * Method for deleting all installed content, provided that the user environment
     * has been changed.
     */
    private void deleteAllContent() {
        List<Package> packagesInformation = m_persistentContentStorage.getAllPackages();

        // Delete all packages from local storage
        for (Package temporaryPackage : packagesInformation) {
            deleteContentPackage(temporaryPackage);
        }

        List<File> packagesDirContents = m_assetProvider.getFilesAndDirectoriesInExternalDir(
                PACKAGES_PATH);
        if (packagesDirContents != null) {
            // Delete all stray package files
            for (File packageDirPart : packagesDirContents) {
                m_assetProvider.deleteExternalAsset(packageDirPart.getAbsolutePath());
                m_logger.infoLog(TAG, "Deleted: " + packageDirPart.getAbsolutePath());
            }
        }

        List<DeviceConfiguration> deviceConfigurations = m_persistentContentStorage
                .getAllDeviceConfigurations();

        // Delete all device configuration files
        for (DeviceConfiguration deviceConfigurationItem : deviceConfigurations) {
            // The configuration records are deleted with their files, and so are the language
            // records below, so that both are downloaded again.
            m_assetProvider.deleteLocalAsset(deviceConfigurationItem.getLocalUrl());
            m_persistentContentStorage.deleteDeviceConfiguration(deviceConfigurationItem);
            m_logger.infoLog(TAG, "Deleted: " + deviceConfigurationItem.getLocalUrl());
        }

        List<LanguageItem> languageItems = m_persistentContentStorage.getAllLanguageItems();

        // Delete all language files
        for (LanguageItem languageItemItem : languageItems) {
            m_assetProvider.deleteLocalAsset(languageItemItem.getLocalUrl());
            m_persistentContentStorage.deleteLanguageItem(languageItemItem);
            m_logger.infoLog(TAG, "Deleted: " + languageItemItem.getLocalUrl());
        }

        // Delete main configurations
        m_assetProvider.deleteLocalAsset(DEVICES_CONFIGURATION_PATH);
        m_logger.infoLog(TAG, "Deleted: " + DEVICES_CONFIGURATION_PATH);

        m_assetProvider.deleteLocalAsset(BRAND_DEVICES_CONFIGURATION_PATH);
        m_logger.infoLog(TAG, "Deleted: " + BRAND_DEVICES_CONFIGURATION_PATH);

        m_assetProvider.deleteLocalAsset(OBD_CONFIGURATION_PATH);
        m_logger.infoLog(TAG, "Deleted: " + OBD_CONFIGURATION_PATH);
    }

    /**
     * Add a ContentSyncListener to the list of content synchronization listeners.
     *
     * @param contentListener The new listener to add.
     */
    @Override
    public void setContentSyncListener(ContentSyncListener contentListener) {
        m_contentListeners.add(contentListener);
    }

    /**
     * Remove a ContentSyncListener from the list of content synchronization listeners.
     *
     * @param contentListener The listener to remove.
     */
    @Override
    public void removeContentSyncListener(ContentSyncListener contentListener) {
        m_contentListeners.remove(contentListener);
    }

    /**
     * Add a UpdatedContentListener to the list of updated content listeners.
     *
     * @param contentListener The listener to add.
     */
    @Override
    public void setUpdatedContentListener(UpdatedContentListener contentListener) {
        m_updatedContentListeners.add(contentListener);
    }

    /**
     * Remove an UpdatedContentListener from the list of updated content listeners.
     *
     * @param contentListener The listener to remove.
     */
    @Override
    public void removeUpdatedContentListener(UpdatedContentListener contentListener) {
        m_updatedContentListeners.remove(contentListener);
    }

    /**
     * Add an BrandDevicesUpdateListener to the list of brand devices configuration update listeners.
     *
     * @param brandDevicesUpdateListener The listener to add.
     */
    @Override
    public void setBrandDevicesUpdateListener(BrandDevicesUpdateListener brandDevicesUpdateListener) {
        m_brandDevicesUpdateListeners.add(brandDevicesUpdateListener);
    }

    /**
     * Remove a BrandDevicesUpdateListener from the list of brand devices configuration update listeners.
     *
     * @param contentListener The listener to remove.
     */
    @Override
    public void removeBrandDevicesUpdateListener(BrandDevicesUpdateListener contentListener) {
        m_brandDevicesUpdateListeners.remove(contentListener);
    }

    /**
     * Gets the local path to the branded device configurations XML.
     *
     * @return The path of BRAND_DEVICES_CONFIGURATION_PATH.
     */
    @Override
    public String getBrandDevicesConfigurationPath() {
        return BRAND_DEVICES_CONFIGURATION_PATH;
    }

    /**
     * Gets the local path to the device configurations XML.
     *
     * @return The path of DEVICES_CONFIGURATION_PATH.
     */
    @Override
    public String getDevicesConfigurationPath() {
        return DEVICES_CONFIGURATION_PATH;
    }

    /**
     * Gets the local path to the OBD configurations XML.
     *
     * @return The path of OBD_CONFIGURATION_PATH.
     */
    @Override
    public String getOBDConfigurationPath() {
        return OBD_CONFIGURATION_PATH;
    }
}
