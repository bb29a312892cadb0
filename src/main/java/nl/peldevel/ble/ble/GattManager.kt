/*
 * Ties the Nordic manager's connection lifecycle to one map of gateway characteristics:
 * isRequiredServiceSupported fills it after service discovery, initialize, which the library runs
 * only after that returns true, registers notification handlers from it, send looks write targets
 * up in it, and onServicesInvalidated empties it. Entries are keyed by characteristic UUID alone,
 * so the service UUID only matters while the map is being filled.
 */
package nl.peldevel.ble.ble

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.content.Context
import java.util.UUID
import nl.peldevel.bleparserlibrary.BLEParserLibrary
import no.nordicsemi.android.ble.BleManager
import timber.log.Timber

/**
 * Nordic BleManager for the gateway: finds the characteristics that BLEParserLibrary lists,
 * enables notifications on those that notify and hands every notification to the Callbacks, and
 * writes to a characteristic by its UUID.
 */
class GattManager(context: Context) : BleManager(context) {

    private val characteristics = HashMap<UUID, BluetoothGattCharacteristic>()

    override fun getGattCallback(): BleManagerGattCallback = GattCallback()

    fun send(characteristic: UUID, data: ByteArray) {
        val target = characteristics[characteristic]
        if (target == null) {
            // Before discovery, after invalidation or for an unlisted UUID the lookup fails and
            // the data is dropped with only a warning.
            Timber.w("Characteristic %s not found, message dropped", characteristic)
            return
        }
        writeCharacteristic(target, data).enqueue()
    }

    /**
     * The characteristic a notification arrived on.
     */
    class BleCharacteristic(val characteristic: BluetoothGattCharacteristic)

    private inner class GattCallback : BleManagerGattCallback() {

        override fun isRequiredServiceSupported(gatt: BluetoothGatt): Boolean {
            characteristics.clear()
            for (item in BLEParserLibrary().characteristicList) {
                gatt.getService(UUID.fromString(item.serviceUuid))
                    ?.getCharacteristic(UUID.fromString(item.characteristicUuid))
                    ?.let { characteristics[it.uuid] = it }
            }
            // Returning false when none of the listed characteristics was found makes the library
            // treat the device as unsupported.
            return characteristics.isNotEmpty()
        }

        override fun initialize() {
            for (item in BLEParserLibrary().characteristicList.filter { it.notify }) {
                val characteristic = characteristics[UUID.fromString(item.characteristicUuid)] ?: continue
                // Null notification data is passed on as an empty array, and when the manager's
                // callbacks are not Callbacks the notification is not delivered.
                setNotificationCallback(characteristic).with { device, data ->
                    (callbacks as? Callbacks)?.onReceive(device, BleCharacteristic(characteristic), data.value ?: ByteArray(0))
                }
                enableNotifications(characteristic).enqueue()
            }
        }

        override fun onServicesInvalidated() {
            characteristics.clear()
        }
    }
}
