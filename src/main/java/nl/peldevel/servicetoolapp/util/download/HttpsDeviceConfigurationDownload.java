/*
 * Downloads one device configuration file into app-private storage and reports the outcome to a
 * listener by device id. The constructor opens the output file at once, so a bad file name fails
 * at creation. download then copies the response body over a client-certificate connection, and
 * downloadSiteCore does the same over a plain connection from the base class. Both copy in
 * 4096-byte chunks and close the file before reporting success.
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

public class HttpsDeviceConfigurationDownload extends HttpsDownload {

    private static final String LOG_TAG = HttpsDeviceConfigurationDownload.class.getSimpleName();
    private static final int BUFFER_SIZE = 4096;

    private final String m_deviceId;
    private final String m_remoteURL;
    private final String m_fileLocation;
    private final OutputStream m_outputStream;
    private final Logger m_logger;
    private final DownloadListener m_downloadListener;
    private final SSLContext m_sslContext;

    public HttpsDeviceConfigurationDownload(final String deviceId,
                                            final String remoteURL,
                                            final String fileLocation,
                                            final Context context,
                                            final Logger logger,
                                            final DownloadListener downloadListener,
                                            final SSLContext sslContext)
            throws FileNotFoundException {
        m_deviceId = deviceId;
        m_remoteURL = remoteURL;
        m_fileLocation = fileLocation;
        // MODE_PRIVATE replaces any existing file of that name. This one stream belongs to the
        // instance and is closed after a single download, so each download needs a new instance.
        m_outputStream = context.openFileOutput(fileLocation, Context.MODE_PRIVATE);
        m_logger = logger;
        m_downloadListener = downloadListener;
        m_sslContext = sslContext;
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
                // status goes to the failure callback and leaves the just-opened file empty.
                inputStream = httpsUrlConnection.getInputStream();

                // Download the file in chunks
                byte data[] = new byte[BUFFER_SIZE];
                int count;
                // read returns -1 only at end of stream and may fill part of the buffer, so only
                // count bytes are written. A 10000-byte body is written as 4096, 4096 and 1808.
                while ((count = inputStream.read(data)) != -1) {
                    m_outputStream.write(data, 0, count);
                }

                // Close outputStream and inputStream
                m_outputStream.close();
                inputStream.close();
                // Both streams are closed before the listener is told, so the file at
                // m_fileLocation is complete when it is read. The later close in finally then has
                // no effect.
                m_downloadListener.deviceConfigurationDownloaded(m_deviceId, m_fileLocation);
            } else {
                m_logger.errorLog(LOG_TAG, "Bad status code opening 2SSL connection to DeviceConfiguration download");
                m_downloadListener.deviceConfigurationDownloadFailed(m_deviceId);
            }
        } catch (IOException e) {
            // Connect, read and write errors all land here and are reported as a failure for this
            // device id.
            m_logger.errorLog(LOG_TAG, "IOException opening 2SSL connection to DeviceConfiguration download", e);
            m_downloadListener.deviceConfigurationDownloadFailed(m_deviceId);
        } finally {
            // These closes cover the failure paths, where the explicit closes were skipped.
            // closeQuietly ignores null and close errors.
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
            // Same flow as download, but the connection comes from createHttpConnection without an
            // SSL context, so m_sslContext plays no part here.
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
                m_downloadListener.deviceConfigurationDownloaded(m_deviceId, m_fileLocation);
            } else {
                m_logger.errorLog(LOG_TAG, "Bad status code opening 2SSL connection to DeviceConfiguration download");
                m_downloadListener.deviceConfigurationDownloadFailed(m_deviceId);
            }
        } catch (IOException e) {
            m_logger.errorLog(LOG_TAG, "IOException opening 2SSL connection to DeviceConfiguration download", e);
            m_downloadListener.deviceConfigurationDownloadFailed(m_deviceId);
        } finally {
            closeQuietly(inputStream);
            closeQuietly(m_outputStream);
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }
    }

}
