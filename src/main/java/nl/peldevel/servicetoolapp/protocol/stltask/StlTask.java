/*
 * Base for one request and reply exchange with the service tool library, tied to the device it
 * targets. It holds the JSON key names and result codes that subclasses use to build requests and
 * read replies. It declares four operations a task must provide: write its request, parse a
 * serialized reply, name the library states it accepts, and say whether its reply arrives
 * separately from the request call.
 */
package nl.peldevel.servicetoolapp.protocol.stltask;

import java.util.Set;

import nl.peldevel.servicetoolapp.protocol.ServiceToolInterface;
import nl.peldevel.servicetoolapp.protocol.StlStateUpdater;

public abstract class StlTask
{
    protected static final String DISCOVER_USER_LEVEL = "userLevel";
    protected static final String DISCOVER_GATEWAY = "gateway";
    protected static final String DISCOVER_BLUETOOTH_GATEWAY_VALUE = "gtw35";
    protected static final String DISCOVER_WIFI_GATEWAY_VALUE = "gtw05";

    protected static final String REQUEST = "request";
    protected static final String REQUEST_TYPE = "type";
    protected static final String REQUEST_COMMAND_IDENTIFIER = "commandIdentifier";
    protected static final String REQUEST_DATA_IDENTIFIER = "dataIdentifier";
    protected static final String REQUEST_DEVICE_ADDRESS = "deviceAddress";
    protected static final String REQUEST_DATA = "data";
    protected static final String REQUEST_SELECTION_IDS = "selectionIDs";

    /**
     * Result codes read from the reply's result field: 0 success, 1 a boiler error, 2 a
     * communication error, 3 aborted; SendDataStlTask treats any other value as unknown.
     */
    protected static final String RESPONSE_RESULT = "result";
    protected static final int RESPONSE_RESULT_SUCCESS = 0;
    protected static final int RESPONSE_RESULT_BOILERERROR = 1;
    protected static final int RESPONSE_RESULT_COMMUNICATIONERROR = 2;
    protected static final int RESPONSE_RESULT_ABORTED = 3;
    protected static final String RESPONSE_DATA = "data";
    protected static final String RESPONSE_METADATA = "metadata";
    protected static final String RESPONSE_ERRORMESSAGE = "errorMessage";

    protected static final String VERSION_INFO_REQUEST_VERSION = "Version";
    protected static final String VERSION_INFO_REQUEST_OBDVERSION = "OBDVersion";
    protected static final String VERSION_INFO_REQUEST_LIBRARYVERSION = "libraryVersion";
    protected static final boolean VERSION_INFO_REQUEST_VERSION_VALUE = true;
    protected static final boolean VERSION_INFO_REQUEST_OBDVERSION_VALUE = true;
    protected static final String VERSION_INFO_RESPONSE_VERSION = "obdVersion";

    /**
     * Sent as the deviceAddress value of a request; final, so fixed at construction.
     */
    protected final String m_deviceId;

    public StlTask(final String deviceId)
    {
        m_deviceId = deviceId;
    }

    public abstract void executeRequest(final ServiceToolInterface stl);
    public abstract void handleResponse(final String serializedResponse);
    public abstract Set<StlStateUpdater.STL_STATE> getAllowedStates();
    /**
     * False means the answer is handled inside executeRequest and handleResponse is not used, as
     * SyncStlTask enforces.
     */
    public abstract boolean isAsync();
}
