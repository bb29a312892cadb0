/*
 * Receives the library's callbacks and turns them into application data. JSON reports become
 * message, connection and battery objects for the library listener. Configuration requests are
 * answered with bytes from the configuration provider or the cache. Multi-block transfers are
 * reassembled before being cached or handed to the application. It also holds the single task
 * awaiting a reply: onResponse passes the reply to that task, then uses StlResponseHandlerListener
 * to clear the queue's waiting flag and wake its consumer.
 */
package nl.peldevel.servicetoolapp.protocol;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.data.BatteryStatus;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.data.MessageReport;
import nl.peldevel.servicetoolapp.protocol.stltask.StlTask;
import nl.peldevel.servicetoolapp.util.caching.CacheFileManager;
import nl.peldevel.servicetoolapp.util.configuration.ConfigurationProvider;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.json.MapToJSON;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class StlResponseHandlerImpl implements StlResponseHandler {

    /**
     * Non-null means demo mode. It drives onIsDemoModeEnabled and selects the demo data.
     */
    private DeviceInformation m_demoDevice = null;
    private ServiceToolLibraryListener m_libraryListener;
    private final ConfigurationProvider m_configurationProvider;
    private StlResponseHandlerListener m_responseListener;
    private CacheFileManager m_cacheFileManager;
    /**
     * The task whose reply is expected. It is set before the task executes and cleared once its
     * reply is handled.
     */
    private StlTask m_Stl_task;
    /**
     * Blocks of a cached-configuration transfer, collected until the last one arrives; cacheSize
     * holds their running total length.
     */
    private List<byte[]> currentCacheByteArray = new ArrayList<>();
    private int cacheSize = 0;
    /**
     * Same accumulation for direct-channel transfers, with size as the running total.
     */
    List<byte[]> currentRequestByteArray =  new ArrayList<>();
    int size = 0;

    StlResponseHandlerImpl(ServiceToolLibraryListener libraryListener, ConfigurationProvider configurationProvider, StlResponseHandlerListener responseListener, CacheFileManager cacheFileManager) {
        m_libraryListener = libraryListener;
        m_configurationProvider = configurationProvider;
        m_responseListener = responseListener;
        m_cacheFileManager = cacheFileManager;
    }

    @Override
    public Short onIsDemoModeEnabled() {
        // The Short is 0 without a demo device and 1 with one, by autoboxing the int literals.
        if(m_demoDevice == null) {
            Timber.d("Demo mode enabled? no");
            return 0;
        }
        Timber.d("Demo mode enabled? yes");
        return 1;
    }

    @Override
    public void onLogMessage(String message) {

        Timber.i(message);

    }

    @Override
    public void onMessageReport(String message) {

        try {

            // The message is parsed as a JSON object and converted to a map for MessageReport.
            // Malformed JSON is logged and the report is dropped.
            Map<String, Object> informationmap = MapToJSON.mapFromJSONObject(new JSONObject(message));

            MessageReport messageReport = new MessageReport();
            messageReport.processMessageReport(informationmap);

            m_libraryListener.newMessageReport(messageReport);

        } catch (JSONException e) {
            Timber.e(e,"JSONException on a message report from the library");
        }

    }

    @Override
    public byte[] onPushDemodata() {
        // Returns null when there is no demo data to push.
        if(m_demoDevice == null) {
            Timber.e("Cannot push demodata, demo device is null");
            return null;
        }

        byte[] data = m_configurationProvider.getDemodata(m_demoDevice);

        // Missing or empty data is only logged; it is still returned to the library unchanged.
        if(data == null || data.length == 0) {
            Timber.e("Cannot push demodata, demo data is null or empty");
        }

        return data;
    }

    @Override
    public byte[] onPushDeviceConfiguration(int protocolnr, int manufacturer, int boilerCode, int parameternumber, short isMaster) {

        // Only the boiler code, manufacturer and parameter number are carried into the lookup
        // device; its other fields stay null.
        DiscoveryDevice discoveryDevice = new DiscoveryDevice(null, (long)boilerCode, manufacturer, (long)parameternumber, null, null, null, null, null);

        byte[] data = m_configurationProvider.getDeviceConfiguration(protocolnr, discoveryDevice);

        // Unlike the datapoints and commandos lookups, a missing main configuration is also
        // reported to the application with the device's name.
        if(data == null || data.length == 0) {
            Timber.e("Cannot push device configuration, device configuration is null or empty");

            String deviceName = m_configurationProvider.getDeviceName(protocolnr, discoveryDevice);
            MainApplication.getMainApplication().invalidOrMissingDeviceConfiguration(deviceName);
        }

        return data;

    }

    @Override
    public byte[] onPushDeviceDatapointsConfiguration(int protocolnr, int manufacturer, int boilerCode, int parameternumber, short isMaster) {

        DiscoveryDevice discoveryDevice = new DiscoveryDevice(null, (long)boilerCode, manufacturer, (long)parameternumber, null, null, null, null, null);

        byte[] data = m_configurationProvider.getDeviceDatapointsConfiguration(protocolnr, discoveryDevice);

        if(data == null || data.length == 0) {
            Timber.e("Cannot push device datapoints configuration, device datapoints configuration is null or empty");
        }

        return data;
    }

    @Override
    public byte[] onPushDeviceCommandosConfiguration(int protocolnr, int manufacturer, int boilerCode, int parameternumber, short isMaster) {

        DiscoveryDevice discoveryDevice = new DiscoveryDevice(null, (long)boilerCode, manufacturer, (long)parameternumber, null, null, null, null, null);

        byte[] data = m_configurationProvider.getDeviceCommandosConfiguration(protocolnr, discoveryDevice);

        if(data == null || data.length == 0) {
            Timber.e("Cannot push device commandos configuration, device commandos configuration is null or empty");
        }

        return data;

    }

    @Override
    public byte[] onPushOBDConfiguration() {
        Timber.d("Push OBD config");

        byte[] data = m_configurationProvider.getObdConfiguration();

        if(data == null || data.length == 0) {
            Timber.e("Cannot push obd configuration, obd configuration is null or empty");
        }

        return data;

    }

    @Override
    public byte[] onPushCachedConfiguration(String path) {
        return m_cacheFileManager.getFileFromCache(path);
    }

    @Override
    public void onResponse(String response) {
        // Clears the queue's waiting flag first, even when no task is pending.
        m_responseListener.receivedResponse();

        Timber.d("Received: %s", response);

        if(m_Stl_task != null) {
            Timber.d("Current task is: %s", m_Stl_task);
            m_Stl_task.handleResponse(response);
            // Cleared before notifying. Once woken, the consumer may call setTask for the next
            // task at once, and clearing afterwards could wipe that task.
            m_Stl_task = null;
            m_responseListener.notifyStlConsumer();
        } else {
            // Without a pending task the consumer is not notified.
            Timber.e("A task response was given, without expecting one!");
        }
    }

    @Override
    public void onStatusReport(String message) {
        try {
            // One status JSON feeds both the connection state and the battery status, and each is
            // forwarded separately.
            Map<String, Object> informationmap = MapToJSON.mapFromJSONObject(new JSONObject(message));

            ConnectionState connectionState = new ConnectionState();
            connectionState.processConnectionStatusReport(informationmap);
            m_libraryListener.newConnectionState(connectionState);

            BatteryStatus batteryStatus = new BatteryStatus();
            batteryStatus.processConnectionStatusReport(informationmap);
            m_libraryListener.newBatteryState(batteryStatus);

        } catch (JSONException e) {
            Timber.e(e,"JSONException on a status report from the device");
        }

    }

    @Override
    public void onCacheConfigurationData(byte[] bytes, long currentBlock, long totalNbrBlocks, String path) {
        currentCacheByteArray.add(bytes);
        cacheSize += bytes.length;
        // Blocks are zero-based, so block totalNbrBlocks - 1 completes the file. Example: blocks
        // of 1600, 1600 and 500 bytes arrive as 0, 1 and 2. At block 2, a 3700-byte array is
        // assembled in arrival order and written to path.
        if (currentBlock == totalNbrBlocks - 1) {
            byte[] cache = new byte[cacheSize];
            int carriedOffset = 0;
            for (byte[] element : currentCacheByteArray) {
                System.arraycopy(element, 0, cache, carriedOffset, element.length);
                carriedOffset += element.length;
            }
            m_cacheFileManager.writeFileToCache(path, cache);
            // Reset so the next transfer starts empty.
            currentCacheByteArray = new ArrayList<>();
            cacheSize = 0;
        }
    }

    @Override
    public void setDemoDevice(DeviceInformation deviceData) {
        m_demoDevice = deviceData;
    }

    @Override
    public void setTask(StlTask stlTask) {
        m_Stl_task = stlTask;
    }

    @Override
    public void onTransferDirectChannelData(byte[] bytes, long currentBlock, long totalNbrBlocks) {
        currentRequestByteArray.add(bytes);
        size += bytes.length;
        // Same zero-based completion rule as the cache transfer. The assembled bytes go to the
        // application instead of the cache.
        if (currentBlock == totalNbrBlocks-1) {
            byte[] data = new byte[size];
            int carriedOffset = 0;
            for (byte[] element : currentRequestByteArray) {
                System.arraycopy(element, 0, data, carriedOffset, element.length);
                carriedOffset += element.length;
            }
            MainApplication.getMainApplication().onDirectChannelData(data);
            currentRequestByteArray = new ArrayList<>();
            size = 0;
        }
    }

    @Override
    public void onReceiveDirectChannelDataResponse(byte[] data, ServiceToolInterface stl) {
        // Blocks are numbered from 0, and each carries the total block count, as
        // onTransferDirectChannelData expects on the receiving side.
        List<byte[]> chunks = createChunks(data);
        int block = 0;
        for (byte[] chunk : chunks) {
            stl.transferDirectChannelData(chunk, block, chunks.size());
            block++;
        }
    }

    private List<byte[]> createChunks(byte[] data) {
        List<byte[]> result = new ArrayList<>();
        int totalSize = data.length;
        int chunkSize = 1600;
        int offset = 0;
        int nextOffset = 0;
        // A do-while loop, so an empty array still yields one empty chunk.
        do {
            // Each chunk takes up to 1600 bytes. Example: 4000 bytes give chunks of 1600, 1600 and
            // 800. 3200 bytes give exactly two chunks, because the loop stops when nextOffset
            // reaches the total.
            nextOffset = offset + Math.min(totalSize - offset, chunkSize);
            byte[] chunk = Arrays.copyOfRange(data, offset, nextOffset);
            offset = nextOffset;
            result.add(chunk);
        } while (nextOffset < totalSize);
        return result;
    }

}
