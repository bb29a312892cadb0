/*
 * Declares the Java side of the native service-tool binding as static native entry points plus
 * static upcall methods. Proxy classes such as StatusReportHandlerProxy create their native
 * counterparts through new_*, link them through *_director_connect and free them through delete_*.
 * They pass their pointers, as longs obtained from getCPtr, to the register* methods. Operations
 * such as connectAsync, readAsync or addFirmwareBlock go straight to native code with strings or
 * byte arrays. In the other direction, native code calls the public static SwigDirector_* methods,
 * each forwarding its arguments to the matching on* method of the given proxy, so a Java subclass
 * overriding it receives the event.
 */
package nl.peldevel.service_tool_async;

public class ServiceToolLibJNI {
  static {
    swig_module_init();
  }
  public final native static void initializeServiceTool();
  public final native static void unloadServiceTool();
  /**
   * Private and called only from the static block above, so it runs once per class initialization.
   */
  private native static void swig_module_init();
  /**
   * Each register* method here receives only a raw native address as a long, such as the value
   * getCPtr returns for a proxy; getCPtr(null) yields 0. The Java object behind the address is not
   * passed, so this call does nothing to keep it reachable.
   */
  public final native static void registerResponseHandler(long jarg1);
  public final native static void registerStatusReportHandler(long jarg1);
  public final native static void registerIsDemoModeEnabledHandler(long jarg1);
  public final native static void registerMessageReportHandler(long jarg1);
  public final native static void registerPushDemoDataHandler(long jarg1);
  public final native static void registerPushDeviceConfigurationHandler(long jarg1);
  public final native static void registerPushDeviceDatapointsConfigurationHandler(long jarg1);
  public final native static void registerPushDeviceCommandosConfigurationHandler(long jarg1);
  public final native static void registerPushOBDConfigurationHandler(long jarg1);
  public final native static void registerConfigurationCache(long jarg1);
  public final native static void registerPushCachedConfigurationHandler(long jarg1);
  public final native static void registerDirectChannel(long jarg1);
  /**
   * Takes two native addresses instead of one; its sibling registerLogHandlerOnLibrary likewise
   * carries an extra long after the proxy.
   */
  public final native static void setLogHandler(long jarg1, long jarg1_);
  /**
   * The *OnLibrary variants pass the address together with the Java proxy it belongs to, the same
   * address-plus-object pair the per-proxy calls below use; the object argument holds a reference
   * to the proxy for the duration of the native call.
   */
  public final native static void registerResponseHandlerOnLibrary(long jarg1, ResponseHandlerProxy jarg1_);
  public final native static void registerStatusReportHandlerOnLibrary(long jarg1, StatusReportHandlerProxy jarg1_);
  public final native static void registerIsDemoModeEnabledHandlerOnLibrary(long jarg1, IsDemoModeEnabledHandlerProxy jarg1_);
  public final native static void registerMessageReportHandlerOnLibrary(long jarg1, MessageReportHandlerProxy jarg1_);
  public final native static void registerPushDemodataHandlerOnLibrary(long jarg1, PushDemodataHandlerProxy jarg1_);
  public final native static void registerPushDeviceConfigurationHandlerOnLibrary(long jarg1, PushDeviceConfigurationHandlerProxy jarg1_);
  public final native static void registerPushDeviceDatapointsConfigurationHandlerOnLibrary(long jarg1, PushDeviceDatapointsConfigurationHandlerProxy jarg1_);
  public final native static void registerPushDeviceCommandosConfigurationHandlerOnLibrary(long jarg1, PushDeviceCommandosConfigurationHandlerProxy jarg1_);
  public final native static void registerPushOBDConfigurationHandlerOnLibrary(long jarg1, PushOBDConfigurationHandlerProxy jarg1_);
  public final native static void registerPushCachedConfigurationHandlerOnLibrary(long jarg1, PushCachedConfigurationHandlerProxy jarg1_);
  public final native static void registerDirectChannelOnLibrary(long jarg1, TransferDirectChannelDataCallbackProxy jarg1_);
  public final native static void registerCacheConfigurationDataCallbackOnLibrary(long jarg1, CacheConfigurationDataCallbackProxy jarg1_);
  public final native static void registerLogHandlerOnLibrary(long jarg1, LogHandlerProxy jarg1_, long jarg2);
  /**
   * new_* allocates a native object and returns its address as a long; the public no-argument
   * constructors of the shown proxies store it with ownership set to true.
   */
  public final native static long new_ResponseHandlerProxy();
  /**
   * The shown proxies call delete_* only from delete() while they own the object, and clear their
   * flag and pointer around it, so that path frees an address at most once.
   */
  public final native static void delete_ResponseHandlerProxy(long jarg1);
  /**
   * Per-proxy method calls pass the native address, the proxy itself and then the method
   * arguments; the shown proxies' default on* bodies call these with their own swigCPtr.
   */
  public final native static void ResponseHandlerProxy_onResponse(long jarg1, ResponseHandlerProxy jarg1_, String jarg2);
  /**
   * Links a proxy's native object to the Java object so native code can call back through the
   * SwigDirector_* methods at the bottom; the shown constructors pass their ownership flag as
   * mem_own and true for weak_global.
   */
  public final native static void ResponseHandlerProxy_director_connect(ResponseHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
  /**
   * Called by swigReleaseOwnership with false and swigTakeOwnership with true, after the proxy has
   * already updated its own swigCMemOwn flag.
   */
  public final native static void ResponseHandlerProxy_change_ownership(ResponseHandlerProxy obj, long cptr, boolean take_or_release);
  public final native static long new_StatusReportHandlerProxy();
  public final native static void delete_StatusReportHandlerProxy(long jarg1);
  public final native static void StatusReportHandlerProxy_onStatusReport(long jarg1, StatusReportHandlerProxy jarg1_, String jarg2);
  public final native static void StatusReportHandlerProxy_director_connect(StatusReportHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
  public final native static void StatusReportHandlerProxy_change_ownership(StatusReportHandlerProxy obj, long cptr, boolean take_or_release);
  public final native static long new_IsDemoModeEnabledHandlerProxy();
  public final native static void delete_IsDemoModeEnabledHandlerProxy(long jarg1);
  /**
   * Unlike the other callbacks this one returns a value, typed short rather than boolean; the
   * director upcall below hands back whatever the Java override returns.
   */
  public final native static short IsDemoModeEnabledHandlerProxy_onIsDemoModeEnabled(long jarg1, IsDemoModeEnabledHandlerProxy jarg1_);
  public final native static void IsDemoModeEnabledHandlerProxy_director_connect(IsDemoModeEnabledHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
  public final native static void IsDemoModeEnabledHandlerProxy_change_ownership(IsDemoModeEnabledHandlerProxy obj, long cptr, boolean take_or_release);
  public final native static long new_LogHandlerProxy();
  public final native static void delete_LogHandlerProxy(long jarg1);
  public final native static void LogHandlerProxy_onLogMessage(long jarg1, LogHandlerProxy jarg1_, String jarg2);
  public final native static void LogHandlerProxy_director_connect(LogHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
  public final native static void LogHandlerProxy_change_ownership(LogHandlerProxy obj, long cptr, boolean take_or_release);
  public final native static long new_MessageReportHandlerProxy();
  public final native static void delete_MessageReportHandlerProxy(long jarg1);
  public final native static void MessageReportHandlerProxy_onMessageReport(long jarg1, MessageReportHandlerProxy jarg1_, String jarg2);
  public final native static void MessageReportHandlerProxy_director_connect(MessageReportHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
  public final native static void MessageReportHandlerProxy_change_ownership(MessageReportHandlerProxy obj, long cptr, boolean take_or_release);
  public final native static long new_PushDemodataHandlerProxy();
  public final native static void delete_PushDemodataHandlerProxy(long jarg1);
  public final native static void PushDemodataHandlerProxy_onPushDemodata(long jarg1, PushDemodataHandlerProxy jarg1_);
  public final native static void PushDemodataHandlerProxy_director_connect(PushDemodataHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
  public final native static void PushDemodataHandlerProxy_change_ownership(PushDemodataHandlerProxy obj, long cptr, boolean take_or_release);
  public final native static long new_PushDeviceConfigurationHandlerProxy();
  public final native static void delete_PushDeviceConfigurationHandlerProxy(long jarg1);
  /**
   * The three push-configuration callbacks share one shape, four ints and a short, named in the
   * upcalls below successSections, failureSections, nrTimedOutSections, nrSectionsDeleted and ja.
   */
  public final native static void PushDeviceConfigurationHandlerProxy_onPushDeviceConfiguration(long jarg1, PushDeviceConfigurationHandlerProxy jarg1_, int jarg2, int jarg3, int jarg4, int jarg5, short jarg6);
  public final native static void PushDeviceConfigurationHandlerProxy_director_connect(PushDeviceConfigurationHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
  public final native static void PushDeviceConfigurationHandlerProxy_change_ownership(PushDeviceConfigurationHandlerProxy obj, long cptr, boolean take_or_release);
  public final native static long new_PushDeviceDatapointsConfigurationHandlerProxy();
  public final native static void delete_PushDeviceDatapointsConfigurationHandlerProxy(long jarg1);
  public final native static void PushDeviceDatapointsConfigurationHandlerProxy_onPushDeviceDatapointsConfiguration(long jarg1, PushDeviceDatapointsConfigurationHandlerProxy jarg1_, int jarg2, int jarg3, int jarg4, int jarg5, short jarg6);
  public final native static void PushDeviceDatapointsConfigurationHandlerProxy_director_connect(PushDeviceDatapointsConfigurationHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
  public final native static void PushDeviceDatapointsConfigurationHandlerProxy_change_ownership(PushDeviceDatapointsConfigurationHandlerProxy obj, long cptr, boolean take_or_release);
  public final native static long new_PushDeviceCommandosConfigurationHandlerProxy();
  public final native static void delete_PushDeviceCommandosConfigurationHandlerProxy(long jarg1);
  public final native static void PushDeviceCommandosConfigurationHandlerProxy_onPushDeviceCommandosConfiguration(long jarg1, PushDeviceCommandosConfigurationHandlerProxy jarg1_, int jarg2, int jarg3, int jarg4, int jarg5, short jarg6);
  public final native static void PushDeviceCommandosConfigurationHandlerProxy_director_connect(PushDeviceCommandosConfigurationHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
  public final native static void PushDeviceCommandosConfigurationHandlerProxy_change_ownership(PushDeviceCommandosConfigurationHandlerProxy obj, long cptr, boolean take_or_release);
  public final native static long new_PushOBDConfigurationHandlerProxy();
  public final native static void delete_PushOBDConfigurationHandlerProxy(long jarg1);
  public final native static void PushOBDConfigurationHandlerProxy_onPushOBDConfiguration(long jarg1, PushOBDConfigurationHandlerProxy jarg1_);
  public final native static void PushOBDConfigurationHandlerProxy_director_connect(PushOBDConfigurationHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
  public final native static void PushOBDConfigurationHandlerProxy_change_ownership(PushOBDConfigurationHandlerProxy obj, long cptr, boolean take_or_release);
  public final native static long new_PushCachedConfigurationHandlerProxy();
  public final native static void delete_PushCachedConfigurationHandlerProxy(long jarg1);
  public final native static void PushCachedConfigurationHandlerProxy_onPushCachedConfiguration(long jarg1, PushCachedConfigurationHandlerProxy jarg1_, String jarg2);
  public final native static void PushCachedConfigurationHandlerProxy_director_connect(PushCachedConfigurationHandlerProxy obj, long cptr, boolean mem_own, boolean weak_global);
  public final native static void PushCachedConfigurationHandlerProxy_change_ownership(PushCachedConfigurationHandlerProxy obj, long cptr, boolean take_or_release);
  /**
   * The only operation in this group with a boolean result; the argument and the result pass
   * through as they are.
   */
  public final native static boolean setDemoMode(boolean jarg1);
  /**
   * Every *Async operation returns void, so none hands a result back to its caller directly; each
   * takes one string, except disconnectAsync, which takes none.
   */
  public final native static void connectAsync(String jarg1);
  public final native static void disconnectAsync();
  public final native static void loadDeviceConfigurationAsync(String jarg1);
  public final native static void clearDeviceConfigurationAsync(String jarg1);
  public final native static void commandAsync(String jarg1);
  public final native static void updateFirmwareAsync(String jarg1);
  /**
   * cancelUpdateFirmware and abortTask take no arguments, so they cannot name a specific request;
   * what they stop is decided in native code.
   */
  public final native static void cancelUpdateFirmware();
  public final native static void discoverBoilerAsync(String jarg1);
  public final native static void identifyBoilerAsync(String jarg1);
  public final native static void abortTask();
  /**
   * getViewModel and getVersionInfo, unlike the *Async calls, return a string directly from the
   * native call.
   */
  public final native static String getViewModel(String jarg1);
  public final native static void readAsync(String jarg1);
  public final native static void writeAsync(String jarg1);
  public final native static String getVersionInfo(String jarg1);
  public final native static long new_TransferDirectChannelDataCallbackProxy();
  public final native static void delete_TransferDirectChannelDataCallbackProxy(long jarg1);
  /**
   * Byte-array callbacks carry the buffer plus two longs, named offset and length in the upcall
   * below; an override indexing the array with them must keep offset plus length within the
   * array's length, since Java arrays are int-indexed and out-of-range access throws
   * ArrayIndexOutOfBoundsException.
   */
  public final native static void TransferDirectChannelDataCallbackProxy_onTransferDirectChannelData(long jarg1, TransferDirectChannelDataCallbackProxy jarg1_, byte[] jarg2, long jarg3, long jarg4);
  public final native static void TransferDirectChannelDataCallbackProxy_director_connect(TransferDirectChannelDataCallbackProxy obj, long cptr, boolean mem_own, boolean weak_global);
  public final native static void TransferDirectChannelDataCallbackProxy_change_ownership(TransferDirectChannelDataCallbackProxy obj, long cptr, boolean take_or_release);
  public final native static String getLibVersion();
  /**
   * The add*Block methods each pass a whole array with no offset or length, unlike
   * transferDirectChannelData below.
   */
  public final native static void addDemoDataBlock(byte[] jarg1);
  public final native static void addFirmwareBlock(byte[] jarg1);
  public final native static void addConfigurationBlock(byte[] jarg1);
  /**
   * Sends data into native code with the same buffer-plus-two-longs shape that
   * onTransferDirectChannelData delivers it back out.
   */
  public final native static void transferDirectChannelData(byte[] jarg1, long jarg2, long jarg3);
  public final native static long new_CacheConfigurationDataCallbackProxy();
  public final native static void delete_CacheConfigurationDataCallbackProxy(long jarg1);
  /**
   * Same shape as the direct-channel callback with one extra trailing string, which the upcall
   * below names jmessage.
   */
  public final native static void CacheConfigurationDataCallbackProxy_onCacheConfigurationData(long jarg1, CacheConfigurationDataCallbackProxy jarg1_, byte[] jarg2, long jarg3, long jarg4, String jarg5);
  public final native static void CacheConfigurationDataCallbackProxy_director_connect(CacheConfigurationDataCallbackProxy obj, long cptr, boolean mem_own, boolean weak_global);
  public final native static void CacheConfigurationDataCallbackProxy_change_ownership(CacheConfigurationDataCallbackProxy obj, long cptr, boolean take_or_release);
  public final native static void transferCachedConfigurationData(byte[] jarg1, long jarg2, long jarg3);

  // Director upcalls: native code calls these to dispatch into the Java proxy objects.
  public static void SwigDirector_ResponseHandlerProxy_onResponse(ResponseHandlerProxy jself, String jmessage) {
    // Each SwigDirector_* method is public and static so native code can invoke it with the target
    // proxy as jself; it forwards the arguments unchanged, so a subclass overriding the on* method
    // receives the call, and a null jself would throw NullPointerException here.
    jself.onResponse(jmessage);
  }
  public static short SwigDirector_IsDemoModeEnabledHandlerProxy_onIsDemoModeEnabled(IsDemoModeEnabledHandlerProxy jself) {
    // The short produced by the proxy goes back to native code as the callback's result.
    return jself.onIsDemoModeEnabled();
  }
  public static void SwigDirector_LogHandlerProxy_onLogMessage(LogHandlerProxy jself, String message) {
    jself.onLogMessage(message);
  }
  public static void SwigDirector_StatusReportHandlerProxy_onStatusReport(StatusReportHandlerProxy jself, String jmessage) {
    // Without an override, StatusReportHandlerProxy.onStatusReport runs, which calls the native
    // StatusReportHandlerProxy_onStatusReport with the proxy's own swigCPtr.
    jself.onStatusReport(jmessage);
  }
  public static void SwigDirector_MessageReportHandlerProxy_onMessageReport(MessageReportHandlerProxy jself, String jmessage) {
    jself.onMessageReport(jmessage);
  }
  public static void SwigDirector_PushDemodataHandlerProxy_onPushDemodata(PushDemodataHandlerProxy jself) {
    jself.onPushDemodata();
  }
  public static void SwigDirector_PushDeviceConfigurationHandlerProxy_onPushDeviceConfiguration(PushDeviceConfigurationHandlerProxy jself, int jsuccessSections, int jfailureSections, int jnrTimedOutSections, int jnrSectionsDeleted, short ja) {
    // The five values are forwarded in the order they arrive; the datapoints and commandos upcalls
    // below follow the identical pattern.
    jself.onPushDeviceConfiguration(jsuccessSections, jfailureSections, jnrTimedOutSections, jnrSectionsDeleted, ja);
  }
  public static void SwigDirector_PushDeviceDatapointsConfigurationHandlerProxy_onPushDeviceDatapointsConfiguration(PushDeviceDatapointsConfigurationHandlerProxy jself, int jsuccessSections, int jfailureSections, int jnrTimedOutSections, int jnrSectionsDeleted, short ja) {
    jself.onPushDeviceDatapointsConfiguration(jsuccessSections, jfailureSections, jnrTimedOutSections, jnrSectionsDeleted, ja);
  }
  public static void SwigDirector_PushDeviceCommandosConfigurationHandlerProxy_onPushDeviceCommandosConfiguration(PushDeviceCommandosConfigurationHandlerProxy jself, int jsuccessSections, int jfailureSections, int jnrTimedOutSections, int jnrSectionsDeleted, short ja) {
    jself.onPushDeviceCommandosConfiguration(jsuccessSections, jfailureSections, jnrTimedOutSections, jnrSectionsDeleted, ja);
  }
  public static void SwigDirector_PushOBDConfigurationHandlerProxy_onPushOBDConfiguration(PushOBDConfigurationHandlerProxy jself) {
    jself.onPushOBDConfiguration();
  }
  public static void SwigDirector_PushCachedConfigurationHandlerProxy_onPushCachedConfiguration(PushCachedConfigurationHandlerProxy jself, String jmessage) {
    jself.onPushCachedConfiguration(jmessage);
  }
  public static void SwigDirector_TransferDirectChannelDataCallbackProxy_onTransferDirectChannelData(TransferDirectChannelDataCallbackProxy jself, byte[] js, long joffset, long jlength) {
    // The array reference, offset and length pass through untouched, so the override sees the same
    // array object native code supplied.
    jself.onTransferDirectChannelData(js, joffset, jlength);
  }
  public static void SwigDirector_CacheConfigurationDataCallbackProxy_onCacheConfigurationData(CacheConfigurationDataCallbackProxy jself, byte[] js, long joffset, long jlength, String jmessage) {
    // Like the direct-channel upcall, with the extra message string forwarded last.
    jself.onCacheConfigurationData(js, joffset, jlength, jmessage);
  }
}
