package nl.peldevel.servicetoolapp.business.content;

import java.util.List;
import nl.peldevel.servicetoolapp.util.storage.data.Package;

/**
 * Follows the content screen work of ContentManager: package lists, progress and failures.
 */
public interface ContentSyncListener {
    void newPackagesList(List<Package> packages);

    void removeProgressUpdated(double progress);

    void downloadProgressUpdated(double progress);

    void installationFailed(Package contentPackage);

    void unableToDownloadPackageList();

    void downloadedLanguages();
}
