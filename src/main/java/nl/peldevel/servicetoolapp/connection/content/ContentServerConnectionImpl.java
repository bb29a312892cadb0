/*
 * Fetches configuration and package data over HTTP from the address of the chosen environment and
 * reports each result to a single listener. setContentServerEnvironment and setListener must both
 * be called before any request method, because every URL starts with m_contentServerAddress and
 * every outcome goes straight to m_listener. Each request builds a URL and calls requestData,
 * which blocks the calling thread until the whole body has been read as one string. It then fires
 * either a success or a failure callback. The list requests also parse the body as a JSON array of
 * objects and turn each object into a map.
 */
package nl.peldevel.servicetoolapp.connection.content;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.util.json.MapToJSON;
import nl.peldevel.servicetoolapp.util.log.Logger;
import nl.peldevel.servicetoolapp.util.preferences.Preferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentServerConnectionImpl implements ContentServerConnection
{
    private static final String LOG_TAG                             = "ContentServerConnection";

    /**
     * "/config" is an endpoint of its own and also the prefix of the device endpoint, while
     * "/content" prefixes the package and brand paths; URLs are built by plain string joining.
     */
    private static final String ENDPOINT_DEVICE_CONFIGURATIONS_LIST = "/config";
    private static final String ENDPOINT_DEVICES_CONFIGURATION = "/device";
    private static final String ENDPOINT_BRAND_DEVICES_CONFIGURATION = "/brandDevice";
    private static final String ENDPOINT_PACKAGES_LIST = "/content";

    private final Context m_context;
    private final Preferences m_preferences;
    private final Logger m_logger;
    /**
     * Null until setContentServerEnvironment runs; String.format would then put the text "null" at
     * the front of every URL.
     */
    private String m_contentServerAddress;
    /**
     * Only one listener is held, and setListener replaces any earlier one.
     */
    private ContentServerConnectionListener m_listener;

    public ContentServerConnectionImpl(Context context, Preferences preferences, Logger logger) {
        m_context = context;
        m_preferences = preferences;
        m_logger = logger;
        m_preferences.initializePreferences("preferences.connection");
    }

    @Override
    public void setContentServerEnvironment(UserLevelController.Environment environment)
    {
        m_contentServerAddress = environment.getUrl();
    }

    @Override
    public void requestDevicesConfiguration(boolean fieldTestEnvironment)
    {
        String url = String.format("%s%s%s?fieldtest=%s",
                m_contentServerAddress,
                ENDPOINT_DEVICE_CONFIGURATIONS_LIST,
                ENDPOINT_DEVICES_CONFIGURATION,
                fieldTestEnvironment);
        String response = requestData(url);
        // Null stands for every failure inside requestData: a status other than 200, a connection
        // that is not HTTP, a malformed URL or an I/O error.
        if (response == null)
        {
            m_listener.devicesConfigurationRequestFailed();
        }
        else
        {
            m_listener.gotDevicesConfiguration(response);
        }
    }

    @Override
    public void requestBrandDevicesConfiguration(String brand, String language, String country)
    {
        String url = String.format("%s%s/%s/%s%s",
                m_contentServerAddress,
                ENDPOINT_PACKAGES_LIST, brand, language, ENDPOINT_BRAND_DEVICES_CONFIGURATION);
        String response = requestData(url);
        if (response == null)
        {
            m_listener.brandDevicesConfigurationRequestFailed();
        } else {
            m_listener.gotBrandDevicesConfiguration(response);
        }
    }

    @Override
    public void requestLanguagesList() {
    }

    @Override
    public void putInterests(String token, String language, String country, String brand, List<String> interests)
    {
    }

    @Override
    public void requestOBDLanguagesList() {
    }

    @Override
    public void requestDeviceConfigurationsList(boolean fieldTestEnvironment)
    {
        String url = String.format("%s%s?fieldtest=%s",
                m_contentServerAddress,
                ENDPOINT_DEVICE_CONFIGURATIONS_LIST, fieldTestEnvironment);
        String response = requestData(url);
        if (response == null)
        {
            m_listener.deviceConfigurationsListRequestFailed();
        }
        else
        {
            List<Map<String, Object>> deviceConfigurationsList = new ArrayList<Map<String, Object>>();

            // Invalid JSON or an array element that is not an object lands in the catch and turns
            // the whole request into a failure. The listener therefore gets either the full list
            // or the failure callback, never part of a list.
            try
            {
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); ++i)
                {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    Map<String, Object> deviceConfigurationListItem = MapToJSON.mapFromJSONObject(jsonObject);
                    deviceConfigurationsList.add(deviceConfigurationListItem);
                }

                m_listener.gotDeviceConfigurationsList(deviceConfigurationsList);

            }
            catch (JSONException e)
            {
                m_logger.errorLog(LOG_TAG, "JSONException during DevicesConfiguration download", e);
                m_listener.deviceConfigurationsListRequestFailed();
            }
        }
    }

    @Override
    public void requestOBDConfiguration(boolean fieldTestEnvironment) {
    }

    @Override
    public void requestPackagesList(String brand, String language, String country)
    {
        // The same path as the brand devices request but without the trailing endpoint. Language
        // and country are passed back to the listener along with the list.
        String url = String.format("%s%s/%s/%s",
                m_contentServerAddress,
                ENDPOINT_PACKAGES_LIST, brand, language);
        String response = requestData(url);
        if (response == null)
        {
            m_listener.packagesListRequestFailed();
        }
        else
        {
            List<Map<String, Object>> packagesList = new ArrayList<Map<String, Object>>();

            try
            {
                JSONArray jsonArray = new JSONArray(response);
                for (int i = 0; i < jsonArray.length(); ++i)
                {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    Map<String, Object> deviceConfigurationListItem = MapToJSON.mapFromJSONObject(jsonObject);
                    packagesList.add(deviceConfigurationListItem);
                }

                m_listener.gotPackagesList(packagesList, language, country);

            }
            catch (JSONException e)
            {
                m_logger.errorLog(LOG_TAG, "JSONException during DevicesConfiguration download", e);
                m_listener.packagesListRequestFailed();
            }
        }
    }

    public void setListener(ContentServerConnectionListener listener)
    {
        m_listener = listener;
    }

    /**
     * Clears the listener only when it is the one currently set, so a caller holding an older
     * listener cannot detach a newer one.
     */
    public void removeListener(ContentServerConnectionListener listener)
    {
        if (m_listener == listener)
        {
            m_listener = null;
        }
    }

    private String requestData(String url)
    {
        try
        {
            // Opening does not contact the server; getResponseCode below sends the request.
            // Schemes other than http and https return other URLConnection types, which fail the
            // check below.
            URLConnection connection = new URL(url).openConnection();
            if (connection instanceof HttpURLConnection)
            {
                // Only status 200 counts as success. Any other code, including other 2xx codes, is
                // logged and yields null.
                if (((HttpURLConnection) connection).getResponseCode() == 200)
                {
                    InputStream inputStream = connection.getInputStream();
                    try
                    {
                        return readResponse(inputStream);
                    }
                    finally
                    {
                        // Runs even if reading throws. The IOException still reaches the catch
                        // below, and null is returned.
                        inputStream.close();
                    }
                }
                else
                {
                    m_logger.errorLog(LOG_TAG, "Bad status code from server during DevicesConfiguration download");
                }
            }
            else
            {
                m_logger.errorLog(LOG_TAG, "No http connection found during DevicesConfiguration download");
            }
        }
        catch (MalformedURLException e)
        {
            m_logger.errorLog(LOG_TAG, "MalformedURLException during DevicesConfiguration download", e);
        }
        catch (IOException e)
        {
            m_logger.errorLog(LOG_TAG, "IOException during DevicesConfiguration download", e);
        }
        return null;
    }

    private String readResponse(InputStream in) throws IOException
    {
        // Decodes with the platform default charset.
        InputStreamReader reader = new InputStreamReader(in);
        String basicString = "";
        StringBuilder sb = new StringBuilder(basicString);

        BufferedReader bufferedReader = new BufferedReader(reader);
        // Lines are joined without their line breaks, so the body becomes one line. JSON parsing
        // is unaffected because a line break there can only be whitespace between tokens. An empty
        // body returns "", not null, so it still counts as a success.
        String line = bufferedReader.readLine();
        while (line != null)
        {
            sb.append(line);
            line = bufferedReader.readLine();
        }
        return sb.toString();
    }
}
