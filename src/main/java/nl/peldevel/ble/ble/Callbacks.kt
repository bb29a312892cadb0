/*
 * Extends the Nordic manager callbacks with one data hook carrying device, characteristic and
 * bytes.
 */
package nl.peldevel.ble.ble

import android.bluetooth.BluetoothDevice
import no.nordicsemi.android.ble.BleManagerCallbacks

interface Callbacks : BleManagerCallbacks {

    fun onReceive(device: BluetoothDevice, characteristic: GattManager.BleCharacteristic, data: ByteArray)

}
