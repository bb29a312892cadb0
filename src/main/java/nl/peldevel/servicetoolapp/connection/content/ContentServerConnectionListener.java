/*
 * Receives each content server answer as a pair of calls: one carrying the result and one failure
 * call without arguments, so a failure gives no reason.
 */
package nl.peldevel.servicetoolapp.connection.content;

import java.util.List;
import java.util.Map;

/**
 * Receives the answers of a ContentServerConnection.
 */
public interface ContentServerConnectionListener {
    void gotDevicesConfiguration(String xml);

    void devicesConfigurationRequestFailed();

    void gotBrandDevicesConfiguration(String xml);

    void brandDevicesConfigurationRequestFailed();

    void gotDeviceConfigurationsList(List<Map<String, Object>> deviceConfigurationsList);

    void deviceConfigurationsListRequestFailed();

    void gotLanguagesList(List<Map<String, Object>> languagesList);

    void languagesListRequestFailed();

    /**
     * The OBD configuration arrives as raw bytes, while the device configurations arrive as XML
     * strings.
     */
    void gotOBDConfiguration(byte[] obdData);

    void obdConfigurationRequestFailed();

    void gotOBDLanguagesList(List<Map<String, Object>> obdLanguagesList);

    void obdLanguagesListRequestFailed();

    /**
     * Unlike the other lists, the packages list also carries a language and a country.
     */
    void gotPackagesList(List<Map<String, Object>> packagesList, String language, String country);

    void packagesListRequestFailed();
}
