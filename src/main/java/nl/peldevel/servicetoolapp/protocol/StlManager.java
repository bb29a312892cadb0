/*
 * Serialises all communication with the service-tool library through one task queue. Each public
 * request method wraps its arguments in a StlTask and adds it to StlQueueManager, whose consumer
 * thread calls back executeActionRequest one task at a time. There the state manager decides
 * whether the task may run, the response handler learns which task awaits a reply, and the task
 * runs against the library wrapper. Replies flow from the wrapper into the response handler, which
 * passes them to the task and wakes the queue. discoverDevice or connectToOffline must start the
 * queue before other requests are accepted, and the connected flag gates view-model reads,
 * disconnect and rediscovery.
 */
package nl.peldevel.servicetoolapp.protocol;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.Controller;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.device.SelectedDeviceController;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.Data;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.protocol.stltask.ConnectStlTask;
import nl.peldevel.servicetoolapp.protocol.stltask.DisconnectStlTask;
import nl.peldevel.servicetoolapp.protocol.stltask.IdentifyBoilerStlTask;
import nl.peldevel.servicetoolapp.protocol.stltask.LoadDeviceConfigStlTask;
import nl.peldevel.servicetoolapp.protocol.stltask.OfflineConnectStlTask;
import nl.peldevel.servicetoolapp.protocol.stltask.RequestDataStlTask;
import nl.peldevel.servicetoolapp.protocol.stltask.RequestVersionStlTask;
import nl.peldevel.servicetoolapp.protocol.stltask.SendCommandStlTask;
import nl.peldevel.servicetoolapp.protocol.stltask.SendDataStlTask;
import nl.peldevel.servicetoolapp.protocol.stltask.StlTask;
import nl.peldevel.servicetoolapp.protocol.stltask.StlTaskResult;
import nl.peldevel.servicetoolapp.util.caching.CacheFileManager;
import nl.peldevel.servicetoolapp.util.configuration.ConfigurationProvider;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Class is used to manage stl communication
 * <p>
 * Stl manager hosts the direct stl controller implementation.
 * Tasks are placed on a queue, which is used to ensure only a single stl action at a time. Stl actions are not allowed to run in parallel.
 * A stlTask is either synchronous, in which case the next task runs right after it,
 * or asynchronous, in which case the queue waits for its response before running the next task.
 */
public class StlManager implements ActionRequestExecutor {

    // Queue related
    private StlQueueManager m_stlQueueManager;

    // Library interface
    private ServiceToolInterface m_serviceTool;
    /**
     * Set by identifyBoiler and cleared by disconnect. It is not set when the connect task is
     * queued, so discoverDevice stays allowed until identification has been requested.
     */
    private boolean connected;

    // Other objects
    private Controller m_controller;
    private SelectedDeviceController m_selectedDeviceController;

    // Configuration context
    private List<String> m_requestableDataTypes = new CopyOnWriteArrayList<>();

    // Response objects
    private ScheduledExecutorService deviceDiscoveryService;
    private final int DISCOVERY_INTERVAL_IN_SECONDS = 60;
    private StlResponseHandler m_stlResponseHandler;

    private StlStateManager m_stlStateManager;

    /**
     * The queue manager is passed to the response handler as its listener, so replies can release
     * the waiting consumer. The wrapper receives the response handler, so library callbacks reach
     * it. The debug level is read once here from the application's user-level controller.
     */
    public StlManager(Controller controller, SelectedDeviceController selectedDeviceController, ConfigurationProvider configurationProvider, CacheFileManager cacheFileManager) {
        m_selectedDeviceController = selectedDeviceController;
        m_stlQueueManager = new StlQueueManager();

        m_stlStateManager = new StlStateManager();

        m_stlResponseHandler = new StlResponseHandlerImpl(controller, configurationProvider, m_stlQueueManager, cacheFileManager);
        int debuglevel = MainApplication.getMainApplication().getUserLevelController().getCurrentDebugLevel().getDebugLevel();

        m_serviceTool = new ServiceToolWrapper(m_stlResponseHandler, debuglevel);
        m_controller = controller;
    }

    public void connectToOffline(DeviceInformation currentDeviceInformation) {
        // Starting is a no-op when the consumer already runs. Without it, addTask would only log
        // the task and drop it.
        m_stlQueueManager.start(this);
        OfflineConnectStlTask connectTask = new OfflineConnectStlTask(m_controller, currentDeviceInformation);
        m_stlQueueManager.addTask(connectTask);
    }

    public void discoverDevice() {
        // Rejected while connected, so disconnect must clear the flag first.
        if(!connected) {

            AppModeController.ApplicationMode applicationMode = MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode();
            // Only wifi, bluetooth and demo modes may open a connection here. Any other mode is
            // logged as an error and nothing is queued.
            if (applicationMode == AppModeController.ApplicationMode.WIFI_MODE || applicationMode == AppModeController.ApplicationMode.BLUETOOTH_MODE || applicationMode == AppModeController.ApplicationMode.DEMO_MODE) {
                // Start up connection to interface
                m_stlQueueManager.start(this);

                ConnectStlTask connectTask = new ConnectStlTask(m_stlStateManager);
                m_stlQueueManager.addTask(connectTask);
            } else {
                Timber.e("discoverDevice() was called when it was not allowed to be called!");
            }
        } else {
            Timber.e("Connect request called while stl is still connected.");
        }
    }

    public void identifyBoiler() {
        // Marks the manager connected as soon as identification is queued, before the library has
        // answered. From here on getViewModel reads from the wrapper and disconnect takes effect.
        connected = true;

        IdentifyBoilerStlTask identifyBoilerStlTask = new IdentifyBoilerStlTask(m_stlStateManager);
        m_stlQueueManager.addTask(identifyBoilerStlTask);

    }

    public void loadDeviceConfiguration(String deviceId, BoilerData boilerData) {
        // No selected-device check here, because the caller supplies the device id.
        LoadDeviceConfigStlTask loadDeviceConfigStlTask = new LoadDeviceConfigStlTask(deviceId, boilerData);
        m_stlQueueManager.addTask(loadDeviceConfigStlTask);
    }

    public void sendDataObject(Data data, SendDataStlTask.SendDataResult resultListener) {

        // The data is converted and aimed at the currently selected device. When no device is
        // selected, the task is built but never queued, so nothing is sent.
        BoilerData boilerData = data.convertToBoilerData();

        String selectedDeviceId = null;

        DiscoveryDevice selectedDevice = m_selectedDeviceController.getSelectedDevice();
        if(selectedDevice != null) {
            selectedDeviceId = selectedDevice.getDeviceId();
        }

        SendDataStlTask task = new SendDataStlTask(selectedDeviceId, boilerData, resultListener);
        if(selectedDeviceId != null) {
            m_stlQueueManager.addTask(task);
        }
    }

    public void sendCommand(String command) {
        // Passes a null result listener.
        this.sendCommand(command, null);
    }

    public void sendCommand(String command, SendCommandStlTask.SendCommandResult resultListener) {

        // Same selected-device rule as sendDataObject: without a selection the command is dropped.
        String selectedDeviceId = null;

        DiscoveryDevice selectedDevice = m_selectedDeviceController.getSelectedDevice();
        if(selectedDevice != null) {
            selectedDeviceId = selectedDevice.getDeviceId();
        }

        SendCommandStlTask task = new SendCommandStlTask(selectedDeviceId, command, resultListener);
        if(selectedDeviceId != null) {
            m_stlQueueManager.addTask(task);
        }
    }

    /**
     * @param command the combined command JSONObject that will be send, multiple commands are supported!
     */
    public void sendCommand(JSONObject command, SendCommandStlTask.SendCommandResult resultListener) {

        DiscoveryDevice selectedDevice = m_selectedDeviceController.getSelectedDevice();

        if(selectedDevice != null) {

            // The whole JSON object becomes one task, so the several commands it may hold go out
            // as one queued action.
            SendCommandStlTask task = new SendCommandStlTask(selectedDevice.getDeviceId(), command, resultListener);
            m_stlQueueManager.addTask(task);

        }

    }

    public void requestData(String deviceId, String dataType, List<String> ids) {

        // Takes an explicit device id, so this works without a selected device; no result listener
        // is attached.
        RequestDataStlTask task = new RequestDataStlTask(deviceId, dataType, ids, null);
        m_stlQueueManager.addTask(task);

    }

    public void requestData(String dataType)
    {
        // The cast selects the StlTaskResult overload; a bare null would also match the List
        // overload and be ambiguous.
        requestData(dataType, (StlTaskResult)null);
    }

    public void requestData(String dataType, StlTaskResult resultListener) {

        DiscoveryDevice selectedDevice = m_selectedDeviceController.getSelectedDevice();

        // Returns silently when no device is selected. Otherwise the task is queued with no id
        // list.
        if(selectedDevice == null) {
            return;
        }

        RequestDataStlTask task = new RequestDataStlTask(selectedDevice.getDeviceId(), dataType, null, resultListener);
        m_stlQueueManager.addTask(task);

    }

    public void requestData(String dataType, List<String> ids) {
        requestData(dataType, ids, null);
    }

    public void requestData(String dataType, List<String> ids, StlTaskResult resultListener) {

        DiscoveryDevice selectedDevice = m_selectedDeviceController.getSelectedDevice();

        // Same rule as the overload above, but the given ids are passed to the task.
        if(selectedDevice == null) {
            return;
        }

        RequestDataStlTask task = new RequestDataStlTask(selectedDevice.getDeviceId(), dataType, ids, resultListener);
        m_stlQueueManager.addTask(task);

    }

    /**
     * Runs on the queue's consumer thread. The handler must learn the task before executeRequest
     * starts, because onResponse routes a reply only to the task stored there.
     */
    @Override
    public void executeActionRequest(StlTask stlTask) {

        if (m_stlStateManager.isStlTaskAllowed(stlTask)) {
            m_stlResponseHandler.setTask(stlTask);
            stlTask.executeRequest(m_serviceTool);
        } else {
            // A task the state manager refuses is logged and never executed.
            Timber.e("This task was not allowed: %s", stlTask);
        }
    }

    public void setDemoDevice(DeviceInformation deviceData){
        // A non-null device gives the handler a source for demo data and switches the wrapper into
        // demo mode. Null turns both off.
        m_stlResponseHandler.setDemoDevice(deviceData);
        m_serviceTool.setDemoMode(deviceData != null);
    }

    public void setLogLevel(int logLevel) {
        m_serviceTool.setLogLevel(logLevel);
    }

    public Map<String, Object> getViewModel(String deviceId) {
        // Returns null until identifyBoiler has set connected, and again after disconnect.
        if(connected) {
            return m_serviceTool.getViewModel(deviceId);
        } else {
            return null;
        }
    }

    public String getViewModelRaw(String deviceId) {
        // Unlike getViewModel, this reads from the wrapper whatever the connected flag says.
        return m_serviceTool.getViewModelRaw(deviceId);
    }

    public void requestVersionInfo(RequestVersionStlTask.VersionInfoCallback callback) {
        RequestVersionStlTask requestVersionStlTask = new RequestVersionStlTask(callback);
        m_stlQueueManager.addTask(requestVersionStlTask);
    }

    /**
     * Rebuilds the list from scratch, so data types from an older configuration do not linger. The
     * keys of the ViewModelItems map become the requestable types.
     */
    public void newConfiguration(Map<String, Object> configuration) {
        // Whenever a new protocol configuration arrives, this is called and the requestableDataTypes are updated.

        m_requestableDataTypes = new CopyOnWriteArrayList<>();
        // If ViewModelItems is missing, keySet throws a NullPointerException; if it is not a map,
        // the cast throws a ClassCastException.
        for(String key : ((Map<String, Object>)configuration.get("ViewModelItems")).keySet()) {
            m_requestableDataTypes.add(key);
        }

        // Always allow the discovery dataType.
        if(!m_requestableDataTypes.contains("discovery")) {
            // Added only when absent, so the list holds no duplicate entry.
            m_requestableDataTypes.add("discovery");
        }
    }

    public void abortCurrentTaskIfBusy() {
        // The queue reports waiting only while an asynchronous task blocks for its reply. An abort
        // therefore reaches the library only in that window.
        if(m_stlQueueManager.isConsumerWaiting()) {
            m_serviceTool.abortCurrentTask();
        } else {
            Timber.i("No need to abort!");
        }
    }

    public void disconnect() {
        if(connected) {
            DisconnectStlTask disconnectStlTask = new DisconnectStlTask(m_stlStateManager);
            m_stlQueueManager.addTask(disconnectStlTask);

            // The flag is cleared right after queueing, before the disconnect task has run. A
            // following discoverDevice call is therefore accepted at once, and its connect task
            // queues behind the disconnect.
            connected = false;
        }
    }

    public void clearQueue() {
        // Drops pending tasks only. A task the consumer has already taken keeps running.
        m_stlQueueManager.clear();
    }

    public void stop() {
        // Sets the queue's stop flag and empties it. The consumer loop checks that flag between
        // tasks.
        m_stlQueueManager.stop();
    }

    // --
    //
    // The following functions are added for responding to certain situations.

    public void onReceiveDirectChannelDataResponse(byte[] parsedData) {
        // The handler splits the data into blocks of up to 1600 bytes and pushes each one through
        // the wrapper.
        m_stlResponseHandler.onReceiveDirectChannelDataResponse(parsedData, m_serviceTool);
    }

    // --
    //
    // The following functions are added so that when a specific task fails, the connection is re-established

    public void connectFailed() {

        Timber.e("Connect failed, retrying...");
        // Pending tasks are dropped first, so nothing queued for the failed connection runs before
        // the new connect task.
        m_stlQueueManager.clear();
        discoverDevice();

    }

    public void identifyFailed() {

        Timber.e("Identify failed, retrying...");
        m_stlQueueManager.clear();
        // disconnect must come before discoverDevice. It queues a disconnect and clears connected,
        // which discoverDevice requires; otherwise the retry would be refused as still connected.
        disconnect();
        discoverDevice();

    }

    public void loadDeviceConfigFailed() {

        Timber.e("loadDeviceConfigFailed failed, retrying...");
        // Same recovery sequence as identifyFailed.
        m_stlQueueManager.clear();
        disconnect();
        discoverDevice();

    }

    public void newConnectionState(ConnectionState connectionState) {
    }

}
