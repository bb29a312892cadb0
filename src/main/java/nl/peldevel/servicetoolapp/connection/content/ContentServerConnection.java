/*
 * Declares the requests to the content server. Every method is void, so no request returns its
 * answer to the caller. The environment is chosen through its own call, apart from the requests.
 */
package nl.peldevel.servicetoolapp.connection.content;

import java.util.List;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;

/**
 * Requests the content lists and files from the content server; the answers go to a ContentServerConnectionListener.
 */
public interface ContentServerConnection {
    void setContentServerEnvironment(UserLevelController.Environment environment);

    void requestDevicesConfiguration(boolean fieldTest);

    void requestDeviceConfigurationsList(boolean fieldTest);

    /**
     * The brand configuration and the packages list take a brand, language and country, while the
     * other requests take at most a field-test flag.
     */
    void requestBrandDevicesConfiguration(String brand, String language, String country);

    void requestPackagesList(String brand, String language, String country);

    void requestLanguagesList();

    void requestOBDConfiguration(boolean fieldTest);

    void requestOBDLanguagesList();

    void putInterests(String token, String language, String country, String brand, List<String> interests);
}
