/*
 * Holds the current connection state and turns connection events into controller calls. State
 * changes and loaded view models are forwarded to the controller. Failures, device changes and
 * user-level changes restart the connection by closing it and starting device discovery again.
 * sendConnectionUpdate also runs two main-looper timeouts and reports their expiry to registered
 * TimeOutListener objects. setController must be called before any method that reaches the
 * controller, because the constructor leaves it unset.
 */
package nl.peldevel.servicetoolapp.business.controller;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;

import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;
import nl.peldevel.servicetoolapp.data.ConnectionState;

import timber.log.Timber;

/**
 * The Class ConnectionManger.
 *
 * Tracks the connection state and notifies the controller whenever it changes.
 */
public class ConnectionManager implements ConnectionManagerListener {


    private ConnectionState m_connectionState;
    private Controller m_controller;
    private Handler m_BLETimer;
    private Handler m_viewModelTimer;

    /**
     * Timeouts in milliseconds: 30 seconds for a BLE connection without a gateway, two minutes for
     * a missing view model.
     */
    private final int BLE_TIMEROUT_TIMER = 30000;
    private final int VIEWMODEL_TIMEROUT_TIMER = 120000;
    /**
     * Set when a boiler failure happens without internet, so that connectionRestored performs the
     * postponed restart exactly once.
     */
    private boolean shouldRestartConnection = false;
    /**
     * Set only by openConnection in Bluetooth mode and cleared only by closeConnection; the BLE
     * timeout starts only while this flag is set.
     */
    private boolean m_connectionWithBLEActive;


    /**
     * Adding a listener twice has no effect. Listeners must not add or remove themselves while
     * being notified, because changing a HashSet during iteration throws
     * ConcurrentModificationException.
     */
    private HashSet<TimeOutListener> m_timeOutListeners;

    /**
     * Instantiates a new connection manger.
     */
    public ConnectionManager() {

        m_connectionState = new ConnectionState();
        m_timeOutListeners = new HashSet<>();
    }


    /**
     * Should be called to open a connection.
     */
    public void openConnection() {
        if(MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode().equals(AppModeController.ApplicationMode.BLUETOOTH_MODE)){
            m_connectionWithBLEActive = true;
        }
        m_controller.discoverDevice();
    }

    /**
     * Should be called to close the connection.
     *
     * Closes the connection, empties the queue and change connection mode.
     */
    public void closeConnection() {
        m_connectionWithBLEActive = false;
        closeConnection(m_connectionState.hasPreviousDevice(), ConnectionState.StateOfConnection.NO_GATEWAY);
    }


    /**
     * Called on a new connection state.
     * <p>
     * The connection state holds the current state of the connection.
     * Leaving the CONNECTED state restarts the connection.
     *
     * @param connectionState the new connection state
     */
    public void newConnectionState(ConnectionState connectionState) {
        // Going from CONNECTED to NO_VIEW_MODEL is ignored and the old state is kept. Going from
        // CONNECTED to another non-connected state stores it and restarts without notifying the
        // controller directly. Any other transition is stored, forwarded to the controller and
        // passed through sendConnectionUpdate.
        if (m_connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)
                && connectionState.currentState().equals(ConnectionState.StateOfConnection.NO_VIEW_MODEL)) {
            return;
        } else if (m_connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)
                && !connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)) {
            m_connectionState = connectionState;
            restartConnection(connectionState.hasPreviousDevice(), m_connectionState.currentState());
        } else {
            m_connectionState = connectionState;
            m_controller.connectionStateChanged(connectionState);
            sendConnectionUpdate();
        }
    }

    /**
     * Called when a ViewModel has been loaded.
     */
    public void didLoadViewModel() {
        // Changes the stored state object in place; the check keeps repeated loads from notifying
        // twice, and sendConnectionUpdate then cancels the view model timeout.
        if (!m_connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)) {
            m_connectionState.setConnectionState(ConnectionState.StateOfConnection.CONNECTED);
            m_controller.connectionStateChanged(m_connectionState);
            sendConnectionUpdate();
        }
    }

    /**
     * Called when the boiler failed configuration.
     */
    public void boilerConnectionFailedBecause(String reason) {
        // A failure while connected restarts with NO_DEVICE. Otherwise the current state is kept,
        // and the restart waits for internet if there is none. Both paths keep the previous
        // device.
        if (m_connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)) {
            restartConnection(true, ConnectionState.StateOfConnection.NO_DEVICE);
        } else {
            if (MainApplication.getMainApplication().hasInternetConnection()) {
                restartConnection(true, m_connectionState.currentState());
            } else {
                // restart later, once the connection is restored
                shouldRestartConnection = true;
            }

        }
    }

    @Override
    public void connectionRestored() {
        if (shouldRestartConnection) {
            shouldRestartConnection = false;
            restartConnection(true, m_connectionState.currentState());
        }
    }

    /**
     * Called when a new (different) device has been selected.
     */
    public void deviceHasChanged() {
        // Passing false drops the previous device, so discovery starts fresh for the new one.
        restartConnection(false, ConnectionState.StateOfConnection.NO_DEVICE);
    }

    /**
     * Update the timeout timers and notify the controller of the connection update
     */
    public void sendConnectionUpdate() {

        // The BLE timeout runs only while BLE is active in NO_GATEWAY, and any other state cancels
        // it. The view model timeout starts in NO_VIEW_MODEL but is cancelled only on CONNECTED,
        // so other states leave a running countdown in place.
        if (m_connectionWithBLEActive && m_connectionState.currentState() == ConnectionState.StateOfConnection.NO_GATEWAY) {
            startBLEConnectionTimer();
        } else {
            disableBLEConnectionTimer();
        }
        if (m_connectionState.currentState() == ConnectionState.StateOfConnection.NO_VIEW_MODEL) {
            // Starting does nothing while a timer is pending: NO_VIEW_MODEL reported at 0 s and
            // again at 60 s still times out at 120 s.
            startNoViewModelTimer();
        } else if (m_connectionState.currentState() == ConnectionState.StateOfConnection.CONNECTED) {
            disableNoViewModelTimer();
        }
        m_controller.connectionUpdate(m_connectionState);
    }


    /**
     * Returns the current view state.
     *
     * @return the current view state
     */
    public ConnectionState getCurrentConnectionState() {
        return m_connectionState;
    }



    /**
     * Any user-level change clears the STL queue and aborts the current task. Only a connected
     * session is then restarted, with the previous device dropped; the three listed modes do this
     * identically, and other modes skip it.
     */
    public void newUserlevel() {
        MainApplication.getMainApplication().getStlManager().clearQueue();

        m_controller.abortCurrentTask();
        if (!m_connectionState.currentState().equals(ConnectionState.StateOfConnection.CONNECTED)) {
            return;
        }
        if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode() == AppModeController.ApplicationMode.BLUETOOTH_MODE) {
            restartConnection(false, ConnectionState.StateOfConnection.NO_DEVICE);
        } else if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode() == AppModeController.ApplicationMode.WIFI_MODE) {
            restartConnection(false, ConnectionState.StateOfConnection.NO_DEVICE);
        } else if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode() == AppModeController.ApplicationMode.DEMO_MODE) {
            restartConnection(false, ConnectionState.StateOfConnection.NO_DEVICE);
        }
    }

    /**
     * Updates the stored state in place, then empties the request queue, aborts the running task
     * and disconnects, in that order. It does not report the new state to the controller.
     */
    private void closeConnection(boolean maintainPreviousDevice, ConnectionState.StateOfConnection newState) {
        m_connectionState.setHasPreviousDevice(maintainPreviousDevice);
        m_connectionState.setConnectionState(newState);
        m_controller.emptyRequestQueue();
        m_controller.abortCurrentTask();
        m_controller.disconnect();
    }

    /**
     * Reports the state set by closeConnection to the controller and updates the timers; outside
     * Bluetooth mode it also tears down the BLE link.
     */
    public void executeDisconnect() {
        Timber.v("execute disconnect!");

        m_controller.connectionStateChanged(m_connectionState);
        sendConnectionUpdate();
        if (MainApplication.getMainApplication().getAppModeController().getCurrentApplicationMode() != AppModeController.ApplicationMode.BLUETOOTH_MODE) {
            MainApplication.getMainApplication().getBleConnectionController().breakDownBleConnection();
        }
    }

    private void restartConnection(boolean maintainPreviousDevice, ConnectionState.StateOfConnection newState) {
        Timber.e("WARNING: RESTART CONNECTION IS CALLED!!!");
        closeConnection(maintainPreviousDevice, newState);
        m_controller.discoverDevice();
    }


    /**
     * Sets the main controller to the parameter.
     *
     * @param controller the controller
     */
    public void setController(Controller controller) {
        m_controller = controller;
    }

    public void addTimeOutListener(TimeOutListener t) {
        m_timeOutListeners.add(t);
    }

    public void removeTimeOutListener(TimeOutListener t) {
        m_timeOutListeners.remove(t);
    }

    private void notifyBLETimeOutListeners() {

        for (TimeOutListener tl : m_timeOutListeners) {
            tl.BLEConnectionTimedOut();
        }
    }

    private void notifyViewModelTimeOutListeners() {
        for (TimeOutListener tl : m_timeOutListeners) {
            tl.viewModelConnectionTimedOut();
        }
    }

    private void startNoViewModelTimer() {
        // start timer of two minutes. After two minutes notify view model timeout listeners
        if (m_viewModelTimer == null) {
            m_viewModelTimer = new Handler(Looper.getMainLooper());
            // The field is cleared before notifying, so a listener reacting to the timeout can
            // start a new one.
            m_viewModelTimer.postDelayed(() -> {
                Timber.e("TIMEOUT TRIGGERED FOR VIEW MODEL!!");
                m_viewModelTimer = null;
                notifyViewModelTimeOutListeners();
            }, VIEWMODEL_TIMEROUT_TIMER);
        }
    }

    private void startBLEConnectionTimer() {

        // start timer of 30 seconds. After 30 seconds notify BLE timeout listeners and suspend
        if (m_BLETimer == null) {
            m_BLETimer = new Handler(Looper.getMainLooper());
            // On expiry, listeners are told first, then the app is put in suspended mode and the
            // BLE connection is torn down.
            m_BLETimer.postDelayed(() -> {
                Timber.e("TIMEOUT TRIGGERED FOR BLE!!");
                notifyBLETimeOutListeners();
                MainApplication.getMainApplication().getAppModeController().gotoMode(AppModeController.ApplicationMode.SUSPENDED_MODE, null);
                MainApplication.getMainApplication().getBleConnectionController().breakDownBleConnection();
            }, BLE_TIMEROUT_TIMER);
        }
    }

    private void disableNoViewModelTimer() {
        if (m_viewModelTimer != null) {
            // Removes the pending timeout runnable; clearing the field lets the next start create
            // a new timer.
            m_viewModelTimer.removeCallbacksAndMessages(null);
            m_viewModelTimer = null;
        }

    }

    private void disableBLEConnectionTimer() {
        if (m_BLETimer != null) {
            m_BLETimer.removeCallbacksAndMessages(null);
            m_BLETimer = null;
        }
    }

}
