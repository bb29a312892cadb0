package nl.peldevel.servicetoolapp.connection.content;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.util.json.MapToJSON;
import nl.peldevel.servicetoolapp.util.log.Logger;
import nl.peldevel.servicetoolapp.util.preferences.Preferences;
import nl.peldevel.servicetoolapp.util.sslcontext.SSLContextHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * A implementation of an HTTPS ConnectionHelper which asks a remote content server for content.
 */
public class HttpsContentServerConnection implements ContentServerConnection {
    private static final String LOG_TAG = "HttpsContentServerConnection";

    /**
     * The status putInterests expects from a successful PUT.
     */
    private static final int SC_NO_CONTENT = 204;

    // Define access points for the content server.
    private static final String ENDPOINT_DEVICES_CONFIGURATION = "/device";
    private static final String ENDPOINT_BRAND_DEVICES_CONFIGURATION = "/brandDevice";
    private static final String ENDPOINT_PACKAGES_LIST = "/content";
    private static final String ENDPOINT_LANGUAGES_LIST = "/language/languages";
    private static final String ENDPOINT_PUT_INTERESTS = "/clients";
    private static final String ENDPOINT_DEVICE_CONFIGURATIONS_LIST = "/config";
    private static final String ENDPOINT_OBD_CONFIGURATION = "/config/obd/configuration";
    private static final String ENDPOINT_OBD_LANGUAGES_LIST = "/config/obd/locale/locales";

    // We will create a single threaded executor for getting the content from the network.
    private final Executor m_contentConnectionExecutor;

    // The context of the application.
    private final Context m_context;

    // The preferences of the application.
    private final Preferences m_preferences;

    // The logger of the application.
    private final Logger m_logger;

    // The content server environment we want to connect with.
    private UserLevelController.Environment m_environment;

    // The listener for this connection.
    private ContentServerConnectionListener m_listener;

    // Our SSLContext object which we will need to initiate the SSL socket factory.
    private SSLContext m_sslContext;

    public HttpsContentServerConnection(Context context, Preferences preferences, Logger logger) {
        // Initialize our variables.
        m_contentConnectionExecutor = Executors.newSingleThreadExecutor();
        m_context = context;
        m_preferences = preferences;
        m_preferences.initializePreferences("preferences.connection");
        m_logger = logger;
    }

    @Override
    public void setContentServerEnvironment(UserLevelController.Environment environment) {
        // The environment is stored before the SSL context is built, so the next request uses the
        // new environment even if building the context fails.
        m_environment = environment;
        // Don't initialize sslContext(client certificate) for sitecore.
        if(!environment.isSiteCore()) {
            // Setup the SSL Context for the environment.
            m_sslContext = null;
            try {
                // On any of the exceptions below, the error is only logged and m_sslContext stays
                // null. Later legacy requests then fail with an IOException until a context is built.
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
    public void requestDevicesConfiguration(final boolean fieldTest) {
        // Every request runs on the single worker thread, one at a time in submission order.
        // m_environment and m_listener are read when the task runs, not when it is queued, so
        // setContentServerEnvironment or setListener called in between affects tasks already
        // queued. Listener callbacks are made on this worker thread, not on the caller's thread.
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url;
                // The two fieldtest identifiers always send fieldtest=true, whatever the argument.
                // Other Sitecore environments send no query at all. Legacy environments format the
                // boolean, e.g. <base>/config/device?fieldtest=false.
                if(m_environment.isSiteCore()) {
                    // If the environment is PsTd or AsTd use "true" in URL.
                    if(m_environment.getIdentifier().equals("Sitecore_PsTd") || m_environment.getIdentifier().equals("Sitecore_AsTd"))
                        url = String.format("%s%s%s?fieldtest=%s", m_environment.getUrl(), ENDPOINT_DEVICE_CONFIGURATIONS_LIST, ENDPOINT_DEVICES_CONFIGURATION, "true");
                    else // Other Sitecore environments don't use the fieldtest parameter.
                        url = String.format("%s%s%s", m_environment.getUrl(), ENDPOINT_DEVICE_CONFIGURATIONS_LIST, ENDPOINT_DEVICES_CONFIGURATION);
                }
                else {
                    // Always use the boolean provided in the method.
                    url = String.format("%s%s%s?fieldtest=%s", m_environment.getUrl(), ENDPOINT_DEVICE_CONFIGURATIONS_LIST, ENDPOINT_DEVICES_CONFIGURATION, fieldTest);
                }
                String response = requestData(url);
                // The listener may have been removed while this request was queued or running.
                ContentServerConnectionListener listener = m_listener;
                if(listener == null) return;

                // requestData returns null on a non-200 status, a malformed URL or an IOException.
                // An empty body arrives as "" and is passed on as a successful result.
                if(response == null) {
                    // Notify our listener that we failed to get the content from the network.
                    listener.devicesConfigurationRequestFailed();
                } else {
                    // Notify our listener.
                    listener.gotDevicesConfiguration(response);
                }
            }
        });
    }

    @Override
    public void requestDeviceConfigurationsList(final boolean fieldTest) {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url;
                if(m_environment.isSiteCore()) {
                    // If the environment is PsTd or AsTd use "true" in URL.
                    if(m_environment.getIdentifier().equals("Sitecore_PsTd") || m_environment.getIdentifier().equals("Sitecore_AsTd"))
                        url = String.format("%s%s?fieldtest=%s", m_environment.getUrl(), ENDPOINT_DEVICE_CONFIGURATIONS_LIST, "true");
                    else // Other Sitecore environments don't use the fieldtest parameter.
                        url = String.format("%s%s", m_environment.getUrl(), ENDPOINT_DEVICE_CONFIGURATIONS_LIST);
                }
                else {
                    // Always use the boolean provided in the method.
                    url = String.format("%s%s?fieldtest=%s", m_environment.getUrl(), ENDPOINT_DEVICE_CONFIGURATIONS_LIST, fieldTest);
                }

                String response = requestData(url);
                // The listener may have been removed while this request was queued or running.
                ContentServerConnectionListener listener = m_listener;
                if(listener == null) return;

                if(response == null) {
                    // Notify our listener that we failed to get the content from the network.
                    listener.deviceConfigurationsListRequestFailed();
                } else {
                    // Create json objects out of our response that we can process.
                    List<Map<String, Object>> deviceConfigurationsList = new ArrayList<>();
                    try {
                        // An empty array yields an empty list, reported as success. "" or any
                        // element that is not an object throws JSONException, and the whole
                        // request is reported as failed. No partial list is delivered.
                        JSONArray jsonResults = new JSONArray(response);

                        for(int i = 0; i < jsonResults.length(); ++i) {
                            JSONObject jsonDeviceConfiguration = jsonResults.getJSONObject(i);

                            deviceConfigurationsList.add(MapToJSON.mapFromJSONObject(jsonDeviceConfiguration));
                        }

                        // Notify our listener.
                        listener.gotDeviceConfigurationsList(deviceConfigurationsList);
                    } catch(JSONException e) {
                        m_logger.errorLog(LOG_TAG, "JSONException during DeviceConfigurationList download", e);
                        listener.deviceConfigurationsListRequestFailed();
                    }
                }
            }
        });
    }

    @Override
    public void requestBrandDevicesConfiguration(final String brand, final String language, final String country) {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = String.format("%s%s/%s/%s/%s%s", m_environment.getUrl(), ENDPOINT_PACKAGES_LIST, brand, country, language, ENDPOINT_BRAND_DEVICES_CONFIGURATION);
                String response = requestData(url);
                // The listener may have been removed while this request was queued or running.
                ContentServerConnectionListener listener = m_listener;
                if(listener == null) return;

                if(response == null) {
                    // Notify our listener that we failed to get the content from the network.
                    listener.brandDevicesConfigurationRequestFailed();
                } else {
                    // Notify our listener.
                    listener.gotBrandDevicesConfiguration(response);
                }
            }
        });
    }

    @Override
    public void requestPackagesList(final String brand, final String language, final String country) {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = String.format("%s%s/%s/%s/%s", m_environment.getUrl(), ENDPOINT_PACKAGES_LIST, brand, country, language);
                String response = requestData(url);
                // The listener may have been removed while this request was queued or running.
                ContentServerConnectionListener listener = m_listener;
                if(listener == null) return;

                if(response == null) {
                    // Notify our listener that we failed to get the content from the network.
                    listener.packagesListRequestFailed();
                } else {
                    // Create json objects out of our response that we can process.
                    List<Map<String, Object>> packagesList = new ArrayList<>();
                    try {
                        JSONArray jsonResults = new JSONArray(response);

                        for(int i = 0; i < jsonResults.length(); ++i) {
                            JSONObject jsonPackage = jsonResults.getJSONObject(i);
                            packagesList.add(MapToJSON.mapFromJSONObject(jsonPackage));
                        }

                        // Notify our listener.
                        listener.gotPackagesList(packagesList, language, country);
                    } catch(JSONException e) {
                        m_logger.errorLog(LOG_TAG, "JSONException during PackagesList download", e);
                        listener.packagesListRequestFailed();
                    }
                }
            }
        });
    }

    @Override
    public void requestLanguagesList() {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = String.format("%s%s", m_environment.getUrl(), ENDPOINT_LANGUAGES_LIST);
                String response = requestData(url);
                // The listener may have been removed while this request was queued or running.
                ContentServerConnectionListener listener = m_listener;
                if(listener == null) return;

                if(response == null) {
                    // Notify our listener that we failed to get the content from the network.
                    listener.languagesListRequestFailed();
                } else {
                    // Create json objects out of our response that we can process.
                    List<Map<String, Object>> languagesList = new ArrayList<>();
                    try {
                        JSONArray jsonResults = new JSONArray(response);

                        for(int i = 0; i < jsonResults.length(); ++i) {
                            JSONObject jsonLanguage = jsonResults.getJSONObject(i);
                            languagesList.add(MapToJSON.mapFromJSONObject(jsonLanguage));
                        }

                        // Notify our listener.
                        listener.gotLanguagesList(languagesList);
                    } catch(JSONException e) {
                        m_logger.errorLog(LOG_TAG, "JSONException during LanguagesList download", e);
                        listener.languagesListRequestFailed();
                    }
                }
            }
        });
    }

    @Override
    public void requestOBDConfiguration(final boolean fieldTest) {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url;
                if(m_environment.isSiteCore()) {
                    // If the environment is PsTd or AsTd use "true" in URL.
                    if(m_environment.getIdentifier().equals("Sitecore_PsTd") || m_environment.getIdentifier().equals("Sitecore_AsTd"))
                        url = String.format("%s%s?fieldtest=%s", m_environment.getUrl(), ENDPOINT_OBD_CONFIGURATION, "true");
                    else // Other Sitecore environments don't use the fieldtest parameter.
                        url = String.format("%s%s", m_environment.getUrl(), ENDPOINT_OBD_CONFIGURATION);
                }
                else {
                    // Always use the boolean provided in the method.
                    url = String.format("%s%s?fieldtest=%s", m_environment.getUrl(), ENDPOINT_OBD_CONFIGURATION, fieldTest);
                }

                // The OBD configuration is read as raw bytes, not text. An empty body gives a
                // zero-length array, which counts as success.
                byte[] responseData = requestBinaryData(url);
                // The listener may have been removed while this request was queued or running.
                ContentServerConnectionListener listener = m_listener;
                if(listener == null) return;

                if(responseData == null) {
                    // Notify our listener that we failed to get the content from the network.
                    listener.obdConfigurationRequestFailed();
                } else {
                    // Notify our listener.
                    listener.gotOBDConfiguration(responseData);
                }
            }
        });
    }

    @Override
    public void requestOBDLanguagesList() {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                String url = String.format("%s%s", m_environment.getUrl(), ENDPOINT_OBD_LANGUAGES_LIST);
                String response = requestData(url);
                // The listener may have been removed while this request was queued or running.
                ContentServerConnectionListener listener = m_listener;
                if(listener == null) return;

                if(response == null) {
                    // Notify our listener that we failed to get the content from the network.
                    listener.obdLanguagesListRequestFailed();
                } else {
                    // Create json objects out of our response that we can process.
                    List<Map<String, Object>> languagesList = new ArrayList<>();
                    try {
                        JSONArray jsonResults = new JSONArray(response);

                        for(int i = 0; i < jsonResults.length(); ++i) {
                            JSONObject jsonLanguage = jsonResults.getJSONObject(i);
                            languagesList.add(MapToJSON.mapFromJSONObject(jsonLanguage));
                        }

                        // Notify our listener.
                        listener.gotOBDLanguagesList(languagesList);
                    } catch(JSONException e) {
                        m_logger.errorLog(LOG_TAG, "JSONException during OBDLanguagesList download", e);
                        listener.obdLanguagesListRequestFailed();
                    }
                }
            }
        });
    }

    @Override
    public void putInterests(final String token, final String language, final String country, final String brand, final List<String> interests) {
        m_contentConnectionExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Construct the put parameters.
                    JSONObject interestsJson = new JSONObject();
                    interestsJson.put("language", language);
                    interestsJson.put("country", country);
                    interestsJson.put("brand", brand);
                    interestsJson.put("interests", new JSONArray(interests));

                    // Sitecore environments use the plain connection with the subscription header,
                    // legacy environments the client certificate, as requestData does. The token
                    // becomes the last path segment, e.g. <base>/clients/<token>.
                    String putUrl = String.format("%s%s/%s", m_environment.getUrl(), ENDPOINT_PUT_INTERESTS, token);
                    HttpURLConnection putConnection = m_environment.isSiteCore() ? createHttpConnection(putUrl) : createHttpsConnection(putUrl);
                    putConnection.setDoOutput(true);
                    putConnection.setRequestMethod("PUT");
                    putConnection.setRequestProperty("Content-Type", "application/json");
                    // The writer uses the platform default charset, which on Android is UTF-8.
                    OutputStreamWriter streamWriter = new OutputStreamWriter(putConnection.getOutputStream());
                    try {
                        streamWriter.write(interestsJson.toString());
                        streamWriter.flush();
                    } catch(IOException e) {
                        putConnection.disconnect();
                        throw e;
                    } finally {
                        // The body must be completely written and the stream closed before
                        // getResponseCode, which sends the request and waits for the reply.
                        streamWriter.close();
                    }

                    // Only 204 counts as success here. Any other status, and any exception below,
                    // is only logged. No listener callback is made for this request.
                    if(putConnection.getResponseCode() != SC_NO_CONTENT) {
                        m_logger.errorLog(LOG_TAG, "Bad status code from server during Content package interest upload");
                    }
                } catch(JSONException e) {
                    m_logger.errorLog(LOG_TAG, "JSONException during Content package interest upload");
                } catch(IOException e) {
                    m_logger.errorLog(LOG_TAG, "IOException during Content package interest upload");
                }
            }
        });
    }

    public void setListener(ContentServerConnectionListener listener) {
        m_listener = listener;
    }

    public void removeListener(ContentServerConnectionListener listener) {
        // Clears only if the same listener is passed, so an old owner cannot remove a listener set
        // later by someone else.
        if(m_listener == listener) m_listener = null;
    }

    private String requestData(String destinationUrl) {
        Timber.i( "Requesting content server data from:%s",destinationUrl);

        // Sitecore environments use plain HttpURLConnection with the subscription header. Legacy
        // environments use HTTPS with the client certificate.
        if(m_environment.isSiteCore()) {
            return requestDataSiteCore(destinationUrl);
        } else { //Legacy
            return requestDataLegacy(destinationUrl);
        }
    }
    /**
     * Request data over an HTTPS connection using the client certificate.
     */
    private String requestDataLegacy(String destinationUrl){
        String resultJson = null;

        try {
            // Create a connection with the server.
            HttpsURLConnection httpsConnection = createHttpsConnection(destinationUrl);
            httpsConnection.connect();

            // Only exactly 200 is accepted. 204 and other 2xx codes are treated as failures.
            if(httpsConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                m_logger.errorLog(LOG_TAG, "Bad status code: " + httpsConnection.getResponseCode() + " from server during download of: " + destinationUrl);
                return null;
            }

            // Get the input stream from the httpsURLConnection.
            InputStream inputStream = httpsConnection.getInputStream();

            try {
                // Read the content from the inputStream.
                resultJson = readResponse(inputStream);
            } catch(IOException e) {
                httpsConnection.disconnect();
                throw e;
            } finally {
                // Close our input stream.
                inputStream.close();
            }
        } catch(MalformedURLException e) {
            m_logger.errorLog(LOG_TAG, "MalformedURLException during download", e);
            return null;
        } catch(IOException e) {
            m_logger.errorLog(LOG_TAG, "IOException during download", e);
            return null;
        }
        return resultJson;
    }

    /**
     * Request data from Sitecore over a connection carrying the subscription key.
     */
    private String requestDataSiteCore(String destinationUrl){
        String resultJson = null;

        try {
            // Create a connection with the server.
            HttpURLConnection httpConnection = createHttpConnection(destinationUrl);
            httpConnection.connect();

            // HTTP_OK is the same 200 constant HttpsURLConnection inherits from HttpURLConnection.
            if(httpConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                m_logger.errorLog(LOG_TAG, "Bad status code: " + httpConnection.getResponseCode() + " from server during download of: " + destinationUrl);
                return null;
            }

            // Get the input stream from the httpURLConnection.
            InputStream inputStream = httpConnection.getInputStream();

            // Read the content from the inputStream.
            resultJson = readResponse(inputStream);

            // Close our input stream.
            inputStream.close();
        } catch(MalformedURLException e) {
            m_logger.errorLog(LOG_TAG, "MalformedURLException during download", e);
            return null;
        } catch(IOException e) {
            m_logger.errorLog(LOG_TAG, "IOException during download", e);
            return null;
        }
        return resultJson;
    }

    private byte[] requestBinaryData(String destinationUrl) {
        if(m_environment.isSiteCore()) {
            return requestBinaryDataSiteCore(destinationUrl);
        } else { //Legacy
            return requestBinaryDataLegacy(destinationUrl);
        }
    }

    private byte[] requestBinaryDataLegacy(String destinationUrl) {
        try {
            HttpsURLConnection httpsConnection = createHttpsConnection(destinationUrl);
            httpsConnection.connect();

            if(httpsConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                m_logger.errorLog(LOG_TAG, "Bad status code: " + httpsConnection.getResponseCode() + " from server during download of: " + destinationUrl);
                return null;
            }

            InputStream inputStream = httpsConnection.getInputStream();

            byte[] responseData = readBinaryResponse(inputStream);

            inputStream.close();

            return responseData;
        } catch(MalformedURLException e) {
            m_logger.errorLog(LOG_TAG, "MalformedURLException during download", e);
            return null;
        } catch(IOException e) {
            m_logger.errorLog(LOG_TAG, "IOException during download", e);
            return null;
        }

    }
    private byte[] requestBinaryDataSiteCore(String destinationUrl){
        try {
            HttpURLConnection httpConnection = createHttpConnection(destinationUrl);
            httpConnection.connect();

            if(httpConnection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                m_logger.errorLog(LOG_TAG, "Bad status code: " + httpConnection.getResponseCode() + " from server during download of: " + destinationUrl);
                return null;
            }

            InputStream inputStream = httpConnection.getInputStream();

            byte[] responseData = readBinaryResponse(inputStream);

            inputStream.close();

            return responseData;
        } catch(MalformedURLException e) {
            m_logger.errorLog(LOG_TAG, "MalformedURLException during download", e);
            return null;
        } catch(IOException e) {
            m_logger.errorLog(LOG_TAG, "IOException during download", e);
            return null;
        }
    }

    /**
     * Reads in 1024-byte chunks until read returns -1, holding the whole body in memory. For
     * example, a 2500-byte body takes reads of up to 1024, 1024 and 452 bytes.
     */
    private byte[] readBinaryResponse(InputStream inputStream) throws IOException {
        // Read the response.
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while((bytesRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
            byteArrayOutputStream.write(buffer, 0, bytesRead);
        }
        // flush on a ByteArrayOutputStream has no effect; toByteArray already returns every
        // written byte.
        byteArrayOutputStream.flush();
        return byteArrayOutputStream.toByteArray();
    }

    private String readResponse(InputStream inputStream) throws IOException {
        // We need to convert the stream we got to a string variable.
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        StringBuilder stringBuilder = new StringBuilder();
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

        // Now we create a loop which adds all the content we got from the input stream to a string variable we can use.
        String readLine = bufferedReader.readLine();

        // readLine strips line terminators and the lines are joined with no separator. For
        // example, "[\n{}\n]" becomes "[{}]". This is harmless for JSON because raw line breaks
        // cannot occur inside JSON strings.
        while(readLine != null) {
            // Append current line.
            stringBuilder.append(readLine);
            // Update the line in our loop.
            readLine = bufferedReader.readLine();
        }

        // Apply downloaded content to result variable.
        return stringBuilder.toString();
    }

    /**
     * Create a HttpURLConnection for Sitecore.
     * @param destination The address we want to create a HttpURLConnection to.
     * @return The HttpURLConnection for the destination URL.
     * @throws IOException This exception is thrown when IO errors occur during the creation of the connection.
     */
    private HttpURLConnection createHttpConnection(String destination) throws IOException {
        // Create the httpURLConnection.
        HttpURLConnection httpUrlConnection = (HttpURLConnection) new URL(destination).openConnection();
        // Set on every Sitecore connection. No client certificate is used on this path.
        httpUrlConnection.setRequestProperty("Ocp-Apim-Subscription-Key", "YOUR_SUBSCRIPTION_KEY");
        return httpUrlConnection ;
    }

    /**
     * Create a HttpsURLConnection using the client certificate.
     * @param destination The address we want to create a HttpsURLConnection to.
     * @return The HttpsURLConnection for the destination URL.
     * @throws IOException This exception is thrown when IO errors occur during the creation of the connection.
     */
    private HttpsURLConnection createHttpsConnection(String destination) throws IOException {
        if(m_sslContext == null) {
            throw new IOException("No SSL context available for the client certificate");
        }
        // Create the httpsURLConnection.
        HttpsURLConnection httpsUrlConnection = (HttpsURLConnection) new URL(destination).openConnection();

        // Apply our SSLSocket factory to the connection so our server will accept our client certificate.
        httpsUrlConnection.setSSLSocketFactory(m_sslContext.getSocketFactory());

        return httpsUrlConnection;
    }
}
