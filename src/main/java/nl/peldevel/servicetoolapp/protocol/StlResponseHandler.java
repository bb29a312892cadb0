/*
 * Callbacks raised by the library wrapper or StlManager, plus two setters StlManager uses:
 * setDemoDevice chooses demo data and setTask names the task awaiting a reply. The onPush methods
 * return configuration or demo bytes to the library. The transfer and cache methods receive data
 * in numbered blocks, and onResponse delivers a task's reply.
 */
package nl.peldevel.servicetoolapp.protocol;

import nl.peldevel.servicetoolapp.protocol.stltask.StlTask;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;

public interface StlResponseHandler {

    // --
    //
    // The following functions are responses and callbacks that come from StlManager and/or ServiceToolWrapper.

    void onReceiveDirectChannelDataResponse(byte[] parsedData, ServiceToolInterface stl);

    /**
     * block runs from 0 to blockCount - 1.
     */
    void onTransferDirectChannelData(byte[] bytes, long block, long blockCount);

    Short onIsDemoModeEnabled();

    void onLogMessage(String message);

    void onMessageReport(String message);

    byte[] onPushOBDConfiguration();

    byte[] onPushDemodata();

    /**
     * Returns the configuration bytes the provider holds for the identified device.
     */
    byte[] onPushDeviceConfiguration(int protocolnr, int manufacturer, int boilerCode, int parameternumber, short isMaster);

    byte[] onPushDeviceDatapointsConfiguration(int protocolnr, int manufacturer, int boilerCode, int parameternumber, short isMaster);

    byte[] onPushDeviceCommandosConfiguration(int protocolnr, int manufacturer, int boilerCode, int parameternumber, short isMaster);

    byte[] onPushCachedConfiguration(String path);

    void onCacheConfigurationData(byte[] bytes, long block, long blockCount, String path);

    void onResponse(String response);

    void onStatusReport(String message);

    void setDemoDevice(DeviceInformation deviceData);

    void setTask(StlTask stlTask);

}
