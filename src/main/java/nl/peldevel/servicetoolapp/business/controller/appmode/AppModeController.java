package nl.peldevel.servicetoolapp.business.controller.appmode;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.userlevel.EnvironmentChangedListener;
import nl.peldevel.servicetoolapp.data.DiscoveryData;
import nl.peldevel.servicetoolapp.util.configuration.DevicesConfigurationListener;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.language.CountryUpdatedListener;
import nl.peldevel.servicetoolapp.util.language.LanguageUpdatedListener;

import timber.log.Timber;

/**
 * This class maintain the different modes this application can be in.
 *
 * @see ApplicationMode
 */
public class AppModeController implements DevicesConfigurationListener, LanguageUpdatedListener, CountryUpdatedListener, EnvironmentChangedListener {
    /**
     * Separate preferences file from APP_MODE_PREFERENCES; this class only ever clears it, in
     * clearDefaultConnectionSettings.
     */
    private static final String BLUETOOTHDEVICE_PREFERENCES = "Bluetoothdevice.preferences";
    private static final String APP_MODE_PREFERENCES = "app.mode.preferences";
    private static final String PROPERTY_APP_MODE = "app.mode";
    private static final String PROPERTY_CONNECTION_DEFAULT = "app.mode.connectionDefault";
    private static final String PROPERTY_SELECTED_DEVICE_NAME = "selected.device.name";
    private static final String PROPERTY_SELECTED_DEVICE_ID = "selected.device.id";
    private static final String PROPERTY_SELECTED_DEVICE_PARAMETER = "selected.device.parameter";

    /**
     * These ints are what is stored under PROPERTY_CONNECTION_DEFAULT, and ConnectionType maps
     * them back.
     */
    public static final int CONNECTION_DEFAULT_NONE = 0;
    public static final int CONNECTION_DEFAULT_WIFI = 1;
    public static final int CONNECTION_DEFAULT_BLUETOOTH = 2;

    private final Set<AppModeListener> m_appModeListeners = new HashSet<>();
    private final Context m_context;

    /**
     * Replaced as a whole by newDevicesConfiguration. Until then it is empty, so
     * getCurrentDeviceInformation returns null.
     */
    private Map<String, Object> m_devicesConfiguration = new ConcurrentHashMap<>();
    private DeviceInformation m_selectedDevice;
    /**
     * Stays suspended until resume() restores the stored mode.
     */
    private ApplicationMode m_applicationMode = ApplicationMode.SUSPENDED_MODE;
    private ApplicationMode m_previousApplicationMode = ApplicationMode.WIFI_MODE;

    /**
     * The int value is persisted under PROPERTY_APP_MODE. Changing or reusing a number makes
     * restoreConfiguration map stored modes to the wrong mode.
     */
    public enum ApplicationMode {
        SUSPENDED_MODE(0, false),
        WIFI_MODE(1, true),
        DEMO_MODE(2, true),
        OFFLINE_MODE(3, false),
        BLUETOOTH_MODE(4, true);

        private final int value;
        private final boolean workTicks;

        ApplicationMode(final int newValue, final boolean workTicks) {
            value = newValue;
            this.workTicks = workTicks;
        }

        public int getValue() {
            return value;
        }

        /**
         * No STL work will be done when in this mode. So we do not need to run the tick.
         *
         * @return false when no stl work will be done.
         */
        public boolean needsTicks() {
            return this.workTicks;
        }
    }

    public enum ConnectionType {
        NONE(AppModeController.CONNECTION_DEFAULT_NONE),
        WIFI(AppModeController.CONNECTION_DEFAULT_WIFI),
        BLUETOOTH(AppModeController.CONNECTION_DEFAULT_BLUETOOTH),
        // Entries of the device dialog (SelectDeviceFragment); never stored as the default.
        RADIO(3),
        DEMO(4),
        OFFLINE(5);

        private final int value;

        ConnectionType(final int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Returns null for a value with no matching type, so getDefaultConnectionType can return
         * null.
         */
        public static ConnectionType getConnectionType(int value) {
            for (ConnectionType type : ConnectionType.values()) {
                if (type.getValue() == value) {
                    return type;
                }
            }
            return null;
        }
    }

    public AppModeController(final Context context) {
        m_context = context;
    }

    /**
     * Restore the last stored mode and device and switch to it.
     */
    public void resume() {
        // Must run first so gotoMode receives the stored mode and device. gotoMode then stores
        // them again and notifies listeners.
        this.restoreConfiguration();
        gotoMode(m_applicationMode, m_selectedDevice);
    }

    /**
     * Go into the suspend mode.
     */
    public void applicationSuspend() {
        this.goToSuspend();
    }

    /**
     * Go into the suspend mode without storing this in the preferences.
     * The preferences will still have the current mode.
     */
    public void goToSuspend() {
        // The mode is not stored, so resume() returns to the mode that was active before
        // suspending.
        m_previousApplicationMode = m_applicationMode;
        m_applicationMode = ApplicationMode.SUSPENDED_MODE;
        informListeners();
    }

    /**
     * Go into the Wifi mode.
     */
    public void goToWifiMode() {
        gotoMode(ApplicationMode.WIFI_MODE, null);
    }

    /**
     * Go into the demo mode with the given device
     */
    public void goToDemoMode(DeviceInformation selectedDevice) {
        gotoMode(ApplicationMode.DEMO_MODE, selectedDevice);
    }

    /**
     * Go into the offline mode with the given device
     */
    public void goToOfflineMode(DeviceInformation selectedDevice) {
        gotoMode(ApplicationMode.OFFLINE_MODE, selectedDevice);
    }


    /**
     * Go into the given mode with the given device.
     * After this action the new mode will be stored to the preferences.
     */
    public void gotoMode(ApplicationMode applicationMode, DeviceInformation selectedDevice) {
        // Change current application mode
        Timber.i("Switching mode to %s", applicationMode.name());
        m_previousApplicationMode = m_applicationMode;
        m_applicationMode = applicationMode;
        m_selectedDevice = selectedDevice;

        // Prepare and store new/restore state
        storeConfiguration();
        // Listeners hear the new mode before the device check below. A demo or offline switch with
        // no matching device is followed by a second notification with WIFI_MODE.
        informListeners();

        switch (applicationMode) {
            // No device info is needed in these cases
            case WIFI_MODE:
            case BLUETOOTH_MODE:
            case SUSPENDED_MODE:
                break;

            // Covers DEMO_MODE and OFFLINE_MODE. A selected device absent from the devices
            // configuration also falls back to Wifi. Because WIFI_MODE breaks above, the nested
            // gotoMode call ends there.
            default: // Every other one requires a bgc to be able to proceed
                if (getCurrentDeviceInformation() == null) {
                    goToWifiMode();
                }
                break;
        }
    }

    @Override
    public void languageUpdated() {
        // Demo and offline mode depend on a selected device, so a language change drops back to
        // Wifi mode. All other modes are left alone.
        if (m_applicationMode.equals(ApplicationMode.DEMO_MODE)
                || m_applicationMode.equals(ApplicationMode.OFFLINE_MODE)) {
            goToWifiMode();
        }
    }

    @Override
    public void countryUpdated() {
        if (m_applicationMode.equals(ApplicationMode.DEMO_MODE)
                || m_applicationMode.equals(ApplicationMode.OFFLINE_MODE)) {
            goToWifiMode();
        }
    }

    @Override
    public void environmentChanged() {
        if (m_applicationMode.equals(ApplicationMode.DEMO_MODE)
                || m_applicationMode.equals(ApplicationMode.OFFLINE_MODE)) {
            goToWifiMode();
        }
    }

    /**
     * Gets current application mode.
     */
    public ApplicationMode getCurrentApplicationMode() {
        return m_applicationMode;
    }

    /**
     * Gets previous application mode.
     */
    public ApplicationMode getPreviousApplicationMode() {
        return m_previousApplicationMode;
    }

    /**
     * Gets the current BGC device.
     *
     * @return <B>null</B> is returned, when no device has been selected.
     */
    public DeviceInformation getCurrentDeviceInformation() {
        if (m_selectedDevice == null) {
            return null;
        }

        // Every map value must be a DeviceInformation or the cast throws. A match needs
        // identifier, name and parameter number all equal, and the first match is returned.
        for (String deviceConfigKey : m_devicesConfiguration.keySet()) {
            final DeviceInformation deviceConfig = (DeviceInformation) m_devicesConfiguration.get(deviceConfigKey);

            if (deviceConfig != null) {
                // Return if found
                if (deviceConfig.getDeviceIdentifier().equals(m_selectedDevice.getDeviceIdentifier()) &&
                        deviceConfig.getDeviceName().equals(m_selectedDevice.getDeviceName()) &&
                        deviceConfig.getParameterNumber().equals(m_selectedDevice.getParameterNumber())) {
                    return deviceConfig;
                }
            }
        }
        return null;
    }

    @Override
    public void newDevicesConfiguration(Map<String, Object> devicesConfiguration) {
        // Kept by reference without copying, so later changes the caller makes to this map affect
        // lookups.
        m_devicesConfiguration = devicesConfiguration;
    }

    /**
     * Return if the current connected platform in BDR or not.
     *
     * @return true if BDR
     */
    public boolean isBDRPlatform() {
        final DiscoveryData discoveryData = MainApplication.getMainApplication().getController().getCurrentDiscoveryObject();
        if (discoveryData != null && discoveryData.getProtocolNumber() != null) {
            // Check for offline mode
            final AppModeController appModeController = MainApplication.getMainApplication().getAppModeController();
            // Offline mode never counts as BDR, whatever protocol number discovery reports.
            if (appModeController.getCurrentApplicationMode().equals(ApplicationMode.OFFLINE_MODE)) {
                return false;
            }

            return discoveryData.getProtocolNumber().equals(DiscoveryData.PROTOCOL_NR_CAN);
        }
        return false;
    }

    /**
     * Informs all listeners to this class.
     */
    private void informListeners() {
        // Notify app mode listeners
        for (final AppModeListener appModeListener : m_appModeListeners) {
            // The listener set is a plain HashSet. Adding or removing a listener from inside
            // newApplicationMode throws ConcurrentModificationException.
            appModeListener.newApplicationMode(m_applicationMode);
        }

        // Notify the main application
        MainApplication.getMainApplication().newApplicationMode(m_applicationMode);
    }

    /**
     * Restore the mode from the sharedpreferences.
     */
    private void restoreConfiguration() {
        SharedPreferences preferences = getSharedPreferences();

        // General mode
        int mode = preferences.getInt(PROPERTY_APP_MODE, 1); // default is Wifi
        // A stored value with no matching mode leaves both modes unchanged. A match sets current
        // and previous to the same mode.
        for (ApplicationMode applicationMode : ApplicationMode.values()) {
            if (applicationMode.value == mode) {
                m_previousApplicationMode = applicationMode;
                m_applicationMode = applicationMode;
            }
        }

        // BGC
        m_selectedDevice = new DeviceInformation();
        m_selectedDevice.setDeviceIdentifier(preferences.getString(PROPERTY_SELECTED_DEVICE_ID, ""));
        m_selectedDevice.setDeviceName(preferences.getString(PROPERTY_SELECTED_DEVICE_NAME, ""));

        long parameter = -1;
        try {
            // An entry stored as an int makes getLong throw ClassCastException. If the message
            // does not mention an integer, the parameter stays -1.
            parameter = preferences.getLong(PROPERTY_SELECTED_DEVICE_PARAMETER, -1);
        } catch (ClassCastException cce) {
            // Fall back to reading an int when the value is stored as an integer.
            if (cce.getMessage().toLowerCase().contains("integer")) {
                parameter = preferences.getInt(PROPERTY_SELECTED_DEVICE_PARAMETER, -1);
            }
        }
        m_selectedDevice.setParameterNumber(parameter);
    }

    /**
     * Stores the mode and the bgc to the shared preferences.
     */
    private void storeConfiguration() {
        SharedPreferences.Editor editor = getSharedPreferences().edit();

        //  General mode
        editor.putInt(PROPERTY_APP_MODE, m_applicationMode.getValue());

        // Bgc
        if (m_selectedDevice != null) {
            editor.putString(PROPERTY_SELECTED_DEVICE_ID, m_selectedDevice.getDeviceIdentifier());
            editor.putString(PROPERTY_SELECTED_DEVICE_NAME, m_selectedDevice.getDeviceName());
            if (m_selectedDevice.getParameterNumber() != null) {
                editor.putLong(PROPERTY_SELECTED_DEVICE_PARAMETER, m_selectedDevice.getParameterNumber());
            } else {
                editor.putLong(PROPERTY_SELECTED_DEVICE_PARAMETER, -1);
            }

        }
        // apply() writes to disk asynchronously. Reads through the same preferences see the new
        // values at once.
        editor.apply();
    }

    /**
     * Add listener to the ApplicationMode.
     *
     * @param appModeListener The AppModeListener that gets notified when the ApplicationMode change.
     */
    public void setAppModeListener(AppModeListener appModeListener) {
        m_appModeListeners.add(appModeListener);
    }

    /**
     * Removes application mode listener.
     *
     * @param applicationModeListener The AppModeListener that needs to be removed.
     */
    public void removeAppModeListener(AppModeListener applicationModeListener) {
        m_appModeListeners.remove(applicationModeListener);
    }

    private SharedPreferences getSharedPreferences() {
        return m_context.getSharedPreferences(APP_MODE_PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Gets the default setting to start Bluetooth mode or Wifi mode
     *
     * @return NONE for no default, WIFI for wifi and BLUETOOTH for Bluetooth
     */
    public ConnectionType getDefaultConnectionType() {
        // May return null when the stored int matches no ConnectionType.
        return ConnectionType.getConnectionType(getSharedPreferences().getInt(PROPERTY_CONNECTION_DEFAULT, ConnectionType.NONE.getValue()));
    }

    /**
     * Sets the default setting to start Bluetooth mode or Wifi mode.
     *
     * @param connectionType Connection type to be set as default
     */
    public void setDefaultConnectionType(ConnectionType connectionType) {
        SharedPreferences.Editor editor = getSharedPreferences().edit();
        editor.putInt(PROPERTY_CONNECTION_DEFAULT, connectionType.getValue());
        editor.apply();
    }

    /**
     * Clears the stored Bluetooth device preferences and sets the connection-type
     * to NONE.
     */
    public void clearDefaultConnectionSettings() {
        // This file is not the one holding the connection default, so the default is reset
        // separately afterwards.
        SharedPreferences.Editor editor = m_context.getSharedPreferences(BLUETOOTHDEVICE_PREFERENCES, Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
        setDefaultConnectionType(ConnectionType.NONE);
    }
}
