/*
 * Downloads one language item file into app-private storage and reports the outcome by language
 * id. The constructor opens the output file. download, over a client-certificate connection, or
 * downloadSiteCore, over a plain connection from the base class, then copies the response body in
 * 4096-byte chunks. Both close the file before reporting. The isObd flag picks the OBD or the
 * general pair of success and failure callbacks on every outcome.
 */
package nl.peldevel.servicetoolapp.util.download;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import nl.peldevel.servicetoolapp.util.log.Logger;

public class HttpsLanguageItemDownload extends HttpsDownload {

    private static final String LOG_TAG = HttpsDeviceConfigurationDownload.class.getSimpleName();
    private static final int BUFFER_SIZE = 4096;

    private final String m_languageId;
    private final String m_remoteURL;
    private final String m_fileLocation;
    private final OutputStream m_outputStream;
    private final Logger m_logger;
    private final DownloadListener m_downloadListener;
    private final SSLContext m_sslContext;
    /**
     * Set once at construction, so an instance reports every outcome to the same callback pair.
     */
    private final boolean m_isObd;

    public HttpsLanguageItemDownload(final String languageId, final String remoteURL, final String fileLocation, final boolean isObd, final Context context, final Logger logger, final DownloadListener downloadListener, final SSLContext sslContext) throws FileNotFoundException {
        m_languageId = languageId;
        m_remoteURL = remoteURL;
        m_fileLocation = fileLocation;
        // MODE_PRIVATE replaces any existing file of that name. A FileNotFoundException here
        // reaches the caller, which then schedules nothing.
        m_outputStream = context.openFileOutput(fileLocation, Context.MODE_PRIVATE);
        m_logger = logger;
        m_downloadListener = downloadListener;
        m_sslContext = sslContext;
        m_isObd = isObd;
    }

    @Override
    public void download() {
        HttpsURLConnection httpsUrlConnection = null;
        InputStream inputStream = null;
        try {
            httpsUrlConnection = createHttpsConnection(m_remoteURL, m_sslContext);

            // Test if the response from the server is successful
            if (httpsUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // Reached only on status 200, because getResponseCode sends the request. Any other
                // status is reported as a failure and leaves the just-opened file empty.
                inputStream = httpsUrlConnection.getInputStream();

                // Download the file in chunks
                byte data[] = new byte[BUFFER_SIZE];
                int count;
                // Only count bytes are written per read, since the last read may fill part of the
                // buffer. A 5000-byte body is written as 4096, then 904.
                while ((count = inputStream.read(data)) != -1) {
                    m_outputStream.write(data, 0, count);
                }

                // Close outputStream and inputStream
                m_outputStream.close();
                inputStream.close();
                // The file is closed before the callback so the listener finds the complete file
                // at m_fileLocation.
                if (m_isObd) {
                    m_downloadListener.obdLanguageItemDownloaded(m_languageId, m_fileLocation);
                } else {
                    m_downloadListener.languageItemDownloaded(m_languageId, m_fileLocation);
                }
            } else {
                m_logger.errorLog(LOG_TAG, "Bad status code opening 2SSL connection to LanguageItem download");
                if (m_isObd) {
                    m_downloadListener.obdLanguageItemDownloadFailed(m_languageId);
                } else {
                    m_downloadListener.languageItemDownloadFailed(m_languageId);
                }
            }
            httpsUrlConnection.disconnect();
        } catch (IOException e) {
            // Any IOException from connecting, reading or writing goes to the matching failure
            // callback, so a partly written file is never reported as downloaded.
            m_logger.errorLog(LOG_TAG, "IOException opening 2SSL connection to LanguageItem download", e);
            if (m_isObd) {
                m_downloadListener.obdLanguageItemDownloadFailed(m_languageId);
            } else {
                m_downloadListener.languageItemDownloadFailed(m_languageId);
            }
        } finally {
            // These closes cover the paths where the explicit closes were skipped. closeQuietly
            // ignores null and close errors.
            closeQuietly(inputStream);
            closeQuietly(m_outputStream);
            if (httpsUrlConnection != null) {
                httpsUrlConnection.disconnect();
            }
        }
    }

    @Override
    public void downloadSiteCore() {
        HttpURLConnection httpUrlConnection = null;
        InputStream inputStream = null;
        try {
            // Same flow as download, but the connection carries no SSL context, so m_sslContext is
            // not used on this path.
            httpUrlConnection = createHttpConnection(m_remoteURL);

            // Test if the response from the server is successful
            if (httpUrlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = httpUrlConnection.getInputStream();

                // Download the file in chunks
                byte data[] = new byte[BUFFER_SIZE];
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    m_outputStream.write(data, 0, count);
                }

                // Close outputStream and inputStream
                m_outputStream.close();
                inputStream.close();

                if (m_isObd) {
                    m_downloadListener.obdLanguageItemDownloaded(m_languageId, m_fileLocation);
                } else {
                    m_downloadListener.languageItemDownloaded(m_languageId, m_fileLocation);
                }
            } else {
                m_logger.errorLog(LOG_TAG, "Bad status code opening 2SSL connection to LanguageItem download");
                if (m_isObd) {
                    m_downloadListener.obdLanguageItemDownloadFailed(m_languageId);
                } else {
                    m_downloadListener.languageItemDownloadFailed(m_languageId);
                }
            }
            httpUrlConnection.disconnect();
        } catch (IOException e) {
            m_logger.errorLog(LOG_TAG, "IOException opening 2SSL connection to LanguageItem download", e);
            if (m_isObd) {
                m_downloadListener.obdLanguageItemDownloadFailed(m_languageId);
            } else {
                m_downloadListener.languageItemDownloadFailed(m_languageId);
            }
        } finally {
            closeQuietly(inputStream);
            closeQuietly(m_outputStream);
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }
}
