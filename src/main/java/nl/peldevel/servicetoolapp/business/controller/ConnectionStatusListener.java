package nl.peldevel.servicetoolapp.business.controller;

import nl.peldevel.servicetoolapp.data.ConnectionState;

/**
 * Told whether the connection to the device succeeded or, with its state, failed.
 */
public interface ConnectionStatusListener {
    void connectionHasSucceeded();

    void connectionHasFailed(ConnectionState connectionState);
}
