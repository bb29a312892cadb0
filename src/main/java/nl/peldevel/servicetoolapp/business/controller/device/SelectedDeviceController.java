/*
 * Tracks the devices reported by discovery data, keeps them sorted by device id, holds the one
 * selected device and notifies three listener lists. Only the first discovery data after a reset
 * fills the device list and auto-selects its first entry; later discovery data is only compared
 * against that stored data to raise device-changed notices. Losing the connection clears the list,
 * selection and discovery and tells selectable-device listeners, while an application mode change
 * clears only discovery and selection, silently.
 */
package nl.peldevel.servicetoolapp.business.controller.device;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.business.controller.DiscoveryListener;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeListener;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.DiscoveryData;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.util.configuration.DeviceChangedListener;
import nl.peldevel.servicetoolapp.util.log.Logger;

/**
 * SelectedDeviceController takes care of what device is seen on the screen, in case there are multiple devices.
 */
public class SelectedDeviceController
        implements DiscoveryListener, AppModeListener {
    private static final String TAG = "SelectedDeviceController";

    /**
     * Copy-on-write lists let a listener add or remove listeners while a notification loop
     * iterates, without a ConcurrentModificationException.
     */
    private final List<SelectableDevicesListener> m_SelectableDevicesListeners;
    private final List<DeviceSelectedListener> m_DeviceSelectedListeners;
    private final List<DeviceChangedListener> m_deviceChangedListeners;

    private final Logger m_logger;

    private List<DiscoveryDevice> m_availableDevices;
    private DiscoveryDevice m_selectedDevice;
    private DiscoveryData m_currentDiscovery;

    public SelectedDeviceController(Logger logger) {
        this.m_SelectableDevicesListeners = new CopyOnWriteArrayList<>();
        this.m_DeviceSelectedListeners = new CopyOnWriteArrayList<>();
        this.m_deviceChangedListeners = new CopyOnWriteArrayList<>();

        this.m_availableDevices = new CopyOnWriteArrayList<>();
        this.m_selectedDevice = null;
        this.m_currentDiscovery = null;

        m_logger = logger;
    }

    public void newConnectionState(ConnectionState state) {
        if (!state.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)) {
            // No more connection => Remove devices and send newSelectableDevices
            this.m_availableDevices = new CopyOnWriteArrayList<>();
            this.m_selectedDevice = null;
            this.m_currentDiscovery = null;
            this.sendNewSelectableDevices();
        }
    }

    @Override
    public void newDiscoveryData(DiscoveryData discoveryData) {
        if (this.m_currentDiscovery == null) {
            // First discovery data we get.
            this.m_currentDiscovery = discoveryData;
            this.setSelectableDevices(discoveryData.getDevices());
            // The first sorted device is picked only when the list is non-empty and nothing is
            // selected yet; in every other case the error is logged instead.
            if (this.getAvailableDevices().size() == 0 || this.m_selectedDevice != null) {
                m_logger.errorLog(TAG, "No devices found in appliance discovery");
            } else {
                DiscoveryDevice device = this.getAvailableDevices().get(0);
                this.setSelectedDevice(device);
            }
        } else {
            // This is a new discovery data
            this.checkIfDeviceHasChanged(discoveryData);
        }
    }

    private void checkIfDeviceHasChanged(DiscoveryData discoveryData) {
        // Compares against the discovery data stored on the first call, which is never updated
        // here, so every later call is measured against that first data until a reset. A null or
        // different protocol number fires one notice.
        if (discoveryData.getProtocolNumber() == null || !discoveryData.getProtocolNumber().equals(this.m_currentDiscovery.getProtocolNumber())) {
            sendDeviceHasChanged();
        }

        boolean deviceFound = false;
        // The loop scans all devices without stopping at a match. If the protocol changed and the
        // selected device is also missing, listeners receive deviceHasChanged twice for one call.
        for (DiscoveryDevice device : discoveryData.getDevices()) {
            if (device.isDeviceEqual( this.m_selectedDevice)) {
                deviceFound = true;
            }
        }
        if (!deviceFound) {
            sendDeviceHasChanged();
        }
    }

    private void setSelectableDevices(List<DiscoveryDevice> devices) {
        // Sorts a copy so the caller's list keeps its order; ids "B2" and "A1" end up as "A1",
        // "B2", making index 0 the lowest id.
        List<DiscoveryDevice> listOfDevices = new ArrayList<>(devices);
        Collections.sort(listOfDevices, new Comparator<DiscoveryDevice>() {
            @Override
            public int compare(DiscoveryDevice lhs, DiscoveryDevice rhs) {

                return lhs.getDeviceId().compareTo(rhs.getDeviceId());
            }
        });
        m_availableDevices = new CopyOnWriteArrayList<>(listOfDevices);
        this.sendNewSelectableDevices();
    }

    private void sendNewSelectableDevices() {
        for (SelectableDevicesListener selectableDevicesListener : this.m_SelectableDevicesListeners) {
            selectableDevicesListener.newSelectableDevices();
        }
    }

    private void sendDeviceHasChanged() {
        for (DeviceChangedListener deviceChangedListener : this.m_deviceChangedListeners) {
            deviceChangedListener.deviceHasChanged();
        }
    }

    @Override
    public void newApplicationMode(AppModeController.ApplicationMode newMode) {
        // Clearing the discovery makes the next newDiscoveryData call take the first-data path and
        // reselect; the available devices are kept and no listener is told.
        this.m_currentDiscovery = null;
        this.m_selectedDevice = null;
    }

    public DiscoveryDevice getSelectedDevice() {
        return m_selectedDevice;
    }

    public void setSelectedDevice(DiscoveryDevice selectedDevice) {
        // Reselecting an equal device returns early, so no duplicate deviceSelected notice is
        // sent.
        if (this.m_selectedDevice != null && this.m_selectedDevice.equals( selectedDevice)) {
            // Already selected device
            return;
        }
        this.m_selectedDevice = selectedDevice;

        // Notify controllers that there is a new selected device
        if (this.m_currentDiscovery != null && this.m_currentDiscovery.getProtocolNumber() != null) {
            this.sendDeviceSelected(this.m_currentDiscovery.getProtocolNumber(), this.getSelectedDevice());
        }
    }

    private void sendDeviceSelected(int protocolNumber, DiscoveryDevice selectedDevice) {
        for (DeviceSelectedListener deviceSelectedListener : this.m_DeviceSelectedListeners) {
            deviceSelectedListener.deviceSelected(protocolNumber, selectedDevice);
        }
    }

    public List<DiscoveryDevice> getAvailableDevices() {
        // Returns the live list, not a copy; it is replaced wholesale on a new discovery or a lost
        // connection.
        return m_availableDevices;
    }

    public void setSelectableDevicesListener(SelectableDevicesListener selectableDevicesListener) {
        this.m_SelectableDevicesListeners.add(selectableDevicesListener);
    }

    public void removeSelectableDevicesListener(SelectableDevicesListener selectableDevicesListener) {
        this.m_SelectableDevicesListeners.remove(selectableDevicesListener);
    }

    public void setDeviceSelectedListener(DeviceSelectedListener deviceSelectedListener) {
        this.m_DeviceSelectedListeners.add(deviceSelectedListener);
    }

    public void removeDeviceSelectedListener(DeviceSelectedListener deviceSelectedListener) {
        this.m_DeviceSelectedListeners.remove(deviceSelectedListener);
    }

    public void setDeviceChangedListener(DeviceChangedListener deviceChangedListener) {
        this.m_deviceChangedListeners.add(deviceChangedListener);
    }

    public void removeDeviceChangedListener(DeviceChangedListener deviceChangedListener) {
        this.m_deviceChangedListeners.remove(deviceChangedListener);
    }
}
