/*
 * Starts downloads whose outcomes come back through DownloadListener calls instead of return
 * values. Each call names a remote URL and a local destination directory.
 */
package nl.peldevel.servicetoolapp.util.download;

import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;

/**
 * Downloads device configurations, content packages and language files from the content server.
 */
public interface Downloader {
    void setContentServerEnvironment(UserLevelController.Environment environment);

    void downloadDeviceConfiguration(String deviceId, String remoteUrl, String destinationDirectory, boolean fieldTest);

    void downloadContentPackage(String deviceId, String dF, String dU, String remoteUrl, String destinationDirectory);

    /**
     * isObd marks an OBD language item. DownloadListener has separate OBD language calls for that
     * kind.
     */
    void downloadLanguageItem(String languageId, String remoteUrl, String destinationDirectory, boolean isObd);
}
