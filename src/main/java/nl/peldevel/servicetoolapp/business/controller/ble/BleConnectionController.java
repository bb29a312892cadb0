/*
 * Runs a BLE connection attempt for the rest of the app by registering itself with BLE as the
 * bonding, connection-status and unlock listener and turning those callbacks into ProgressEvents
 * and status-listener calls. A normal attempt runs connect (INITIALIZING), then CONNECTING, which
 * sets the connecting flag, then CONNECTED (UNLOCKING, authentication starts), then unlock
 * success, which reports onConnected and switches the app to BLUETOOTH_MODE. An unlock failure, or
 * a disconnect while the connecting flag is set, reports DONE and onDisconnected instead. The
 * bonding flag records whether bonding is in progress, for isBonding.
 */
package nl.peldevel.servicetoolapp.business.controller.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.HashSet;

import nl.peldevel.ble.UnlockListener;
import nl.peldevel.ble.ble.BLEDevice;
import nl.peldevel.ble.connection.ConnectionStatus;
import nl.peldevel.ble.connection.ConnectionStatusListener;
import nl.peldevel.servicetoolapp.MainApplication;
import nl.peldevel.servicetoolapp.business.controller.appmode.AppModeController;

import timber.log.Timber;

public class BleConnectionController implements BLEDevice.BondingStatusListener, ConnectionStatusListener, UnlockListener {

    private BLE ble;
    /**
     * Set on CONNECTING and cleared on DISCONNECTED or unlock failure; a DISCONNECTED arriving
     * while it is false is not passed on to listeners.
     */
    private boolean connecting;
    /**
     * True from BONDING_REQUIRED until BONDED or BONDING_FAILED.
     */
    private boolean bonding;
    private HashSet<ProgressEventListener> progressListeners = new HashSet<>();
    private HashSet<BleControllerStatusChangeListener> controllerStatusChangeListeners = new HashSet<>();

    public BleConnectionController(BLE ble) {
        this.ble = ble;
    }

    public void connect(final BluetoothDevice bluetoothDevice) {
        Timber.v("Connect to %s", bluetoothDevice.getName());
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // With the adapter off, no connection is tried; status listeners get onDisconnected at
        // once and no progress event is sent.
        if (mBluetoothAdapter.isEnabled()) {
            // An attempt still marked as connecting is torn down first, because BLE holds only one
            // device and setupBleConnection replaces it.
            if (connecting) {
                connecting = false;
                ble.disconnect(this);
            }
            Timber.v("Bluetooth adapter is enabled");
            updateProgress(ProgressEvent.INITIALIZING);
            ble.setupBleConnection(bluetoothDevice, this, this);
        } else {
            Timber.v("Bluetooth adapter is not enabled");
            for (BleControllerStatusChangeListener controllerStatusChangeListener : controllerStatusChangeListeners) {
                controllerStatusChangeListener.onDisconnected();
            }
        }
    }

    @Override
    public void onBondedStatusChange(BLEDevice.BondingStatus bondingStatus) {
        Timber.v("Bonding status: %s", bondingStatus);
        ProgressEvent type;
        switch (bondingStatus) {
            case BONDING_REQUIRED: {
                type = ProgressEvent.BONDING_REQUIRED;
                bonding = true;
                break;
            }
            case BONDED: {
                type = ProgressEvent.BONDED;
                bonding = false;
                break;
            }
            case BONDING_FAILED: {
                type = ProgressEvent.BONDING_FAILED;
                bonding = false;
                for (BleControllerStatusChangeListener controllerStatusChangeListener : controllerStatusChangeListeners) {
                    controllerStatusChangeListener.onBondingFailed();
                }
                break;
            }
            default: {
                type = ProgressEvent.ERROR;
                break;
            }
        }
        updateProgress(type);
    }

    @Override
    public void onConnectionStatusChange(ConnectionStatus connectionStatus) {
        Timber.v("Connection status changed: %s", connectionStatus);
        switch (connectionStatus) {
            case CONNECTING:
                connecting = true;
                break;
            case DISCONNECTED:
                // Any disconnect clears BLE's unlock state, even when no attempt was in progress.
                ble.setUnlocked(false);
                if (connecting) {
                    connecting = false;
                    updateProgress(ProgressEvent.DONE);
                    for (BleControllerStatusChangeListener controllerStatusChangeListener : controllerStatusChangeListeners) {
                        controllerStatusChangeListener.onDisconnected();
                    }
                }
                break;
            case CONNECTED:
                Timber.v("Performing authentication");
                updateProgress(ProgressEvent.UNLOCKING);
                // This controller is the UnlockListener, so the result comes back through
                // onUnlockSuccess or onUnlockFailure.
                ble.authenticate(this);
                break;
            default:
                Timber.e("Given ConnectionStatus (%s) isn't handled!", connectionStatus);
                break;
        }
    }

    /**
     * Listeners are called synchronously, in HashSet order, on the caller's thread.
     */
    private void updateProgress(ProgressEvent event) {
        Timber.d("ProgressEvent %s", event);
        for (ProgressEventListener listener : progressListeners) {
            listener.onProgressEvent(event);
        }
    }

    @Override
    public void onUnlockSuccess() {
        Timber.v("Unlock succeeded, set application in BLUETOOTH_MODE");
        for (BleControllerStatusChangeListener controllerStatusChangeListener : controllerStatusChangeListeners) {
            controllerStatusChangeListener.onConnected();
        }

        // BLUETOOTH_MODE is one of the modes gotoMode accepts without a device, so passing null
        // does not send the app back to Wi-Fi; status listeners hear onConnected before the mode
        // switch.
        MainApplication.getMainApplication().getAppModeController().gotoMode(AppModeController.ApplicationMode.BLUETOOTH_MODE, null);
    }

    @Override
    public void onUnlockFailure() {
        Timber.i("Unlock failed");
        // Listeners are told here as on a disconnect: ble.disconnect removes this listener before
        // the DISCONNECTED event can arrive.
        connecting = false;
        updateProgress(ProgressEvent.DONE);
        for (BleControllerStatusChangeListener controllerStatusChangeListener : controllerStatusChangeListeners) {
            controllerStatusChangeListener.onDisconnected();
        }
        ble.disconnect(this);
    }

    public void addStatusChangeListener(BleControllerStatusChangeListener statusChangeListener) {
        controllerStatusChangeListeners.add(statusChangeListener);
    }

    public void removeStatusChangeListener(BleControllerStatusChangeListener statusChangeListener) {
        controllerStatusChangeListeners.remove(statusChangeListener);
    }

    public void addProgressListener(ProgressEventListener listener) {
        progressListeners.add(listener);
    }

    public void removeProgressListener(ProgressEventListener listener) {
        progressListeners.remove(listener);
    }

    /**
     * BLE removes this controller as connection-status listener during the teardown; the
     * connecting flag is not cleared here.
     */
    public void breakDownBleConnection() {
        ble.disconnect(this);
    }

    /**
     * Delegates to BLE, which is true while the link is connected or connecting rather than when
     * the device is bonded.
     */
    public boolean isBleDeviceBonded() {
        return ble.isBleDeviceBonded();
    }

    public boolean isBonding() {
        return bonding;
    }

    /**
     * Receives each ProgressEvent in the order this controller emits it.
     */
    public interface ProgressEventListener {
        void onProgressEvent(ProgressEvent event);
    }
}
