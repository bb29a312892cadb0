/*
 * Declares unpacking into a destination of a device configuration, from a stream (returning a
 * String) or a temporary file, and of a content package from a temporary file.
 */
package nl.peldevel.servicetoolapp.util.unzip;

import java.io.InputStream;

/**
 * Unpacks downloaded device configurations and content packages.
 */
public interface Unzipper {
    String unzipDeviceConfiguration(String deviceId, InputStream inputStream, String destination);

    void unzipDeviceConfiguration(String deviceId, String tempFileName, String destination);

    void unzipContentPackage(String deviceId, String df, String du, String tempFileName, String destination);
}
