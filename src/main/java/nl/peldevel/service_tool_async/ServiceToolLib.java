/*
 * Static facade over ServiceToolLibJNI in which each method delegates to the native method of the
 * same name and returns its result, if any. The Async operations take at most one string and
 * return nothing, so their callers get no result from the call itself. Register methods either
 * pass a bare address, unwrapped by the wrapper's getCPtr, or, for the OnLibrary variants, pass
 * that address together with the Java object. This class holds no fields, so any state between
 * calls is kept behind the native methods.
 */
package nl.peldevel.service_tool_async;

public class ServiceToolLib {
  public static void initializeServiceTool() {
    ServiceToolLibJNI.initializeServiceTool();
  }

  public static void unloadServiceTool() {
    ServiceToolLibJNI.unloadServiceTool();
  }

  /**
   * The boolean comes straight from the native call; this wrapper adds no meaning of its own to
   * it.
   */
  public static boolean setDemoMode(boolean isDemoModeEnabled) {
    return ServiceToolLibJNI.setDemoMode(isDemoModeEnabled);
  }

  /**
   * The port name is passed through as is, and a null String reaches the native call unchanged.
   */
  public static void connectAsync(String commPortName) {
    ServiceToolLibJNI.connectAsync(commPortName);
  }

  public static void disconnectAsync() {
    ServiceToolLibJNI.disconnectAsync();
  }

  /**
   * The arguments string is opaque here: Java does no parsing or validation, so its format is set
   * only by the native side. The same holds for every Async method below.
   */
  public static void identifyBoilerAsync(String arguments) {
    ServiceToolLibJNI.identifyBoilerAsync(arguments);
  }

  public static void loadDeviceConfigurationAsync(String arguments) {
    ServiceToolLibJNI.loadDeviceConfigurationAsync(arguments);
  }

  public static void clearDeviceConfigurationAsync(String arguments) {
    ServiceToolLibJNI.clearDeviceConfigurationAsync(arguments);
  }

  public static void discoverBoilerAsync(String arguments) {
    ServiceToolLibJNI.discoverBoilerAsync(arguments);
  }

  public static void readAsync(String arguments) {
    ServiceToolLibJNI.readAsync(arguments);
  }

  public static void writeAsync(String arguments) {
    ServiceToolLibJNI.writeAsync(arguments);
  }

  public static void commandAsync(String arguments) {
    ServiceToolLibJNI.commandAsync(arguments);
  }

  public static void updateFirmwareAsync(String arguments) {
    ServiceToolLibJNI.updateFirmwareAsync(arguments);
  }

  /**
   * Takes no argument, so it cannot name a particular firmware update to cancel.
   */
  public static void cancelUpdateFirmware() {
    ServiceToolLibJNI.cancelUpdateFirmware();
  }

  public static void abortTask() {
    ServiceToolLibJNI.abortTask();
  }

  /**
   * The array reference goes to native code unchanged; how many bytes are read is decided there.
   * The two add methods that follow behave the same way.
   */
  public static void addDemoDataBlock(byte[] block) {
    ServiceToolLibJNI.addDemoDataBlock(block);
  }

  public static void addConfigurationBlock(byte[] block) {
    ServiceToolLibJNI.addConfigurationBlock(block);
  }

  public static void addFirmwareBlock(byte[] block) {
    ServiceToolLibJNI.addFirmwareBlock(block);
  }

  /**
   * dataLength and blockNumber are not checked against data.length here. For example, a length of
   * 10 with a 4-byte array reaches the native call exactly as given.
   */
  public static void transferDirectChannelData(byte[] data, long dataLength, long blockNumber) {
    ServiceToolLibJNI.transferDirectChannelData(data, dataLength, blockNumber);
  }

  public static void transferCachedConfigurationData(byte[] data, long dataLength, long blockNumber) {
    ServiceToolLibJNI.transferCachedConfigurationData(data, dataLength, blockNumber);
  }

  /**
   * Returns whatever String the native side produces for the device name, which may be null;
   * nothing is cached here.
   */
  public static String getViewModel(String deviceName) {
    return ServiceToolLibJNI.getViewModel(deviceName);
  }

  public static String getLibVersion() {
    return ServiceToolLibJNI.getLibVersion();
  }

  /**
   * The suffix is forwarded untouched, and the returned String is not altered in Java.
   */
  public static String getVersionInfo(String suffix) {
    return ServiceToolLibJNI.getVersionInfo(suffix);
  }

  /**
   * The handle is unwrapped with getCPtr, so a null pHandler is sent as address 0 instead of
   * throwing here.
   */
  public static void registerResponseHandler(SWIGTYPE_p_f_p_q_const__char__void pHandler) {
    ServiceToolLibJNI.registerResponseHandler(SWIGTYPE_p_f_p_q_const__char__void.getCPtr(pHandler));
  }

  public static void registerIsDemoModeEnabledHandler(SWIGTYPE_p_f_void__unsigned_char pHandler) {
    ServiceToolLibJNI.registerIsDemoModeEnabledHandler(SWIGTYPE_p_f_void__unsigned_char.getCPtr(pHandler));
  }

  public static void registerPushDemoDataHandler(SWIGTYPE_p_f_void__void pHandler) {
    ServiceToolLibJNI.registerPushDemoDataHandler(SWIGTYPE_p_f_void__void.getCPtr(pHandler));
  }

  /**
   * This method and the next two share one handle type, so the same wrapper object can be passed
   * to any of them.
   */
  public static void registerPushDeviceConfigurationHandler(SWIGTYPE_p_f_int_int_int_int_unsigned_char__void pHandler) {
    ServiceToolLibJNI.registerPushDeviceConfigurationHandler(SWIGTYPE_p_f_int_int_int_int_unsigned_char__void.getCPtr(pHandler));
  }

  public static void registerPushDeviceDatapointsConfigurationHandler(SWIGTYPE_p_f_int_int_int_int_unsigned_char__void pHandler) {
    ServiceToolLibJNI.registerPushDeviceDatapointsConfigurationHandler(SWIGTYPE_p_f_int_int_int_int_unsigned_char__void.getCPtr(pHandler));
  }

  public static void registerPushDeviceCommandosConfigurationHandler(SWIGTYPE_p_f_int_int_int_int_unsigned_char__void pHandler) {
    ServiceToolLibJNI.registerPushDeviceCommandosConfigurationHandler(SWIGTYPE_p_f_int_int_int_int_unsigned_char__void.getCPtr(pHandler));
  }

  public static void registerPushOBDConfigurationHandler(SWIGTYPE_p_f_void__void pHandler) {
    ServiceToolLibJNI.registerPushOBDConfigurationHandler(SWIGTYPE_p_f_void__void.getCPtr(pHandler));
  }

  public static void registerPushCachedConfigurationHandler(SWIGTYPE_p_f_p_q_const__char__void pHandler) {
    ServiceToolLibJNI.registerPushCachedConfigurationHandler(SWIGTYPE_p_f_p_q_const__char__void.getCPtr(pHandler));
  }

  public static void registerMessageReportHandler(SWIGTYPE_p_f_p_q_const__char__void pHandler) {
    ServiceToolLibJNI.registerMessageReportHandler(SWIGTYPE_p_f_p_q_const__char__void.getCPtr(pHandler));
  }

  public static void registerStatusReportHandler(SWIGTYPE_p_f_p_q_const__char__void pHandler) {
    ServiceToolLibJNI.registerStatusReportHandler(SWIGTYPE_p_f_p_q_const__char__void.getCPtr(pHandler));
  }

  /**
   * The context value is passed beside the address untouched; this class never reads or interprets
   * it.
   */
  public static void setLogHandler(SWIGTYPE_p_f_p_q_const__char__void pHandler, long context) {
    ServiceToolLibJNI.setLogHandler(SWIGTYPE_p_f_p_q_const__char__void.getCPtr(pHandler), context);
  }

  public static void registerDirectChannel(SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int__void pHandler) {
    ServiceToolLibJNI.registerDirectChannel(SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int__void.getCPtr(pHandler));
  }

  public static void registerConfigurationCache(SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int_p_q_const__char__void pHandler) {
    ServiceToolLibJNI.registerConfigurationCache(SWIGTYPE_p_f_p_q_const__unsigned_char_unsigned_int_unsigned_int_unsigned_int_p_q_const__char__void.getCPtr(pHandler));
  }

  /**
   * The OnLibrary variants pass the proxy object as well as its address, so native code gets a
   * reference to the Java instance. A null argument sends 0 and null. A ResponseHandlerProxy after
   * delete() sends address 0 together with a still non-null object.
   */
  public static void registerResponseHandlerOnLibrary(ResponseHandlerProxy pHandler) {
    ServiceToolLibJNI.registerResponseHandlerOnLibrary(ResponseHandlerProxy.getCPtr(pHandler), pHandler);
  }

  public static void registerIsDemoModeEnabledHandlerOnLibrary(IsDemoModeEnabledHandlerProxy pHandler) {
    ServiceToolLibJNI.registerIsDemoModeEnabledHandlerOnLibrary(IsDemoModeEnabledHandlerProxy.getCPtr(pHandler), pHandler);
  }

  /**
   * Follows the same address-plus-object pattern as the other OnLibrary methods, with context
   * forwarded as a third argument.
   */
  public static void registerLogHandlerOnLibrary(LogHandlerProxy pHandler, long context) {
    ServiceToolLibJNI.registerLogHandlerOnLibrary(LogHandlerProxy.getCPtr(pHandler), pHandler, context);
  }

  public static void registerStatusReportHandlerOnLibrary(StatusReportHandlerProxy pHandler) {
    ServiceToolLibJNI.registerStatusReportHandlerOnLibrary(StatusReportHandlerProxy.getCPtr(pHandler), pHandler);
  }

  public static void registerMessageReportHandlerOnLibrary(MessageReportHandlerProxy pHandler) {
    ServiceToolLibJNI.registerMessageReportHandlerOnLibrary(MessageReportHandlerProxy.getCPtr(pHandler), pHandler);
  }

  public static void registerPushDemodataHandlerOnLibrary(PushDemodataHandlerProxy pHandler) {
    ServiceToolLibJNI.registerPushDemodataHandlerOnLibrary(PushDemodataHandlerProxy.getCPtr(pHandler), pHandler);
  }

  public static void registerPushDeviceConfigurationHandlerOnLibrary(PushDeviceConfigurationHandlerProxy pHandler) {
    ServiceToolLibJNI.registerPushDeviceConfigurationHandlerOnLibrary(PushDeviceConfigurationHandlerProxy.getCPtr(pHandler), pHandler);
  }

  public static void registerPushDeviceDatapointsConfigurationHandlerOnLibrary(PushDeviceDatapointsConfigurationHandlerProxy pHandler) {
    ServiceToolLibJNI.registerPushDeviceDatapointsConfigurationHandlerOnLibrary(PushDeviceDatapointsConfigurationHandlerProxy.getCPtr(pHandler), pHandler);
  }

  public static void registerPushDeviceCommandosConfigurationHandlerOnLibrary(PushDeviceCommandosConfigurationHandlerProxy pHandler) {
    ServiceToolLibJNI.registerPushDeviceCommandosConfigurationHandlerOnLibrary(PushDeviceCommandosConfigurationHandlerProxy.getCPtr(pHandler), pHandler);
  }

  public static void registerPushOBDConfigurationHandlerOnLibrary(PushOBDConfigurationHandlerProxy pHandler) {
    ServiceToolLibJNI.registerPushOBDConfigurationHandlerOnLibrary(PushOBDConfigurationHandlerProxy.getCPtr(pHandler), pHandler);
  }

  public static void registerPushCachedConfigurationHandlerOnLibrary(PushCachedConfigurationHandlerProxy pHandler) {
    ServiceToolLibJNI.registerPushCachedConfigurationHandlerOnLibrary(PushCachedConfigurationHandlerProxy.getCPtr(pHandler), pHandler);
  }

  /**
   * The parameter is named callback rather than pHandler, but it is forwarded in the same
   * address-plus-object form.
   */
  public static void registerDirectChannelOnLibrary(TransferDirectChannelDataCallbackProxy callback) {
    ServiceToolLibJNI.registerDirectChannelOnLibrary(TransferDirectChannelDataCallbackProxy.getCPtr(callback), callback);
  }

  public static void registerCacheConfigurationDataCallbackOnLibrary(CacheConfigurationDataCallbackProxy pHandler) {
    ServiceToolLibJNI.registerCacheConfigurationDataCallbackOnLibrary(CacheConfigurationDataCallbackProxy.getCPtr(pHandler), pHandler);
  }

}
