package nl.peldevel.servicetoolapp.business.controller;

/**
 * Told when new service code data has been read.
 */
public interface ServiceCodeListener {
    void newServiceCodeData();
}
