/*
 * Opens the connection and moves the shared state on from INIT. executeRequest sends the user
 * level and a gateway chosen by application mode to connectAsync; the reply later reaches
 * handleResponse, which on success sets UNKNOWN and starts boiler identification, or otherwise
 * resets to INIT and reports the failure.
 */
package nl.peldevel.servicetoolapp.protocol.stltask;

import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.protocol.ServiceToolInterface;
import nl.peldevel.servicetoolapp.protocol.StlStateUpdater;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ConnectStlTask extends AsyncStlTask
{
	private final StlStateUpdater listener;

	public ConnectStlTask(StlStateUpdater stlStateUpdater)
	{
		super("");
		this.listener = stlStateUpdater;
	}

	@Override
	public void executeRequest(final ServiceToolInterface stl)
	{
		int userLevel = MainApplication.getMainApplication().getUserLevelController().getCurrentUserLevel().getValue();

		try
		{
			JSONObject jsonRequest = new JSONObject();
            // The user level value is sent one higher, e.g. a level value of 2 goes out as 3.
            jsonRequest.put("userLevel", userLevel +1);

			AppModeController.ApplicationMode currentApplicationMode = MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode();

			// BLUETOOTH_MODE picks one gateway; WIFI_MODE and DEMO_MODE share the other.
			switch (currentApplicationMode)
			{
				case BLUETOOTH_MODE:
				{
                    jsonRequest.put("gateway", "gtw35");
					break;
				}
				case WIFI_MODE:
				case DEMO_MODE:
				{
					jsonRequest.put("gateway", "gtw05");
					break;
				}
				default:
				{
					// Any other mode throws IllegalStateException, which the JSONException handler
					// does not catch, so it reaches the caller and no connect is sent.
					throw new IllegalStateException(String.format(Locale.US, "Cannot discover in applicationmode %s", currentApplicationMode.toString()));
				}
			}
			stl.connectAsync(jsonRequest.toString());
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
			// The state is set to UNKNOWN before identifyBoiler, and UNKNOWN is the only state
			// IdentifyBoilerStlTask allows. Result 3 matches neither branch and changes nothing.
			if (resultCode == 0)
			{
				listener.setCurrentState(StlStateUpdater.STL_STATE.UNKNOWN);
				MainApplication.getMainApplication().getStlManager().identifyBoiler();
			}
			else if (resultCode != 3)
			{
				listener.setCurrentState(StlStateUpdater.STL_STATE.INIT);
				MainApplication.getMainApplication().getStlManager().connectFailed();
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
		// Allowed only in INIT, so a second connect is refused once the state has moved on.
		return new HashSet<>(Collections.singletonList(StlStateUpdater.STL_STATE.INIT));
	}
}
