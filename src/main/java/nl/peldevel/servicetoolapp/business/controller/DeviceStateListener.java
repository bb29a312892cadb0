package nl.peldevel.servicetoolapp.business.controller;

/**
 * Told when the device state (status, sub-status, blocking, locking) changes.
 */
public interface DeviceStateListener {
    void newDeviceState();
}
