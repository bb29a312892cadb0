package nl.peldevel.servicetoolapp.business.controller;

import nl.peldevel.servicetoolapp.data.DiscoveryData;

/**
 * Receives the devices found behind the gateway.
 */
public interface DiscoveryListener {
    void newDiscoveryData(DiscoveryData discoveryData);
}
