/*
 * Declares storage for installed content: add, get, list, update and delete for device
 * configurations, language items and OBD language items, each fetched by one string id. Packages
 * are fetched by a composite key and can also be listed by language and country.
 */
package nl.peldevel.servicetoolapp.util.storage;

import java.util.List;
import nl.peldevel.servicetoolapp.util.storage.data.DeviceConfiguration;
import nl.peldevel.servicetoolapp.util.storage.data.LanguageItem;
import nl.peldevel.servicetoolapp.util.storage.data.ObdLanguageItem;
import nl.peldevel.servicetoolapp.util.storage.data.Package;

/**
 * Stores the installed content: device configurations, language files and content packages.
 */
public interface PersistentContentStorage {
    void addDeviceConfiguration(DeviceConfiguration deviceConfiguration);

    DeviceConfiguration getDeviceConfiguration(String deviceId);

    List<DeviceConfiguration> getAllDeviceConfigurations();

    int updateDeviceConfiguration(DeviceConfiguration deviceConfiguration);

    void deleteDeviceConfiguration(DeviceConfiguration deviceConfiguration);

    void addLanguageItem(LanguageItem languageItem);

    LanguageItem getLanguageItem(String languageId);

    List<LanguageItem> getAllLanguageItems();

    int updateLanguageItem(LanguageItem languageItem);

    void deleteLanguageItem(LanguageItem languageItem);

    void addObdLanguageItem(ObdLanguageItem obdLanguageItem);

    ObdLanguageItem getObdLanguageItem(String obdLanguageId);

    List<ObdLanguageItem> getAllObdLanguageItems();

    int updateObdLanguageItem(ObdLanguageItem obdLanguageItem);

    void deleteObdLanguageItem(ObdLanguageItem obdLanguageItem);

    void addPackage(Package contentPackage);

    /**
     * A package is found only by all five values together: device id, df, du, language and
     * country.
     */
    Package getPackage(String deviceId, String df, String du, String language, String country);

    List<Package> getAllPackages();

    List<Package> getAllPackagesForLanguageAndCountry(String language, String country);

    List<Package> getAllPackagesWithoutLanguageOrCountry(String language, String country);

    int updatePackage(Package contentPackage);

    void deletePackage(Package contentPackage);
}
