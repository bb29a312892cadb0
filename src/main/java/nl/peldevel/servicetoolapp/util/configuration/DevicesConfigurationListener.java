package nl.peldevel.servicetoolapp.util.configuration;

import java.util.Map;

/**
 * Receives the parsed brand devices configuration.
 */
public interface DevicesConfigurationListener {
    void newDevicesConfiguration(Map<String, Object> devicesConfiguration);
}
