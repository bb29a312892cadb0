/*
 * Sits between the protocol library, the connection, data and command managers, and the UI, and
 * routes events among them. Library callbacks (connection state, battery, message reports, device
 * information) are passed to the managers or stored, and the managers call back into the new*Data
 * methods, which notify the matching listener lists. The listeners get no payload, or only a set
 * of changed names, and then read the current values through the getCurrent* getters. New device
 * information starts a chain: request identification, fetch and filter the view model, hand it to
 * every consumer, then configure the shared DeviceStateWorker.
 */
package nl.peldevel.servicetoolapp.business.controller;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeListener;
import nl.peldevel.servicetoolapp.business.controller.device.DeviceSelectedListener;
import nl.peldevel.servicetoolapp.business.controller.device.DeviceStateWorker;
import nl.peldevel.servicetoolapp.business.controller.device.SelectedDeviceController;
import nl.peldevel.servicetoolapp.business.controller.userlevel.EnvironmentChangedListener;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLevelController;
import nl.peldevel.servicetoolapp.business.controller.userlevel.UserLoginListener;
import nl.peldevel.servicetoolapp.data.BatteryStatus;
import nl.peldevel.servicetoolapp.data.BlockingData;
import nl.peldevel.servicetoolapp.data.BoilerData;
import nl.peldevel.servicetoolapp.data.ConfigurationNumberData;
import nl.peldevel.servicetoolapp.data.ConnectionState;
import nl.peldevel.servicetoolapp.data.CounterData;
import nl.peldevel.servicetoolapp.data.DeviceStateData;
import nl.peldevel.servicetoolapp.data.DfDuData;
import nl.peldevel.servicetoolapp.data.DiscoveryData;
import nl.peldevel.servicetoolapp.data.DiscoveryDevice;
import nl.peldevel.servicetoolapp.data.IdentificationData;
import nl.peldevel.servicetoolapp.data.LockingData;
import nl.peldevel.servicetoolapp.data.MessageReport;
import nl.peldevel.servicetoolapp.data.ParametersData;
import nl.peldevel.servicetoolapp.data.ServiceCodeData;
import nl.peldevel.servicetoolapp.data.TrendingData;
import nl.peldevel.servicetoolapp.protocol.ServiceToolLibraryListener;
import nl.peldevel.servicetoolapp.util.configuration.ConfigurationProvider;
import nl.peldevel.servicetoolapp.util.configuration.DeviceChangedListener;
import nl.peldevel.servicetoolapp.util.configuration.DeviceInformationListener;
import nl.peldevel.servicetoolapp.util.configuration.data.DeviceInformation;
import nl.peldevel.servicetoolapp.util.preferences.Preferences;
import nl.peldevel.servicetoolapp.util.viewmodel.ViewModelProcessor;

/**
 * Listener callbacks and UI calls can both reach this class; the only state it keeps itself is the
 * last battery status, the last message report, the environment-change flag and the worker.
 */
public class Controller implements DeviceInformationListener,
		DeviceChangedListener, ServiceToolLibraryListener,
		DeviceSelectedListener, UserLoginListener, EnvironmentChangedListener,
		AppModeListener {

	public static final String COMMAND_RESET_LOCKING = "reset.locking";
	public static final String COMMAND_RESET_BLOCKING = "reset.blocking";
	public static final String COMMAND_RESET_SERVICECODE = "reset.servicecode";
	public static final String COMMAND_RESET_DEVICE = "reset.device";

	/**
	 * Shared with other owners, so calls made here act on a connection manager that this class
	 * does not own.
	 */
	private final ConnectionManager m_connectionManager;
	private final DataManager m_dataManager;
	private final CommandManager m_commandManager;
	private final SelectedDeviceController m_selectedDeviceController;
	private final ConfigurationProvider m_configurationProvider;
	private final UserLevelController m_userlevelController;

	/**
	 * Plain ArrayList: a listener must not register or unregister while being notified from this
	 * list, because changing an ArrayList during a for-each loop throws
	 * ConcurrentModificationException.
	 */
	private final List<ConnectionStatusListener> m_connectionStateListeners = new ArrayList<ConnectionStatusListener>();
	private final List<CommandListener>          m_commandListeners         = new ArrayList<CommandListener>();

	private final List<DiscoveryListener>         m_newDiscoveryListeners          = new ArrayList<DiscoveryListener>();
	private final List<DeviceStateListener>       m_newDeviceStateListeners        = new ArrayList<DeviceStateListener>();
	private final List<TrendingListener>          m_newTrendingListeners           = new ArrayList<TrendingListener>();
	private final List<ParametersListener>        m_newParametersListeners         = new ArrayList<ParametersListener>();
	private final List<IdentificationListener>    m_newIdentificationListeners     = new ArrayList<IdentificationListener>();
	private final List<BlockingListener>          m_newBlockingListeners           = new ArrayList<BlockingListener>();
	private final List<LockingListener>           m_newLockingListeners            = new ArrayList<LockingListener>();
	private final List<CounterListener>           m_newCounterListeners            = new ArrayList<CounterListener>();
	private final List<DfDuListener>              m_newDfDuListeners               = new ArrayList<DfDuListener>();
	private final List<ServiceCodeListener>       m_newServiceCodeListeners        = new ArrayList<ServiceCodeListener>();
	/**
	 * CopyOnWriteArrayList: each notification loop walks a snapshot, so listeners may remove
	 * themselves while being notified, and a listener added mid-loop is first called on the next
	 * event.
	 */
	private final List<ConfigurationNumberListener> m_configurationNumberListeners = new CopyOnWriteArrayList<ConfigurationNumberListener>();

	private final List<ViewModelListener>        m_viewModelListeners        = new ArrayList<ViewModelListener>();

	private final List<BatteryStatusListener>    m_batteryStatusListeners    = new CopyOnWriteArrayList<BatteryStatusListener>();
	private final List<MessageReportListener>    m_messageReportListeners    = new CopyOnWriteArrayList<MessageReportListener>();

	/**
	 * Starts as a default object rather than null, so getCurrentBatteryStatus has a value before
	 * the first library event.
	 */
	private BatteryStatus m_currentBatteryStatus = new BatteryStatus();
	private MessageReport m_currentMessageReport = new MessageReport();
	/**
	 * Set by environmentChanged and cleared by the next successful login, which then skips the
	 * user-level update once.
	 */
	private boolean m_environmentDidChange = false;

	/**
	 * The single worker that receives the application mode, the selected device, the trending
	 * configuration and the discovery-based background configurations from this class.
	 */
	private DeviceStateWorker worker = new DeviceStateWorker(0L,5L);

	/**
	 * DataManager and CommandManager get a back-reference to this instance, so their data events
	 * come back through the new*Data methods. The controller also registers itself for login and
	 * environment events on the user-level controller.
	 */
	public Controller(ConfigurationProvider configurationProvider, Preferences p, SelectedDeviceController sdvc, UserLevelController userlevelController, ConnectionManager connectionMan) {

		m_connectionManager       = connectionMan;
		m_dataManager             = new DataManager(this,p);
		m_commandManager          = new CommandManager(this);
		m_selectedDeviceController= sdvc;
		m_configurationProvider   = configurationProvider;
		m_userlevelController     = userlevelController;
		userlevelController.setUserLoginListener(this);
		userlevelController.setEnvironmentChangedListener(this);
	}


	/**
	 * Library-to-manager direction: the raw state goes to the connection manager, which later
	 * reports back through connectionStateChanged and connectionUpdate.
	 */
	@Override
	public void newConnectionState(ConnectionState connectionState) {
		m_connectionManager.newConnectionState(connectionState);
	}

	/**
	 * After passing the mode to the worker, the battery status is replaced by a fresh default and
	 * the battery listeners are notified. After any mode switch, listeners therefore read a
	 * default status until the library reports a new one.
	 */
	@Override
	public void newApplicationMode(AppModeController.ApplicationMode currentApplicationMode) {
		worker.newApplicationMode(currentApplicationMode);
		newBatteryState(new BatteryStatus());
	}

	@Override
	public void newBatteryState(BatteryStatus batteryState) {
		// Stored before the loop, so a listener that calls getCurrentBatteryStatus from its
		// callback reads the new value.
		m_currentBatteryStatus = batteryState;
		for (BatteryStatusListener listener : m_batteryStatusListeners) {
			listener.newBatteryStatus();
		}
	}

	@Override
	public void newMessageReport(MessageReport messageReport) {
		// Stored first, for the same reason as the battery status: listeners pull the report
		// through getCurrentMessageReport.
		m_currentMessageReport = messageReport;
		for (MessageReportListener listener : m_messageReportListeners) {
			listener.newMessageReport();
		}
	}

	public void openConnection() {
		m_connectionManager.openConnection();
	}

	public void closeConnection() {
		m_connectionManager.closeConnection();
	}

	public void executeDisconnect() {
		m_connectionManager.executeDisconnect();
	}

	/**
	 * The exception text is passed on unchanged to the connection manager.
	 */
	public void boilerConnectionFailed(String exceptionMessage) {
		m_connectionManager.boilerConnectionFailedBecause(exceptionMessage);
	}

	@Override
	public void deviceHasChanged() {
		m_connectionManager.deviceHasChanged();
	}

	public void stopRequestQueue() {
	}

	public void sendConnectionUpdate() {
		m_connectionManager.sendConnectionUpdate();
	}

	public ConnectionState getCurrentConnectionState() {
		return m_connectionManager.getCurrentConnectionState();
	}

	@Override
	public void environmentChanged() {
		m_environmentDidChange = true;
	}

	/**
	 * Example: environmentChanged, then loginSucceeded, gives no newUserlevel call and clears the
	 * flag. A second loginSucceeded then calls newUserlevel.
	 */
	@Override
	public void loginSucceeded() {
		if (m_environmentDidChange) {
			m_environmentDidChange = false;
		} else {
			m_connectionManager.newUserlevel();
		}
	}

	@Override
	public void loginFailed() {
		// A failed login always refreshes the user level, whether or not the environment changed.
		m_connectionManager.newUserlevel();
	}

	/**
	 * The call goes through the application singleton's library manager, so MainApplication must
	 * already be initialised.
	 */
	public void discoverDevice() {
		MainApplication.getMainApplication().getStlManager().discoverDevice();
	}

	public void abortCurrentTask() {
		MainApplication.getMainApplication().getStlManager().abortCurrentTaskIfBusy();
	}

	/**
	 * Disconnect the device.
	 */
	public void disconnect() {
		MainApplication.getMainApplication().getStlManager().disconnect();
	}

	/**
	 * Manager-to-consumer direction: the same state goes to the library manager, the data manager
	 * and the selected-device controller, in that order.
	 */
	public void connectionStateChanged(ConnectionState connectionState) {
		MainApplication.getMainApplication().getStlManager().newConnectionState(connectionState);
		m_dataManager.newConnectionState(connectionState);
		m_selectedDeviceController.newConnectionState(connectionState);
	}

	/**
	 * Only CONNECTED counts as success. Every other state, including intermediate ones, goes to
	 * connectionHasFailed with the state, so listeners must inspect the state to tell a real
	 * failure apart.
	 */
	public void connectionUpdate(ConnectionState connectionState) {
		if (connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)) {

			for (ConnectionStatusListener listener : m_connectionStateListeners) {
				listener.connectionHasSucceeded();
			}
		} else {
			for (ConnectionStatusListener listener : m_connectionStateListeners) {
				listener.connectionHasFailed(connectionState);
			}
		}
	}

	/**
	 * Handles an update of the device state.
	 */
	public void deviceStateUpdate() {
	    // Requires the data manager to hold a trending object. Its configuration map is handed to
	    // the worker as is.
	    TrendingData trendViewModel = getCurrentTrendingObject();
	    Map<String, Object> viewModel = trendViewModel.getConfiguration();
	    this.worker.setConfiguration(viewModel);
	}

	public void emptyRequestQueue() {
		// Delegates to the library manager's queue through the application singleton.
		MainApplication.getMainApplication().getStlManager().clearQueue();
	}

	public void receivedBoilerData(BoilerData boilerData) {
		m_dataManager.receivedBoilerData(boilerData);
	}

	public void newDiscoveryData() {
		// Read once, so every listener in this round receives the same discovery object.
		DiscoveryData discoveryData = m_dataManager.getCurrentDiscovery();
		for (DiscoveryListener listener : m_newDiscoveryListeners) {
			listener.newDiscoveryData(discoveryData);
		}

	}

	public void newDeviceStateData() {
		// No payload: listeners read getCurrentDeviceState themselves.
		for (DeviceStateListener listener : m_newDeviceStateListeners) {
			listener.newDeviceState();
		}
	}

	public void newCommand() {
		for (CommandListener listener : m_commandListeners) {
			listener.newCommand();
		}
	}

	/**
	 * The same set instance goes to each listener in turn, so a listener that changes it changes
	 * what later listeners see.
	 */
	public void newTrendingData(Set<String> changedVariables) {
		for (TrendingListener listener : m_newTrendingListeners) {
			listener.newTrendingData(changedVariables);
		}

	}

	public void newParametersData(Set<String> changedVariables) {
		for (ParametersListener listener : m_newParametersListeners) {
			listener.newParameters(changedVariables);
		}
	}

	/**
	 * Like the other payload-free notifications below, each listener must fetch the matching
	 * getCurrent* object itself.
	 */
	public void newIdentificationData() {
		for (IdentificationListener listener : m_newIdentificationListeners) {
			listener.newIdentificationData();
		}
	}

	public void newBlockingData() {
		for (BlockingListener listener : m_newBlockingListeners) {
			listener.newBlockingData();
		}
	}

	public void newLockingsData() {
		for (LockingListener listener : m_newLockingListeners) {
			listener.newLockingsData();
		}
	}

	public void newCounterData() {
		for (CounterListener listener : m_newCounterListeners) {
			listener.newCounterData();
		}
	}

	public void newDfDuData() {
		for (DfDuListener listener : m_newDfDuListeners) {
			listener.newDfDuData();
		}
	}

	public void newServiceCodeData() {
		for (ServiceCodeListener listener : m_newServiceCodeListeners) {
			listener.newServiceCodeData();
		}
	}

	/**
	 * Iterates a CopyOnWriteArrayList, so listeners may unregister from inside this callback.
	 */
	public void newConfigurationNumberData() {
		for (ConfigurationNumberListener listener : m_configurationNumberListeners) {
			listener.newConfigurationNumberData();
		}
	}

	/**
	 * All these getters return whatever the data manager holds at call time; no copy is made here.
	 */
	public DiscoveryData getCurrentDiscoveryObject() {
		return m_dataManager.getCurrentDiscovery();
	}

	public DeviceStateData getCurrentDeviceState() {
		return m_dataManager.getCurrentDeviceState();
	}

	public TrendingData getCurrentTrendingObject() {
		return m_dataManager.getCurrentTrending();
	}

	public ParametersData getCurrentParametersObject() {
		return m_dataManager.getCurrentParameters();
	}

	public IdentificationData getCurrentIdentificationObject() {
		return m_dataManager.getCurrentIdentification();
	}

	public BlockingData getCurrentBlockingObject() {
		return m_dataManager.getCurrentBlockings();
	}

	public LockingData getCurrentLockingDataObject() {
		return m_dataManager.getCurrentLockings();
	}

	public CounterData getCurrentCounterObject() {
		return m_dataManager.getCurrentCounters();
	}

	public DfDuData getCurrentDfDuObject() {
		return m_dataManager.getCurrentDfDu();
	}

	public ServiceCodeData getCurrentServiceCodeObject() {
		return m_dataManager.getCurrentServiceCode();
	}

	public ConfigurationNumberData getCurrentConfigurationNumberData() {
		return m_dataManager.getCurrentConfigurationNumber();
	}

	/**
	 * Read from the configuration provider, not the data manager, and may be null before device
	 * information arrives.
	 */
	public DeviceInformation getCurrentDeviceInformation() {
		return m_configurationProvider.getDeviceInformation();
	}

	@Override
	public void newDeviceInformation() {
		// Nothing happens until the provider has device information.
		if (m_configurationProvider.getDeviceInformation() != null) {
			MainApplication mainApplication = MainApplication.getMainApplication();
			AppModeController.ApplicationMode currentApplicationMode = mainApplication.getAppModeController().getCurrentApplicationMode();

			// In offline mode no identification request is sent to the library, but the view model
			// is still loaded.
			if (currentApplicationMode != AppModeController.ApplicationMode.OFFLINE_MODE) {
				mainApplication.getStlManager().requestData("identification");
			}

			// Haal de ViewModel (configuratie) op
			String deviceId = m_selectedDeviceController.getSelectedDevice().getDeviceId();
            // Requires a selected device; the view model is looked up by that device's id.
            Map<String, Object> fullViewModel = mainApplication.getStlManager().getViewModel(deviceId);
            if (fullViewModel != null) {
                // The "data" entry is cast to a map without a check, and the cast only fails later
                // if it holds something else.
                Map<String,Object> newConfiguration = (Map<String,Object>)fullViewModel.get("data");
                DiscoveryData discovery = getCurrentDiscoveryObject();
                ViewModelProcessor p = new ViewModelProcessor();
                // Filtered against the current discovery data, so consumers only see the filtered
                // configuration.
                Map<String, Object> filtered = p.processViewModel(newConfiguration, discovery);
                newViewModel(filtered);
            }
            // Runs even when no view model was found, so the worker still gets background
            // configurations from the current discovery.
            worker.setBackgroundStateConfigurations(this.getCurrentDiscoveryObject());
		}
	}

	/**
	 * Order matters: the data manager, the command manager, the library manager and then the
	 * view-model listeners all receive the configuration before the connection manager hears
	 * didLoadViewModel, so anything it triggers finds the configuration in place.
	 */
	private void newViewModel(Map<String, Object> viewModel) {
		m_dataManager.newConfiguration(viewModel);
		m_commandManager.newConfiguration(viewModel);
		MainApplication mainApplication = MainApplication.getMainApplication();
		mainApplication.getStlManager().newConfiguration(viewModel);

		for (ViewModelListener listener : m_viewModelListeners) {
			listener.newViewModel(viewModel);
		}

		m_connectionManager.didLoadViewModel();
	}

	/**
	 * The protocol version is not passed on; the data manager is told first, then the worker gets
	 * the device.
	 */
	@Override
	public void deviceSelected(int protocolVersion, DiscoveryDevice device) {
		m_dataManager.deviceSelected();
		this.worker.deviceSelected(device);
	}

	/**
	 * Adds rather than replaces, so several listeners can be registered. Registering the same one
	 * twice notifies it twice, and one remove call drops only one occurrence.
	 */
	public void setConnectionStatusListener(ConnectionStatusListener connectionStatusListener) {
		m_connectionStateListeners.add(connectionStatusListener);
	}

	public void removeConnectionStatusListener(ConnectionStatusListener connectionStatusListener) {
		m_connectionStateListeners.remove(connectionStatusListener);
	}

	/**
	 * Same add semantics as the connection-status listeners; this list is notified by newCommand.
	 */
	public void setCommandListener(CommandListener commandListener) {
		m_commandListeners.add(commandListener);
	}

	public void removeCommandListener(CommandListener commandListener) {
		m_commandListeners.remove(commandListener);
	}

	/**
	 * Discovery listeners are the only data listeners here that receive the data object directly.
	 */
	public void setNewDiscoveryListener(DiscoveryListener discoveryListener) {
		m_newDiscoveryListeners.add(discoveryListener);
	}

	public void removeNewDiscoveryListener(DiscoveryListener discoveryListener) {
		m_newDiscoveryListeners.remove(discoveryListener);
	}

	public void setNewDeviceStateListener(DeviceStateListener deviceStateListener) {
		m_newDeviceStateListeners.add(deviceStateListener);
	}

	public void removeNewDeviceStateListener(DeviceStateListener deviceStateListener) {
		m_newDeviceStateListeners.remove(deviceStateListener);
	}

	/**
	 * Trending listeners receive the changed-variable set from newTrendingData.
	 */
	public void setNewTrendingListener(TrendingListener trendingListener) {
		m_newTrendingListeners.add(trendingListener);
	}

	public void removeNewTrendingListener(TrendingListener trendingListener) {
		m_newTrendingListeners.remove(trendingListener);
	}

	/**
	 * Parameters listeners receive the changed-variable set from newParametersData.
	 */
	public void setNewParametersListener(ParametersListener parametersListener) {
		m_newParametersListeners.add(parametersListener);
	}

	public void removeNewParametersListener(ParametersListener parametersListener) {
		m_newParametersListeners.remove(parametersListener);
	}

	public void setNewIdentificationListener(IdentificationListener identificationListener) {
		m_newIdentificationListeners.add(identificationListener);
	}

	public void removeNewIdentificationListener(IdentificationListener identificationListener) {
		m_newIdentificationListeners.remove(identificationListener);
	}

	public void setNewBlockingListener(BlockingListener blockingListener) {
		m_newBlockingListeners.add(blockingListener);
	}

	public void removeNewBlockingListener(BlockingListener blockingListener) {
		m_newBlockingListeners.remove(blockingListener);
	}

	public void setNewLockingListener(LockingListener lockingListener) {
		m_newLockingListeners.add(lockingListener);
	}

	public void removeNewLockingListener(LockingListener lockingListener) {
		m_newLockingListeners.remove(lockingListener);
	}

	public void setNewCounterListener(CounterListener counterListener) {
		m_newCounterListeners.add(counterListener);
	}

	public void removeNewCounterListener(CounterListener counterListener) {
		m_newCounterListeners.remove(counterListener);
	}

	public void setNewDfDuListener(DfDuListener dfDuListener) {
		m_newDfDuListeners.add(dfDuListener);
	}

	public void removeNewDfDuListener(DfDuListener dfDuListener) {
		m_newDfDuListeners.remove(dfDuListener);
	}

	public void setServiceCodeListener(ServiceCodeListener serviceCodeListener) {
		m_newServiceCodeListeners.add(serviceCodeListener);
	}

	public void removeServiceCodeListener(ServiceCodeListener serviceCodeListener) {
		m_newServiceCodeListeners.remove(serviceCodeListener);
	}

	/**
	 * Backed by a CopyOnWriteArrayList, so registration may happen during a notification.
	 */
	public void setConfigurationNumberListener(ConfigurationNumberListener configurationNumberListener) {
		m_configurationNumberListeners.add(configurationNumberListener);
	}

	public void removeConfigurationNumberListener(ConfigurationNumberListener configurationNumberListener) {
		m_configurationNumberListeners.remove(configurationNumberListener);
	}

	/**
	 * Notified from newViewModel with the filtered configuration map.
	 */
	public void setViewModelListener(ViewModelListener viewModelListener) {
		m_viewModelListeners.add(viewModelListener);
	}

	public void removeViewModelListener(ViewModelListener viewModelListener) {
		m_viewModelListeners.remove(viewModelListener);
	}

	/**
	 * Safe to call from inside a battery callback because the list is copy-on-write.
	 */
	public void setBatteryStatusListener(BatteryStatusListener batteryStatusListener) {
		m_batteryStatusListeners.add(batteryStatusListener);
	}

	public void removeBatteryStatusListener(BatteryStatusListener batteryStatusListener) {
		m_batteryStatusListeners.remove(batteryStatusListener);
	}

	/**
	 * Safe to call from inside a message-report callback because the list is copy-on-write.
	 */
	public void setMessageReportListener(MessageReportListener messageReportListener) {
		m_messageReportListeners.add(messageReportListener);
	}

	public void removeMessageReportListener(MessageReportListener messageReportListener) {
		m_messageReportListeners.remove(messageReportListener);
	}

	/**
	 * Returns the last value given to newBatteryState, or the default object set after
	 * construction or a mode switch.
	 */
	public BatteryStatus getCurrentBatteryStatus() {
		return m_currentBatteryStatus;
	}

	/**
	 * Returns the last report given to newMessageReport, or the default object set at
	 * construction.
	 */
	public MessageReport getCurrentMessageReport() {
		return m_currentMessageReport;
	}

	/**
	 * Exposes the CommandManager created in the constructor, which also receives each new view
	 * model.
	 */
	public CommandManager getCommandManager() {
		return m_commandManager;
	}

    /**
     * Time-out listeners live in the connection manager, not in this class's lists.
     */
    public void addTimeOutListener(TimeOutListener t) {
        m_connectionManager.addTimeOutListener(t);
    }

    /**
     * Removal is likewise delegated to the connection manager.
     */
    public void removeTimeOutListener(TimeOutListener t) {
        m_connectionManager.removeTimeOutListener(t);
    }
}
