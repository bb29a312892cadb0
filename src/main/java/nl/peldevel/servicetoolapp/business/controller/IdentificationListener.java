package nl.peldevel.servicetoolapp.business.controller;

/**
 * Told when new identification data has been read.
 */
public interface IdentificationListener {
    void newIdentificationData();
}
