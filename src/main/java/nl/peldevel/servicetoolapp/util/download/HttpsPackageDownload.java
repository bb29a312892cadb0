/*
 * Downloads a remote file to a local path and reports the result to a DownloadListener, tagged
 * with the device ID, df and du. The constructor prepares the target by deleting an existing file
 * or creating missing parent directories, then opens the output stream that both download methods
 * write into. download() connects through createHttpsConnection with the given SSLContext, while
 * downloadSiteCore() uses createHttpConnection; both copy the body in 4096-byte chunks and finish
 * by setting the done flag and calling packageDownloaded or packageDownloadFailed. Callers can
 * poll progress through bytesDownloaded() and doneDownloading().
 */
package nl.peldevel.servicetoolapp.util.download;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import nl.peldevel.servicetoolapp.util.log.Logger;

public class HttpsPackageDownload extends HttpsDownload {

    private static final String LOG_TAG = "HttpsPackageDownload";

    private static final int BUFFER_SIZE = 4096;

    private final DownloadListener m_downloadListener;

    private final String m_deviceId;

    private final String m_df;

    private final String m_du;

    private final String m_remoteURL;

    private final String m_fileLocation;

    /**
     * Running total of bytes written during the current attempt; each download method resets it to
     * zero before connecting.
     */
    private int m_bytesDownloaded;

    private OutputStream m_outputStream;

    /**
     * Becomes true once an attempt ends, whether it succeeded, got a non-200 status or threw an
     * IOException.
     */
    private boolean m_doneDownloading;

    private final Logger m_logger;

    private final SSLContext m_sslContext;

    /**
     * Constructor.
     * @param deviceId The device ID targeted by the download.
     * @param df The df targeted by the download.
     * @param du The du targeted by the download.
     * @param remoteURL The URL from where the file needs to be downloaded.
     * @param fileLocation The location where the file needs to be stored.
     */
    public HttpsPackageDownload(String deviceId, String df, String du, String remoteURL, String fileLocation, Logger logger, DownloadListener downloadListener, SSLContext sslContext) {
    	m_deviceId = deviceId;
    	m_df = df;
    	m_du = du;
        m_remoteURL = remoteURL;
        m_fileLocation = fileLocation;
        m_logger = logger;
        m_downloadListener = downloadListener;
        m_sslContext = sslContext;

        try {
        	File fileLoc = new File(fileLocation);
        	File dir = fileLoc.getParentFile();

        	// Parent directories are created only when the file is absent, because an existing
        	// file already implies its directory exists.
        	if (fileLoc.exists()) {
        		fileLoc.delete();
        	} else if (!dir.exists()) {
        		dir.mkdirs();
        	}

        	m_outputStream = new FileOutputStream(fileLoc);
        } catch (FileNotFoundException exception) {
            // On failure m_outputStream stays null, and a later download call turns that into a
            // FileNotFoundException so it takes the normal failure path.
            m_logger.errorLog(LOG_TAG, "FileNotFoundException downloading Package", exception);
        }
    }

    public String getDeviceId() {
		return m_deviceId;
	}

	public String getDf() {
		return m_df;
	}

	public String getDu() {
		return m_du;
	}

	public boolean doneDownloading() {
        return m_doneDownloading;
    }

    public int bytesDownloaded() {
        return m_bytesDownloaded;
    }

    @Override
    public void download() {
    	m_bytesDownloaded = 0;
        m_doneDownloading = false;

        HttpsURLConnection httpsURLConnection = null;
        InputStream inputStream = null;
        try {
            // Raising FileNotFoundException here sends a missing output stream through the
            // IOException handler, which logs it and notifies the listener of failure.
            if (m_outputStream == null) {
                throw new FileNotFoundException(m_fileLocation);
            }
            httpsURLConnection = createHttpsConnection(m_remoteURL, m_sslContext);

        	// Only status 200 counts as success; any other code, including other 2xx codes, is
        	// reported as a failed download.
        	if (httpsURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
        		inputStream = httpsURLConnection.getInputStream();
        		int bytesRead = -1;
        		byte[] buffer = new byte[BUFFER_SIZE];

        		// read returns -1 at end of stream, and each chunk is written with its actual
        		// length, so a 1500-byte read writes exactly 1500 bytes.
        		while ((bytesRead = inputStream.read(buffer)) != -1) {
        			m_bytesDownloaded += bytesRead;
    				m_outputStream.write(buffer, 0, bytesRead);
    			}

                m_outputStream.close();
    			inputStream.close();
                // The flag is set before the listener callback, so a listener that checks
                // doneDownloading() already sees true.
                m_doneDownloading = true;
                m_downloadListener.packageDownloaded(m_deviceId, m_df, m_du, m_fileLocation);
            } else {
                m_doneDownloading = true;
                m_logger.errorLog(LOG_TAG, "Bad status code opening 2SSL connection to Package download");
                m_downloadListener.packageDownloadFailed(m_deviceId, m_df, m_du);
            }

    		httpsURLConnection.disconnect();
    	} catch (IOException exception) {
    		// Any IOException (e.g. no trust established or server unavailable) is
    		// reported as a failed download.
            m_doneDownloading = true;
            m_logger.errorLog(LOG_TAG, "IOException opening 2SSL connection to Package download", exception);
    		m_downloadListener.packageDownloadFailed(m_deviceId, m_df, m_du);
    	} finally {
    		// Streams are closed on every path, including an exception thrown partway through the
    		// copy loop.
    		closeQuietly(inputStream);
    		closeQuietly(m_outputStream);
    		if (httpsURLConnection != null) {
    			httpsURLConnection.disconnect();
    		}
    	}
    }

	@Override
	public void downloadSiteCore() {
		m_bytesDownloaded = 0;
		m_doneDownloading = false;

		HttpURLConnection httpURLConnection = null;
		InputStream inputStream = null;
		try {
			if (m_outputStream == null) {
				throw new FileNotFoundException(m_fileLocation);
			}
			// Same flow as download(), but the connection comes from createHttpConnection and no
			// SSLContext is passed.
			httpURLConnection = createHttpConnection(m_remoteURL);

			if (httpURLConnection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				inputStream = httpURLConnection.getInputStream();
				int bytesRead = -1;
				byte[] buffer = new byte[BUFFER_SIZE];

				while ((bytesRead = inputStream.read(buffer)) != -1) {
					m_bytesDownloaded += bytesRead;
					m_outputStream.write(buffer, 0, bytesRead);
				}

				m_outputStream.close();
				inputStream.close();
				m_doneDownloading = true;
				m_downloadListener.packageDownloaded(m_deviceId, m_df, m_du, m_fileLocation);
			} else {
				m_doneDownloading = true;
				m_logger.errorLog(LOG_TAG, "Bad status code opening 2SSL connection to Package download");
				m_downloadListener.packageDownloadFailed(m_deviceId, m_df, m_du);
			}

			httpURLConnection.disconnect();
		} catch (IOException exception) {
			// Any IOException (e.g. no trust established or server unavailable) is
			// reported as a failed download.
			m_doneDownloading = true;
			m_logger.errorLog(LOG_TAG, "IOException opening 2SSL connection to Package download", exception);
			m_downloadListener.packageDownloadFailed(m_deviceId, m_df, m_du);
		} finally {
			closeQuietly(inputStream);
			closeQuietly(m_outputStream);
			if (httpURLConnection != null) {
				httpURLConnection.disconnect();
			}
		}
	}
}
