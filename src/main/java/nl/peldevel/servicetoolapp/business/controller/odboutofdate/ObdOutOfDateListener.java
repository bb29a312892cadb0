package nl.peldevel.servicetoolapp.business.controller.odboutofdate;

/**
 * Told when the app's OBD configuration is older than the connected device's.
 */
public interface ObdOutOfDateListener {
    void obdConfigurationIsOutOfDate();
}
