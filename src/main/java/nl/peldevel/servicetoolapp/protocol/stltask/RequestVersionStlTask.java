/*
 * Fetches version information synchronously: getVersionInfo returns the JSON reply at once, and
 * the callback receives the OBD and library versions, or two nulls if building or parsing fails.
 */
package nl.peldevel.servicetoolapp.protocol.stltask;

import java.util.Collections;
import java.util.Set;

import nl.peldevel.servicetoolapp.protocol.ServiceToolInterface;
import nl.peldevel.servicetoolapp.protocol.StlStateUpdater;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestVersionStlTask extends SyncStlTask
{
    @Override
    public void executeRequest(ServiceToolInterface stl)
    {
        String jsonResult = "";
        JSONObject requestObject = new JSONObject();
        try
        {
            requestObject.put("Version", true);
            requestObject.put("OBDVersion", true);
            requestObject.put("libraryVersion", true);
            // The call blocks and returns the reply directly, unlike the async tasks.
            jsonResult = stl.getVersionInfo(requestObject.toString());

            JSONObject jsonResponse = new JSONObject(jsonResult);
            // Keys read are "obdVersion" and "libraryVersion"; if either is missing getString
            // throws and the callback gets nulls instead.
            callback.gotVersionInfo(jsonResponse.getString("obdVersion"), jsonResponse.getString("libraryVersion"));
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            callback.gotVersionInfo(null, null);
        }
    }

    public RequestVersionStlTask(VersionInfoCallback callback)
    {
        super("");
        this.callback = callback;
    }

    public interface VersionInfoCallback
    {
        void gotVersionInfo(String obdVersion, String libraryVersion);
    }

    VersionInfoCallback callback;

    @Override
    public Set<StlStateUpdater.STL_STATE> getAllowedStates()
    {
        // Allowed in every state, even before connecting.
        return Collections.singleton(StlStateUpdater.STL_STATE.ALL);
    }
}
