package nl.peldevel.servicetoolapp.util.download;

import java.io.Closeable;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import timber.log.Timber;

/**
 * Base for downloads. download goes over HTTPS with a given SSL context; downloadSiteCore uses a
 * connection carrying a subscription header.
 */
public abstract class HttpsDownload {

    public abstract void download();

    public abstract void downloadSiteCore();

    /**
     * Only spaces are percent-encoded, e.g. "a b.xml" becomes "a%20b.xml"; other reserved
     * characters pass unchanged. The cast below throws ClassCastException for a non-https URL.
     */
    protected HttpsURLConnection createHttpsConnection(final String remoteURL, final SSLContext sslContext) throws IOException {
        // Encode spaces in the URL.
        final String correctedRemoteURL = remoteURL.replace(" ", "%20");

        // Open the connection.
        URL url = new URL(correctedRemoteURL);
        Timber.i("Requesting legacy content server data from:%s", url);

        // Without a context, as when building it failed, the download fails like any other
        // IOException and its listener is told.
        if (sslContext == null) {
            throw new IOException("No SSL context available for the client certificate");
        }
        HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) url.openConnection();
        httpsUrlConnection.setSSLSocketFactory(sslContext.getSocketFactory());

        return httpsUrlConnection;
    }

    protected HttpURLConnection createHttpConnection(final String remoteURL) throws IOException {
        // Encode spaces in the URL.
        final String correctedRemoteURL = remoteURL.replace(" ", "%20");

        // Open the connection.
        URL url = new URL(correctedRemoteURL);
        Timber.i("Requesting sitecore content server data from:%s", url);

        // This cast holds for both http and https URLs.
        HttpURLConnection httpUrlConnection = (HttpURLConnection) url.openConnection();
        httpUrlConnection.setRequestProperty("Ocp-Apim-Subscription-Key", "YOUR_SUBSCRIPTION_KEY");

        return httpUrlConnection;
    }

    /**
     * Closes a stream once its download's outcome has been passed on, so a failing close is
     * ignored.
     */
    protected static void closeQuietly(final Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
