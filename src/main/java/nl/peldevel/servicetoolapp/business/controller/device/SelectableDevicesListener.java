package nl.peldevel.servicetoolapp.business.controller.device;

/**
 * Told when the list of selectable devices changes.
 */
public interface SelectableDevicesListener {
    void newSelectableDevices();
}
