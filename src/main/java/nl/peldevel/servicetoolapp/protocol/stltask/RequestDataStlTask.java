/*
 * Reads one data set from a device. executeRequest sends the data identifier, device address and
 * optional selection ids to readAsync; handleResponse turns result 0 into a BoilerData for the
 * controller and routes codes 1 to 3 to the optional result listener.
 */
package nl.peldevel.servicetoolapp.protocol.stltask;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

public class RequestDataStlTask extends AsyncStlTask
{
	/**
	 * Optional; every callback is guarded by a null check.
	 */
	StlTaskResult resultListener = null;
	private final String dataRequestType;
	private final List<String> ids;

	public RequestDataStlTask(String deviceId, String dataRequestType, List<String> ids, StlTaskResult resultListener)
	{
		super(deviceId);
		this.dataRequestType = dataRequestType;
		this.ids = ids;
		this.resultListener = resultListener;
	}

	@Override
	public void executeRequest(final ServiceToolInterface stl)
	{
		Map<String, Object> params = new HashMap<>();
        params.put("dataIdentifier", dataRequestType);
        params.put("deviceAddress", m_deviceId);
		// With null ids the selectionIDs key is omitted; an empty list is still sent.
		if (ids != null)
		{
			params.put("selectionIDs", ids);
		}

		try
		{
			JSONObject jsonRequest = MapToJSON.jsonObjectFromMap(params);
			String request = jsonRequest.toString();

			Timber.v("Requesting: %s:", request);
			stl.readAsync(request);
		}
		catch (JSONException e)
		{
			Timber.e(e, "JSONException on requestDataOfType");
		}
	}


	@Override
	public void handleResponse(String response)
	{
		try
		{
			JSONObject jsonResponse = new JSONObject(response);
			int resultCode = jsonResponse.getInt("result");
			if (resultCode == 0)
			{
				// Generate data/metadata objects
				JSONObject data;
				if (!jsonResponse.isNull("data"))
				{
					data = jsonResponse.getJSONObject("data");
				}
				else
				{
					data = new JSONObject();
				}

				JSONObject metaData;
				if (!jsonResponse.isNull("metadata"))
				{
					metaData = jsonResponse.getJSONObject("metadata");
				}
				else
				{
					metaData = new JSONObject();
				}

				// BoilerData
				BoilerData boilerData = new BoilerData(this.m_deviceId);
				boilerData.setDataIdentifier(dataRequestType);
				boilerData.setData(MapToJSON.mapFromJSONObject(data));
				boilerData.setMetaData(MapToJSON.mapFromJSONObject(metaData));
				MainApplication.getMainApplication().getController().receivedBoilerData(boilerData);
			}
			else if (resultCode == 1)
			{
				//result Error
				if (resultListener != null)
				{
					resultListener.responseResultError();
				}
			}
			else if (resultCode == 2)
			{
				//CommunicationError
				if (resultListener != null)
				{
					// get throws JSONException if errorMessage is absent; that happens before the
					// listener call, so then neither the listener nor the controller is told.
					resultListener.responseCommunicationError((String) jsonResponse.get("errorMessage"));
				}
				// The controller hears of a communication error whether or not a listener is set.
				MainApplication.getMainApplication().getController().boilerConnectionFailed((String) jsonResponse.get("errorMessage"));
			}
			else if (resultCode == 3)
			{
				//Aborted
				if (resultListener != null)
				{
					resultListener.responseAborted();
				}
			}
			else
			{
				// Any code outside 0 to 3 is only logged.
				Timber.e("Unknown result code from the servicetoollibrary: %s", jsonResponse.getInt("result"));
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
		// Allowed only in IDLE.
		return new HashSet<>(Collections.singletonList(StlStateUpdater.STL_STATE.IDLE));
	}
}
