package nl.peldevel.servicetoolapp.business.controller.device;

import nl.peldevel.servicetoolapp.data.DiscoveryDevice;

/**
 * Told which device behind the gateway is selected.
 */
public interface DeviceSelectedListener {
    void deviceSelected(int protocolNumber, DiscoveryDevice device);
}
