package nl.peldevel.servicetoolapp.util.configuration;

import java.util.Map;

import nl.peldevel.servicetoolapp.data.DiscoveryDevice;

public class ConfigurationIdentifier {

    /**
     * Finds the device configuration name given by the protocol number, discovered device, and the device configurations configuration.
     *
     * @param procotolNr                           Protocol number of the discovered device.
     * @param discoveryDevice                      Discovered device.
     * @param deviceConfigurationsConfiguration Device configurations configuration.
     *
     * @return The device configuration name.
     */
    public String getConfigurationName(Integer procotolNr, DiscoveryDevice discoveryDevice, Map<Integer, Object> deviceConfigurationsConfiguration) {
        String configName = getConfigName(procotolNr, discoveryDevice, deviceConfigurationsConfiguration);
        // String.format never returns null, so a missing config name still gives a string, e.g.
        // "null_P3"; a found name "abc" with parameter number 3 gives "abc_P3".
        return String.format("%s_P%d", configName, discoveryDevice.getParameterNumber());
    }

    /**
     * Walks protocol number, then "boilertypes", then boiler code, then "configname", returning
     * null at the first level that is absent. Unlike getConfigurationName, no "_P" suffix is
     * added.
     */
    public String getConfigName(Integer procotolNr, DiscoveryDevice discoveryDevice, Map<Integer, Object> deviceConfigurationsConfiguration) {
        Map<Integer, Object> protocolnrs = (Map<Integer, Object>) deviceConfigurationsConfiguration.get(procotolNr);
        if (protocolnrs == null) {
            return null;
        }
        Map<Integer, Object> boilertypes = (Map<Integer, Object>) protocolnrs.get("boilertypes");
        if (boilertypes == null) {
            return null;
        }
        // intValue() makes the autoboxed key an Integer, because Map.get uses equals and an
        // Integer key never equals a Long or Short of the same value.
        Map<String, Object> boilertype = (Map<String, Object>) boilertypes.get(discoveryDevice.getBoilerCode().intValue());
        if (boilertype == null) {
            return null;
        }
        return (String) boilertype.get("configname");

    }

}
