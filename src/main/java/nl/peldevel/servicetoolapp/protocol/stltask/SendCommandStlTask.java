/*
 * Sends one command to a device, either a named command string or a generated JSON command, via
 * commandAsync, and maps the reply's result code onto the SendCommandResult listener. A
 * communication error is also reported to the controller.
 */
package nl.peldevel.servicetoolapp.protocol.stltask;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.protocol.ServiceToolInterface;
import nl.peldevel.servicetoolapp.protocol.StlStateUpdater;
import nl.peldevel.servicetoolapp.util.json.MapToJSON;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SendCommandStlTask extends AsyncStlTask
{
	/**
	 * Each constructor sets one of command and commands and nulls the other.
	 */
	private final String command;
	private final JSONObject commands;
	private final SendCommandResult resultListener;

	public SendCommandStlTask(String deviceId, String command, SendCommandResult resultListener)
	{
		super(deviceId);
		this.command = command;
		this.resultListener = resultListener;
		this.commands = null;
	}

	public SendCommandStlTask(String deviceId, JSONObject commands, SendCommandResult resultListener)
	{
		super(deviceId);
		this.resultListener = resultListener;
		this.command = null;
		this.commands = commands;
	}

	@Override
	public void executeRequest(ServiceToolInterface stl)
	{
		Map<String, Object> params = new HashMap<>();

		if (command != null)
		{
			// Premade deviceType command
			params.put("commandIdentifier", command);
			params.put("deviceAddress", m_deviceId);
		}
		else if (commands != null)
		{
			// Generated deviceType Command
			params.put("commandIdentifier", "command");
			params.put("deviceAddress", m_deviceId);
			params.put("type", "command");
			params.put("command", commands);
		}
		else
		{
			// If both are null the error is logged but an empty request is still sent.
			Timber.e("Neither a string or JSONObject command were set!");
		}

		try
		{
			JSONObject jsonRequest = MapToJSON.jsonObjectFromMap(params);
			String request = jsonRequest.toString();

			Timber.d("sendCommandToDevice:%s", request);
			stl.commandAsync(request);
		}
		catch (JSONException e)
		{
			Timber.e(e, "JSONException on sendCommandToDevice");
		}
	}


	@Override
	public void handleResponse(String response)
	{
		try
		{
			JSONObject jsonResponse = new JSONObject(response);
			int resultCode = jsonResponse.getInt("result");
			// Result 0 means processed, 1 result error, 2 communication error, 3 aborted, the same
			// codes RequestDataStlTask handles.
			if (resultCode == 0)
			{
				// Code ok
				if (resultListener != null)
				{
					resultListener.didProcessCommand();
				}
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
					// A missing errorMessage throws JSONException here, before either listener or
					// controller is notified.
					resultListener.responseCommunicationError((String) jsonResponse.get("errorMessage"));
				}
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

	/**
	 * Adds the success callback to the error callbacks inherited from StlTaskResult.
	 */
	public interface SendCommandResult extends StlTaskResult
	{
		void didProcessCommand();
	}
}
