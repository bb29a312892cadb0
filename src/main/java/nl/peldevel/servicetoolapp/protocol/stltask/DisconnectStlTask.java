/*
 * Closes the connection: disconnectAsync is sent, and whatever reply arrives is logged and the
 * state reset to INIT before the controller's disconnect runs.
 */
package nl.peldevel.servicetoolapp.protocol.stltask;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.protocol.ServiceToolInterface;
import nl.peldevel.servicetoolapp.protocol.StlStateUpdater;

import timber.log.Timber;

public class DisconnectStlTask extends AsyncStlTask
{

	private final StlStateUpdater listener;

	public DisconnectStlTask(StlStateUpdater stlStateUpdater)
	{
		super("");
		this.listener = stlStateUpdater;
	}

	@Override
	public void executeRequest(ServiceToolInterface stl)
	{
		stl.disconnectAsync();
	}

	@Override
	public void handleResponse(String response)
	{
		Timber.e(response);
		// Any response resets to INIT; its content is not inspected.
		listener.setCurrentState(StlStateUpdater.STL_STATE.INIT);

		// Call the disconnect method from the controller in case it is not already done
		MainApplication.getMainApplication().getController().executeDisconnect();
	}

	@Override
	public Set<StlStateUpdater.STL_STATE> getAllowedStates()
	{
		// Allowed only once connected, in UNKNOWN or IDLE.
		return new HashSet<>(Arrays.asList(StlStateUpdater.STL_STATE.UNKNOWN, StlStateUpdater.STL_STATE.IDLE));
	}
}
