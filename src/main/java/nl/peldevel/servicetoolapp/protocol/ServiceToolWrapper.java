/*
 * Bridges the app and the native service tool library. Each interface method logs through Timber
 * and forwards its arguments to the matching static ServiceToolLib call. Thirteen inner proxy
 * classes receive the library's callbacks and relay them to a single StlResponseHandler, sharing
 * that handler and one executor. Six notification callbacks (responses, status and message
 * reports, log messages, cache and direct-channel data) are queued on the executor and return to
 * the library at once. The other seven submit the handler call and block until it finishes, then
 * hand non-empty bytes to addConfigurationBlock or addDemoDataBlock, or return the demo-mode flag
 * as a short.
 */
package nl.peldevel.servicetoolapp.protocol;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import nl.peldevel.service_tool_async.CacheConfigurationDataCallbackProxy;
import nl.peldevel.service_tool_async.IsDemoModeEnabledHandlerProxy;
import nl.peldevel.service_tool_async.LogHandlerProxy;
import nl.peldevel.service_tool_async.MessageReportHandlerProxy;
import nl.peldevel.service_tool_async.PushCachedConfigurationHandlerProxy;
import nl.peldevel.service_tool_async.PushDemodataHandlerProxy;
import nl.peldevel.service_tool_async.PushDeviceCommandosConfigurationHandlerProxy;
import nl.peldevel.service_tool_async.PushDeviceConfigurationHandlerProxy;
import nl.peldevel.service_tool_async.PushDeviceDatapointsConfigurationHandlerProxy;
import nl.peldevel.service_tool_async.PushOBDConfigurationHandlerProxy;
import nl.peldevel.service_tool_async.ResponseHandlerProxy;
import nl.peldevel.service_tool_async.ServiceToolLib;
import nl.peldevel.service_tool_async.StatusReportHandlerProxy;
import nl.peldevel.service_tool_async.TransferDirectChannelDataCallbackProxy;
import nl.peldevel.servicetoolapp.util.json.MapToJSON;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ServiceToolWrapper implements ServiceToolInterface {

    static {
        // Runs once, when the class is first initialized, so both native libraries are loaded
        // before any instance exists or calls ServiceToolLib; if a library cannot be found,
        // System.loadLibrary throws UnsatisfiedLinkError and the class cannot be used.
        System.loadLibrary("service_tool_async");
        System.loadLibrary("servicetoollib");
    }

    /**
     * Executor for all callbacks from the stl library.
     */
    private ExecutorService stlHandlerThread;

    /**
     * The proxies are non-static inner classes, so each holds this wrapper and reads its executor
     * and handler only when a callback fires; field initializers run before the constructor body,
     * so all thirteen exist by the time the constructor registers them.
     */
    private final IsDemoModeEnabledHandlerProxy isDemoModeEnabledHandlerProxy = new IsDemoModeEnabledProxyImpl();
    private final LogHandlerProxy logHandlerProxy = new LogHandlerProxyImpl();
    private final MessageReportHandlerProxy messageReportHandlerProxy = new MessageReportHandlerImpl();
    private final PushDemodataHandlerProxy pushDemoDataHandlerProxy = new PushDemodataHandlerProxyImpl();
    private final PushDeviceConfigurationHandlerProxy pushDeviceConfigurationHandlerProxy = new PushDeviceConfigurationHandlerProxyImpl();
    private final PushDeviceDatapointsConfigurationHandlerProxy pushDeviceDatapointsConfigurationHandlerProxy = new PushDeviceDatapointsConfigurationHandlerProxyImpl();
    private final PushDeviceCommandosConfigurationHandlerProxy pushDeviceCommandosConfigurationHandlerProxy = new PushDeviceCommandosConfigurationHandlerProxyImpl();
    private final PushOBDConfigurationHandlerProxy pushOBDConfigurationHandlerProxy = new PushOBDConfigurationHandlerProxyImpl();
    private final ResponseHandlerProxy responseHandlerProxy = new ResponseHandlerProxyImpl();
    private final StatusReportHandlerProxy statusReportHandlerProxy = new StatusReportHandlerImpl();
    private final TransferDirectChannelDataCallbackProxy transferDirectChannelDataCallbackProxy = new TransferDirectChannelDataCallbackImpl();
    private final CacheConfigurationDataCallbackProxy cacheConfigurationDataCallbackProxy = new CacheConfigurationDataCallbackImpl();
    private final PushCachedConfigurationHandlerProxy pushCachedConfigurationHandlerProxy = new PushCachedConfigurationHandlerImpl();

    /**
     * Receiver of every relayed callback; set once in the constructor and never replaced, so all
     * proxies of one wrapper talk to the same handler.
     */
    private final StlResponseHandler m_stlResponseHandler;

    /**
     * The handler must be non-null, because every relay calls it without a check; debugLevel is
     * used only for the initial log handler registration.
     */
    public ServiceToolWrapper(final StlResponseHandler stlResponseHandler, final int debugLevel) {
        // Despite the field name this is four threads, so fire-and-forget callbacks can run at the
        // same time and finish in any order. Both this field and m_stlResponseHandler are
        // assigned before any handler is registered, because every proxy reads them and the
        // library may fire a callback as soon as its handler is registered.
        stlHandlerThread = Executors.newFixedThreadPool(4);
        m_stlResponseHandler = stlResponseHandler;

        ServiceToolLib.initializeServiceTool();

        ServiceToolLib.registerIsDemoModeEnabledHandlerOnLibrary(isDemoModeEnabledHandlerProxy);
        // The log handler is the only registration that takes a level; setLogLevel later
        // re-registers this same proxy to change it.
        ServiceToolLib.registerLogHandlerOnLibrary(logHandlerProxy, debugLevel);
        ServiceToolLib.registerMessageReportHandlerOnLibrary(messageReportHandlerProxy);
        ServiceToolLib.registerPushDemodataHandlerOnLibrary(pushDemoDataHandlerProxy);
        ServiceToolLib.registerPushDeviceConfigurationHandlerOnLibrary(pushDeviceConfigurationHandlerProxy);
        ServiceToolLib.registerPushDeviceDatapointsConfigurationHandlerOnLibrary(pushDeviceDatapointsConfigurationHandlerProxy);
        ServiceToolLib.registerPushDeviceCommandosConfigurationHandlerOnLibrary(pushDeviceCommandosConfigurationHandlerProxy);
        ServiceToolLib.registerPushOBDConfigurationHandlerOnLibrary(pushOBDConfigurationHandlerProxy);
        ServiceToolLib.registerResponseHandlerOnLibrary(responseHandlerProxy);
        ServiceToolLib.registerStatusReportHandlerOnLibrary(statusReportHandlerProxy);
        ServiceToolLib.registerDirectChannelOnLibrary(transferDirectChannelDataCallbackProxy);
        ServiceToolLib.registerCacheConfigurationDataCallbackOnLibrary(cacheConfigurationDataCallbackProxy);
        ServiceToolLib.registerPushCachedConfigurationHandlerOnLibrary(pushCachedConfigurationHandlerProxy);
    }

    @Override
    public void discoverBoilerAsync(final String stlTask) {
        // Logged at error level to flag the deprecated entry point, but the call is still
        // forwarded unchanged.
        Timber.e("CALL TO DEPRECATED FUNCTION: ServiceToolLib.discoverBoilerAsync(String %s)", stlTask);
        ServiceToolLib.discoverBoilerAsync(stlTask);
    }

    @Override
    public void connectAsync(final String stlTask) {
        // The method is void, so nothing comes back from this call itself; data from the library
        // reaches the app only through the callback proxies registered in the constructor.
        Timber.d("ServiceToolLib.connectAsync(String %s)", stlTask);
        ServiceToolLib.connectAsync(stlTask);
    }

    @Override
    public void identifyBoilerAsync(final String stlTask) {
        Timber.d("ServiceToolLib.identifyBoilerAsync(String %s)", stlTask);
        ServiceToolLib.identifyBoilerAsync(stlTask);
    }

    @Override
    public void loadDeviceConfigurationAsync(final String stlTask) {
        Timber.d("ServiceToolLib.loadDeviceConfigurationAsync(String %s)", stlTask);
        ServiceToolLib.loadDeviceConfigurationAsync(stlTask);
    }

    @Override
    public void readAsync(final String stlTask) {
        Timber.d("ServiceToolLib.readAsync(String %s)", stlTask);
        ServiceToolLib.readAsync(stlTask);
    }

    @Override
    public void writeAsync(final String stlTask) {
        Timber.d("ServiceToolLib.writeAsync(String %s)", stlTask);
        ServiceToolLib.writeAsync(stlTask);
    }

    @Override
    public void commandAsync(final String stlTask) {
        Timber.d("ServiceToolLib.commandAsync(String %s)", stlTask);
        ServiceToolLib.commandAsync(stlTask);
    }

    @Override
    public void abortCurrentTask() {
        Timber.d("ServiceToolLib.abortTask()");
        ServiceToolLib.abortTask();
    }

    @Override
    public String getVersionInfo(final String stlTask) {
        Timber.d("ServiceToolLib.getVersionInfo(String %s)", stlTask);
        // Unlike the async calls, the library's string result is returned directly to the caller
        // on the calling thread.
        return ServiceToolLib.getVersionInfo(stlTask);
    }

    @Override
    public void setLogLevel(final int logLevel) {
        Timber.d("ServiceToolLib.registerLogHandlerOnLibrary(int %d)", logLevel);
        // Re-registers the same log proxy rather than a new one, so log messages keep flowing
        // through onLogMessage to the handler, now with the given level.
        ServiceToolLib.registerLogHandlerOnLibrary(logHandlerProxy, logLevel);
    }

    @Override
    public Map<String, Object> getViewModel(final String displaygroup) {
        Timber.d("ServiceToolLib.getViewModel(String %s)", displaygroup);
        // The view model comes back from the library as a JSON string; getViewModelRaw returns
        // this same string without parsing.
        String viewmodel = ServiceToolLib.getViewModel(displaygroup);
        try {
            // Parses the string into a JSONObject and converts it into a Map through MapToJSON, so
            // callers work with plain Java maps.
            return MapToJSON.mapFromJSONObject(new JSONObject(viewmodel));
        } catch (JSONException e) {
            Timber.e("Viewmodel could not be parsed:\n %s", viewmodel);
            // A string that is not a valid JSON object is logged in full and yields null instead
            // of an exception, so callers must check for null.
            return null;
        }
    }

    @Override
    public String getViewModelRaw(final String displaygroup) {
        Timber.d("(RAW) ServiceToolLib.getViewModel(String %s)", displaygroup);
        // Same library call as getViewModel but unparsed, so a string that is not valid JSON
        // reaches the caller as is rather than becoming null.
        return ServiceToolLib.getViewModel(displaygroup);
    }

    @Override
    public void disconnectAsync() {
        Timber.d("ServiceToolLib.disconnectAsync()");
        ServiceToolLib.disconnectAsync();
    }

    @Override
    public void setDemoMode(final boolean enable) {
        Timber.d("ServiceToolLib.setDemoMode(boolean %s)", enable);
        // The flag is not stored here; when the library asks whether demo mode is on,
        // IsDemoModeEnabledProxyImpl answers from the handler, not from this value.
        ServiceToolLib.setDemoMode(enable);
    }

    @Override
    public void transferDirectChannelData(final byte[] fileBytes,
                                          final long pushDataSize,
                                          final long pushBlocks) {
        // Passes the buffer and both counts straight through, without the log line the other
        // forwarding methods write.
        ServiceToolLib.transferDirectChannelData(fileBytes, pushDataSize, pushBlocks);
    }

    /**
     * Proxy for ServiceToolLib: Register pushCachedConfigurationHandler of application
     */
    private class PushCachedConfigurationHandlerImpl extends PushCachedConfigurationHandlerProxy {
        @Override
        public void onPushCachedConfiguration(final String uid) {
            // The handler runs on the executor while the library's calling thread waits on get();
            // if all four pool threads are busy, that wait also covers any tasks queued ahead of
            // this one.
            Future<byte[]> conf = stlHandlerThread.submit(() -> m_stlResponseHandler.onPushCachedConfiguration(uid));
            try {
                byte[] data = conf.get();
                // A null or empty array adds nothing; a 512-byte array, for example, is passed
                // whole to addConfigurationBlock in a single call.
                if (data != null && data.length != 0) {
                    Timber.d("ServiceToolLib.addConfigurationBlock(UID: %s, Length: %d)", uid, data.length);
                    ServiceToolLib.addConfigurationBlock(data);
                }
            } catch (ExecutionException | InterruptedException e) {
                // A handler exception or an interrupt is printed and the callback returns without
                // adding a block.
                e.printStackTrace();
            }
        }
    }

    /**
     * Proxy for ServiceToolLib: Register cacheConfigurationDataCallback of application
     */
    private class CacheConfigurationDataCallbackImpl extends CacheConfigurationDataCallbackProxy {
        @Override
        public void onCacheConfigurationData(final byte[] dataPointer, final long blockData, final long actualBlocks, final String uid) {
            // Queued and returned at once, so the library is not held while the handler processes
            // the block; the lambda holds the same array reference that was passed in, not a copy.
            stlHandlerThread.execute(() -> {
                m_stlResponseHandler.onCacheConfigurationData(dataPointer, blockData, actualBlocks, uid);
            });
        }
    }

    /**
     * Proxy for ServiceToolLib: Register transferDirectChannelDataCallbackImpl of application
     */
    private class TransferDirectChannelDataCallbackImpl extends TransferDirectChannelDataCallbackProxy {
        @Override
        public void onTransferDirectChannelData(byte[] dataPointer, long writeData, long actualBlocks) {
            // Same fire-and-forget relay as the cache callback; the library thread does not wait
            // for the handler to finish.
            stlHandlerThread.execute(() -> {
                m_stlResponseHandler.onTransferDirectChannelData(dataPointer, writeData, actualBlocks);
            });
        }
    }

    /**
     * Proxy for ServiceToolLib: Register statusReportHandler of application
     */
    private class StatusReportHandlerImpl extends StatusReportHandlerProxy {
        @Override
        public void onStatusReport(final String serializedStatusReport) {
            stlHandlerThread.execute(() -> {
                m_stlResponseHandler.onStatusReport(serializedStatusReport);
            });
        }
    }

    /**
     * Proxy for ServiceToolLib: Register responseHandler of application
     */
    private class ResponseHandlerProxyImpl extends ResponseHandlerProxy {
        @Override
        public void onResponse(final String serializedResponse) {
            stlHandlerThread.execute(() -> {
                m_stlResponseHandler.onResponse(serializedResponse);
            });
        }
    }

    /**
     * Proxy for ServiceToolLib: Register pushOBDConfigurationHandler of application
     */
    private class PushOBDConfigurationHandlerProxyImpl extends PushOBDConfigurationHandlerProxy {
        @Override
        public void onPushOBDConfiguration() {
            // Same blocking pattern as the cached-configuration callback, with no arguments to
            // pass to the handler.
            Future<byte[]> conf = stlHandlerThread.submit(() -> m_stlResponseHandler.onPushOBDConfiguration());
            try {
                byte [] buffer = conf.get();
                // The logged size is 0 both for a null buffer and for an empty one, and in both
                // cases nothing is added.
                Timber.d("onPushOBDConfiguration(), fileSize:%d", buffer != null ? buffer.length : 0);
                if ((buffer != null) && (buffer.length != 0)) {
                    ServiceToolLib.addConfigurationBlock(buffer);
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Proxy for ServiceToolLib: Register pushDeviceCommandosConfigurationHandler of application
     */
    private class PushDeviceCommandosConfigurationHandlerProxyImpl extends PushDeviceCommandosConfigurationHandlerProxy {
        @Override
        public void onPushDeviceCommandosConfiguration(final int protocolNumber,
                                                       final int kwid,
                                                       final int deviceNumber,
                                                       final int revisionNumber,
                                                       final short fallback) {
            // The five identifying values are captured unchanged by the lambda and passed to the
            // handler; its returned bytes are then added as one configuration block.
            Future<byte[]> conf = stlHandlerThread.submit(() -> m_stlResponseHandler.onPushDeviceCommandosConfiguration(protocolNumber, kwid, deviceNumber, revisionNumber, fallback));
            try {
                byte [] buffer = conf.get();
                Timber.d("onPushDeviceCommandosConfiguration(), fileSize:%d", buffer != null ? buffer.length : 0);
                if ((buffer != null)&&(buffer.length != 0)) {
                    ServiceToolLib.addConfigurationBlock(buffer);
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Proxy for ServiceToolLib: Register pushDeviceDatapointsConfigurationHandler of application
     */
    private class PushDeviceDatapointsConfigurationHandlerProxyImpl extends PushDeviceDatapointsConfigurationHandlerProxy {
        @Override
        public void onPushDeviceDatapointsConfiguration(final int protocolNumber,
                                                        final int kwid,
                                                        final int deviceNumber,
                                                        final int revisionNumber,
                                                        final short fallback) {
            // Mirrors the commandos callback exactly, differing only in which handler method
            // supplies the bytes.
            Future<byte[]> conf = stlHandlerThread.submit(() -> m_stlResponseHandler.onPushDeviceDatapointsConfiguration(protocolNumber, kwid, deviceNumber, revisionNumber, fallback));
            try {
                byte [] buffer = conf.get();
                Timber.d("onPushDeviceDatapointsConfiguration(), fileSize:%d", buffer != null ? buffer.length : 0);
                if ((buffer != null)&&(buffer.length != 0)) {
                    ServiceToolLib.addConfigurationBlock(buffer);
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Proxy for ServiceToolLib: Register pushDeviceConfigurationHandler of application
     */
    private class PushDeviceConfigurationHandlerProxyImpl extends PushDeviceConfigurationHandlerProxy {
        @Override
        public void onPushDeviceConfiguration(final int protocolNumber,
                                              final int kwid,
                                              final int deviceNumber,
                                              final int revisionNumber,
                                              final short fallback) {
            // Mirrors the commandos and datapoints callbacks; the library waits here until the
            // handler has returned its bytes.
            Future<byte[]> conf = stlHandlerThread.submit(() -> m_stlResponseHandler.onPushDeviceConfiguration(protocolNumber, kwid, deviceNumber, revisionNumber, fallback));
            try {
                byte [] buffer = conf.get();
                Timber.d("onPushDeviceConfiguration(), fileSize:%d", buffer != null ? buffer.length : 0);
                if ((buffer != null)&&(buffer.length != 0)) {
                    ServiceToolLib.addConfigurationBlock(buffer);
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Proxy for ServiceToolLib: Register pushDemoDataHandler of application
     */
    private class PushDemodataHandlerProxyImpl extends PushDemodataHandlerProxy {
        @Override
        public void onPushDemodata() {
            // Demo data follows the same blocking pattern, but its bytes go to addDemoDataBlock
            // instead of addConfigurationBlock.
            Future<byte[]> demodata = stlHandlerThread.submit(() -> m_stlResponseHandler.onPushDemodata());
            try {
                byte [] buffer = demodata.get();
                Timber.d("onPushDemodata(), fileSize:%s", buffer != null ? buffer.length : 0);
                if ((buffer != null)&&(buffer.length != 0)) {
                    ServiceToolLib.addDemoDataBlock(buffer);
                }
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Proxy for ServiceToolLib: Register messageReportHandler of application
     */
    private class MessageReportHandlerImpl extends MessageReportHandlerProxy {
        @Override
        public void onMessageReport(final String serializedMessageReport) {
            // The serialized report string is forwarded untouched; any parsing is left to the
            // handler.
            stlHandlerThread.execute(() -> {
                m_stlResponseHandler.onMessageReport(serializedMessageReport);
            });
        }
    }

    /**
     * Proxy for ServiceToolLib: Register logHandler of application
     */
    private class LogHandlerProxyImpl extends LogHandlerProxy {
        @Override
        public void onLogMessage(final String rawLogMessage) {
            stlHandlerThread.execute(() -> {
                m_stlResponseHandler.onLogMessage(rawLogMessage);
            });
        }
    }

    /**
     * Proxy for ServiceToolLib: Register isDemoModeEnabledHandler of application
     */
    private class IsDemoModeEnabledProxyImpl extends IsDemoModeEnabledHandlerProxy {
        @Override
        public short onIsDemoModeEnabled() {
            // The library expects its answer as a short, so the handler's Short result is awaited
            // on the executor and unboxed on the next line.
            Future<Short> isDemoModeEnabled = stlHandlerThread.submit(() -> m_stlResponseHandler.onIsDemoModeEnabled());
            try {
                short ret = isDemoModeEnabled.get();
                Timber.d("onIsDemoModeEnabled(), return:%s", ret);
                return ret;
            } catch (ExecutionException | InterruptedException e) {
                e.printStackTrace();
            }
            // Reached only when the handler throws or the wait is interrupted; 0 is then returned
            // as the answer.
            return 0;
        }
    }
}
