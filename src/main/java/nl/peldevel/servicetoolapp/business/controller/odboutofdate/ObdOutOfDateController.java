package nl.peldevel.servicetoolapp.business.controller.odboutofdate;

import android.util.Pair;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.device.DeviceSelectedListener;
import nl.peldevel.servicetoolapp.business.controller.device.SelectedDeviceController;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.protocol.stltask.RequestVersionStlTask;

/**
 * Handles showing the out of date obd user interaction.
 * The main purpose of this class is to detect when the user should be notified
 * that the obd configuration version is older than the obd version of the selected device.
 * Registered listeners are notified when this is detected.
 */

public class ObdOutOfDateController implements DeviceSelectedListener, RequestVersionStlTask.VersionInfoCallback {

    /**
     * Copy-on-write lets a listener add or remove listeners while being notified without breaking
     * the loop.
     */
    private final List<ObdOutOfDateListener> m_obdOutOfDateListeners = new CopyOnWriteArrayList<>();
    private final SelectedDeviceController m_selectedDeviceController;
    private boolean m_obdIsOutOfDate = false;
    private boolean m_obdOutOfDateHasBeenShown = false;

    /**
     * If a device is already selected, the version check starts right away instead of waiting for
     * the next selection.
     */
    public ObdOutOfDateController(SelectedDeviceController selectedDeviceController) {
        super();
        m_selectedDeviceController = selectedDeviceController;

        DiscoveryDevice connectedDevice = m_selectedDeviceController.getSelectedDevice();
        if (connectedDevice != null) {
             checkForOutOfDateObd(connectedDevice);
        }
    }

    @Override
    public void deviceSelected(int protocolNumber, DiscoveryDevice device) {
        checkForOutOfDateObd(device);
    }

    /**
     * The out of date flag is cleared here only when the device has no obd version; otherwise it
     * is set by gotVersionInfo.
     */
    private void checkForOutOfDateObd(DiscoveryDevice device) {
        if (device.getObdVersion() != null) {
            MainApplication.getMainApplication().getStlManager().requestVersionInfo(this);
        } else {
            m_obdIsOutOfDate = false;
        }
    }

    /**
     * Called by the UI to indicate that the currently connected obd version is different than the obd configuration.
     */
    public void obdOutOfDateHasBeenShown() {
        m_obdOutOfDateHasBeenShown = true;
    }

    /**
     * @return if obd version is different than the obd configuration.
     */
    public boolean isObdConfigurationOutOfDate() {
        return m_obdIsOutOfDate;
    }

    /**
     * @return if the obd out of date has been shown to the user.
     */
    public boolean hasObdOutOfDateBeenShown() {
        return m_obdOutOfDateHasBeenShown;
    }

    /**
     * Adds a listener that will be notified at obd out of date events.
     */
    public void setObdOutOfDateListener(ObdOutOfDateListener obdOutOfDateListener) {
        m_obdOutOfDateListeners.add(obdOutOfDateListener);
    }

    /**
     * Removed the provided obd out of date listener.
     * @param obdOutOfDateListener to remove
     */
    public void removeObdOutOfDateListener(ObdOutOfDateListener obdOutOfDateListener) {
        m_obdOutOfDateListeners.remove(obdOutOfDateListener);
    }

    /**
     * The selected device is read again here, since it may have changed or been cleared after the
     * version request.
     */
    @Override
    public void gotVersionInfo(String obdVersion, String libraryVersion) {
        DiscoveryDevice connectedDevice = m_selectedDeviceController.getSelectedDevice();
        if (connectedDevice != null) {
            Pair<Integer, Integer> latestVersionNumbers = getVersionNumbersFromString(connectedDevice.getObdVersion());
            Pair<Integer, Integer> configurationVersionNumbers = getVersionNumbersFromString(obdVersion);
            if (checkConfigurationVersionWithDeviceVersion(configurationVersionNumbers, latestVersionNumbers)) {
                // The shown flag is reset so the UI shows the warning again for this result.
                m_obdIsOutOfDate = true;
                m_obdOutOfDateHasBeenShown = false;
                for (ObdOutOfDateListener obdOutOfDateListener : m_obdOutOfDateListeners) {
                    obdOutOfDateListener.obdConfigurationIsOutOfDate();
                }
            } else {
                m_obdIsOutOfDate = false;
            }
        } else {
            m_obdIsOutOfDate = false;
        }
    }

    /**
     * Expects exactly "major.minor", e.g. "3.12" gives (3, 12); any other number of parts, such as
     * "3.12.1", gives (1, 1). A non-numeric part throws NumberFormatException.
     */
    private Pair<Integer, Integer> getVersionNumbersFromString(String version) {
        String[] versionStrings = version.split("\\.");
        if (versionStrings.length == 2) {
            int firstNumber = Integer.parseInt(versionStrings[0]);
            int secondNumber = Integer.parseInt(versionStrings[1]);
            return new Pair<>(firstNumber, secondNumber);
        }
        return new Pair<>(1, 1);
    }

    /**
     * True when the configuration is older: its first number is lower, or the first numbers are
     * equal and its second number is lower. 1.5 against 2.3 and 2.1 against 2.3 are true.
     */
    private boolean checkConfigurationVersionWithDeviceVersion(Pair<Integer, Integer> configurationVersion, Pair<Integer, Integer> deviceVersion) {
        return configurationVersion.first < deviceVersion.first | (configurationVersion.first.equals(deviceVersion.first) & configurationVersion.second < deviceVersion.second);
    }
}
