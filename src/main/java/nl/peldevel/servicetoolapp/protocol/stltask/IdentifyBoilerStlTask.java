/*
 * Identifies the connected boiler and starts loading its device configurations. The request
 * carries the user level; on result 0 the state moves to IDLE, the reply's data and metadata are
 * wrapped in a BoilerData tagged "discovery", and one configuration load is requested per device
 * key. Any other result reports identifyFailed and leaves the state unchanged.
 */
package nl.peldevel.servicetoolapp.protocol.stltask;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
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

public class IdentifyBoilerStlTask extends AsyncStlTask
{
	private final StlStateUpdater listener;

	public IdentifyBoilerStlTask(StlStateUpdater stlStateUpdater)
	{
		super("");
		this.listener = stlStateUpdater;
	}

	@Override
	public void executeRequest(ServiceToolInterface stl)
	{
		// Same plus-one offset as the connect request.
		int userLevel = MainApplication.getMainApplication().getUserLevelController().getCurrentUserLevel().getValue() + 1;
		try
		{
			JSONObject object = new JSONObject();
            object.put("userLevel", userLevel);
			stl.identifyBoilerAsync(object.toString());
		}
		catch (JSONException e)
		{
			Timber.e(e, "JSONException in openConnection");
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
				// The state is set to IDLE before parsing, so it stays IDLE even if a later
				// getJSONObject throws.
				listener.setCurrentState(StlStateUpdater.STL_STATE.IDLE);

				JSONObject data;
				// A missing or null "data" or "metadata" becomes an empty object rather than an
				// error.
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

				// Add response to BoilerData
				BoilerData boilerData = new BoilerData();
				boilerData.setDataIdentifier("discovery");
				boilerData.setData(MapToJSON.mapFromJSONObject(data));
				boilerData.setMetaData(MapToJSON.mapFromJSONObject(metaData));

				// devices is null when the discovery data has no "devices" entry.
				Map<String, Object> devices = (Map) boilerData.getData().get("devices");
				if (devices != null)
				{
					Iterator iter = devices.keySet().iterator();

					// Only the last device is loaded together with the discovery data
					while (iter.hasNext())
					{
						String device = (String) iter.next();
						// Each device but the last loads with null BoilerData; the last carries
						// the discovery data. With keys "0" and "1", "0" gets null and "1" gets
						// boilerData.
						if (iter.hasNext())
						{
							MainApplication.getMainApplication().getStlManager().loadDeviceConfiguration(device, null);
						}
						else
						{
							MainApplication.getMainApplication().getStlManager().loadDeviceConfiguration(device, boilerData);
						}
					}
				}
				else
				{
					Timber.e("No devices were identified!");
				}
			}
			else
			{
				MainApplication.getMainApplication().getStlManager().identifyFailed();
				Timber.e("Result code cannot be handled: %s", jsonResponse.getInt("result"));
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
		return new HashSet<>(Collections.singletonList(StlStateUpdater.STL_STATE.UNKNOWN));
	}
}
