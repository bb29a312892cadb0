/*
 * Starts device configuration, content package and language item downloads against the current
 * content server, running each on a five-thread scheduled pool. setContentServerEnvironment must
 * come first. It sets the base address put in front of every remote URL, and it sets whether tasks
 * take the SiteCore path or the client-certificate path. Each download keeps the listener and SSL
 * context it was created with. packagesDownloadUpdate polls the tracked package downloads and
 * reports their progress to the current listener.
 */
package nl.peldevel.servicetoolapp.util.download;

import android.content.Context;
import android.content.ContextWrapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.util.log.Logger;
import nl.peldevel.servicetoolapp.util.sslcontext.SSLContextHelper;

/**
 * Implements a downloader that provides HTTPS support.
 */
public class HttpsDownloader implements Downloader {

    private static final String LOG_TAG = HttpsDownloader.class.getSimpleName();

    private final ScheduledExecutorService m_downloadsExecutor;
    private final List<HttpsPackageDownload> m_currentPackageDownloads;
    private Logger m_logger;
    private Context m_context;
    private String m_address;
    private DownloadListener m_listener;
    private SSLContext m_sslContext;
    private boolean m_siteCore;

    public HttpsDownloader(Context context, Logger logger) {
        // Tasks are scheduled with zero delay, so at most five downloads run at once and the rest
        // wait in the pool's queue.
        m_downloadsExecutor = Executors.newScheduledThreadPool(5);
        // Copy-on-write lets packagesDownloadUpdate remove finished entries while it iterates,
        // since each loop walks a snapshot while callers may add new downloads.
        m_currentPackageDownloads = new CopyOnWriteArrayList<HttpsPackageDownload>();
        m_logger = logger;
        m_context = context;
    }

    @Override
    public void setContentServerEnvironment(UserLevelController.Environment environment) {

        m_address = environment.getUrl();
        m_siteCore = environment.isSiteCore();

        // Only the non-SiteCore path builds an SSL context. If building fails, the error is logged
        // and m_sslContext keeps its earlier value, which is null if it was never set.
        if (!m_siteCore) {
            try {
                m_sslContext = SSLContextHelper.createSslContext(m_context, environment);

            } catch (KeyStoreException e) {
                m_logger.errorLog(LOG_TAG, "KeyStoreException intializing ssl content", e);
            } catch (NoSuchAlgorithmException e) {
                m_logger.errorLog(LOG_TAG, "NoSuchAlgorithmException intializing ssl content", e);
            } catch (CertificateException e) {
                m_logger.errorLog(LOG_TAG, "CertificateException intializing ssl content", e);
            } catch (IOException e) {
                m_logger.errorLog(LOG_TAG, "IOException intializing ssl content", e);
            } catch (UnrecoverableKeyException e) {
                m_logger.errorLog(LOG_TAG, "IOException intializing ssl content", e);
            } catch (KeyManagementException e) {
                m_logger.errorLog(LOG_TAG, "KeyManagementException intializing ssl content", e);
            }
        }
    }

    @Override
    public void downloadDeviceConfiguration(String deviceId, String remoteUrl, String destinationDirectory, boolean fieldTest) {
        try {
            final HttpsDeviceConfigurationDownload download = new HttpsDeviceConfigurationDownload(deviceId, String.format("%s%s?fieldtest=%s", m_address, remoteUrl, fieldTest), String.format("%s_%s", destinationDirectory, deviceId), m_context, m_logger, m_listener, m_sslContext);
            m_downloadsExecutor.schedule(new Runnable() {
                @Override
                public void run() {

                    // m_siteCore is read when the task runs, not when it is scheduled. An
                    // environment change in between therefore picks the path, while the URL still
                    // holds the old address.
                    if(m_siteCore) {
                        download.downloadSiteCore();
                    } else{
                        download.download();
                    }
                }
            }, 0, TimeUnit.SECONDS);
        } catch (FileNotFoundException e) {
            // If the file cannot be opened, nothing is scheduled and no listener callback fires;
            // only the log records it.
            m_logger.errorLog(LOG_TAG, "FileNotException trying to download DeviceConfiguration", e);
        }
    }

    @Override
    public void downloadContentPackage(String deviceId, String dF, String dU, String remoteUrl, String destinationDirectory) {
        ContextWrapper contextWrapper = new ContextWrapper(m_context);
        File cacheDirectory = contextWrapper.getCacheDir();
        // The package file ends up as "<cache>/<destinationDirectory>/<deviceId>_<dF>_<dU>" under
        // the app cache directory.
        destinationDirectory = new File(cacheDirectory, destinationDirectory).toString();
        final HttpsPackageDownload download = new HttpsPackageDownload(deviceId, dF, dU, String.format("%s%s", m_address, remoteUrl), String.format("%s/%s_%s_%s", destinationDirectory, deviceId, dF, dU), m_logger, m_listener, m_sslContext);
        // Only package downloads are tracked, so only they get progress reports from
        // packagesDownloadUpdate.
        m_currentPackageDownloads.add(download);
        m_downloadsExecutor.schedule(new Runnable() {
            @Override
            public void run() {
                if(m_siteCore) {
                    download.downloadSiteCore();
                } else{
                    download.download();
                }
            }
        }, 0, TimeUnit.SECONDS);
    }

    /**
     * Reports the bytes downloaded for each tracked package. A finished download gets one last
     * report in the same pass before it is removed.
     */
    public void packagesDownloadUpdate() {
        for (HttpsPackageDownload download : m_currentPackageDownloads) {
            m_listener.packageDownloadUpdate(download.getDeviceId(), download.getDf(), download.getDu(), download.bytesDownloaded());
            if (download.doneDownloading()) {
                m_currentPackageDownloads.remove(download);
            }
        }
    }

    @Override
    public void downloadLanguageItem(String languageId, String remoteUrl, String destinationDirectory, final boolean isObd) {
        try {
            // The file name is destinationDirectory and languageId joined by "_", and isObd
            // decides which listener callbacks the download uses.
            final HttpsLanguageItemDownload download = new HttpsLanguageItemDownload(languageId, String.format("%s%s", m_address, remoteUrl), String.format("%s_%s", destinationDirectory, languageId), isObd, m_context, m_logger, m_listener, m_sslContext);
            m_downloadsExecutor.schedule(new Runnable() {
                @Override
                public void run() {
                    if(m_siteCore) {
                        download.downloadSiteCore();
                    } else {
                        download.download();
                    }
                }
            }, 0, TimeUnit.SECONDS);
        } catch (FileNotFoundException e) {
            m_logger.errorLog(LOG_TAG, "FileNotException trying to download DeviceConfiguration", e);
        }
    }

    /**
     * Download objects keep the listener they were created with, so a new listener only reaches
     * later downloads and progress reports.
     */
    public void setListener(DownloadListener listener) {
        m_listener = listener;
    }

    public void removeListener(DownloadListener listener) {
        // Clearing only on the same instance stops an old caller from removing a newer listener.
        if (m_listener == listener) {
            m_listener = null;
        }
    }
}
