package nl.peldevel.servicetoolapp.business.controller;

/**
 * Told when ConnectionManager gives up waiting for the Bluetooth gateway or for a view model.
 */
public interface TimeOutListener {
    void BLEConnectionTimedOut();

    void viewModelConnectionTimedOut();
}
