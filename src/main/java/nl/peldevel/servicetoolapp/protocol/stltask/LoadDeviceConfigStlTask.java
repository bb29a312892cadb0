/*
 * Loads the configuration of one device and, on success, forwards the discovery BoilerData it was
 * given to the controller. The address sent is the device id passed to the constructor.
 */
package nl.peldevel.servicetoolapp.protocol.stltask;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.protocol.ServiceToolInterface;
import nl.peldevel.servicetoolapp.protocol.StlStateUpdater;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class LoadDeviceConfigStlTask extends AsyncStlTask
{
    /**
     * Null for every device but the last of a discovery pass; a success then forwards nothing.
     */
    private BoilerData boilerData;

    public LoadDeviceConfigStlTask(String deviceAddress, BoilerData boilerData)
    {
        super(deviceAddress);
        this.boilerData = boilerData;
    }

    @Override
    public void executeRequest(ServiceToolInterface stl)
    {
        try
        {
            JSONObject object = new JSONObject();
            // m_deviceId holds the address given to the constructor.
            object.put("deviceAddress", m_deviceId);
            stl.loadDeviceConfigurationAsync(object.toString());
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
            // Only result 0 forwards data, and only when boilerData is set.
            if (resultCode == 0)
            {
                if (boilerData != null)
                {
                    MainApplication.getMainApplication().getController().receivedBoilerData(boilerData);
                }
            }
            else if (resultCode != 3)
            {
                Timber.e("Result code cannot be handled: %s", jsonResponse.getInt("result"));
                // Failure is reported, but the state is left at IDLE. An abort (3) comes from a
                // closing connection, whose queued disconnect must not be cleared.
                MainApplication.getMainApplication().getStlManager().loadDeviceConfigFailed();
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
        // Allowed only in IDLE, the state a successful identification sets.
        return new HashSet<>(Collections.singletonList(StlStateUpdater.STL_STATE.IDLE));
    }
}
