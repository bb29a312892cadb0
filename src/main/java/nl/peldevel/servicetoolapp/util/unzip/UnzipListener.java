/*
 * Receives the outcome of each unzip, for device configurations keyed by device id and content
 * packages keyed by device id, df and du; only success also gets the final path.
 */
package nl.peldevel.servicetoolapp.util.unzip;

/**
 * Told how the unzipping of an Unzipper ends.
 */
public interface UnzipListener {
    void unzipDeviceConfigurationSucceeded(String deviceId, String tempPackagePath, String packagePath);

    void unzipDeviceConfigurationFailed(String deviceId, String tempPackagePath);

    void unzipContentPackageSucceeded(String deviceId, String df, String du, String tempPackagePath, String packagePath);

    void unzipContentPackageFailed(String deviceId, String df, String du, String tempPackagePath);
}
