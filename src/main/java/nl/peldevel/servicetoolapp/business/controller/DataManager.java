/*
 * Routes each incoming BoilerData by its identifier to the data object that keeps that type, marks
 * the objects that took it fresh, merges the values of persisted types into a preferences entry,
 * then notifies the controller. resetData rebuilds the objects on device selection,
 * applyConfiguration configures them and refills them through restoreStoredData, and connection
 * loss swaps in a new device state and marks the rest old. Screens read through synchronized
 * getters.
 */
package nl.peldevel.servicetoolapp.business.controller;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.data.BlockingData;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConfigurationNumberData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.CounterData;
import nl.peldevel.servicetoolapp.data.Data;
import nl.peldevel.servicetoolapp.data.DeviceStateData;
import nl.peldevel.servicetoolapp.data.DfDuData;
import nl.peldevel.servicetoolapp.data.DiscoveryData;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.data.IdentificationData;
import nl.peldevel.servicetoolapp.data.LockingData;
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.data.ServiceCodeData;
import nl.peldevel.servicetoolapp.data.TrendingData;
import nl.peldevel.servicetoolapp.util.preferences.Preferences;

/**
 * Keeps the data of the selected device, one object of servicetoolapp.data per data type. Each
 * BoilerData goes to the object of its data identifier, after which the controller is told, the
 * way CommandManager tells it of new commands.
 * <p>
 * Data counts as old until it has been read on the current connection. The last values of each
 * type are also kept in the preferences, so a new configuration shows them, marked old, until
 * they are read again.
 */
public class DataManager {

    private static final String PREFERENCES_NAME = "data.manager.preferences";
    /**
     * Each stored type gets one entry under this prefix followed by its data identifier, holding
     * the values of one device at a time.
     */
    private static final String STORED_DATA_KEY = "data.";
    /**
     * Nine types are persisted; discovery is not among them, so discovery values are never written
     * or restored.
     */
    private static final List<String> STORED_TYPES = Arrays.asList(BoilerData.TRENDING, BoilerData.PARAMETER,
            BoilerData.IDENTIFICATION, BoilerData.BLOCKING, BoilerData.LOCKING, BoilerData.COUNTER,
            BoilerData.DFDU, BoilerData.SERVICE_CODE, BoilerData.CONFIGURATION_NR);

    private final Controller m_controller;
    private final Preferences m_preferences;
    /**
     * Null until the first newConfiguration; until then applyConfiguration does nothing, so stored
     * values are not restored either.
     */
    private Map<String, Object> m_configuration;

    /**
     * Created once and left out of resetData and allData, so it survives device selection and
     * connection loss; identification processing reads it too.
     */
    private DiscoveryData m_discovery = new DiscoveryData();
    private DeviceStateData m_deviceState;
    private TrendingData m_trending;
    private ParametersData m_parameters;
    private IdentificationData m_identification;
    private BlockingData m_blockings;
    private LockingData m_lockings;
    private CounterData m_counters;
    private DfDuData m_dfDu;
    private ServiceCodeData m_serviceCode;
    private ConfigurationNumberData m_configurationNumber;

    public DataManager(Controller controller, Preferences preferences) {
        m_controller = controller;
        m_preferences = preferences;
        m_preferences.initializePreferences(PREFERENCES_NAME);
        // The data objects must exist before any message arrives; they stay unconfigured until a
        // configuration is given.
        resetData();
    }

    /**
     * A device was selected: the data of the previous one is dropped. The configuration stays, as
     * it may already be the new device's.
     */
    public synchronized void deviceSelected() {
        // Resetting first matters: applyConfiguration then configures the fresh objects and
        // restores the newly selected device's stored values into them rather than into the
        // objects being dropped.
        resetData();
        applyConfiguration();
    }

    public synchronized void newConfiguration(Map<String, Object> configuration) {
        m_configuration = configuration;
        // The current objects are reconfigured in place, not reset, and the stored values are fed
        // in again, marking those types old until they are next read.
        applyConfiguration();
    }

    /**
     * Without a connection everything that was read becomes old, and the device state is dropped.
     */
    public synchronized void newConnectionState(ConnectionState connectionState) {
        // Any state other than CONNECTED takes this branch; a CONNECTED state changes nothing
        // here.
        if (!connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)) {
            // The selected device controller drops the selection next, so the state loses its
            // device id with it: the screens match a state to the selected device by that id.
            m_deviceState = new DeviceStateData();
            if (m_configuration != null) {
                // The fresh state gets the kept configuration at once instead of waiting for the
                // next newConfiguration.
                m_deviceState.newConfiguration(m_configuration);
            }
            // allData already holds the new device state, so it is marked old as well; the
            // controller is not notified of any of this.
            for (Data data : allData()) {
                data.setOldData(true);
            }
        }
    }

    /**
     * Hands the data to the object of its type and tells the controller.
     */
    public void receivedBoilerData(BoilerData boilerData) {
        String type = boilerData.getDataIdentifier();
        // Messages without an identifier or data are dropped before taking the lock, with no
        // notification.
        if (type == null || boilerData.getData() == null) {
            return;
        }
        // Only processing and storing hold the lock; the controller is called after it is
        // released, so its work does not run under this object's monitor.
        synchronized (this) {
            List<Data> updated = process(boilerData);
            // An identifier no object keeps yields an empty list, so nothing is stored or
            // notified.
            if (updated.isEmpty()) {
                return;
            }
            for (Data data : updated) {
                data.setOldData(false);
            }
            if (STORED_TYPES.contains(type)) {
                store(boilerData);
            }
        }
        // The ids are the keys of this message only, not of the merged values, copied into a new
        // set the controller can keep.
        Set<String> changedIds = new HashSet<>(boilerData.getData().keySet());
        switch (type) {
            case BoilerData.DISCOVERY:
                m_controller.newDiscoveryData();
                break;
            case BoilerData.TRENDING:
                m_controller.newTrendingData(changedIds);
                // Trending messages also feed the device state in process, so both are announced.
                m_controller.newDeviceStateData();
                break;
            case BoilerData.PARAMETER:
                m_controller.newParametersData(changedIds);
                break;
            case BoilerData.IDENTIFICATION:
                m_controller.newIdentificationData();
                break;
            case BoilerData.BLOCKING:
                m_controller.newBlockingData();
                break;
            case BoilerData.LOCKING:
                m_controller.newLockingsData();
                break;
            case BoilerData.COUNTER:
                m_controller.newCounterData();
                break;
            case BoilerData.DFDU:
                m_controller.newDfDuData();
                break;
            case BoilerData.SERVICE_CODE:
                m_controller.newServiceCodeData();
                break;
            case BoilerData.CONFIGURATION_NR:
                m_controller.newConfigurationNumberData();
                break;
        }
    }

    /**
     * Returns the objects that took the data; none for a data type that no object keeps.
     */
    private List<Data> process(BoilerData boilerData) {
        Data data;
        // Most types go to a single object through the shared path at the end; trending and
        // identification need an extra target or argument and return early.
        switch (boilerData.getDataIdentifier()) {
            case BoilerData.DISCOVERY:
                data = m_discovery;
                break;
            case BoilerData.TRENDING:
                m_trending.processBoilerData(boilerData);
                m_deviceState.processBoilerData(boilerData);
                // Both objects are returned so the caller marks both fresh, or on restore both
                // old.
                return Arrays.<Data>asList(m_trending, m_deviceState);
            case BoilerData.IDENTIFICATION:
                m_identification.processBoilerData(boilerData, m_discovery);
                return Arrays.<Data>asList(m_identification);
            case BoilerData.PARAMETER:
                data = m_parameters;
                break;
            case BoilerData.BLOCKING:
                data = m_blockings;
                break;
            case BoilerData.LOCKING:
                data = m_lockings;
                break;
            case BoilerData.COUNTER:
                data = m_counters;
                break;
            case BoilerData.DFDU:
                data = m_dfDu;
                break;
            case BoilerData.SERVICE_CODE:
                data = m_serviceCode;
                break;
            case BoilerData.CONFIGURATION_NR:
                data = m_configurationNumber;
                break;
            default:
                return Arrays.asList();
        }
        data.processBoilerData(boilerData);
        return Arrays.asList(data);
    }

    /**
     * Merges the values into those kept for this type and device.
     */
    @SuppressWarnings("unchecked")
    private void store(BoilerData boilerData) {
        // Without a device id there is nothing for restoreStoredData to match later, so nothing is
        // saved.
        if (boilerData.getDeviceId() == null) {
            return;
        }
        String key = STORED_DATA_KEY + boilerData.getDataIdentifier();
        Map<String, Object> stored = m_preferences.retrieveMap(key);
        Map<String, Object> data = new HashMap<>();
        Map<String, Object> metadata = new HashMap<>();
        // Old values are kept only when the entry belongs to the same device; otherwise the new
        // message replaces the entry entirely. Example: stored device A with {x:1, y:2}; A sends
        // {y:3}, saving {x:1, y:3}; then B sends {z:5}, saving B with {z:5} only.
        if (stored != null && boilerData.getDeviceId().equals(stored.get("deviceId"))) {
            if (stored.get("data") != null) {
                data.putAll((Map<String, Object>) stored.get("data"));
            }
            if (stored.get("metadata") != null) {
                metadata.putAll((Map<String, Object>) stored.get("metadata"));
            }
        }
        // Put after the stored values, so a key present in both takes the new value.
        data.putAll(boilerData.getData());
        if (boilerData.getMetaData() != null) {
            metadata.putAll(boilerData.getMetaData());
        }
        // The merged values are saved through BoilerData.convertToMap, the same class whose
        // processMap restoreStoredData uses to read the entry back.
        BoilerData merged = new BoilerData(boilerData.getDeviceId());
        merged.setDataIdentifier(boilerData.getDataIdentifier());
        merged.setData(data);
        merged.setMetaData(metadata);
        m_preferences.saveMap(merged.convertToMap(), key);
    }

    /**
     * Feeds the kept values of the selected device to the data objects; they stay marked old.
     */
    private void restoreStoredData() {
        // The selected device comes from the application's selected device controller; with none
        // selected nothing is restored.
        DiscoveryDevice selectedDevice = MainApplication.getMainApplication().getSelectedDeviceController().getSelectedDevice();
        if (selectedDevice == null) {
            return;
        }
        for (String type : STORED_TYPES) {
            Map<String, Object> stored = m_preferences.retrieveMap(STORED_DATA_KEY + type);
            // Entries saved for another device are skipped, so a different device never shows
            // them.
            if (stored != null && selectedDevice.getDeviceId().equals(stored.get("deviceId"))) {
                BoilerData boilerData = new BoilerData();
                boilerData.processMap(stored);
                // Entries without values are skipped; the rest go through the same routing as live
                // messages and are then marked old.
                if (boilerData.getData() != null) {
                    for (Data data : process(boilerData)) {
                        data.setOldData(true);
                    }
                }
            }
        }
    }

    private void resetData() {
        m_deviceState = new DeviceStateData();
        m_trending = new TrendingData();
        m_parameters = new ParametersData();
        m_identification = new IdentificationData();
        m_blockings = new BlockingData();
        m_lockings = new LockingData();
        m_counters = new CounterData();
        m_dfDu = new DfDuData();
        m_serviceCode = new ServiceCodeData();
        m_configurationNumber = new ConfigurationNumberData();
    }

    /**
     * Restoring comes after configuring, so the data objects already have the configuration when
     * stored values reach them.
     */
    private void applyConfiguration() {
        if (m_configuration == null) {
            return;
        }
        m_deviceState.newConfiguration(m_configuration);
        m_trending.newConfiguration(m_configuration);
        m_parameters.newConfiguration(m_configuration);
        m_identification.newConfiguration(m_configuration);
        m_blockings.newConfiguration(m_configuration);
        m_lockings.newConfiguration(m_configuration);
        m_counters.newConfiguration(m_configuration);
        m_dfDu.newConfiguration(m_configuration);
        m_serviceCode.newConfiguration(m_configuration);
        m_configurationNumber.newConfiguration(m_configuration);
        restoreStoredData();
    }

    private List<Data> allData() {
        return Arrays.asList(m_deviceState, m_trending, m_parameters, m_identification, m_blockings,
                m_lockings, m_counters, m_dfDu, m_serviceCode, m_configurationNumber);
    }

    // The getters hand out copies, so the screens never see an object change while they read it.

    public synchronized DiscoveryData getCurrentDiscovery() {
        // Each copy is made under the lock, so it cannot mix values from before and after a
        // message being processed.
        return new DiscoveryData(m_discovery);
    }

    public synchronized DeviceStateData getCurrentDeviceState() {
        return new DeviceStateData(m_deviceState);
    }

    public synchronized TrendingData getCurrentTrending() {
        return new TrendingData(m_trending);
    }

    public synchronized ParametersData getCurrentParameters() {
        return new ParametersData(m_parameters);
    }

    public synchronized IdentificationData getCurrentIdentification() {
        return new IdentificationData(m_identification);
    }

    public synchronized BlockingData getCurrentBlockings() {
        return new BlockingData(m_blockings);
    }

    public synchronized LockingData getCurrentLockings() {
        return new LockingData(m_lockings);
    }

    public synchronized CounterData getCurrentCounters() {
        return new CounterData(m_counters);
    }

    public synchronized DfDuData getCurrentDfDu() {
        return new DfDuData(m_dfDu);
    }

    public synchronized ServiceCodeData getCurrentServiceCode() {
        return new ServiceCodeData(m_serviceCode);
    }

    /**
     * ConfigurationNumberData has no copy constructor, so this is the kept object itself.
     */
    public synchronized ConfigurationNumberData getCurrentConfigurationNumber() {
        // A reference kept across deviceSelected is no longer the object the manager updates,
        // since resetData replaces it.
        return m_configurationNumber;
    }
}
