/*
 * Declares, without implementing, the operations the app uses for its content: lookups by device
 * id, setup and update steps, package download and install control, and the paths of stored
 * configuration files. Three listener kinds are attached and detached through matching set and
 * remove methods.
 */
package nl.peldevel.servicetoolapp.business.content;

import java.util.List;
import nl.peldevel.servicetoolapp.util.storage.data.DeviceConfiguration;
import nl.peldevel.servicetoolapp.util.storage.data.Package;

/**
 * Keeps the content of the app up to date: device configurations, brand devices, languages, the OBD configuration and the content packages.
 */
public interface ContentManager {
    DeviceConfiguration getDeviceConfiguration(String deviceId);

    Package getPackage(String deviceId, String df, String du);

    boolean hasContentPackages();

    void setupInitialContent();

    boolean updateContent();

    void setInitialUpdatedNeeded(boolean isNeeded);

    void informUpdates();

    void getPackagesList();

    void downloadPackages(List<Package> packagesToDownload);

    void cancelPackageInstall(Package contentPackage);

    void retryPackageInstall(Package contentPackage);

    /**
     * Pass the same instance to removeContentSyncListener later; the interface offers no other way
     * to detach it.
     */
    void setContentSyncListener(ContentSyncListener contentListener);

    void removeContentSyncListener(ContentSyncListener contentListener);

    void setUpdatedContentListener(UpdatedContentListener contentListener);

    void removeUpdatedContentListener(UpdatedContentListener contentListener);

    void setBrandDevicesUpdateListener(BrandDevicesUpdateListener brandDevicesUpdateListener);

    void removeBrandDevicesUpdateListener(BrandDevicesUpdateListener brandDevicesUpdateListener);

    String getBrandDevicesConfigurationPath();

    String getDevicesConfigurationPath();

    String getOBDConfigurationPath();
}
