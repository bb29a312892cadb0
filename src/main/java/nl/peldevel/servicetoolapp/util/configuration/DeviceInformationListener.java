package nl.peldevel.servicetoolapp.util.configuration;

/**
 * Told when the information of the selected device is known.
 */
public interface DeviceInformationListener {
    void newDeviceInformation();
}
