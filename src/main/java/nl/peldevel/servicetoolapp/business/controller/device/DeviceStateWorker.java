package nl.peldevel.servicetoolapp.business.controller.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.DiscoveryData;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.util.configuration.data.ConfigurationItem;
import nl.peldevel.servicetoolapp.util.viewmodel.ViewModelProcessor;

import timber.log.Timber;

/**
 * Is used to get the device state.
 */
public class DeviceStateWorker {
    private long initialDelay;
    private long period;
    private ScheduledExecutorService deviceStateExecutorService;
    private ScheduledExecutorService deviceBackgroundStateExecutorService;
    private List<String> idsForDevices = new CopyOnWriteArrayList<>();
    private Map<String,String> idsForBackgroundDevices = new HashMap<>();
    private Map<String,String> activeIdsForBackgroundDevices = new HashMap<>();
    private ReentrantLock mutex = new ReentrantLock();

    /**
     * The configuration ids of items with these labels are requested periodically.
     */
    private final List<String> BDR_LABELS = new ArrayList<>(Arrays.asList("STATUS", "SUBSTATUS", "GENERIC_ERROR", "CUSTOM_ERROR_TYPE", "GENERIC_ERROR_GROUP"));
    private final List<String> LEGACY_LABELS = new ArrayList<>(Arrays.asList("STATUS", "SUBSTATUS", "BLOCKING", "LOCKING"));

    public DeviceStateWorker (long initialDelay, long period){
        this.initialDelay=initialDelay;
        this.period=period;
    }


    /**
     * Set new mode of the app into this controller.
     * @param newMode is the mode of the app.
     */
    public void newApplicationMode(AppModeController.ApplicationMode newMode) {
        // Polling starts only when no executor exists and the mode is Bluetooth, WiFi or demo. A
        // running executor is shut down and dropped only when the new mode is none of these, so
        // a switch from one polling mode to another keeps polling.
        if (deviceStateExecutorService == null && (newMode == AppModeController.ApplicationMode.BLUETOOTH_MODE || newMode == AppModeController.ApplicationMode.WIFI_MODE || newMode == AppModeController.ApplicationMode.DEMO_MODE)){
            this.deviceStateExecutorService = Executors.newSingleThreadScheduledExecutor();
            final DeviceStateWorker worker = this;
            // The single-thread executor runs ticks one after another, never overlapping.
            // initialDelay and period are in seconds.
            deviceStateExecutorService.scheduleAtFixedRate(() ->worker.requestDeviceState(), initialDelay, period, TimeUnit.SECONDS);
        } else if (!newMode.needsTicks()) {
            if (deviceStateExecutorService != null) {
                deviceStateExecutorService.shutdown();
                deviceStateExecutorService = null;
            }
        }

        if (deviceBackgroundStateExecutorService == null && (newMode == AppModeController.ApplicationMode.BLUETOOTH_MODE || newMode == AppModeController.ApplicationMode.WIFI_MODE || newMode == AppModeController.ApplicationMode.DEMO_MODE)){
            this.deviceBackgroundStateExecutorService = Executors.newSingleThreadScheduledExecutor();
            final DeviceStateWorker worker = this;
            deviceBackgroundStateExecutorService.scheduleAtFixedRate(() ->worker.requestBackgroundDeviceState(), initialDelay, period, TimeUnit.SECONDS);
        } else if (!newMode.needsTicks()) {
            if (deviceBackgroundStateExecutorService != null) {
                deviceBackgroundStateExecutorService.shutdown();
                deviceBackgroundStateExecutorService = null;
                // Emptying this map lets setBackgroundStateConfigurations rebuild it, because that
                // method only runs while the map is empty.
                idsForBackgroundDevices.clear();
            }
        }
    }

    /**
     * @param newConfiguration New configuration to replace the old configuration.
     */
    public void setConfiguration(Map<String, Object> newConfiguration) {
        if (newConfiguration == null) {
            return;
        }

        // The lock keeps requestDeviceState from reading idsForDevices halfway through a rebuild.
        mutex.lock();

        // BDR platforms poll the error labels, other platforms poll blocking and locking. Both
        // sets include STATUS and SUBSTATUS.
        if (MainApplication.getMainApplication().getAppModeController().isBDRPlatform()) {
            this.setConfiguration(newConfiguration, BDR_LABELS);
        } else {
            this.setConfiguration(newConfiguration, LEGACY_LABELS);
        }

        mutex.unlock();
    }

    /**
     * @param selectedDevice is the device that have been selected previously.
     * This sorts out the device that has been selected so it does not get refreshed twice.
     */
    public void deviceSelected(DiscoveryDevice selectedDevice) {
        // The selected device is left out here because requestDeviceState already polls it. All
        // other devices with a known id stay in the background set.
        mutex.lock();
        try {
            activeIdsForBackgroundDevices.clear();
            for (Map.Entry e : idsForBackgroundDevices.entrySet()) {
                if (!((String)e.getKey()).equals(selectedDevice.getDeviceId())) {
                    activeIdsForBackgroundDevices.put((String) e.getKey(), (String) e.getValue());
                }
            }
        } finally {
            mutex.unlock();
        }
    }

    /**
     * Determine what ID's need to be received for the multi cast state machine in background.
     */
    public void setBackgroundStateConfigurations(DiscoveryData discoveryData) {
        // This only runs for protocol number 6, and only once until the map is cleared by a mode
        // change. Later discoveries are ignored.
        if (Integer.valueOf(DiscoveryData.PROTOCOL_NR_CAN).equals(discoveryData.getProtocolNumber()) && idsForBackgroundDevices.size() == 0) {
            Timber.e("New devicestateworker viewmodel info");
            mutex.lock();

            for (DiscoveryDevice device : discoveryData.getDevices()) {
                Map<String, Object> viewModelObject = MainApplication.getMainApplication().getStlManager().getViewModel(device.getDeviceId());
                if (viewModelObject != null) {
                    ViewModelProcessor viewModelProcessor = new ViewModelProcessor();
                    // The processed view model must hold "ViewModelItems" with a "sample" map
                    // inside. A device without a "sample" map gets no background id.
                    Map<String, Object> viewModelResult = viewModelProcessor.processViewModel((Map<String, Object>) viewModelObject.get("data"), discoveryData);
                    viewModelResult = (Map<String, Object>) viewModelResult.get("ViewModelItems");
                    Map<String, Object> processedViewModel = (Map<String, Object>) viewModelResult.get("sample");
                    if (processedViewModel != null) {
                        setBgnConfiguration(device.getDeviceId(), processedViewModel);
                    }
                }
            }

            mutex.unlock();
        }
    }

    /**
     * Determine what ID's we need to receive for the current appliance, and add them to idsList.
     * All labels in labels will be added to the idsList (if available).
     * @param newConfiguration New configuration to replace the old configuration.
     * @param labels All labels that will be added to the idsList (if available).
     */
    private void setConfiguration(Map<String, Object> newConfiguration, List<String> labels) {

        // Clearing first means ids from the previous configuration are never polled again. The
        // label sets have no duplicates, so each item adds its id at most once.
        idsForDevices.clear();

        for (Map.Entry<String, Object> entry : newConfiguration.entrySet()) {
            ConfigurationItem newConfigurationItem = (ConfigurationItem) entry.getValue();
            if (newConfigurationItem != null && newConfigurationItem.getLabel() != null) {
                for (String label : labels) {
                    if (newConfigurationItem.getLabel().equals(label)) {
                        String id = newConfigurationItem.getConfigurationId();
                        idsForDevices.add(id);
                    }
                }
            }
        }
    }

    /**
     * Determine what ID's need to be received for the multi cast state machine in background.
     */
    private void setBgnConfiguration(String deviceId, Map<String, Object> viewModelSampleData) {
        for (Map.Entry<String, Object> entry : viewModelSampleData.entrySet()) {
            ConfigurationItem newConfigurationItem = (ConfigurationItem) entry.getValue();
            if (newConfigurationItem != null && newConfigurationItem.getLabel() != null) {
                    // Only the CUSTOM_ERROR_TYPE id is polled in the background. If several items
                    // carry that label, the last one seen replaces the earlier ones for the
                    // device.
                    if (newConfigurationItem.getLabel().equals("CUSTOM_ERROR_TYPE")) {
                        String id = newConfigurationItem.getConfigurationId();
                        idsForBackgroundDevices.put(deviceId,id);
                    }
            }
        }
    }

    /**  Request the STLManager for data  **/
    private void requestDeviceState() {
        // When not connected the tick does nothing, but the schedule keeps running.
        if (MainApplication.getMainApplication().getController().getCurrentConnectionState().currentState() != ConnectionState.StateOfConnection.CONNECTED) {
            return;
        }

        mutex.lock();

        // An empty id list sends no request at all.
        if (! idsForDevices.isEmpty()) {
            MainApplication.getMainApplication().getStlManager().requestData("sample", idsForDevices);
        }
        mutex.unlock();
    }

    private void requestBackgroundDeviceState() {
        if (MainApplication.getMainApplication().getController().getCurrentConnectionState().currentState() != ConnectionState.StateOfConnection.CONNECTED) {
            return;
        }

        mutex.lock();

        for (Map.Entry entry : activeIdsForBackgroundDevices.entrySet()) {
            // Each background device gets its own request with a single id.
            MainApplication.getMainApplication().getStlManager().requestData((String)entry.getKey(), "sample", Collections.singletonList((String)entry.getValue()));
        }
        mutex.unlock();
    }



}
