/*
 * Writes one boiler data set to a device and folds the reply back into that same BoilerData
 * object. executeRequest builds a JSON request from the data identifier, the device id and the
 * current data, then writes it asynchronously. handleResponse later parses the reply, replaces the
 * data on success and reports each known result code to the listener. On success and on a
 * communication error it also informs the application controller.
 */
package nl.peldevel.servicetoolapp.protocol.stltask;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.protocol.ServiceToolInterface;
import nl.peldevel.servicetoolapp.protocol.StlStateUpdater;
import nl.peldevel.servicetoolapp.util.json.MapToJSON;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Task to set new values to the controller.
 */
public class SendDataStlTask extends AsyncStlTask
{
    /**
     * Shared between request and response: executeRequest reads its data and handleResponse
     * overwrites it, so the controller receives the very instance passed to the constructor.
     */
    private BoilerData                  boilerData;
    private final SendDataResult        resultListener;

    public SendDataStlTask(final String deviceId, final BoilerData boilerData, final SendDataResult resultListener)
    {
        super(deviceId);
        this.boilerData = boilerData;
        this.resultListener = resultListener;
    }

    @Override
    public void executeRequest(ServiceToolInterface stl)
    {
        // Keys come from StlTask; the data map is the boiler data as it stands when this runs, not
        // when the task was built.
        final Map<String, Object> request = new HashMap<>();
        request.put(REQUEST_DATA_IDENTIFIER, boilerData.getDataIdentifier());
        request.put(REQUEST_DEVICE_ADDRESS, m_deviceId);
        request.put(REQUEST_TYPE, REQUEST);
        request.put(REQUEST_DATA, boilerData.getData());

        try
        {
            // A JSONException here is only logged, so nothing is written and no result callback
            // fires for this task.
            final String json = MapToJSON.jsonObjectFromMap(request).toString();
            Timber.v("Sending: %s:", json);
            stl.writeAsync(json);
        }
        catch (JSONException e)
        {
            Timber.e(e, "JSONException on sendDataToDevice");
        }
    }

    @Override
    public void handleResponse(String serializedResponse)
    {
        try
        {
            final JSONObject response = new JSONObject(serializedResponse);
            // getInt throws when result is missing or not numeric; that lands in the catch below,
            // which only logs and notifies nobody.
            final int resultCode = response.getInt(RESPONSE_RESULT);

            if (resultCode == RESPONSE_RESULT_SUCCESS)
            {
                final JSONObject defaultObject = new JSONObject();
                // isNull is true for both an absent key and a JSON null, so a success without data
                // sets an empty map instead of failing.
                final JSONObject jsonData = response.isNull(RESPONSE_DATA) ? defaultObject : response.getJSONObject(RESPONSE_DATA);
                boilerData.setData(MapToJSON.mapFromJSONObject(jsonData));
                // The listener hears of success before the controller receives the updated data.
                resultListener.didProcessDataModelForRequest();
                MainApplication.getMainApplication().getController().receivedBoilerData(boilerData);
            }
            else if (resultCode == RESPONSE_RESULT_BOILERERROR)
            {
                resultListener.responseResultError();
            }
            else if (resultCode == RESPONSE_RESULT_COMMUNICATIONERROR)
            {
                // The same error message goes to the listener and to the controller; a missing
                // errorMessage key throws before either is called and is only logged.
                resultListener.responseCommunicationError((String)response.get(RESPONSE_ERRORMESSAGE));
                MainApplication.getMainApplication().getController().boilerConnectionFailed((String)response.get(RESPONSE_ERRORMESSAGE));
            }
            else if(resultCode == RESPONSE_RESULT_ABORTED)
            {
                resultListener.responseAborted();
            }
            else
            {
                // Codes other than 0 to 3 are only logged; no callback fires.
                Timber.e("Unknown result code from the servicetoollibrary: %s", response.getInt(RESPONSE_RESULT));
            }
        }
        catch (JSONException e)
        {
            Timber.e(e, "JSONException on a response from the device");
        }
    }

    @Override
    public Set<StlStateUpdater.STL_STATE> getAllowedStates()
    {
        // Builds a new set on each call, with IDLE as the only allowed state.
        return new HashSet<>(Collections.singletonList(StlStateUpdater.STL_STATE.IDLE));
    }

    /**
     * Adds a success callback to the three failure callbacks of StlTaskResult; it runs after the
     * data has been replaced.
     */
    public interface SendDataResult extends StlTaskResult
    {
        void didProcessDataModelForRequest();
    }
}
