/*
 * Implements the BLE library's callback interface by writing a fixed debug-level Timber message
 * for each connection, bonding, service-discovery, error and receive event. No handler reads its
 * arguments or changes any state, so these callbacks only trace the order in which the library
 * reports events.
 */
package nl.peldevel.servicetoolapp.ui.settings.devices;

import android.bluetooth.BluetoothDevice;

import nl.peldevel.ble.ble.Callbacks;
import nl.peldevel.ble.ble.GattManager;

import timber.log.Timber;

public class BleGattCallbacks implements Callbacks {
    @Override
    public void onDeviceConnecting(BluetoothDevice device) {
        Timber.d("onDeviceConnecting");
    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        Timber.d("onDeviceConnected");
    }

    @Override
    public void onDeviceDisconnecting(BluetoothDevice device) {
        Timber.d("onDeviceDisconnecting");
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {
        Timber.d("onDeviceDisconnected");
    }

    @Override
    public void onLinkLossOccurred(BluetoothDevice device) {
        Timber.d("onLinkLossOccurred");
    }

    @Override
    public void onServicesDiscovered(BluetoothDevice device, boolean optionalServicesFound) {
        Timber.d("onServicesDiscovered");
    }

    @Override
    public void onDeviceReady(BluetoothDevice device) {
        Timber.d("onDeviceReady");
    }

    @Override
    public void onBondingRequired(BluetoothDevice device) {
        Timber.d("onBondingRequired");
    }

    @Override
    public void onBonded(BluetoothDevice device) {
        Timber.d("onBonded");
    }

    @Override
    public void onBondingFailed(BluetoothDevice device) {
        Timber.d("onBondingFailed");
    }

    @Override
    public void onError(BluetoothDevice device, String message, int errorCode) {
        Timber.d("onError");
    }

    @Override
    public void onDeviceNotSupported(BluetoothDevice device) {
        Timber.d("onDeviceNotSupported");
    }

    @Override
    public void onReceive(BluetoothDevice device, GattManager.BleCharacteristic characteristic, byte[] data) {
        Timber.d("received message");
    }
}
