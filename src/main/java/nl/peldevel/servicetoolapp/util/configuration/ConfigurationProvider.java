/*
 * Keeps two parsed maps and serves device configuration files, demo data and the selected device's
 * information from them: a table keyed by protocol number, read by ConfigurationIdentifier, and a
 * map of DeviceInformation entries. The constructor parses only the table.
 * brandDevicesConfigurationUpdated reparses both, stamps each entry with an identifier built from
 * the table, then notifies devices-configuration listeners. Language or country updates swap in an
 * empty entry map and notify the same listeners. deviceSelected matches a discovered device
 * against the entries and notifies device-information listeners, and an application mode change
 * clears that selection again.
 */
package nl.peldevel.servicetoolapp.util.configuration;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.business.content.BrandDevicesUpdateListener;
import nl.peldevel.servicetoolapp.business.content.ContentManager;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeListener;
import nl.peldevel.servicetoolapp.business.controller.device.DeviceSelectedListener;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.util.assets.AssetProvider;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.configuration.parser.DeviceConfigurationsConfigurationParser;
import nl.peldevel.servicetoolapp.util.configuration.parser.DeviceInformationParser;
import nl.peldevel.servicetoolapp.util.language.CountryUpdatedListener;
import nl.peldevel.servicetoolapp.util.language.LanguageParser;
import nl.peldevel.servicetoolapp.util.language.LanguageUpdatedListener;
import nl.peldevel.servicetoolapp.util.log.Logger;
import nl.peldevel.servicetoolapp.util.storage.data.DeviceConfiguration;
import nl.peldevel.servicetoolapp.util.storage.data.Package;

public class ConfigurationProvider implements BrandDevicesUpdateListener, AppModeListener, LanguageUpdatedListener, CountryUpdatedListener, DeviceSelectedListener {

    /**
     * Copy-on-write lists let a listener add or remove itself during a notification loop without a
     * ConcurrentModificationException, because each loop iterates over a snapshot.
     */
    private final List<DeviceInformationListener> m_newDeviceInformationListeners = new CopyOnWriteArrayList<>();
    private final List<DevicesConfigurationListener> m_devicesConfigurationListeners = new CopyOnWriteArrayList<>();

    private final Logger m_logger;
    private final AssetProvider m_assetProvider;
    private final ContentManager m_contentManager;
    /**
     * Values are DeviceInformation objects, cast as such when read. The field is null until
     * parseDevicesConfiguration runs or a language or country update replaces it with an empty
     * map.
     */
    private Map<String, Object> m_devicesConfiguration = null;
    /**
     * Per protocol number, a map whose "boilertypes" entry maps boiler codes to maps holding a
     * "configname", which is the path ConfigurationIdentifier walks.
     */
    private Map<Integer, Object> m_deviceConfigurationsConfiguration = null;
    /**
     * Null when no device is selected, and again after any application mode change.
     */
    private DeviceInformation m_currentDeviceInformation = null;

    public ConfigurationProvider(AssetProvider assetProvider, Logger logger, ContentManager contentManager, LanguageParser languageParser) {
        m_logger = logger;
        m_assetProvider = assetProvider;
        m_contentManager = contentManager;
        // The device information map is not parsed here, so it stays null until one of the update
        // paths runs.
        m_deviceConfigurationsConfiguration = new DeviceConfigurationsConfigurationParser(logger)
                .parseDeviceConfigurationsConfiguration(assetProvider, contentManager);

        languageParser.setLanguageUpdatedListener(this);
        languageParser.setCountryUpdatedListener(this);
    }

    @Override
    public void languageUpdated() {
        // All entries are discarded, not reloaded, so listeners receive an empty map until the
        // next parseDevicesConfiguration.
        m_devicesConfiguration = new HashMap<>();
        sendDevicesConfigurationUpdate();
    }

    @Override
    public void countryUpdated() {
        m_devicesConfiguration = new HashMap<>();
        sendDevicesConfigurationUpdate();
    }

    @Override
    public void brandDevicesConfigurationUpdated() {
        // The table must be reparsed before parseDevicesConfiguration, because the identifiers
        // stamped there are looked up in this table.
        m_deviceConfigurationsConfiguration = new DeviceConfigurationsConfigurationParser(m_logger)
                .parseDeviceConfigurationsConfiguration(m_assetProvider, m_contentManager);

        parseDevicesConfiguration();
    }

    public void parseDevicesConfiguration() {
        DeviceInformationParser deviceInformationParser = new DeviceInformationParser(m_logger);

        m_devicesConfiguration = deviceInformationParser.parseDevicesConfiguration(m_assetProvider, m_contentManager);

        for (String key : m_devicesConfiguration.keySet()) {
            DeviceInformation deviceInformation = (DeviceInformation) m_devicesConfiguration.get(key);

            // Only boiler code, manufacturer number and parameter number are filled; getConfigName
            // reads just the boiler code from it.
            DiscoveryDevice discoveryDevice = new DiscoveryDevice(null, deviceInformation.getBoilerCode(), deviceInformation.getManufacturerNumber(),
                    deviceInformation.getParameterNumber(), null, null, null, null, null);

            // An entry without a parameter number, null or -1, gets the suffix "x". For example,
            // config name "ABC" gives "ABC_Px", while parameter 3 gives "ABC_P3". If the table has
            // no name, String.format writes "null" in its place.
            if (deviceInformation.getParameterNumber() == null || deviceInformation.getParameterNumber() == -1) {
                String foundConfigName = new ConfigurationIdentifier().getConfigName(deviceInformation.getProtocolNumber(), discoveryDevice, m_deviceConfigurationsConfiguration);
                deviceInformation.setDeviceIdentifier(String.format("%s_P%s", foundConfigName, "x"));
            } else {
                String foundConfigName = new ConfigurationIdentifier().getConfigName(deviceInformation.getProtocolNumber(), discoveryDevice, m_deviceConfigurationsConfiguration);
                deviceInformation.setDeviceIdentifier(String.format("%s_P%s", foundConfigName, deviceInformation.getParameterNumber().toString()));
            }


        }

        // Listeners are notified once, after every entry has its identifier.
        sendDevicesConfigurationUpdate();
    }

    /**
     * Listeners get the map reference itself, the same object the provider keeps.
     */
    public void sendDevicesConfigurationUpdate() {
        for (DevicesConfigurationListener devicesConfigurationListener : m_devicesConfigurationListeners) {
            devicesConfigurationListener.newDevicesConfiguration(m_devicesConfiguration);
        }
    }

    public byte[] getDeviceConfiguration(Integer procotolNr, DiscoveryDevice discoveryDevice) {
        // The name is the table's configname plus "_P" and the discovered parameter number, e.g.
        // "ABC" with parameter 5 becomes "ABC_P5". That name is the key for the content manager
        // lookup, and a miss is logged and returns null.
        String configurationName = new ConfigurationIdentifier().getConfigurationName(procotolNr, discoveryDevice, m_deviceConfigurationsConfiguration);
        DeviceConfiguration config = m_contentManager.getDeviceConfiguration(configurationName);
        if (config == null) {
            m_logger.errorLog("ConfigurationProvider", "Could not find device configuration: " + configurationName);
            return null;
        }
        // The file name is local URL, underscore, device id and ".xml". The datapoints and
        // commandos variants below differ only in suffix.
        String fileName = String.format("%s_%s.xml", config.getLocalUrl(), config.getDeviceId());
        return m_assetProvider.bytesFromLocalFile(fileName);
    }

    /**
     * Same lookup as getDeviceConfiguration, reading the "_datapoints.xml" file instead.
     */
    public byte[] getDeviceDatapointsConfiguration(Integer procotolNr, DiscoveryDevice discoveryDevice) {
        String configurationName = new ConfigurationIdentifier().getConfigurationName(procotolNr, discoveryDevice, m_deviceConfigurationsConfiguration);
        DeviceConfiguration config = m_contentManager.getDeviceConfiguration(configurationName);
        if (config == null) {
            m_logger.errorLog("ConfigurationProvider", "Could not find device configuration: " + configurationName);
            return null;
        }
        String fileName = String.format("%s_%s_datapoints.xml", config.getLocalUrl(), config.getDeviceId());
        return m_assetProvider.bytesFromLocalFile(fileName);
    }

    /**
     * Same lookup as getDeviceConfiguration, reading the "_commandos.xml" file instead.
     */
    public byte[] getDeviceCommandosConfiguration(Integer procotolNr, DiscoveryDevice discoveryDevice) {
        String configurationName = new ConfigurationIdentifier().getConfigurationName(procotolNr, discoveryDevice, m_deviceConfigurationsConfiguration);
        DeviceConfiguration config = m_contentManager.getDeviceConfiguration(configurationName);
        if (config == null) {
            m_logger.errorLog("ConfigurationProvider", "Could not find device configuration: " + configurationName);
            return null;
        }
        String fileName = String.format("%s_%s_commandos.xml", config.getLocalUrl(), config.getDeviceId());
        return m_assetProvider.bytesFromLocalFile(fileName);
    }

    public byte[] getDemodata(DeviceInformation deviceInformation) {
        // The package key is the identifier stamped in parseDevicesConfiguration, together with
        // the entry's dF and dU.
        Package pkg = m_contentManager.getPackage(deviceInformation.getDeviceIdentifier(), deviceInformation.getdF(), deviceInformation.getdU());
        if (pkg == null) {
            m_logger.errorLog("ConfigurationProvider", "Could not find content package");
            return null;
        }
        // The extension comes from the entry's "simulated.data" property. Unlike the configuration
        // files, this file is read from external storage.
        String fileName = String.format("%s.%s", pkg.getLocalUrl(), deviceInformation.getProperties().get("simulated.data"));
        return m_assetProvider.bytesFromExternalFile(fileName);
    }

    public byte[] getObdConfiguration() {
        // The whole stream is copied into memory in 1024-byte chunks.
        InputStream inputStream = m_assetProvider.inputStreamFromLocalFile(m_contentManager.getOBDConfigurationPath());
        if (inputStream == null) {
            return null;
        }

        int length;
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            // read returns -1 at end of stream, and only the length bytes actually read are
            // written from each chunk.
            while ((length = inputStream.read(buffer, 0, bufferSize)) != -1) {
                byteArrayOutputStream.write(buffer, 0, length);
            }

            // The finally block still closes the stream after this return.
            return byteArrayOutputStream.toByteArray();
        } catch (IOException e) {
            Log.e("ConfigurationProvider", "IOException whilst reading asset from file", e);
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                Log.e("ConfigurationProvider", "IOException whilst closing asset stream", e);
            }
        }

        // Reached only when reading threw an IOException; the partial bytes are dropped.
        return null;
    }

    @Override
    public void deviceSelected(int protocolNumber, DiscoveryDevice discoveryDevice) {
        DeviceIdentifier deviceIdentifier = new DeviceIdentifier();
        // DeviceIdentifier returns a placeholder entry when nothing matches, so after a selection
        // this field holds that entry rather than null.
        m_currentDeviceInformation = deviceIdentifier.getDeviceInformation(protocolNumber, discoveryDevice, m_devicesConfiguration);

        for (DeviceInformationListener deviceInformationListener : m_newDeviceInformationListeners) {
            deviceInformationListener.newDeviceInformation();
        }
    }

    @Override
    public void newApplicationMode(AppModeController.ApplicationMode newApplicationMode) {
        // Any mode change clears the selection, whatever the new mode is.
        removeDeviceInformation();
    }

    private void removeDeviceInformation() {
        m_currentDeviceInformation = null;
        // Listeners get the same callback as on selection, so they must read getDeviceInformation
        // and handle null.
        for (DeviceInformationListener deviceInformationSubscriber : m_newDeviceInformationListeners) {
            deviceInformationSubscriber.newDeviceInformation();
        }
    }

    public DeviceInformation getDeviceInformation() {
        return m_currentDeviceInformation;
    }

    /**
     * Duplicates are not checked, so a listener added twice is notified twice. Each remove call
     * takes out only the first occurrence.
     */
    public void setNewDeviceInformationListener(DeviceInformationListener deviceInformationListener) {
        m_newDeviceInformationListeners.add(deviceInformationListener);
    }

    public void removeNewDeviceInformationListener(DeviceInformationListener deviceInformationListener) {
        m_newDeviceInformationListeners.remove(deviceInformationListener);
    }

    public void setDevicesConfigurationListener(DevicesConfigurationListener devicesConfigurationListener) {
        m_devicesConfigurationListeners.add(devicesConfigurationListener);
    }

    public void removeDevicesConfigurationListener(DevicesConfigurationListener devicesConfigurationListener) {
        m_devicesConfigurationListeners.remove(devicesConfigurationListener);
    }

    public String getDeviceName(int protocolNumber, DiscoveryDevice discoveryDevice) {
        // Returns the full configuration name including the parameter suffix, such as "ABC_P5".
        String deviceName = new ConfigurationIdentifier().getConfigurationName(protocolNumber, discoveryDevice, m_deviceConfigurationsConfiguration);
        return deviceName == null ? "Unknown" : deviceName;
    }
}
