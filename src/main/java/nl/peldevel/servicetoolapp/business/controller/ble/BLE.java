/*
 * Wraps one Bluetooth LE device connection: it connects with the caller's listeners, runs a
 * two-step challenge-and-key unlock, then relays traffic between the device and the STL manager
 * through the parser library. setupBleConnection must run first, because authenticate, setupAuth
 * and onDirectChannelData all use the device it creates. During the unlock, each step removes its
 * own one-shot receive listener before the next one is added, so every reply is handled by exactly
 * one stage. Only after a successful unlock is the long-lived receiveListener registered, which
 * parses incoming data and hands it to the STL manager.
 */
package nl.peldevel.servicetoolapp.business.controller.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import java.util.UUID;

import nl.peldevel.ble.AuthorizationRequest;
import nl.peldevel.ble.UnlockListener;
import nl.peldevel.ble.ble.BLEDevice;
import nl.peldevel.ble.ble.GattManager;
import nl.peldevel.ble.connection.ConnectionStatus;
import nl.peldevel.ble.connection.ConnectionStatusListener;
import nl.peldevel.bleparserlibrary.BLEParserLibrary;
import nl.peldevel.bleparserlibrary.SendMessage;
import nl.peldevel.servicetoolapp.MainApplication;

import timber.log.Timber;

public class BLE {

    /**
     * Replaced on every setupBleConnection call and null until the first one.
     */
    private BLEDevice bleDevice;
    private Context context;
    private BLEParserLibrary parser;
    private BLEReceiveListenerImpl receiveListener;
    /**
     * Passed to each BLEDevice made in setupBleConnection; disconnect swaps in a fresh instance
     * for the next connection.
     */
    private GattManager bleManager;
    /**
     * Set true only when the unlock answer's first byte is 1; cleared on a failed challenge and
     * through setUnlocked.
     */
    private boolean isUnlocked;

    public BLE(Context context) {
        this.context = context;
        bleManager = new GattManager(context);
        parser = new BLEParserLibrary();
        receiveListener = new BLEReceiveListenerImpl();
    }

    public void setupBleConnection(BluetoothDevice bluetoothDevice, ConnectionStatusListener connectionStatusListener, BLEDevice.BondingStatusListener bondingStatusListener) {
        bleDevice = new BLEDevice(bleManager, bluetoothDevice);

        if (connectionStatusListener != null) {
            bleDevice.addConnectionStatusListener(connectionStatusListener);
        } else {
            Timber.e("ConnectionStatusListener is null!");
        }
        if (bondingStatusListener != null) {
            bleDevice.addBondingListener(bondingStatusListener);
        } else {
            Timber.e("BondingStatusListener is null!");
        }
        bleDevice.connect();
    }

    /**
     * Handles inbound data after unlock: the raw value is parsed into an STL message and passed to
     * the STL manager's direct-channel response handler.
     */
    private class BLEReceiveListenerImpl extends BLEDevice.BLEReceiveListener {
        @Override
        public void onReceive(byte[] value, BluetoothGattCharacteristic characteristic) {
            byte[] message = parser.parseBLEMessage(value);
            MainApplication.getMainApplication().getStlManager().onReceiveDirectChannelDataResponse(message);
        }
    }

    /**
     * STEP 1
     * Sends an empty authentication request and waits for the 8 byte challenge.
     */
    public void authenticate(final UnlockListener authStateListener) {
        class ListenerAuthentication extends BLEDevice.BLEReceiveListener {

            @Override
            public void onReceive(final byte[] value, BluetoothGattCharacteristic characteristic) {
                // Only a reply of exactly 8 bytes counts as the challenge; for example, a 1-byte
                // reply removes this listener and reports onUnlockFailure.
                if (value.length == 8) {
                    setupAuth(value, this, authStateListener);
                } else {
                    bleDevice.removeReceiveListener(this);
                    authStateListener.onUnlockFailure();
                    isUnlocked = false;
                }
            }
        }

        ListenerAuthentication listener = new ListenerAuthentication();
        bleDevice.addReceiveListener(listener);
        // The request has zero bytes; the device's reply to it is the challenge.
        final byte[] bytes = new byte[0];
        Timber.v("Now sending authentication request: " + "empty array");
        bleDevice.send(UUID.fromString("94E54DC4-F69A-4C0C-8A6F-CC8F3135C665"), bytes);
        Timber.v("Sent authentication, waiting for response...");
        Timber.v("CWA: done authenticating");
    }

    /**
     * Turns the challenge into a key through AuthorizationRequest and sends it, switching from the
     * challenge listener to one that waits for the unlock answer.
     */
    private void setupAuth(final byte[] value, final BLEDevice.BLEReceiveListener listener, final UnlockListener authStateListener) {
        class UnlockListener extends BLEDevice.BLEReceiveListener {
            @Override
            public void onReceive(byte[] value, BluetoothGattCharacteristic characteristic) {
                unlockAnswerReceived(value, this, authStateListener);
            }
        }

        byte[] key = AuthorizationRequest.INSTANCE.computeKey(value);

        // The challenge listener is removed before the answer listener is added, so the reply to
        // the key is not treated as a second challenge.
        bleDevice.removeReceiveListener(listener);

        UnlockListener unlockListener = new UnlockListener();
        bleDevice.addReceiveListener(unlockListener);

        // The key is sent only after the answer listener is registered, so an early reply cannot
        // be missed.
        bleDevice.send(UUID.fromString("F1CA5AEB-02CD-44A8-972B-44B6E7250D0B"), key);
    }

    /**
     * STEP 2
     * Client receives answer on if authorization succeeded
     * In case of success, we set-up the receive listener, in case of failure the listener is informed.
     */
    private void unlockAnswerReceived(byte[] value, BLEDevice.BLEReceiveListener listener, UnlockListener authStateListener) {

        bleDevice.removeReceiveListener(listener);

        // A first byte of 1 means success and any other value means failure; the main
        // receiveListener is added only here.
        if (value[0] == 1) {
            Timber.i("Unlock succeeded");
            bleDevice.addReceiveListener(receiveListener);
            authStateListener.onUnlockSuccess();
        } else {
            Timber.i("Unlock failed");
            authStateListener.onUnlockFailure();
        }
        isUnlocked = (value[0] == 1);
    }


    /**
     * The parser returns a target characteristic UUID and a list of chunks; each chunk is sent in
     * list order to that one characteristic.
     */
    public void onDirectChannelData(byte[] data) {
        SendMessage sendMessage = parser.parseSTLMessage(data);
        final UUID uuid = UUID.fromString(sendMessage.getCharacteristicUuid());
        for (byte[] bytes : sendMessage.getMessages()) {
            bleDevice.send(uuid, bytes);
        }
    }

    public void disconnect(ConnectionStatusListener statusListener) {
        if (bleDevice != null) {
            bleDevice.disconnect();
            if (statusListener != null) {
                bleDevice.removeConnectionStatusListener(statusListener);
            }
        }

        // A new GattManager is made even when no device was ever set up, so the next
        // setupBleConnection starts from a fresh manager.
        bleManager = new GattManager(context);
    }

    /**
     * True while the device is CONNECTED or CONNECTING; the bond state itself is not checked.
     */
    public boolean isBleDeviceBonded() {
        return bleDevice != null && (bleDevice.getConnectionStatus() == ConnectionStatus.CONNECTED || bleDevice.getConnectionStatus() == ConnectionStatus.CONNECTING);
    }

    public void setUnlocked(boolean unlocked) {
        this.isUnlocked = unlocked;
    }
}
