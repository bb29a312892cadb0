package nl.peldevel.servicetoolapp.business.controller;

/**
 * Told when new configuration numbers (CN1/CN2) have been read.
 */
public interface ConfigurationNumberListener {
    void newConfigurationNumberData();
}
