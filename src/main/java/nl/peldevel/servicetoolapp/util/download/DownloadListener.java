/*
 * Reports the outcome of Downloader jobs for four kinds of item: device configurations, language
 * items, OBD language items and content packages. Each kind has a success call and a failure call,
 * and only packages also report progress through a downloaded size.
 */
package nl.peldevel.servicetoolapp.util.download;

/**
 * Told how the downloads of a Downloader progress and end.
 */
public interface DownloadListener {
    void deviceConfigurationDownloaded(String deviceId, String packageUrl);

    void deviceConfigurationDownloadFailed(String deviceId);

    void languageItemDownloaded(String languageId, String languageUrl);

    void languageItemDownloadFailed(String languageId);

    void obdLanguageItemDownloaded(String obdLanguageId, String obdLanguageUrl);

    void obdLanguageItemDownloadFailed(String obdLanguageId);

    void packageDownloadUpdate(String deviceId, String df, String du, int downloadedSize);

    void packageDownloaded(String deviceId, String df, String du, String packageUrl);

    void packageDownloadFailed(String deviceId, String df, String du);
}
