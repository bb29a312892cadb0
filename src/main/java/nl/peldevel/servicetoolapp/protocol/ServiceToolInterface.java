package nl.peldevel.servicetoolapp.protocol;

import java.util.Map;

/**
 * Entry points into the service tool library. Methods ending in Async only start a task and return
 * nothing, so their results never come back through this interface. getVersionInfo, getViewModel
 * and getViewModelRaw answer directly instead. Task requests are JSON text held in plain strings,
 * so a malformed request is not caught at compile time.
 */
public interface ServiceToolInterface {

    /**
     * Starts an asynchronous discoverBoiler() task.
     *
     * @param stlTask Request information object formatted as a JSON object.
     */
    void discoverBoilerAsync(String stlTask);

    /**
     * Starts an asynchronous connect() task.
     *
     * @param stlTask Request information object formatted as a JSON object.
     */
    void connectAsync(String stlTask);

    /**
     * Starts an asynchronous identifyBoiler() task.
     *
     * @param stlTask Request information object formatted as a JSON object.
     */
    void identifyBoilerAsync(String stlTask);

    /**
     * Starts an asynchronous loadDeviceConfiguration() task.
     *
     * @param stlTask Request information object formatted as a JSON object.
     */
    void loadDeviceConfigurationAsync(String stlTask);

    /**
     * Starts an asynchronous read task.
     *
     * @param stlTask Request information object formatted as a JSON object.
     */
    void readAsync(String stlTask);

    /**
     * Starts an asynchronous write task
     *
     * @param stlTask Request information object formatted as a JSON object.
     */
    void writeAsync(String stlTask);

    /**
     * Starts an asynchronous command task.
     *
     * @param stlTask Request information object formatted as a JSON object.
     */
    void commandAsync(String stlTask);

    /**
     * Aborts current asynchronous task.
     */
    void abortCurrentTask();

    /**
     * Retrieve version information from library and firmware.
     *
     * @param stlTask Request information object formatted as a JSON resultstring.
     */
    String getVersionInfo(String stlTask);


    /**
     * Set LibLogLevel log level.
     *
     * @param logLevel log level
     */
    void setLogLevel(int logLevel);

    /**
     * Get viewmodel of specified group from current configuration.
     *
     * @param displaygroup Name of group in viewmodel.
     * @return Requested part of current viewmodel in a JSON object.
     */
    Map<String, Object> getViewModel(String displaygroup);


    /**
     * Get viewmodel of specified group from current configuration.
     *
     * @param displaygroup Name of group in viewmodel.
     * @return Requested part of current viewmodel in raw json data representation.
     */
    String getViewModelRaw(String displaygroup);


    /**
     * Disconnect from current device.
     */
    void disconnectAsync();


    /**
     * Enable/disable demo mode.
     *
     * @param enable true to enable.
     */
    void setDemoMode(boolean enable);

    /**
     * Transfer data over the direct channel.
     *
     * @param fileBytes Data to send
     * @param pushDataSize block of the data
     * @param pushBlocks number of blocks
     */
    void transferDirectChannelData(final byte[] fileBytes, final long pushDataSize, final long pushBlocks);
}
